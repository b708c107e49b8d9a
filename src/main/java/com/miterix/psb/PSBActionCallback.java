package com.miterix.psb;

/**
 * Told of a websocket event; sender is the object that raised it.
 */
public interface PSBActionCallback {
    void execute(Object sender);
}
