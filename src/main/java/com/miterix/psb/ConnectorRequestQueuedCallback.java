/*
 * Argument-free notice that a failed request was queued for retry.
 */
package com.miterix.psb;

public interface ConnectorRequestQueuedCallback {
    void execute();
}
