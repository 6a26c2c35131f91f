/*
 * Declares adding, removing and clearing listeners of type T.
 */
package com.ixtevio.kwiltkit;

public interface EventManager<T> {
    void addListener(T listener);
    void removeListener(T listener);
    void clearListeners();
}
