package com.miterix.psb;

/**
 * The server's message transport.
 */
public enum Transport {
    Redis
}
