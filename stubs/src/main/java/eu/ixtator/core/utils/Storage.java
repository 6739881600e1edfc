// Stand-in for the maker's core library: a mutable holder, e.g. for values set inside lambdas.
package eu.ixtator.core.utils;

public class Storage<T> {
    public T value;
}
