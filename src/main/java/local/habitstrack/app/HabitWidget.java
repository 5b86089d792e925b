/*
 * Draws habit home-screen widgets in three styles (heat map, week and streak) and applies the taps
 * that check a habit in or add to its amount. Every broadcast is handed through goAsync to one
 * shared single-thread executor, so update calls run one after another off the main thread.
 * refresh queues the same update without an intent. update collects the live widget ids of all
 * three providers, prunes stale bindings and keeps a midnight alarm armed. It then applies a MARK
 * tap through mark, rereads habits.json and builds each widget's views with render.
 * Widget-to-habit bindings live in the "widgets" preferences, keyed by widget id.
 */
package local.habitstrack.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HabitWidget extends AppWidgetProvider {
  private static final String MARK = "local.habitstrack.app.WIDGET_MARK";
  private static final String MIDNIGHT = "local.habitstrack.app.NEW_DAY";
  /**
   * One thread orders all updates, so two taps never run their read-modify-write at the same time.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Each style is tied to the provider class whose widget ids receive it; update asks the manager
   * for ids per provider.
   */
  private enum ViewType {
    HEAT(HabitWidget.class), WEEK(Week.class), STREAK(Streak.class);

    final Class<? extends HabitWidget> provider;
    ViewType(Class<? extends HabitWidget> provider) { this.provider = provider; }
  }

  /**
   * Empty subclasses give the week and streak styles their own component names while inheriting
   * all behaviour.
   */
  public static final class Week extends HabitWidget {}
  public static final class Streak extends HabitWidget {}

  /**
   * Maps a widget id, stored as a string key, to its bound habit id; callers read a missing key as
   * an empty string.
   */
  static SharedPreferences bindings(Context c) {
    return c.getSharedPreferences("widgets", Context.MODE_PRIVATE);
  }

  /**
   * A null intent makes update skip delete and mark handling, and it returns at once when no
   * widgets exist.
   */
  static void refresh(Context context) {
    Context app = context.getApplicationContext();
    worker.execute(() -> update(app, null));
  }

  /**
   * Replaces the base dispatch, so update handles every action itself; the finally ensures
   * pending.finish runs even if update throws.
   */
  @Override public void onReceive(Context context, Intent intent) {
    BroadcastReceiver.PendingResult pending = goAsync();
    Context app = context.getApplicationContext();
    worker.execute(() -> {
      try { update(app, intent); } finally { pending.finish(); }
    });
  }

  /**
   * Accepts only versions 1 to 4; any other version throws JSONException, which update logs.
   */
  static JSONObject read(Context c) throws Exception {
    var file = HabitStore.current(c);
    try {
      var root = new JSONObject(HabitStore.read(file));
      int v = root.getInt("version");
      if (v != 1 && v != 2 && v != 3 && v != 4) {
        throw new JSONException("Unknown version");
      }
      return root;
    } catch (FileNotFoundException e) {
      // A FileNotFoundException while the base file exists is a real read failure and is rethrown.
      // The fallback object built below has no version key.
      if (file.getBaseFile().exists()) throw e;
      // A missing file means there are no habits yet.
      return new JSONObject().put("habits", new JSONArray());
    }
  }

  /**
   * Keeps, in stored order, the habits whose archived flag is false; a habit without an archived
   * key makes getBoolean throw and fails the whole update.
   */
  static List<JSONObject> active(JSONObject root) throws JSONException {
    var result = new ArrayList<JSONObject>();
    var habits = root.getJSONArray("habits");
    for (int i = 0; i < habits.length(); i++) {
      var h = habits.getJSONObject(i);
      if (!h.getBoolean("archived")) result.add(h);
    }
    return result;
  }

  /**
   * The mask defaults to 127 when absent, and a missing start reads as an empty string, which
   * every date string sorts after.
   */
  static boolean planned(JSONObject h, LocalDate day) {
    // ISO dates compare correctly as strings.
    return day.toString().compareTo(h.optString("start")) >= 0
        && WidgetStats.scheduled(h.optInt("mask", 127), day);
  }

  /**
   * The sorted set drops duplicate days, so writing it back yields an ordered array with each day
   * once.
   */
  private static SortedSet<String> marks(JSONObject h) throws JSONException {
    var raw = h.getJSONArray("days");
    var days = new TreeSet<String>();
    for (int i = 0; i < raw.length(); i++) days.add(raw.getString(i));
    return days;
  }

  /**
   * Applies one tap. Ids not currently placed, and any tap while MemberAccess.unlocked is false,
   * are ignored without a message.
   */
  private static void mark(Context context, Intent intent, Set<Integer> live) throws Exception {
    int id = intent.getIntExtra("widget", -1);
    if (!live.contains(id) || !MemberAccess.unlocked(context)) return;
    // Holding the HabitStore class lock across read, change and write keeps other synchronized
    // HabitStore calls from slipping between them.
    synchronized (HabitStore.class) {
      LocalDate today = LocalDate.now();
      var binding = bindings(context).getString(String.valueOf(id), "");
      // A tap from views drawn before the widget was rebound carries the old habit id and is
      // dropped.
      if (!binding.equals(intent.getStringExtra("habit"))) return;
      // A button drawn before midnight carries the previous day, so it only shows a toast and
      // never marks the new day.
      if (!today.toString().equals(intent.getStringExtra("day"))) {
        // The toast is posted to the main looper because this code runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
            R.string.widget_new_day, Toast.LENGTH_SHORT).show());
        return;
      }
      JSONObject root = read(context);
      // Only an active habit that is planned today can be marked; if none matches, the loop ends
      // without writing.
      for (var h : active(root)) {
        if (!binding.equals(h.getString("id")) || !planned(h, today)) continue;
        var days = marks(h);
        Quantity quantity = Quantity.at(h, today.toString());
        boolean done;
        if (quantity != null) {
          // The tapped action must match the habit's current quantity step.
          if (!quantity.action().equals(intent.getStringExtra("amount"))) return;
          // The incremented value becomes today's stored amount, and done is recomputed against
          // goal so the days set follows it.
          long value = quantity.increment();
          h.getJSONObject("amounts").put(today.toString(), value);
          done = value >= quantity.goal;
        } else {
          // An amount request is valid only for a quantitative habit.
          if (intent.hasExtra("amount")) return;
          done = intent.getBooleanExtra("done", false);
          // When the stored state already matches the request, as after a double tap on check,
          // nothing changes and the write is skipped.
          if (days.contains(today.toString()) == done) return;
        }
        if (done) days.add(today.toString()); else days.remove(today.toString());
        h.put("days", new JSONArray(days));
        // If write throws, the exception reaches update, which shows an error toast; the revision
        // bump, onMark and the reminder refresh then do not run.
        HabitStore.write(HabitStore.current(context), root.toString());
        HabitStore.revision++;
        MemberAccess.onMark(context, binding, today, done);
        Reminder.refresh(context);
        return;
      }
    }
  }

  /**
   * The LinkedHashMap keeps ids in ViewType order, and each id maps to the style of the provider
   * that returned it.
   */
  private static void update(Context context, Intent intent) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      var widgets = new LinkedHashMap<Integer, ViewType>();
      for (ViewType type : ViewType.values()) {
        for (int id : manager.getAppWidgetIds(new ComponentName(context, type.provider))) {
          widgets.put(id, type);
        }
      }
      String action = intent == null ? "" : intent.getAction();
      if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The deleted widget's binding is dropped even when no widgets remain.
        bindings(context).edit().remove(String.valueOf(id)).apply();
      }
      // A refresh with no widgets stops here, but any broadcast continues, so the last removal
      // still cancels the alarm.
      if (widgets.isEmpty() && intent == null) return;
      LocalDate today = LocalDate.now();
      var alarms = context.getSystemService(AlarmManager.class);
      // The same request code, target and action give the same PendingIntent each time, so cancel
      // and set act on a single alarm.
      var midnight = PendingIntent.getBroadcast(context, 0,
          new Intent(context, HabitWidget.class).setAction(MIDNIGHT),
          PendingIntent.FLAG_IMMUTABLE);
      if (widgets.isEmpty()) { alarms.cancel(midnight); return; }
      // A non-wakeup RTC alarm for the next local midnight. Its NEW_DAY broadcast comes back into
      // update, which redraws for the new day and arms the alarm again.
      alarms.set(AlarmManager.RTC,
          today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
          midnight);
      // Marking comes before the reread so the views drawn below already show the change; the live
      // ids gate which taps count.
      if (MARK.equals(action)) mark(context, intent, widgets.keySet());
      JSONObject root = read(context);
      WidgetArt art = new WidgetArt(context, root);
      var habits = active(root);
      for (int id : widgets.keySet()) {
        String hid = bindings(context).getString(String.valueOf(id), "");
        JSONObject h = null;
        // If ids repeat, the last match wins. Archived habits are absent from habits, so a widget
        // bound to one loses its binding here.
        for (var c : habits) if (hid.equals(c.getString("id"))) h = c;
        // An empty hid means the widget was never bound, so there is nothing to remove.
        if (h == null && !hid.isEmpty()) {
          bindings(context).edit().remove(String.valueOf(id)).apply();
        }
        manager.updateAppWidget(id, render(context, art, id, widgets.get(id), h,
            habits.isEmpty(), today, manager.getAppWidgetOptions(id)));
      }
    } catch (Exception e) {
      // Only the exception's class name is logged.
      Log.w("Habitstrack", "Widget update failed: " + e.getClass().getSimpleName());
      // Only a failed tap gets a toast; background refreshes fail with just the log line.
      if (intent != null && MARK.equals(intent.getAction())) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
            R.string.widget_error, Toast.LENGTH_SHORT).show());
      }
    }
  }

  /**
   * Returns a placeholder when unlocked is false, a prompt when no habit is bound, and otherwise
   * the full habit view.
   */
  private static RemoteViews render(
      Context context, WidgetArt art, int id, ViewType viewType, JSONObject h, boolean empty,
      LocalDate today, Bundle options) throws JSONException {
    // The widget id as request code keeps each widget's picker PendingIntent separate, since
    // extras alone do not tell them apart.
    var pick = PendingIntent.getActivity(context, id,
        new Intent(context, WidgetPicker.class).putExtra("widget", id)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    String hid = h == null ? "" : h.getString("id");
    // FLAG_UPDATE_CURRENT lets the habit extra change after a rebind while the request code and
    // intent stay the same.
    var open = PendingIntent.getActivity(context, id,
        Intent.makeMainActivity(new ComponentName(context, MainActivity.class))
            .putExtra("habit", hid)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    if (!MemberAccess.unlocked(context)) {
      RemoteViews placeholder = new RemoteViews(context.getPackageName(),
          R.layout.widget_empty);
      placeholder.setInt(R.id.widget_empty, "setBackgroundResource", art.panel());
      placeholder.setTextColor(R.id.widget_empty, art.muted);
      placeholder.setTextViewText(R.id.widget_empty,
          art.t("桌面小组件\nHabitTap Plus ›", "Home widgets\nHabitTap Plus ›"));
      placeholder.setOnClickPendingIntent(R.id.widget_empty, PendingIntent.getActivity(
          context, id,
          Intent.makeMainActivity(new ComponentName(context, MainActivity.class))
              .setAction("local.habitstrack.app.PLUS_WIDGET")
              .putExtra("habit", "@plus")
              .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      return placeholder;
    }
    // empty is true when there are no active habits at all; the tap then opens the app instead of
    // the picker.
    if (h == null) {
      RemoteViews emptyView = new RemoteViews(
          context.getPackageName(), R.layout.widget_empty);
      emptyView.setInt(R.id.widget_empty, "setBackgroundResource", art.panel());
      emptyView.setTextColor(R.id.widget_empty, art.ink);
      emptyView.setTextViewText(
          R.id.widget_empty, art.t(empty ? "打开 HabitTap" : "＋ 选择习惯",
              empty ? "Open HabitTap" : "＋ Choose habit"));
      emptyView.setOnClickPendingIntent(R.id.widget_empty, empty ? open : pick);
      return emptyView;
    }
    RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.habit_widget);
    String name = h.getString("name");
    var days = marks(h);
    boolean needed = planned(h, today);
    // checked may be true on an unplanned day, and the rest label then shows it as extra.
    boolean checked = days.contains(today.toString());
    v.setInt(R.id.widget_panel, "setBackgroundResource", art.panel());
    v.setTextViewText(R.id.widget_name, name);
    v.setTextColor(R.id.widget_name, art.ink);
    v.setImageViewBitmap(R.id.widget_icon, art.badge(h));
    v.setOnClickPendingIntent(R.id.widget_choose, pick);
    v.setContentDescription(R.id.widget_choose,
        name + art.t("，切换习惯", ", change habit"));
    Quantity quantity = Quantity.at(h, today.toString());
    // Exactly one of check, add and rest is visible: check for a planned habit without a quantity,
    // add for a planned habit with one, and rest otherwise.
    v.setViewVisibility(
        R.id.widget_check, needed && quantity == null ? View.VISIBLE : View.GONE);
    v.setViewVisibility(
        R.id.widget_add, needed && quantity != null ? View.VISIBLE : View.GONE);
    v.setViewVisibility(R.id.widget_rest, needed ? View.GONE : View.VISIBLE);
    if (needed && quantity != null) {
      v.setTextColor(R.id.widget_add, art.color(h));
      v.setTextViewText(R.id.widget_add, "+" + Quantity.format(quantity.step));
      String data = name + " · " + quantity.total();
      v.setContentDescription(R.id.widget_choose,
          data + art.t("，切换习惯", ", change habit"));
      v.setContentDescription(R.id.widget_add, data
          + art.t("，增加 ", ", add ") + Quantity.format(quantity.step)
          + " " + quantity.unit);
      // The action is encoded into the data path; mark compares it with the current step and drops
      // taps from an outdated step.
      v.setOnClickPendingIntent(R.id.widget_add, PendingIntent.getBroadcast(context, id,
          new Intent(context, HabitWidget.class).setAction(MARK)
              // Distinct data keeps each widget's PendingIntent separate.
              .setData(Uri.parse("habit://widget/" + id + "/" + hid
                  + "/" + today + "/add/" + Uri.encode(quantity.action())))
              .putExtra("widget", id).putExtra("habit", hid)
              .putExtra("day", today.toString())
              .putExtra("amount", quantity.action()),
          PendingIntent.FLAG_IMMUTABLE));
    } else if (needed) {
      v.setImageViewBitmap(R.id.widget_check, art.check(art.color(h), checked));
      v.setContentDescription(R.id.widget_check, name + art.t(
          checked ? "，撤销今天的打卡" : "，今天打卡",
          checked ? ", undo today" : ", check in today"));
      // done is the inverse of checked, so each tap toggles today.
      v.setOnClickPendingIntent(R.id.widget_check, PendingIntent.getBroadcast(context, id,
          new Intent(context, HabitWidget.class).setAction(MARK)
              // Distinct data keeps each widget's PendingIntent separate.
              .setData(Uri.parse("habit://widget/" + id + "/" + hid + "/"
                  + today + "/" + !checked))
              .putExtra("widget", id).putExtra("habit", hid)
              .putExtra("day", today.toString())
              .putExtra("done", !checked),
          PendingIntent.FLAG_IMMUTABLE));
    } else {
      v.setTextViewText(R.id.widget_rest,
          art.t(checked ? "额外完成" : "休息", checked ? "Extra" : "Rest"));
      v.setTextColor(R.id.widget_rest, art.muted);
    }
    // Use the size that matches the current orientation.
    boolean landscape = context.getResources().getConfiguration().orientation
        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    // Landscape pairs max width with min height, and portrait pairs min width with max height; 330
    // by 154 dp is used when an option is absent.
    int widthDp = options.getInt(landscape
        ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
        : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 330);
    int heightDp = options.getInt(landscape
        ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
        : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 154);
    // Week and streak widgets under 120 dp tall get tighter vertical padding.
    boolean tightRow = viewType != ViewType.HEAT && heightDp < 120;
    v.setViewPadding(R.id.widget_panel, art.dp(16),
        art.dp(tightRow ? 1 : 6),
        art.dp(16), art.dp(tightRow ? 7 : 14));
    // Drawing width is width minus 32 dp, clamped to 148 through 480; a width of 250 gives 218.
    int visual = Math.max(148, Math.min(480, widthDp - 32));
    // At a height of 154 without the tight row, 154 - 72 = 82, which lies inside 28 through 196.
    int compactHeight = Math.max(28, Math.min(196, heightDp - (tightRow ? 60 : 72)));
    // Quantity details show when the habit is planned today or when an amount was already logged
    // on a rest day.
    boolean quantityWork = quantity != null && (needed || quantity.value > 0);
    // The meter needs enough height and width.
    boolean stacked = heightDp >= 190 && widthDp >= 192
        && (quantityWork || viewType == ViewType.WEEK);
    v.setViewVisibility(R.id.widget_meter, stacked ? View.VISIBLE : View.GONE);
    // Without the meter, the total appears inline instead, so the amount shows in exactly one
    // place.
    v.setViewVisibility(R.id.widget_total,
        quantityWork && !stacked ? View.VISIBLE : View.GONE);
    if (quantityWork && !stacked) {
      v.setTextColor(R.id.widget_total, checked ? art.color(h) : art.muted);
      v.setTextViewText(R.id.widget_total,
          (checked ? "✓ " : "") + quantity.total());
    }
    if (stacked) {
      String caption;
      String amount;
      long value;
      long goal;
      if (quantityWork) {
        caption = art.t(checked ? "已达标" : "今天", checked ? "Goal met" : "Today");
        amount = quantity.total();
        value = quantity.value;
        goal = quantity.goal;
      } else {
        caption = art.t("近七日", "Last 7 days");
        goal = 0;
        value = 0;
        // Counts planned days in the seven days ending today and how many were marked; 5 planned
        // with 3 marked reads "3 / 5".
        for (int i = 0; i < 7; i++) {
          LocalDate hit = today.minusDays(i);
          if (planned(h, hit)) {
            goal++;
            if (days.contains(hit.toString())) value++;
          }
        }
        amount = goal > 0 ? value + " / " + goal
            + art.t(" 次", " done") : art.t("休息", "Rest");
      }
      v.setTextViewText(R.id.widget_caption, caption);
      // The caption takes the habit colour only once a positive goal is reached.
      v.setTextColor(R.id.widget_caption, goal > 0 && value >= goal
          ? art.color(h) : art.muted);
      v.setTextViewText(R.id.widget_amount, amount);
      v.setTextColor(R.id.widget_amount, art.ink);
      v.setImageViewBitmap(R.id.widget_fill,
          art.meter(visual, art.color(h), value, goal));
      v.setContentDescription(R.id.widget_meter, caption + " · " + amount
          + art.t("，打开日历", ", open calendar"));
      v.setOnClickPendingIntent(R.id.widget_meter, open);
      // The meter takes 59 dp from the grid height, with a floor of 36; a height of 200 gives 200
      // - 72 - 59 = 69.
      compactHeight = Math.max(36, compactHeight - 59);
    }
    String visualName;
    if (viewType == ViewType.WEEK) {
      v.setImageViewBitmap(R.id.widget_grid,
          art.week(visual, compactHeight, today, h, days));
      visualName = art.weekDescription(today, h, days);
    } else if (viewType == ViewType.STREAK) {
      int mask = h.optInt("mask", 127);
      var stats = WidgetStats.streak(mask, today, days);
      v.setImageViewBitmap(R.id.widget_grid, art.streak(visual, compactHeight, stats,
          art.color(h), mask == 127));
      visualName = art.streakDescription(stats, mask == 127);
    } else {
      // Columns follow the aspect ratio, visual * 7 / max(45, height), rounded and clamped to 7
      // through 53; 218 and 82 give round(18.6) = 19 weeks.
      int visibleWeeks = Math.max(7, Math.min(53,
          Math.round(visual * 7f / Math.max(45, compactHeight))));
      v.setImageViewBitmap(R.id.widget_grid, art.grid(visibleWeeks, today, h, days));
      visualName = art.t("热力图", "Heat map");
    }
    v.setContentDescription(R.id.widget_grid,
        name + " · " + visualName + art.t("，打开日历", ", open calendar"));
    // Grid taps use the same open intent as the meter.
    v.setOnClickPendingIntent(R.id.widget_grid, open);
    return v;
  }
}
