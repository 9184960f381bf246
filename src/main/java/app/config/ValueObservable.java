/*
 * Holds one value and pushes it to registered observers each time set is called.
 */
package app.config;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ValueObservable<T> {

    public T value;

    /**
     * A concurrent queue lets observers be added or removed while set is iterating; the iteration
     * is weakly consistent, so an observer added during a set call may or may not hear that call.
     */
    public ConcurrentLinkedQueue<Observer<T>> observers = new ConcurrentLinkedQueue<>();

    public interface Observer<T> {
        void onChanged(T t);
    }

    public ValueObservable() {
    }

    /**
     * Observers are called on the caller's thread in queue order, and setting an equal value or
     * null still notifies all of them.
     */
    public final void set(T t) {
        this.value = t;
        for (Observer<T> observer : this.observers) {
            observer.onChanged(this.value);
        }
    }
}
