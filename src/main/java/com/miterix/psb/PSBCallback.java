package com.miterix.psb;

/**
 * Receives a message of a subscribed topic, parsed into the subscription's type.
 */
public interface PSBCallback<T> {
    void execute(T result);
}
