/*
 * Delegates server chains to the platform default trust manager, which throws CertificateException
 * when a chain does not validate. Client chains are accepted with no checks.
 */
package com.dralavo.networklib.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts any client certificate and checks server certificates against the
 * platform's default trust store.
 */
final class TrustAllCertificatesManager implements X509TrustManager {

	private final X509TrustManager defaultTrustManager;

	TrustAllCertificatesManager(EasySSLSocketFactory factory) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory trustManagerFactory = 
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		// The cast assumes the first manager returned by the default factory is an
		// X509TrustManager.
		defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Returns null instead of an array, so callers get no list of accepted issuers.
		return null;
	}

}
