// Stand-in for the maker's core library: the maker's products, as the update checker names them.
package eu.ixtator.core;

public enum Plugin {
    POWERPERMS_WILDCARDS
}
