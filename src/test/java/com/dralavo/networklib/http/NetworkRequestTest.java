/*
 * Exercises NetworkRequest against a JDK HttpServer on a free loopback port. The server's one
 * handler records the last request's query, cookie, content headers and body in fields, then
 * replies "hello" with a cookie, or an empty 204 for paths under /empty. The tests read those
 * fields after request returns and compare them with the Bundle NetworkRequest gives back and, for
 * uploads, with the progress messages sent to a handler.
 */
package com.dralavo.networklib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** NetworkRequest against a server on 127.0.0.1, as a caller of the library uses it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

  private HttpServer server;
  private String baseUrl;
  private String query, cookie, contentType, contentLength;
  private byte[] body;

  @Before
  public void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each request overwrites these fields, so assertions always see the most recent call.
    server.createContext("/", exchange -> {
      query = exchange.getRequestURI().getRawQuery();
      cookie = exchange.getRequestHeaders().getFirst("Cookie");
      contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      contentLength = exchange.getRequestHeaders().getFirst("Content-Length");
      body = exchange.getRequestBody().readAllBytes();
      // Added before the branch so the 204 reply carries the cookie too.
      exchange.getResponseHeaders().add("Set-Cookie", "sid=2");
      byte[] reply = "hello".getBytes(StandardCharsets.UTF_8);
      if (exchange.getRequestURI().getPath().startsWith("/empty")) {
        // A length of -1 sends headers with no body at all.
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
        return;
      }
      exchange.sendResponseHeaders(200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void getSendsQueryAndCookieAndReturnsTheResponse() throws IOException {
    Bundle params = new Bundle();
    // Encoded form style, the space becomes + and & becomes %26, as both the query and request_url
    // assertions expect.
    params.putString("q", "a b&c");
    Bundle result = new NetworkRequest(baseUrl)
        .request("/find", params, NetworkRequest.RequestMethod.GET, "sid=1", false);
    assertEquals("q=a+b%26c", query);
    assertEquals("sid=1", cookie);
    assertEquals(200, result.getInt("response_code"));
    assertEquals("hello", result.getString("response_text"));
    assertEquals(baseUrl + "/find/?q=a+b%26c", result.getString("request_url"));
    assertEquals("sid=2", result.getString("cookie"));
    // The same Bundle is reused with an int added, which the second request must also put in its
    // query.
    params.putInt("page", 2);
    Bundle empty = new NetworkRequest(baseUrl)
        .request("/empty", params, NetworkRequest.RequestMethod.GET, null, false);
    assertTrue(query.contains("page=2"));
    assertEquals(204, empty.getInt("response_code"));
    // An empty reply body is expected as an empty string, not null.
    assertEquals("", empty.getString("response_text"));
  }

  @Test
  public void postSendsAWholeMultipartBodyWithProgress() throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // These PNG bytes are the form the test expects the Bitmap to take inside the multipart body.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    List<Message> messages = new ArrayList<>();
    Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Copied because the looper recycles each message once handleMessage returns.
        messages.add(Message.obtain(msg));
      }
    };
    Bundle params = new Bundle();
    params.putString("name", "lekhok");
    params.putParcelable("image", bitmap);

    new NetworkRequest(baseUrl, handler)
        .request("/upload", params, NetworkRequest.RequestMethod.POST, null, false);
    // Progress messages are queued to the main-looper handler; idling delivers them before the
    // checks.
    ShadowLooper.idleMainLooper();

    assertTrue(contentType.startsWith("multipart/form-data; boundary="));
    // A Content-Length equal to the received body shows the whole length was known before sending.
    assertEquals(String.valueOf(body.length), contentLength);
    // ISO-8859-1 maps each byte to one char, so the binary PNG can be searched as text.
    String text = new String(body, StandardCharsets.ISO_8859_1);
    assertTrue(text.contains("name=\"name\""));
    assertTrue(text.contains("\r\n\r\nlekhok\r\n"));
    assertTrue(text.contains(new String(png.toByteArray(), StandardCharsets.ISO_8859_1)));
    // The closing multipart boundary ends with two dashes.
    assertTrue(text.trim().endsWith("--"));
    // The first message, what 1, carries the total length; the one before last, what 2, reports
    // every byte transferred; the last has what 3.
    Message first = messages.get(0);
    Message beforeLast = messages.get(messages.size() - 2);
    assertEquals(1, first.what);
    assertEquals(body.length, first.getData().getLong("content_length"));
    assertEquals(2, beforeLast.what);
    assertEquals(body.length, beforeLast.getData().getLong("transferred"));
    assertEquals(3, messages.get(messages.size() - 1).what);
  }
}
