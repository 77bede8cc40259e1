/*
 * An Apache HttpClient SSLSocketFactory whose two createSocket overrides take sockets from the
 * given SSLContext, so that context's key and trust managers govern the TLS connections made
 * through it.
 */
package com.ixlalin.https;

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
 * An SSLSocketFactory whose sockets come from the given SSLContext.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext;

    public CustomSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The superclass constructor needs a truststore argument; null is passed, and the
        // overrides below take their sockets from sslContext instead.
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
