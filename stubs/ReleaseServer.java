/*
 * Stand-in for the release API that AppUpdates reads, not the real service. An HTTPS server with
 * stubs/release.p12 (a self-signed certificate for the four release hosts) serves the latest
 * release JSON, the APK download and the campaign status file, with size and SHA-256 computed
 * from the file it serves. The app reaches it through a CONNECT proxy on this machine, which
 * tunnels only the release hosts and refuses every other host:
 *   -Dhttps.proxyHost=localhost -Dhttps.proxyPort=18443
 *   -Djavax.net.ssl.trustStore=stubs/release.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * Run (after mvn test-compile): java -cp target/test-classes stubs.ReleaseServer APK TAG CODE [CAMPAIGN_STATUS] [PROXY_PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;

public final class ReleaseServer {
  private static final String REPO = "/repos/sample-owner/Habitstrack-Releases";
  private static final Set<String> HOSTS = Set.of("api.github.com", "github.com",
    "release-assets.githubusercontent.com", "objects.githubusercontent.com");
  private static ReleaseServer running;

  /** What is published: the file, its tag ("v1.2.3"), version code and the campaign status. */
  public volatile Path apk;
  public volatile String tag, campaign;
  public volatile long code;

  /** Starts the HTTPS server and the proxy once per process and returns the instance. */
  public static synchronized ReleaseServer start(int proxyPort, String keystore) throws Exception {
    if (running != null) return running;
    ReleaseServer release = new ReleaseServer();
    HttpsServer server = HttpsServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(GiftServer.tls(keystore)));
    server.createContext("/", release::serve);
    server.start();
    ServerSocket proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true) {
        Socket client = proxy.accept();
        daemon(() -> tunnel(client, server.getAddress().getPort()));
      }
    });
    return running = release;
  }

  private interface Task { void run() throws Exception; }

  private static void daemon(Task task) {
    Thread thread = new Thread(() -> {
      try { task.run(); } catch (Exception ended) { }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /** Answers one CONNECT: release hosts on port 443 are joined to the server, others refused. */
  private static void tunnel(Socket client, int target) throws IOException {
    try (client) {
      InputStream in = client.getInputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) return;
        head.write(b);
      }
      String[] request = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
      OutputStream out = client.getOutputStream();
      if (request.length < 2 || !"CONNECT".equals(request[0]) || !request[1].endsWith(":443")
          || !HOSTS.contains(request[1].substring(0, request[1].length() - 4))) {
        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target)) {
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        daemon(() -> { in.transferTo(upstream.getOutputStream()); upstream.shutdownOutput(); });
        upstream.getInputStream().transferTo(out);
      }
    }
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
    try {
      if (host.equals("api.github.com") && path.equals(REPO + "/releases/latest")) {
        byte[] file = Files.readAllBytes(apk);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
        String url = "https://github.com" + REPO.substring(6) + "/releases/download/" + tag + "/Habitstrack.apk";
        reply(exchange, 200, ("{\"tag_name\":\"" + tag + "\",\"draft\":false,\"prerelease\":false,"
          + "\"body\":\"Release " + tag + "\\n\\n<!-- habitstrack:" + code + ":" + hash + " -->\","
          + "\"assets\":[{\"name\":\"Habitstrack.apk\",\"state\":\"uploaded\",\"size\":" + file.length
          + ",\"browser_download_url\":\"" + url + "\",\"digest\":\"sha256:" + hash + "\"}]}")
          .getBytes(StandardCharsets.UTF_8));
      } else if (host.equals("github.com")
          && path.equals(REPO.substring(6) + "/releases/download/" + tag + "/Habitstrack.apk")) {
        reply(exchange, 200, Files.readAllBytes(apk));
      } else if (host.equals("api.github.com") && path.equals(REPO + "/contents/founders-v1.json")) {
        String status = "{\"campaign\":\"founders-v1\",\"status\":\"" + campaign + "\"}";
        reply(exchange, 200, ("{\"path\":\"founders-v1.json\",\"encoding\":\"base64\",\"content\":\""
          + Base64.getMimeEncoder().encodeToString(status.getBytes(StandardCharsets.UTF_8))
            .replace("\r\n", "\\n") + "\\n\"}").getBytes(StandardCharsets.UTF_8));
      } else reply(exchange, 404, new byte[0]);
    } catch (Exception failed) {
      reply(exchange, 500, new byte[0]);
    }
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) exchange.getResponseBody().write(body);
    exchange.close();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 4 ? Integer.parseInt(args[4]) : 18443;
    ReleaseServer release = start(port, "stubs/release.p12");
    release.apk = Path.of(args[0]);
    release.tag = args[1];
    release.code = Long.parseLong(args[2]);
    release.campaign = args.length > 3 ? args[3] : "open";
    System.out.println("Release server stand-in behind the proxy on localhost:" + port);
  }
}
