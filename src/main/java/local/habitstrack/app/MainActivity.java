/*
 * Hosts the bundled web page in a WebView and bridges it to Android for stored habit data,
 * haptics, colors, reminder permissions, step counts, photo picks and file import and export. The
 * page calls the Local object, exposed as "Android", and the other bridge objects. Slow actions
 * answer later by evaluating page callbacks such as fileResult, photoResult, stepsResult and
 * permissionChanged, most of them tagged with the request number the page passed in. Saves use a
 * shared revision counter under the HabitStore class lock, so a page holding stale data cannot
 * overwrite a newer write. File and photo work runs on one background thread, and its results are
 * posted to the UI thread and dropped once the activity is destroyed.
 */
package local.habitstrack.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AtomicFile;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.CharacterCodingException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The WebView's file-access switch is off, but that switch does not cover android_asset URLs,
     * so this page still loads.
     */
    private static final String HOME = "file:///android_asset/index.html";
    /**
     * Health Connect permission name, asked for at runtime and used only on API 34 and above.
     */
    private static final String READ_STEPS = "android.permission.health.READ_STEPS";
    /**
     * onActivityResult and onRequestPermissionsResult dispatch on these request codes, so they
     * must stay distinct from each other and from the 73 used by AppUpdates.
     */
    private static final int IMPORT = 32;
    private static final int EXPORT = 31;
    private static final int PHOTO = 33;
    private static final int EXACT_SETTINGS = 88;
    private static final int NOTICE_SETTINGS = 89;
    private static final int STEPS = 87;
    private static final int NOTIFICATIONS = 86;
    private NotePhotos photos;
    /**
     * Holds the page's number for the picker now open; a later pickPhoto overwrites it, so only
     * the latest pick is answered.
     */
    private int photoRequest;
    /**
     * A nonzero reminderTicket or pendingSteps means that flow is still waiting, and new requests
     * of that kind are refused; fileTicket tags the open import or export.
     */
    private int reminderTicket, pendingSteps, fileTicket;
    /**
     * Set in choose when a full export is picked, and read back when the document result arrives.
     */
    private boolean exportingArchive;
    /**
     * Having one thread means cleaning, photo copies, exports and imports run one at a time, in
     * the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * current is the live store; previous keeps the data as it was before the last restore, in the
     * no-backup directory.
     */
    private AtomicFile current, previous;
    private WebView web;
    private FrameLayout frame;
    /**
     * Becomes true when the page finishes loading; openWidget does nothing until then.
     */
    private boolean ready;
    /**
     * "auto" follows the system, "dark" forces dark, and any other value gives light.
     */
    private String theme = "auto";
    /**
     * The HabitStore.revision value this page last read or wrote; save refuses while it differs
     * from the shared counter.
     */
    private long loadedRevision;
    private AppUpdates updates;
    /**
     * Stays null when the membership assets cannot be opened.
     */
    private GiftAccess gifts;

    // Haptic pulses go through the WebView and only fire while it has window focus.
    private boolean pulse(int effect) {
        return web.hasWindowFocus() && web.performHapticFeedback(effect);
    }

    /**
     * Each call first cancels any queued confirm pulse, so a new touch replaces it; unknown kinds
     * only cancel. For "day", the confirm follows 105 ms after the tick, and only if the tick
     * actually fired.
     */
    private void respond(String kind) {
        web.removeCallbacks(finishDay);
        switch (kind) {
            case "hold" -> pulse(HapticFeedbackConstants.CLOCK_TICK);
            case "day" -> { if (pulse(HapticFeedbackConstants.CLOCK_TICK)) web.postDelayed(finishDay, 105); }
            case "goal" -> finishDay.run();
            case "check" -> pulse(Build.VERSION.SDK_INT >= 34
                ? HapticFeedbackConstants.TOGGLE_ON : HapticFeedbackConstants.VIRTUAL_KEY);
            case "undo" -> pulse(Build.VERSION.SDK_INT >= 34
                ? HapticFeedbackConstants.TOGGLE_OFF : HapticFeedbackConstants.CLOCK_TICK);
            case "step" -> pulse(Build.VERSION.SDK_INT >= 34
                ? HapticFeedbackConstants.SEGMENT_TICK : HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    /**
     * A single shared instance, so removeCallbacks can find and cancel it; CONFIRM needs API 30.
     */
    private final Runnable finishDay = () -> pulse(
        Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM
            : HapticFeedbackConstants.VIRTUAL_KEY);

    @Override
    protected void onPause() {
        // Drops a queued confirm pulse so it cannot fire after the screen is left.
        web.removeCallbacks(finishDay);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ShareProvider.clean(this);
        current = HabitStore.current(this);
        previous = new AtomicFile(new File(getNoBackupFilesDir(), "before-restore.json"));
        photos = new NotePhotos(this);
        // Runs off the UI thread; later io tasks queue behind it.
        io.execute(() -> photos.clean(current, previous));
        frame = new FrameLayout(this);
        web = new WebView(this);
        frame.addView(web);
        // On API 30 and above the window draws edge to edge, and the frame pads itself by the
        // bars, cutout and keyboard so the page stays clear of them; returning CONSUMED stops the
        // insets from being applied again below.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            frame.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(frame);
        WebSettings settings = web.getSettings();
        // The page cannot read file or content URLs or the network, so it sees only its assets and
        // what photos.serve returns.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // Every request is offered to the photo store first; a null response lets the
                // WebView load the request as usual.
                return photos.serve(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so links cannot move the WebView off
                // the home page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page exists, push the colors and open any detail a widget asked for.
                ready = true;
                appearance();
                openWidget();
            }
        });
        web.addJavascriptInterface(new Local(), "Android");
        web.addJavascriptInterface(new MemberAccess(this), "Member");
        // The assets are opened only to test that they exist; try-with-resources closes both
        // streams, and the gift bridge is added only if both open.
        try (InputStream endpoint = getAssets().open("membership/endpoint.txt");
             InputStream hub = getAssets().open("membership/api.crt")) {
            gifts = new GiftAccess(this, web);
            web.addJavascriptInterface(gifts, "Gifts");
        } catch (IOException notBundled) {
            // Without the membership assets the gift interface stays off.
        }
        updates = new AppUpdates(this, web);
        web.addJavascriptInterface(updates, "Updates");
        web.loadUrl(HOME);
        // From API 33 back gestures come through this dispatcher; older versions go through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets openWidget read the new extras.
        setIntent(intent);
        openWidget();
    }

    private void openWidget() {
        // Before the page loads, the extra stays on the intent and onPageFinished handles it
        // later.
        if (!ready) return;
        String option = getIntent().getStringExtra("habit");
        // Removed so that a page reload or a resume does not open the same detail again.
        getIntent().removeExtra("habit");
        // Accepts "@plus" or 1 to 64 lowercase letters, digits and hyphens; "morning-run" passes
        // and "Run" fails. quote turns it into a JavaScript string literal.
        if (option != null
            && (option.equals("@plus") || option.matches("[a-z0-9-]{1,64}")))
            web.evaluateJavascript("window.widgetDetail && widgetDetail("
                + JSONObject.quote(option) + ")", null);
    }

    private void appearance() {
        Configuration config = getResources().getConfiguration();
        boolean systemDark = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        boolean dark = switch (theme) {
            case "auto" -> systemDark;
            case "dark" -> true;
            default -> false;
        };
        // The same color fills the frame, the WebView and both system bars, so no seam shows.
        int paper = dark ? 0xff101113 : 0xfff5f6f8;
        frame.setBackgroundColor(paper);
        web.setBackgroundColor(paper);
        getWindow().setStatusBarColor(paper);
        getWindow().setNavigationBarColor(paper);
        View decor = getWindow().getDecorView();
        // The light-bar flags are set only for the light color, which gives dark icons on it.
        decor.setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // true when the animator duration scale is 0; an unset value counts as 1.
        boolean reduce = Settings.Global.getFloat(getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1) == 0f;
        // Sends the system night flag rather than the chosen theme, then the font scale and the
        // reduce flag, as in appearance(true,1.15,false).
        web.evaluateJavascript("window.appearance && appearance("
            + systemDark + "," + config.fontScale + "," + reduce + ")", null);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        appearance();
        HabitWidget.refresh(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // gifts is null when the membership assets were missing.
        if (gifts != null) gifts.retryConfirmation();
        appearance();
        Reminder.refresh(this);
        HabitWidget.refresh(this);
        // Lets the page recompute now that it is visible again.
        web.evaluateJavascript("window.tick && tick()", null);
    }

    private void navigateBack() {
        // The callback receives goBack's result as JSON text; "false" means the page had nothing
        // to close, so the task moves to the back instead of finishing.
        web.evaluateJavascript("window.goBack && goBack()", value -> {
            if ("false".equals(value) && !isDestroyed() && web.hasWindowFocus()) moveTaskToBack(true);
        });
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued io tasks finish; their results are dropped by the isDestroyed
        // checks. The WebView is detached before it is destroyed.
        updates.close();
        io.shutdown();
        frame.removeView(web);
        web.destroy();
        super.onDestroy();
    }

    /**
     * With no screen to handle the intent, startActivityForResult throws; the flow then ends and
     * the page gets settingsError.
     */
    private void openReminderSettings(Intent action, int request) {
        try {
            startActivityForResult(action, request);
        } catch (RuntimeException unavailable) {
            finishReminderAccess();
            deliver("settingsError", "");
        }
    }

    /**
     * If notifications already work, the flow ends. On API 33 and above the runtime prompt is
     * shown only while the stored flag is unset; otherwise the notification settings screen opens.
     */
    private void checkNotificationAccess() {
        if (Reminder.enabled(this)) finishReminderAccess();
        else if (Build.VERSION.SDK_INT >= 33
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            && !getSharedPreferences("alarms", MODE_PRIVATE)
                .getBoolean("requestedNotifications", false)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATIONS);
        } else openReminderSettings(Reminder.notificationSettings(this), NOTICE_SETTINGS);
    }

    /**
     * The ticket is cleared before anything else so a new flow can start; 0 means no page call is
     * waiting, so no callback is sent.
     */
    private void finishReminderAccess() {
        int request = reminderTicket;
        reminderTicket = 0;
        Reminder.refresh(this);
        if (request == 0 || isDestroyed()) return;
        web.evaluateJavascript("window.permissionChanged && permissionChanged("
            + request + ")", null);
    }

    /**
     * Below API 34 the answer is always "error"; otherwise TodaySteps calls back with the result
     * text.
     */
    private void fetchSteps(int request) {
        if (Build.VERSION.SDK_INT < 34)
            deliverSteps(request, "error");
        else TodaySteps.read(this, steps -> deliverSteps(request, steps));
    }

    private void deliverSteps(int request, String result) {
        if (!isDestroyed())
            web.evaluateJavascript("window.stepsResult && stepsResult(" + request
                + "," + JSONObject.quote(result) + ")", null);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // The ticket is cleared before fetching so a new read can start; an empty result array, as
        // when the prompt was interrupted, counts as denied.
        if (request == STEPS && pendingSteps != 0) {
            int owner = pendingSteps;
            pendingSteps = 0;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                fetchSteps(owner);
            else deliverSteps(owner, "denied");
        }
        if (request != NOTIFICATIONS) return;
        // The flag is set only when the prompt got an answer, so an interrupted prompt can be
        // shown again.
        if (results.length > 0) getSharedPreferences("alarms", MODE_PRIVATE)
            .edit().putBoolean("requestedNotifications", true).apply();
        finishReminderAccess();
    }

    private void deliver(String status, String name) {
        // status is inserted as is, and every caller passes a fixed word; only name goes through
        // quote.
        String script = "window.fileResult && fileResult('" + status + "',"
            + JSONObject.quote(name) + ")";
        // Posted to the UI thread because io tasks call this too.
        runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(script, null); });
    }

    private void deliver(String status, String name, int request) {
        String script = "window.fileResult && fileResult('" + status + "',"
            + JSONObject.quote(name) + "," + request + ")";
        runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(script, null); });
    }

    private void deliverPhoto(int request, String name) {
        runOnUiThread(() -> { if (!isDestroyed())
            web.evaluateJavascript("window.photoResult && photoResult(" + request
                + "," + JSONObject.quote(name) + ")", null); });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == EXACT_SETTINGS || request == NOTICE_SETTINGS) {
            // The exact-alarm screen returned: if a flow is still live and exact alarms are now
            // allowed, it moves on to notifications; any other return ends it.
            if (request == EXACT_SETTINGS && reminderTicket != 0
                && Reminder.exact(this)) checkNotificationAccess();
            else finishReminderAccess();
            return;
        }
        // Return from the permission screen opened by AppUpdates.
        if (request == AppUpdates.ALLOW_INSTALL) {
            updates.afterPermission();
            return;
        }
        if (request == PHOTO) {
            int pick = photoRequest;
            // Membership is checked again on return; a cancelled or empty pick answers with an
            // empty name.
            if (!MemberAccess.unlocked(this) || result != RESULT_OK || data == null
                || data.getData() == null) {
                deliverPhoto(pick, "");
                return;
            }
            Uri picked = data.getData();
            // Only content URIs are read.
            if (!"content".equals(picked.getScheme())) {
                deliverPhoto(pick, "error");
                return;
            }
            io.execute(() -> {
                try {
                    deliverPhoto(pick, photos.pick(picked));
                } catch (Exception | OutOfMemoryError failure) {
                    deliverPhoto(pick, "error");
                }
            });
            return;
        }
        // A cancelled import or export sends the page nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // The ticket and the archive flag are copied on the UI thread, so a later choose cannot
        // change them while this task waits.
        int ticket = fileTicket;
        if (!"content".equals(data.getData().getScheme())) {
            deliver("error", "", ticket);
            return;
        }
        boolean archive = exportingArchive;
        io.execute(() -> {
            try {
                if (request == EXPORT) {
                    JSONObject full = new JSONObject(HabitStore.read(current));
                    // Adds the current time as an ISO-8601 instant string.
                    full.put("exportedAt", Instant.now().toString());
                    try (OutputStream output =
                             getContentResolver().openOutputStream(data.getData(), "wt")) {
                        photos.exportTo(full, output, archive);
                    }
                    deliver("saved", "", ticket);
                } else if (request == IMPORT && MemberAccess.unlocked(this)) {
                    deliver("import", photos.importFrom(getContentResolver()
                        .openInputStream(data.getData())), ticket);
                }
            } catch (CharacterCodingException malformed) {
                deliver("invalid", "", ticket);
            } catch (Exception failure) {
                // Other failures read as a bad file on import and as an error on export.
                deliver(request == IMPORT ? "invalid" : "error", "", ticket);
            }
        });
    }

    /**
     * The WebView calls these methods on its own background thread, so any work that touches views
     * is posted to the UI thread.
     */
    private final class Local {
        @JavascriptInterface
        public String load(boolean restore) {
            synchronized (HabitStore.class) {
                AtomicFile source = restore ? previous : current;
                try {
                    String text = HabitStore.read(source);
                    if (!restore) loadedRevision = HabitStore.revision;
                    return text;
                } catch (FileNotFoundException missing) {
                    if (source.getBaseFile().exists()) return "error";
                    if (!restore) loadedRevision = HabitStore.revision;
                    return "";
                } catch (Exception failure) {
                    return "error";
                }
            }
        }

        @JavascriptInterface
        public boolean changed() {
            synchronized (HabitStore.class) {
                return loadedRevision != HabitStore.revision;
            }
        }

        @JavascriptInterface
        public boolean hasPrevious() {
            return previous.getBaseFile().exists();
        }

        @JavascriptInterface
        public boolean save(String value, boolean restore) {
            synchronized (HabitStore.class) {
                if (loadedRevision != HabitStore.revision
                    || restore && !MemberAccess.unlocked(MainActivity.this)) return false;
                try {
                    if (restore) {
                        String before = load(false);
                        if ("error".equals(before)) return false;
                        HabitStore.write(previous,
                            before.isEmpty() ? "{\"version\":1,\"habits\":[]}" : before);
                    }
                    // The old text is read only when tracking is on, so the change can be reported
                    // after the write.
                    String before = !restore && MemberAccess.tracking(MainActivity.this)
                        ? HabitStore.read(current) : null;
                    HabitStore.write(current, value);
                    if (before != null) MemberAccess.changed(MainActivity.this, before, value);
                    // Bumps the shared counter and records the new value, so this page's next save
                    // passes its check.
                    loadedRevision = ++HabitStore.revision;
                    HabitWidget.refresh(MainActivity.this);
                    Reminder.refresh(MainActivity.this);
                    return true;
                } catch (Exception failure) {
                    // Any failure returns false and leaves the revision unchanged.
                    return false;
                }
            }
        }

        @JavascriptInterface
        public void applyTheme(String requested) {
            runOnUiThread(() -> {
                // Set on the UI thread, the same thread where appearance reads it.
                theme = requested;
                appearance();
            });
        }

        @JavascriptInterface
        public void share(String report) {
            runOnUiThread(() -> {
                try {
                    ShareProvider.send(MainActivity.this, report);
                } catch (Exception e) {
                    deliver("shareError", "");
                }
            });
        }

        @JavascriptInterface
        public boolean supportsSteps() {
            return Build.VERSION.SDK_INT >= 34 && TodaySteps.available(MainActivity.this);
        }

        @JavascriptInterface
        public void readSteps(int request) {
            runOnUiThread(() -> {
                // Zero and negative numbers are ignored, since 0 means nothing is pending.
                if (isDestroyed() || request <= 0) return;
                // Only one permission prompt may wait at a time; a second read gets "error" at
                // once.
                if (pendingSteps != 0 || !supportsSteps())
                    deliverSteps(request, "error");
                else if (checkSelfPermission(READ_STEPS) == PackageManager.PERMISSION_GRANTED)
                    fetchSteps(request);
                else {
                    pendingSteps = request;
                    try {
                        requestPermissions(new String[]{READ_STEPS}, STEPS);
                    } catch (RuntimeException unavailable) {
                        // If the prompt cannot be shown, the slot is freed and the page gets
                        // "error".
                        pendingSteps = 0;
                        deliverSteps(request, "error");
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean uses24Hour() {
            return DateFormat.is24HourFormat(MainActivity.this);
        }

        @JavascriptInterface
        public boolean notifications() {
            return Reminder.enabled(MainActivity.this);
        }

        @JavascriptInterface
        public boolean exact() {
            return Reminder.exact(MainActivity.this);
        }

        @JavascriptInterface
        public boolean firstPauseNotice() {
            SharedPreferences values = getSharedPreferences("alarms", MODE_PRIVATE);
            // Returns true only on the first call, then false from then on.
            if (values.getBoolean("pauseNoticed", false)) return false;
            values.edit().putBoolean("pauseNoticed", true).apply();
            return true;
        }

        @JavascriptInterface
        public void requestReminderAccess(int request) {
            runOnUiThread(() -> {
                // While a flow is open, further calls are ignored and get no answer.
                if (reminderTicket != 0 || isDestroyed()) return;
                reminderTicket = request;
                // Exact-alarm access is asked for first, and notification access follows.
                if (!Reminder.exact(MainActivity.this))
                    openReminderSettings(new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())), EXACT_SETTINGS);
                else checkNotificationAccess();
            });
        }

        @JavascriptInterface
        public int noticeTimeout(int base, boolean action) {
            // Below API 29 the base value comes back unchanged; otherwise accessibility settings
            // may lengthen it, and action adds the controls flag.
            if (Build.VERSION.SDK_INT < 29) return base;
            int types = AccessibilityManager.FLAG_CONTENT_TEXT
                | (action ? AccessibilityManager.FLAG_CONTENT_CONTROLS : 0);
            return getSystemService(AccessibilityManager.class)
                .getRecommendedTimeoutMillis(base, types);
        }

        @JavascriptInterface
        public void feedback() {
            feedbackFor("hold");
        }

        @JavascriptInterface
        public void feedbackFor(String kind) {
            // Posted to the WebView's thread because the haptic calls touch the view; null kinds
            // are ignored.
            if (kind != null) web.post(() -> respond(kind));
        }

        @JavascriptInterface
        public void pickPhoto(int request) {
            runOnUiThread(() -> {
                // Non-members get an empty answer at once.
                if (!MemberAccess.unlocked(MainActivity.this)) {
                    deliverPhoto(request, "");
                    return;
                }
                photoRequest = request;
                // On API 33 and above the system photo picker is tried first; if it is missing,
                // the local-only document picker is used.
                if (Build.VERSION.SDK_INT >= 33) {
                    try {
                        startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES)
                            .setType("image/*"), PHOTO);
                        return;
                    } catch (RuntimeException unavailable) {
                        // Fall back to the document picker below.
                    }
                }
                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                        .setType("image/*"), PHOTO);
                } catch (RuntimeException unavailable) {
                    deliverPhoto(request, "error");
                }
            });
        }

        @JavascriptInterface
        public void choose(boolean export, boolean full, int request) {
            runOnUiThread(() -> {
                // Import needs membership; export does not.
                if (!export && !MemberAccess.unlocked(MainActivity.this)) {
                    deliver("error", "", request);
                    return;
                }
                Intent action = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT
                    : Intent.ACTION_OPEN_DOCUMENT);
                action.addCategory(Intent.CATEGORY_OPENABLE);
                fileTicket = request;
                exportingArchive = export && full;
                // A full export is a zip and a data-only export is JSON; an import accepts any
                // type, narrowed by the list below.
                action.setType(export ? full ? "application/zip" : "application/json" : "*/*");
                if (!export) action.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip", "application/x-zip-compressed",
                    "application/json", "text/json", "application/octet-stream",
                    "text/plain"});
                // Suggests a name with today's ISO date, such as yyyy-MM-dd, and the matching
                // extension.
                if (export) action.putExtra(Intent.EXTRA_TITLE, "HabitTap-"
                    + LocalDate.now() + (full ? ".zip" : ".json"));
                try {
                    startActivityForResult(action, export ? EXPORT : IMPORT);
                } catch (RuntimeException unsupported) {
                    deliver("error", "", request);
                }
            });
        }

    }
}
