/*
 * Redeems gift codes with a backend on one shared background thread and reports the result to the
 * page through `giftResult`. Each request first tries the primary endpoint and falls back to a
 * bundled one. A successful claim stores "restored" together with a pending receipt.
 * `retryConfirmation` then posts that receipt until the server answers "ok", at which point it
 * removes "giftPending". The executor and both flags are static, so they are shared by every
 * instance.
 */
package local.habitstrack.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

final class GiftAccess {
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Allows at most one redemption in flight across all instances.
   */
  private static final AtomicBoolean redeeming = new AtomicBoolean();
  private static final AtomicBoolean confirming = new AtomicBoolean();
  private final MainActivity activity;
  private final WebView web;
  private final Context context;
  private final SharedPreferences prefs;

  GiftAccess(MainActivity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    context = activity.getApplicationContext();
    prefs = MemberAccess.prefs(context);
  }

  private String installation() {
    var id = prefs.getString("giftInstall", "");
    // The id is generated once as 32 hex characters and saved with a synchronous commit before it
    // is first sent; a failed commit throws, and `redeem` reports that as "network".
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString().replace("-", "");
      if (!prefs.edit().putString("giftInstall", id).commit()) throw new IllegalStateException();
    }
    return id;
  }

  private JSONObject post(String path, JSONObject payload) throws Exception {
    // `put` adds the installation id to the caller's payload object itself.
    var body = payload.put("installation", installation()).toString()
      .getBytes(StandardCharsets.UTF_8);
    try {
      return send(new URL("https://api.habits-site.example/v1/" + path), body, null);
    } catch (IOException unavailable) {
      return legacy(path, body);
    }
  }

  // Falls back to the bundled endpoint, trusting only the bundled certificate.
  private JSONObject legacy(String path, byte[] body) throws Exception {
    URL url;
    X509Certificate certificate;
    try (var endpoint = context.getAssets().open("membership/endpoint.txt");
        var bundled = context.getAssets().open("membership/api.crt")) {
      // The endpoint file holds the base URL, so "redeem" becomes base + "/v1/redeem".
      url = new URL(read(endpoint).trim() + "/v1/" + path);
      certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(bundled);
    }
    // An expired or not-yet-valid certificate throws here, and no request is made.
    certificate.checkValidity();
    var trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with nulls creates an empty keystore that holds only the bundled certificate.
    trusted.load(null, null);
    trusted.setCertificateEntry("membership", certificate);
    var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    var tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    return send(url, body, tls.getSocketFactory());
  }

  private JSONObject send(URL url, byte[] body, SSLSocketFactory tls) throws Exception {
    var connection = (HttpsURLConnection) url.openConnection();
    try {
      if (tls != null) connection.setSSLSocketFactory(tls);
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(5500);
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      int status = connection.getResponseCode();
      // A 429 becomes a synthetic "busy" response, which `claim` passes through to the page.
      if (status == 429) return new JSONObject().put("status", "busy");
      if (status != 200) throw new IOException();
      try (var input = connection.getInputStream()) {
        return new JSONObject(read(input));
      }
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream stream) throws Exception {
    var output = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    for (int amount; (amount = stream.read(buffer)) != -1;) {
      // Responses are capped at 2048 bytes; with 1,900 bytes held, a further 512-byte read throws.
      if (output.size() + amount > 2048) throw new IOException();
      output.write(buffer, 0, amount);
    }
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  @JavascriptInterface
  public boolean redeem(int id, String value) {
    // Codes are "HT-" followed by four groups of four characters from an alphabet without I, O, 0
    // or 1; the flag is taken last, so a rejected code never holds it.
    if (id <= 0 || value == null || !value.matches("HT-(?:[A-HJ-NP-Z2-9]{4}-){3}[A-HJ-NP-Z2-9]{4}") ||
        !redeeming.compareAndSet(false, true)) return false;
    worker.execute(() -> {
      String status;
      try {
        status = claim(value);
      } catch (Exception failed) {
        Throwable cause = failed;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        Log.w("GiftAccess", failed.getClass().getSimpleName() + "/" + cause.getClass().getSimpleName());
        status = "network";
      }
      // The flag is released before the result is posted, so the page can start a new redemption
      // right away.
      redeeming.set(false);
      String result = status;
      activity.runOnUiThread(() -> {
        if (!activity.isDestroyed()) web.evaluateJavascript(
          "window.giftResult && giftResult(" + id + "," + JSONObject.quote(result) + ")", null);
      });
      retryConfirmation();
    });
    return true;
  }

  private String claim(String value) throws Exception {
    // An already restored install or a won challenge answers "lifetime" without any network call.
    if (prefs.getBoolean("restored", false) || Challenge.won(prefs.getInt("bits", 0)))
      return "lifetime";
    var response = post("redeem", new JSONObject().put("code", value));
    String status = response.optString("status");
    if ("unavailable".equals(status) || "already".equals(status) || "busy".equals(status))
      return status;
    String receipt = response.optString("receipt");
    // A success must grant "lifetime" and carry a 32-character lowercase hex receipt; "giftRef"
    // keeps its first ten characters.
    if (!"ok".equals(status) || !"lifetime".equals(response.optString("benefit")) ||
        !receipt.matches("[0-9a-f]{32}")) return "network";
    synchronized (HabitStore.class) {
      // All three keys are committed together, and a failed commit is reported as "storage".
      if (!prefs.edit().putBoolean("restored", true).putString("giftPending", receipt)
          .putString("giftRef", receipt.substring(0, 10)).commit()) return "storage";
    }
    HabitWidget.refresh(context);
    Reminder.refresh(context);
    return "ok";
  }

  void retryConfirmation() {
    // Returns when nothing is pending or a confirmation is already running.
    if (!prefs.contains("giftPending") || !confirming.compareAndSet(false, true)) return;
    worker.execute(() -> {
      try {
        var receipt = prefs.getString("giftPending", "");
        if (receipt.isEmpty()) return;
        var response = post("confirm", new JSONObject().put("receipt", receipt));
        // The key is removed only if the stored receipt still matches the one sent.
        if ("ok".equals(response.optString("status")) &&
            receipt.equals(prefs.getString("giftPending", "")))
          prefs.edit().remove("giftPending").apply();
      } catch (Exception ignored) {
      } finally {
        confirming.set(false);
      }
    });
  }
}
