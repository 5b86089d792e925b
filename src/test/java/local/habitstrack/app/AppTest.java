/*
 * Drives MainActivity under Robolectric through the JavaScript bridges its WebView registers, and
 * through the widget, reminder receiver, share provider and picker activity, checking what the app
 * stores or sends back to the page. Before each test, open() starts the local HTTPS gift and
 * release servers (once per process), resets the store revision, registers an empty Health Connect
 * service and builds the activity. Bridge methods are invoked by reflection through call().
 * Asynchronous answers are observed through await(), which idles the main looper until the page's
 * last script holds the expected text. member() writes a membership end date so that member-only
 * paths open.
 */
package local.habitstrack.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.GiftServer;
import stubs.HealthConnect;
import stubs.ReleaseServer;

/** Each job through MainActivity and its bridges, widgets, receiver and provider. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Static because ReleaseServer.start hands back the same running instance on every later call;
   * tests change its apk, tag, code and campaign fields to decide what the server publishes.
   */
  private static ReleaseServer release;
  private HealthConnect health;
  /**
   * ISO yyyy-MM-dd form of the current date, the same shape as the day keys in stored habits and
   * in the widget's "day" extra.
   */
  private static final String TODAY = LocalDate.now().toString();
  private MainActivity activity;
  private WebView web;

  /** The stand-ins start (once) inside the test's environment, after Robolectric's set-up. */
  @Before public void open() throws Exception {
    // A second start in the same process returns the server already running, so calling this
    // before every test binds the port only once.
    GiftServer.start(8443, "stubs/gift.p12");
    // 18443 is the port of the CONNECT proxy in front of the release server, not of the HTTPS
    // server itself, which takes a free loopback port.
    release = ReleaseServer.start(18443, "stubs/release.p12");
    // The revision counter is static; resetting it gives each test's first save a known revision,
    // and savesAndRefusesStaleRevision bumps it to play another writer.
    HabitStore.revision = 0;
    // Registered before the activity is built, so the framework's Health Connect manager binds to
    // this service and its step records.
    health = HealthConnect.install();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout content = activity.findViewById(android.R.id.content);
    // Relies on MainActivity's layout: the content view's first child is a FrameLayout whose first
    // child is the WebView.
    web = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
  }

  /**
   * Takes the object registered under the bridge name and invokes the first public method whose
   * name and argument count match; parameter types are not compared. Primitive arguments arrive
   * boxed and reflection unboxes them, and the result comes back boxed.
   */
  private Object call(String bridge, String name, Object... args) throws Exception {
    Object target = shadowOf(web).getJavascriptInterface(bridge);
    for (Method m : target.getClass().getMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    throw new NoSuchMethodException(name);
  }

  /** Runs the main looper until the page has been sent a script containing text. */
  private String await(String text) throws Exception {
    // At most 400 rounds of idling plus a 25 ms sleep, about ten seconds. Only the most recent
    // script is inspected, so a script replaced by a later one before a check is missed.
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(web).getLastEvaluatedJavascript();
      if (script != null && script.contains(text)) return script;
      Thread.sleep(25);
    }
    // fail throws, so the return below is never reached.
    fail("no " + text + " in " + shadowOf(web).getLastEvaluatedJavascript());
    return null;
  }

  /**
   * One habit "run" in a version 4 document. extra is spliced just before the habit's closing
   * brace, so it must start with a comma: ",\"mask\":1" gives ..."days":[],"mask":1}]}.
   */
  private static String habits(String extra) {
    return "{\"version\":4,\"prefs\":{\"language\":\"en\"},\"habits\":[{\"id\":\"run\",\"name\":\"Run\","
      + "\"archived\":false,\"start\":\"2020-01-01\",\"days\":[]" + extra + "}]}";
  }

  /**
   * commit() writes synchronously, so the membership end three days ahead is visible to the very
   * next check.
   */
  private static void member() {
    MemberAccess.prefs(RuntimeEnvironment.getApplication()).edit()
      .putString("until", LocalDate.now().plusDays(3).toString()).commit();
  }

  private String stored() throws Exception {
    return HabitStore.read(HabitStore.current(activity));
  }

  @Test public void pageLoadsWithEveryBridge() {
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    for (String bridge : new String[] {"Android", "Member", "Gifts", "Updates"})
      assertNotNull(bridge, shadowOf(web).getJavascriptInterface(bridge));
  }

  /**
   * An empty store loads as "". A plain save followed by a load gives the same text back, and
   * changed stays false until the revision moves.
   */
  @Test public void savesAndRefusesStaleRevision() throws Exception {
    assertEquals("", call("Android", "load", false));
    assertTrue((Boolean) call("Android", "save", habits(""), false));
    assertEquals(habits(""), call("Android", "load", false));
    assertFalse((Boolean) call("Android", "changed"));
    // After the bump, changed reports true and the next save is refused, leaving the earlier text
    // stored.
    HabitStore.revision++; // another writer, such as a widget tap
    assertTrue((Boolean) call("Android", "changed"));
    assertFalse((Boolean) call("Android", "save", habits(",\"mask\":1"), false));
    assertEquals(habits(""), stored());
    // Restoring an import is for members only; it keeps the data before it.
    call("Android", "load", false);
    // Passing true marks the save as a restore. It is refused for a non-member; for a member it
    // succeeds, hasPrevious becomes true, and load(true) returns the text from before the restore.
    assertFalse((Boolean) call("Android", "save", habits(",\"mask\":1"), true));
    member();
    assertTrue((Boolean) call("Android", "save", habits(",\"mask\":1"), true));
    assertTrue((Boolean) call("Android", "hasPrevious"));
    assertEquals(habits(""), call("Android", "load", true));
  }

  /**
   * The plan has goal 2000 and step 1500 in km; an empty "from" applies it from the start.
   */
  @Test public void widgetMarksDayAndQuantity() throws Exception {
    HabitStore.write(HabitStore.current(activity), habits(
      ",\"plans\":[{\"from\":\"\",\"goal\":2000,\"step\":1500,\"unit\":\"km\"}],\"amounts\":{}"));
    Context app = RuntimeEnvironment.getApplication();
    // createWidget returns the new widget id. The binding below maps that id, as a string key, to
    // the habit it shows.
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HabitWidget.class, R.layout.habit_widget);
    HabitWidget.bindings(app).edit().putString(String.valueOf(id), "run").commit();
    Intent tap = new Intent("local.habitstrack.app.WIDGET_MARK").setClass(app, HabitWidget.class)
      .putExtra("widget", id).putExtra("habit", "run").putExtra("day", TODAY)
      .putExtra("amount", "0-1500-2000-km");
    app.sendBroadcast(tap);
    // The receiver's work may finish after the broadcast returns, so the looper is idled for a
    // while before the stored data is read.
    settle();
    assertFalse("locked taps are ignored", stored().contains(TODAY));
    member();
    app.sendBroadcast(tap);
    settle();
    // Trace: the first member tap stores 1500 for today, and days stays empty because 1500 is
    // below the goal of 2000. The second tap adds 1500 more, reaching 3000, which meets the goal,
    // so today is listed in days.
    JSONObject h = new JSONObject(stored()).getJSONArray("habits").getJSONObject(0);
    assertEquals(1500, h.getJSONObject("amounts").getLong(TODAY));
    assertEquals(0, h.getJSONArray("days").length());
    app.sendBroadcast(tap.putExtra("amount", "1500-1500-2000-km"));
    settle();
    h = new JSONObject(stored()).getJSONArray("habits").getJSONObject(0);
    assertEquals(3000, h.getJSONObject("amounts").getLong(TODAY));
    assertEquals(TODAY, h.getJSONArray("days").getString(0));
  }

  /**
   * A fixed wait of ten idle-and-sleep rounds, about half a second, with no condition to stop
   * early.
   */
  private static void settle() throws Exception {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  /**
   * Opens the picker for widget id 9. The second child of the root is a ScrollView whose inner
   * group holds one row per habit, and clicking the first row binds "9" to "run".
   */
  @Test public void pickerBindsWidget() throws Exception {
    HabitStore.write(HabitStore.current(activity), habits(""));
    member();
    WidgetPicker picker = Robolectric.buildActivity(WidgetPicker.class,
      new Intent().putExtra("widget", 9)).setup().get();
    settle();
    android.view.ViewGroup root = (android.view.ViewGroup)
      ((FrameLayout) picker.findViewById(android.R.id.content)).getChildAt(0);
    android.view.ViewGroup list = (android.view.ViewGroup)
      ((android.widget.ScrollView) root.getChildAt(1)).getChildAt(0);
    list.getChildAt(0).performClick();
    assertEquals("run", HabitWidget.bindings(picker).getString("9", ""));
  }

  @Test public void reminderNotifiesAndArmsNext() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Allows exact alarms so the receiver can arm the next reminder.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    HabitStore.write(HabitStore.current(activity), habits(",\"reminder\":\"00:00\""));
    // A due time of today's midnight in the system zone, matching the habit's "00:00" reminder.
    long due = LocalDate.now().atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault())
      .toInstant().toEpochMilli();
    app.sendBroadcast(new Intent("local.habitstrack.app.REMIND").setClass(app, Reminder.class)
      .setData(Uri.parse("habit://reminder/run")).putExtra("time", due));
    settle();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals("Run", shadowOf(nm).getAllNotifications().get(0)
      .extras.getString(android.app.Notification.EXTRA_TITLE));
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    ShadowAlarmManager.ScheduledAlarm armed = shadowOf(alarms).getNextScheduledAlarm();
    // After notifying with the habit name as title, the receiver arms the next reminder at a time
    // later than now.
    assertTrue(armed.triggerAtTime > System.currentTimeMillis());
    // The alarm is cancelled to imitate a restart; the boot broadcast must then arm the same
    // trigger time again.
    alarms.cancel(armed.operation); // a restart clears every alarm; the boot broadcast arms them again
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
    assertEquals(armed.triggerAtTime, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
  }

  @Test public void sharesCardThroughProvider() throws Exception {
    call("Android", "share", "iVBORw0KGgo=");
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The chooser wraps the send intent in EXTRA_INTENT, and the card's content Uri sits in that
    // inner intent's EXTRA_STREAM.
    Uri card = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    try (Cursor c = activity.getContentResolver().query(card, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      // The provider's cursor exposes a display name and the size in bytes of the stored card.
      assertEquals("HabitTap.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(8, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    try {
      // The encoded slash makes the last path segment "../habits.json". The provider is expected
      // to throw IllegalArgumentException for a name that resolves outside its card folder.
      activity.getContentResolver().query(Uri.parse("content://local.habitstrack.app.cards/..%2Fhabits.json"), null, null, null, null);
      fail();
    } catch (IllegalArgumentException outsideCache) { }
  }

  private void fileChosen(Uri uri) {
    // Answers the last activity started for a result, here the document picker, with RESULT_OK and
    // the chosen Uri.
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
  }

  private void choose(boolean export, boolean full, int request, Uri file) throws Exception {
    // The request number is echoed as the last argument of fileResult, and the tests assert on it
    // through endsWith.
    call("Android", "choose", export, full, request);
    shadowOf(Looper.getMainLooper()).idle();
    fileChosen(file);
  }

  @Test public void exportsAndImports() throws Exception {
    HabitStore.write(HabitStore.current(activity), habits(""));
    Uri file = Uri.parse("content://files/backup.json");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(file, saved);
    choose(true, false, 7, file);
    // A plain export writes the habits JSON with an added exportedAt field to the registered
    // output stream.
    assertTrue(await("fileResult('saved'").endsWith(",7)"));
    JSONObject out = new JSONObject(saved.toString("UTF-8"));
    assertEquals("run", out.getJSONArray("habits").getJSONObject(0).getString("id"));
    assertTrue(out.has("exportedAt"));

    // A non-member import is answered with 'error' at once. No picker result is fed, because no
    // picker is expected to open.
    call("Android", "choose", false, false, 8);
    assertTrue(await("fileResult('error'").endsWith(",8)"));
    member();
    shadowOf(activity.getContentResolver()).registerInputStream(file,
      new ByteArrayInputStream(habits(",\"mask\":3").getBytes(StandardCharsets.UTF_8)));
    choose(false, false, 9, file);
    assertTrue(await("fileResult('import'").contains("mask"));
    // The JSON names a photo id but, being plain JSON, carries no image, so a full import reports
    // 'invalid'.
    shadowOf(activity.getContentResolver()).registerInputStream(file,
      new ByteArrayInputStream(habits(",\"photos\":{\"x\":[\"" + "a".repeat(64) + "\"]}").getBytes(StandardCharsets.UTF_8)));
    choose(false, true, 10, file);
    assertTrue("photos missing from the file", await("fileResult('invalid'").endsWith(",10)"));
  }

  @Test public void photoNotes() throws Exception {
    call("Android", "pickPhoto", 4);
    assertTrue(await("photoResult(4,\"\")") != null);
    member();
    call("Android", "pickPhoto", 5);
    shadowOf(Looper.getMainLooper()).idle();
    fileChosen(Uri.parse("file:///sdcard/a.jpg"));
    await("photoResult(5,\"error\")");
    // A member picks a real 300 × 200 picture; the page gets its id.
    Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    picture.eraseColor(0xff2e7d32);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    Uri picked = Uri.parse("content://media/picture.png");
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
      () -> new ByteArrayInputStream(png.toByteArray()));
    call("Android", "pickPhoto", 6);
    shadowOf(Looper.getMainLooper()).idle();
    fileChosen(picked);
    // Pulls the 64-character lowercase hex id out of the photoResult script.
    String id = await("photoResult(6,").replaceAll(".*\"([0-9a-f]{64})\".*", "$1");
    // The WebView client serves a downsampled thumb and the stored image.
    WebResourceResponse thumb = serve("thumb/" + id), image = serve("image/" + id);
    assertEquals(200, thumb.getStatusCode());
    // The thumb is decoded at half the 300-pixel width of the stored image.
    assertEquals(150, BitmapFactory.decodeStream(thumb.getData()).getWidth());
    assertEquals(300, BitmapFactory.decodeStream(image.getData()).getWidth());
    // A full export carries the photo, and importing that archive gives the habits back.
    HabitStore.write(HabitStore.current(activity), habits(",\"photos\":{\"" + TODAY + "\":[\"" + id + "\"]}"));
    Uri file = Uri.parse("content://files/backup.zip");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(file, saved);
    choose(true, true, 7, file);
    await("fileResult('saved'");
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()));
    // The full export is a zip with habits.json first, then each photo as photos/<id>.jpg;
    // importing the same bytes gives back text holding the id.
    assertEquals("habits.json", zip.getNextEntry().getName());
    assertEquals("photos/" + id + ".jpg", zip.getNextEntry().getName());
    shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(saved.toByteArray()));
    choose(false, true, 8, file);
    assertTrue(await("fileResult('import'").contains(id));
  }

  private WebResourceResponse serve(String path) {
    Uri url = Uri.parse("https://photos.habittap.invalid/" + path);
    // Every method of the proxy returns the same Uri, which is enough as long as the client only
    // reads getUrl.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> url);
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
  }

  private static final String READ_STEPS = "android.permission.health.READ_STEPS";

  /** Answers the steps prompt as the system does, through the activity's permission result. */
  private void answerSteps(int result) {
    // Idles first so the activity has issued its request, then checks that exactly READ_STEPS was
    // asked for before delivering the answer as the activity result.
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new String[] {READ_STEPS},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {READ_STEPS})
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
  }

  @Test public void stepsAndReminderAccess() throws Exception {
    Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
    // 8421 steps since midnight, plus 5000 steps two days earlier. The health service sums only
    // records that lie inside the query window, so a read for today yields 8421.
    health.addSteps(midnight, Instant.now(), 8421);
    Instant before = midnight.minus(Duration.ofDays(2));
    health.addSteps(before, before.plusSeconds(3600), 5000);
    assertTrue((Boolean) call("Android", "supportsSteps"));
    call("Android", "readSteps", 3);
    answerSteps(PackageManager.PERMISSION_DENIED);
    await("stepsResult(3,\"denied\")");
    String[] revoked = new String[1]; // the service itself refuses, as after a revoke
    // Called directly without the permission, the service itself returns a security error, which
    // TodaySteps reports as "denied".
    TodaySteps.read(activity, result -> revoked[0] = result);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("denied", revoked[0]);
    call("Android", "readSteps", 4);
    // The service checks the granted permission itself, so the grant must exist in addition to the
    // prompt's answer.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_STEPS);
    answerSteps(PackageManager.PERMISSION_GRANTED);
    await("stepsResult(4,\"8421\")");
    // With exact alarms disallowed, the bridge opens the system's exact-alarm settings. Even a
    // cancelled result still notifies the page through permissionChanged.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    call("Android", "requestReminderAccess", 6);
    shadowOf(Looper.getMainLooper()).idle();
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.getAction());
    shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
    await("permissionChanged(6)");
  }

  @Test public void themeWidgetDetailAndBack() throws Exception {
    call("Android", "applyTheme", "dark");
    shadowOf(Looper.getMainLooper()).idle();
    // The dark theme sets this background colour and sends appearance with false as its first
    // argument.
    assertEquals(0xff101113, shadowOf(web).getBackgroundColor());
    assertTrue(await("appearance(").contains("appearance(false,"));
    activity.onNewIntent(new Intent().putExtra("habit", "run"));
    // The habit from the new intent reaches the page only once onPageFinished runs, as
    // widgetDetail("run").
    shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
    await("widgetDetail(\"run\")");
    activity.onBackPressed();
    await("goBack()");
  }

  @Test public void membershipStaysLocked() throws Exception {
    assertEquals("{\"month\":1.99,\"life\":19.99}", call("Member", "pricing"));
    String id = new JSONObject((String) call("Member", "state")).getString("member");
    // The member id is 16 uppercase hex digits. The invitation and redeem strings below, built
    // from that id and 90 'a' characters, are refused, and access stays locked.
    assertTrue(id.matches("[0-9A-F]{16}"));
    assertFalse((Boolean) call("Member", "validInvitation", "HT1.5." + id + "." + "a".repeat(90)));
    assertEquals("error", call("Member", "redeem", "HTL.0." + id + "." + "a".repeat(90), "run"));
    assertFalse(MemberAccess.unlocked(activity));
    assertTrue((Boolean) call("Member", "copyId"));
    ClipboardManager clip = activity.getSystemService(ClipboardManager.class);
    assertEquals(id, clip.getPrimaryClip().getItemAt(0).getText().toString());
    // A running challenge unlocks from day 0 to day 22.
    MemberAccess.prefs(activity).edit().putString("start", LocalDate.now().minusDays(22).toString()).commit();
    assertTrue(MemberAccess.unlocked(activity));
    MemberAccess.prefs(activity).edit().putString("start", LocalDate.now().minusDays(23).toString()).commit();
    assertFalse(MemberAccess.unlocked(activity));
  }

  @Test public void giftServerRefuses() throws Exception {
    // The first code is refused by the bridge itself. The second is accepted and sent, and the
    // gift server answers "unavailable" to every redeem or confirm post, so nothing unlocks.
    assertFalse((Boolean) call("Gifts", "redeem", 5, "HT-ABCD-EFGH-IJKL-MNPQ"));
    assertTrue((Boolean) call("Gifts", "redeem", 5, "HT-ABCD-EFGH-JKLM-NPQR"));
    await("giftResult(5,\"unavailable\")");
    assertFalse(MemberAccess.unlocked(activity));
  }

  @Test public void updateCheckRejectsUnverifiedDownload() throws Exception {
    Path apk = Files.createTempFile("release", ".apk");
    // The published tag is v1.1.0 with version code 2, above the installed 1.0.0, so check reports
    // 'available' with the tag's version number and the release body.
    Files.write(apk, "not an apk".getBytes(StandardCharsets.UTF_8));
    release.apk = apk;
    release.tag = "v1.1.0";
    release.code = 2;
    assertEquals("1.0.0", call("Updates", "version"));
    call("Updates", "check", 11);
    assertTrue(await("updateResult(11,").contains("'available',\"1.1.0\",\"Release v1.1.0\""));
    call("Updates", "download", 11);
    // The release JSON gives the served file's real size and SHA-256, yet the download is still
    // reported 'unverified', and install without a verified download answers 'interrupted'.
    await("updateResult(11,'unverified'");
    call("Updates", "install", 11);
    await("updateResult(11,'interrupted'");
    // A code of 1 is not newer than the installed version, so check reports 'current'.
    release.code = 1;
    call("Updates", "check", 12);
    await("updateResult(12,'current'");
    call("Updates", "releases");
    // releases opens the repository's releases page through a view intent.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://github.com/sample-owner/Habitstrack-Releases/releases",
      shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void campaignCloses() throws Exception {
    // campaignClosed stays false until syncCampaign has read the status file and told the page
    // campaignEnded().
    release.campaign = "closed";
    assertFalse((Boolean) call("Updates", "campaignClosed"));
    call("Updates", "syncCampaign");
    await("campaignEnded()");
    assertTrue((Boolean) call("Updates", "campaignClosed"));
  }
}
