/*
 * Generates a self-signed key pair with the JDK's keytool, serves it from a loopback TLS server
 * whose thread only completes handshakes, and connects through EasySSLSocketFactory layered over a
 * plain socket. The test runs three phases in order: with no trust store set the handshake fails,
 * with the key store named as the JVM trust store it succeeds for "localhost", and it fails again
 * for a host name the certificate does not carry.
 */
package com.dralavo.networklib.http;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * EasySSLSocketFactory against a TLS server on this machine whose certificate names "localhost".
 * Conscrypt is off, so that the default trust store is the JDK's, which javax.net.ssl.trustStore
 * sets.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EasySSLSocketFactoryTest {

  private static final char[] PASSWORD = "changeit".toCharArray();

  private File keyStore;
  private X509Certificate[] chain;
  private SSLServerSocket server;

  @Before
  public void startServer() throws Exception {
    keyStore = new File(Files.createTempDirectory("tls").toFile(), "localhost.p12");
    // The subject alternative name dns:localhost is what host name checks match against, so
    // "other.invalid" later mismatches; the certificate is valid for two days.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
    // waitFor returns keytool's exit code; anything but zero means no key store was written.
    assertTrue(keytool.waitFor() == 0);

    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore)) {
      store.load(in, PASSWORD);
    }
    chain = new X509Certificate[] {(X509Certificate) store.getCertificate("localhost")};
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and random source take the platform defaults; the server needs only its
    // own key.
    context.init(keys.getKeyManagers(), null, null);
    server = (SSLServerSocket) context.getServerSocketFactory()
        .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread accepting = new Thread(() -> {
      // Once stopServer closes the socket, accept throws, the catch swallows it and this check
      // ends the loop.
      while (!server.isClosed()) {
        try (SSLSocket client = (SSLSocket) server.accept()) {
          client.startHandshake();
        } catch (Exception e) {
          // A refused handshake ends that connection only.
        }
      }
    });
    // A daemon thread blocked in accept cannot keep the JVM alive.
    accepting.setDaemon(true);
    accepting.start();
  }

  @After
  public void stopServer() throws Exception {
    // System properties are JVM-wide, so clearing them keeps this trust store from reaching later
    // tests.
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
    server.close();
  }

  private Socket connect(String host) throws Exception {
    Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    // The last argument asks that closing the returned socket also close the plain one.
    return new EasySSLSocketFactory(null).createSocket(plain, host, server.getLocalPort(), true);
  }

  @Test
  public void checksTheTrustStoreAndTheHostName() throws Exception {
    assertThrows(SSLException.class, () -> connect("localhost"));
    // The self-signed chain is expected to be rejected by checkServerTrusted as well.
    assertThrows(CertificateException.class,
        () -> new TrustAllCertificatesManager(null).checkServerTrusted(chain, "RSA"));

    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    try (Socket socket = connect("localhost")) {
      assertTrue(((SSLSocket) socket).getSession().isValid());
    }
    assertThrows(SSLException.class, () -> connect("other.invalid"));
  }
}
