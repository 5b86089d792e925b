/*
 * Checks the GitHub releases API for a newer build and downloads its APK into the cache. It
 * accepts the file only if its size, SHA-256, package name, version and signing certificates all
 * match the release metadata and the installed app, and then hands it to the system installer. It
 * also polls a campaign status file and stores a persistent closed flag. `check` must run before
 * `download`, which sets `latest` and `ready`, and `download` before `install`, which requires
 * `ready`. Every outcome goes back to the page through `evaluateJavascript` on the UI thread.
 */
package local.habitstrack.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdates {
  private static final String REPO = "sample-owner/Habitstrack-Releases";
  private static final String SITE = "https://github.com/" + REPO + "/releases";
  private static final String LATEST = "https://api.github.com/repos/" + REPO + "/releases/latest";
  private static final String CAMPAIGN =
    "https://api.github.com/repos/" + REPO + "/contents/founders-v1.json?ref=main";
  /**
   * 16 MiB is 16,777,216 bytes, the largest declared asset size `Release` accepts, so the later
   * cast of the size to int loses nothing.
   */
  private static final int MAX_APK = 16 * 1024 * 1024;
  // Release body ends with a marker holding the version code and the APK's SHA-256.
  private static final Pattern META =
    Pattern.compile("<!-- habitstrack:([1-9][0-9]{0,9}):([0-9a-f]{64}) -->\\s*$");
  /**
   * Request code passed to `startActivityForResult` when the user is sent to the unknown-sources
   * settings screen.
   */
  static final int ALLOW_INSTALL = 73;

  private final Activity owner;
  private final WebView web;
  private final PackageInfo installed;
  /**
   * `check` and `download` share this single thread, so they run in call order and never overlap,
   * and `latest` is only touched there.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Campaign polling has its own thread so it never queues behind a long APK download.
   */
  private final ExecutorService statusWorker = Executors.newSingleThreadExecutor();
  /**
   * At most one campaign fetch is queued or running at a time.
   */
  private final AtomicBoolean syncing = new AtomicBoolean();
  /**
   * Earliest `elapsedRealtime` value for the next campaign fetch; it starts at 0, so the first
   * call always goes ahead.
   */
  private volatile long nextCheck;
  /**
   * Id of the download whose verified APK is in the cache, or -1 when there is none; it is
   * volatile because the worker writes it and the UI thread reads it.
   */
  private volatile int ready = -1;
  private Release latest;

  AppUpdates(Activity activity, WebView view) {
    owner = activity;
    web = view;
    try {
      // `flags()` asks for signing data so that `signers(installed)` has certificates to compare
      // against.
      installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags());
    } catch (PackageManager.NameNotFoundException unreachable) {
      throw new IllegalStateException(unreachable);
    }
    // Removes any APK left from an earlier run, matching `ready`, which starts at -1.
    apk().delete();
  }

  void close() {
    // `shutdownNow` interrupts running tasks, and `fetch` notices the interrupt between reads and
    // aborts.
    worker.shutdownNow();
    statusWorker.shutdownNow();
  }

  @JavascriptInterface
  public boolean campaignClosed() {
    return owner.getSharedPreferences("invitation-status", Activity.MODE_PRIVATE)
      .getBoolean("closed", false);
  }

  @JavascriptInterface
  public void syncCampaign() {
    // The `compareAndSet` comes last, so the flag is only taken when every other check has passed.
    if (campaignClosed() || SystemClock.elapsedRealtime() < nextCheck || statusWorker.isShutdown() ||
        !syncing.compareAndSet(false, true)) return;
    try {
      statusWorker.execute(() -> {
        // Failures and unknown statuses retry after one minute and an open campaign after ten;
        // once closed, `campaignClosed` stops all further polling.
        long wait = 60_000;
        try {
          var raw = new ByteArrayOutputStream();
          fetch(CAMPAIGN, raw, 16 * 1024);
          var file = new JSONObject(raw.toString("UTF-8"));
          // Accepts only a contents-API response for the expected file with base64 content.
          if (!"founders-v1.json".equals(file.getString("path")) ||
              !"base64".equals(file.getString("encoding")))
            return;
          var status = new JSONObject(new String(
            Base64.decode(file.getString("content"), Base64.DEFAULT), "UTF-8"));
          if (!"founders-v1".equals(status.getString("campaign"))) return;
          if ("open".equals(status.getString("status"))) wait = 10 * 60_000;
          if ("closed".equals(status.getString("status"))) {
            owner.getSharedPreferences("invitation-status", Activity.MODE_PRIVATE).edit()
              .putBoolean("closed", true).apply();
            owner.runOnUiThread(() -> {
              if (!owner.isDestroyed()) web.evaluateJavascript(
                "window.campaignEnded && window.campaignEnded()", null);
            });
          }
        } catch (Exception unavailable) {
          // The stored status stays unchanged when it cannot be fetched.
        } finally {
          // Runs on every exit, including the early returns, so the back-off always applies.
          nextCheck = SystemClock.elapsedRealtime() + wait;
          syncing.set(false);
        }
      });
    } catch (RejectedExecutionException gone) {
      // The executor shut down between the `isShutdown` check and `execute`, so the flag is
      // released here.
      syncing.set(false);
    }
  }

  private File apk() { return new File(owner.getCacheDir(), "Habitstrack.apk"); }

  private static int flags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  private static long code(PackageInfo package_) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? package_.getLongVersionCode() : package_.versionCode;
  }

  private static Signature[] signers(PackageInfo package_) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return package_.signatures;
    // A null result makes `download` reject the APK.
    if (package_.signingInfo == null) return null;
    return package_.signingInfo.getApkContentsSigners();
  }

  @JavascriptInterface
  public String version() { return installed.versionName; }

  @JavascriptInterface
  public void website() { browse("https://habits-site.example/"); }

  @JavascriptInterface
  public void releases() { browse(SITE); }

  private void browse(String address) {
    owner.runOnUiThread(() -> {
      try {
        owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
      } catch (RuntimeException unavailable) {
        // Id 0 reports a browser failure that belongs to no update request.
        result(0, "browser", null);
      }
    });
  }

  /**
   * Marks HTTP 403/429 so that `check` can report rate limiting separately from other failures.
   */
  private static final class Limited extends IOException {}

  /**
   * Follows up to four hops and re-validates each URL for https, no user info, the default port
   * and the host allow-list. `limit` is enforced twice: once on the declared Content-Length and
   * again on the bytes actually read. With a 262,144-byte limit and a 300,000-byte body, the read
   * that crosses the limit throws. An unknown length (-1) passes the first check.
   */
  private static void fetch(String address, OutputStream target, int limit) throws IOException {
    URL next = new URL(address);
    for (int hop = 0; hop < 4; hop++) {
      String host = next.getHost();
      if (!"https".equals(next.getProtocol()) || next.getUserInfo() != null ||
          next.getPort() != -1 ||
          !("api.github.com".equals(host) || "github.com".equals(host) ||
            "release-assets.githubusercontent.com".equals(host) ||
            "objects.githubusercontent.com".equals(host)))
        throw new IOException();
      var connection = (HttpsURLConnection) next.openConnection();
      try {
        connection.setConnectTimeout(9_000);
        connection.setReadTimeout(12_000);
        connection.setUseCaches(false);
        // Redirects are handled by hand so that every target passes the host check above.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Habitstrack-Android");
        // Asks for an uncompressed body, so the counted bytes are the bytes hashed and stored.
        connection.setRequestProperty("Accept-Encoding", "identity");
        int status = connection.getResponseCode();
        if (status == 403 || status == 429) throw new Limited();
        if ((status == 301 || status == 302 || status == 307 || status == 308) &&
            connection.getHeaderField("Location") != null) {
          // A relative Location header resolves against the current URL.
          next = new URL(next, connection.getHeaderField("Location"));
          continue;
        }
        if (status != 200 || connection.getContentLengthLong() > limit) throw new IOException();
        try (InputStream content = connection.getInputStream()) {
          var buffer = new byte[8192];
          int total = 0;
          for (int read; (read = content.read(buffer)) != -1;) {
            total += read;
            // The interrupt check lets `close()` stop a long download midway.
            if (total > limit || Thread.currentThread().isInterrupted()) throw new IOException();
            target.write(buffer, 0, read);
          }
        }
        return;
      } finally {
        connection.disconnect();
      }
    }
    // Reached after four redirects without a 200 response.
    throw new IOException();
  }

  @JavascriptInterface
  public void check(int id) {
    worker.execute(() -> {
      // Clearing both first means a failed check leaves nothing to download and invalidates any
      // earlier ready APK.
      latest = null;
      ready = -1;
      try {
        var raw = new ByteArrayOutputStream();
        fetch(LATEST, raw, 256 * 1024);
        var release = new Release(new JSONObject(raw.toString("UTF-8")));
        // Only a strictly higher version code counts as an update.
        if (release.code > code(installed)) {
          latest = release;
          result(id, "available", release);
        } else result(id, "current", null);
      } catch (Limited limited) {
        result(id, "limited", null);
      } catch (JSONException invalid) {
        result(id, "invalid", null);
      } catch (Exception unavailable) {
        result(id, "offline", null);
      }
    });
  }

  @JavascriptInterface
  public void download(int id) {
    worker.execute(() -> {
      Release release = latest;
      File target = apk();
      ready = -1;
      try {
        // `SecurityException` falls to the generic handler and is reported as "unverified".
        if (release == null || release.code <= code(installed)) throw new SecurityException();
        var digest = MessageDigest.getInstance("SHA-256");
        try (var output = new DigestOutputStream(new FileOutputStream(target), digest)) {
          // Passing `release.size` as the limit makes a body larger than the declared size fail.
          fetch(release.url(), output, release.size);
        }
        var actual = new StringBuilder();
        for (byte item : digest.digest())
          actual.append(Integer.toHexString((item & 0xff) + 0x100).substring(1));
        // META only matches lowercase hex, which is exactly what the loop produces.
        if (target.length() != release.size || !release.hash.contentEquals(actual))
          throw new SecurityException();
        var package_ = owner.getPackageManager()
          .getPackageArchiveInfo(target.getPath(), flags());
        var signatures = signers(installed);
        // The archive must parse, keep the installed package name, carry the release's version
        // code and a version name equal to the tag without its "v", and be signed by a non-empty
        // set of certificates identical to the installed one.
        if (package_ == null || !installed.packageName.equals(package_.packageName) ||
            code(package_) != release.code || !release.tag.equals("v" + package_.versionName) ||
            signatures == null || signatures.length == 0 ||
            !Arrays.equals(signatures, signers(package_)))
          throw new SecurityException();
        ready = id;
        result(id, "ready", release);
      } catch (IOException interrupted) {
        result(id, "interrupted", release);
      } catch (Exception invalid) {
        result(id, "unverified", null);
      } finally {
        // Any failure deletes the partial or rejected file, because `ready` is only set after
        // every check passes.
        if (ready != id) target.delete();
      }
    });
  }

  @JavascriptInterface
  public void install(int id) {
    owner.runOnUiThread(() -> {
      // The id must be positive, match the last verified download, and the file must still exist.
      if (id <= 0 || id != ready || !apk().isFile()) {
        result(id, "interrupted", null);
        return;
      }
      try {
        if (!owner.getPackageManager().canRequestPackageInstalls()) {
          result(id, "permission", null);
          // After the user returns from settings, `afterPermission` can resume the install.
          owner.startActivityForResult(new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + owner.getPackageName())),
            ALLOW_INSTALL);
          return;
        }
        var intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(ShareProvider.APK, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        owner.startActivity(intent);
        result(id, "installer", null);
      } catch (RuntimeException unavailable) {
        result(id, "unsupported", null);
      }
    });
  }

  void afterPermission() {
    // Resumes the pending install only once the permission has actually been granted.
    if (ready > 0 && owner.getPackageManager().canRequestPackageInstalls())
      install(ready);
  }

  private void result(int id, String status, Release release) {
    // The tag was validated as "v" plus three numbers, so "v1.4.2" becomes "1.4.2".
    String version = release == null ? "" : release.tag.substring(1);
    String notes = release == null ? "" : release.notes;
    // `id` and `status` are inserted as they are, while version and notes pass through
    // `JSONObject.quote` to become double-quoted string literals.
    String call = "window.updateResult && updateResult(" + id + ",'" + status + "',"
        + JSONObject.quote(version) + "," + JSONObject.quote(notes) + ")";
    owner.runOnUiThread(() -> {
      if (!owner.isDestroyed()) web.evaluateJavascript(call, null);
    });
  }

  /**
   * Parsed and validated view of the latest-release JSON; its constructor throws `JSONException`
   * for anything it does not accept.
   */
  private static final class Release {
    final String tag;
    final long code;
    final String hash;
    final String notes;
    int size;

    Release(JSONObject payload) throws JSONException {
      tag = payload.getString("tag_name");
      String body = payload.getString("body");
      // `find()` with META's `$` anchor requires the marker to end the body, apart from trailing
      // whitespace.
      var meta = META.matcher(body);
      if (!tag.matches("v[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}") || !meta.find() ||
          payload.getBoolean("draft") || payload.getBoolean("prerelease"))
        throw new JSONException("Release");
      // Group 1 has at most ten digits, so the value always fits in a long.
      code = Long.parseLong(meta.group(1));
      hash = meta.group(2);
      // The notes are the body before the marker, capped at 4096 characters.
      notes = body.substring(0, meta.start()).trim();
      if (notes.length() > 4096) throw new JSONException("Notes");
      var assets = payload.getJSONArray("assets");
      // The first asset named Habitstrack.apk decides the result; later assets are ignored, and
      // having none throws "No APK".
      for (int index = 0; index < assets.length(); index++) {
        var asset = assets.getJSONObject(index);
        if (!"Habitstrack.apk".equals(asset.optString("name"))) continue;
        long declared = asset.getLong("size");
        if (!"uploaded".equals(asset.getString("state")) || declared < 1 || declared > MAX_APK ||
            !url().equals(asset.getString("browser_download_url")) ||
            (!asset.isNull("digest") && !("sha256:" + hash).equals(asset.getString("digest"))))
          throw new JSONException("Asset");
        size = (int) declared;
        return;
      }
      throw new JSONException("No APK");
    }

    /**
     * Used both to check the asset's download URL and as the download address.
     */
    String url() {
      return "https://github.com/" + REPO + "/releases/download/" + tag + "/Habitstrack.apk";
    }
  }
}
