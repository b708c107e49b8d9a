/*
 * One-method callback receiving a request's parsed result or its failure.
 */
package com.miterix.psb;

public interface ConnectorCallback<T> {
    void execute(T result);
}
