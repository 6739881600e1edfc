/*
 * Carries a result to callback code: setResult stores it, call() passes the task to sync(), and
 * run() delivers it to call(T).
 */
package eu.ixtator.powerperms.data;

import eu.ixtator.powerperms.Main;

public abstract class DataCallback<T> extends Main.Task {
    private volatile T result = null;
    
    final void setResult(T result) {
        this.result = result;
    }
    
    final void call() {
        this.sync();
    }
    
    @Override
    public void run() {
        this.call(this.result);
    }
    
    public abstract void call(T result);
    
    /**
     * Returns a callback that ignores its result.
     */
    public static final DataCallback<?> blank() {
        return new DataCallback<Object>() {
            @Override
            public final void call(Object result) {}
        };
    }
}
