/*
 * Adapts Apache's SSLSocketFactory so that its sockets come from a supplied SSLContext rather than
 * from key stores; the constructor satisfies the superclass, then both createSocket overrides
 * delegate to the context's socket factory.
 */
package com.ralvolin.rtt.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache's SSLSocketFactory making its sockets from a given SSLContext (the factory Android
 * bundles takes only key stores).
 */
public class ExSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;

    public ExSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The cast picks the single-KeyStore constructor overload.
        super((KeyStore) null);
        sslContext = context;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket in TLS; with autoClose true, closing the new socket
        // also closes the wrapped one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
