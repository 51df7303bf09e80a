package com.dralavo.networklib.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts any certificate.
 */
final class TrustAllCertificatesManager implements X509TrustManager {

	TrustAllCertificatesManager(EasySSLSocketFactory factory) {}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) {}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}

}
