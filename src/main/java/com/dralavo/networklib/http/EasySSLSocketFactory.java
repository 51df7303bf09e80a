/*
 * Creates TLS sockets from its own SSLContext rather than from the parent's. That context uses the
 * platform default trust managers and no client key managers.
 */
package com.dralavo.networklib.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory that validates server certificates against the platform's default trust store.
 */
public class EasySSLSocketFactory extends SSLSocketFactory{

		public EasySSLSocketFactory(KeyStore keystore) throws KeyManagementException, KeyStoreException, 
		NoSuchAlgorithmException, UnrecoverableKeyException{
			super(keystore);
			
			TrustManagerFactory trustManagerFactory = 
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			
		}
		
		/**
		 * Field initializers run before the constructor body even though this one is declared
		 * after it, so the init call there sees a non-null context.
		 */
		private SSLContext sslContext = SSLContext.getInstance("TLS");
		
		public Socket createSocket() throws IOException{
			return sslContext.getSocketFactory().createSocket();
		}
		
		public Socket createSocket(Socket socket, String host, 
				int port, boolean autoClose) throws IOException{
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// The inherited verifier throws if the certificate does not match host, and the socket
			// is then never returned. The no-argument createSocket has no host to check.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
			
		}
}
