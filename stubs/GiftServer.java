/*
 * Stand-in for the gift and membership server, not the real service. It answers the two posts
 * GiftAccess makes, /v1/redeem and /v1/confirm, over HTTPS with stubs/gift.p12 (a self-signed
 * localhost certificate, bundled as assets/membership/api.crt), and always refuses with
 * {"status":"unavailable"}, so no gift code ever unlocks anything.
 * Run (after mvn test-compile): java -cp target/test-classes stubs.GiftServer [port], default 8443 as in assets/membership/endpoint.txt.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GiftServer {
  private static HttpsServer running;

  /** Starts the server once per process on the given port and returns it. */
  public static synchronized HttpsServer start(int port, String keystore) throws Exception {
    if (running != null) return running;
    HttpsServer server = HttpsServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
    server.createContext("/v1/", exchange -> {
      try (InputStream body = exchange.getRequestBody()) { body.readAllBytes(); }
      String path = exchange.getRequestURI().getPath();
      boolean known = "POST".equals(exchange.getRequestMethod())
        && (path.equals("/v1/redeem") || path.equals("/v1/confirm"));
      byte[] reply = (known ? "{\"status\":\"unavailable\"}" : "{}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(known ? 200 : 404, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    return running = server;
  }

  /** Loads a PKCS12 key store with the password "changeit" into a server TLS context. */
  static SSLContext tls(String keystore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
    start(port, "stubs/gift.p12");
    System.out.println("Gift server stand-in on https://localhost:" + port);
  }
}
