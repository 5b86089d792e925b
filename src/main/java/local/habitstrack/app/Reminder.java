/*
 * Keeps one exact alarm armed per habit for its next reminder, and posts the reminder notification
 * when such an alarm arrives. Every entry point queues work on one background thread, so sync runs
 * never overlap. Each run rereads the stored habit JSON and, for each habit, decides whether a
 * fired alarm should notify. It then arms the earliest upcoming time within eight days, and
 * cancels alarms and notifications for habits it no longer arms. The ids armed by the previous run
 * persist in the "alarms" preferences under "active", which is how later runs find alarms to
 * cancel.
 */
package local.habitstrack.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.FileNotFoundException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Reminder extends BroadcastReceiver {
    private static final String FIRE = "local.habitstrack.app.REMIND";
    private static final String CHANNEL = "daily";
    /**
     * A single thread serializes refresh and onReceive work, so two syncs never read and rewrite
     * the "active" set at the same time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Before API 31 exact alarms need no special access, so this is true; from 31 on it reflects
     * whether the user granted exact-alarm access.
     */
    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < 31
            || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * False when app notifications are off or the daily channel was set to no importance; a
     * channel that does not exist yet counts as enabled.
     */
    static boolean enabled(Context context) {
        final NotificationManager nm = context.getSystemService(NotificationManager.class);
        final NotificationChannel daily = nm.getNotificationChannel(CHANNEL);
        return nm.areNotificationsEnabled()
            && (daily == null
                || daily.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Targets the channel's own settings page only when notifications are on and the channel
     * exists; otherwise it falls back to the app-level notification page.
     */
    static Intent notificationSettings(Context context) {
        final NotificationManager nm = context.getSystemService(NotificationManager.class);
        final boolean channel = nm.areNotificationsEnabled()
            && nm.getNotificationChannel(CHANNEL) != null;
        final Intent intent = new Intent(channel
            ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        return channel ? intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL) : intent;
    }

    static void refresh(Context context) {
        final Context app = context.getApplicationContext();
        worker.execute(() -> sync(app, null));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns; finish sits in the finally
        // block so it is released whatever sync does.
        final PendingResult result = goAsync();
        final Context app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                // Only this receiver's own alarm action carries a reminder to deliver; any other
                // broadcast arriving here just reschedules.
                sync(app, FIRE.equals(intent.getAction()) ? intent : null);
            } finally {
                result.finish();
            }
        });
    }

    /**
     * The request code is always 0, so the per-habit data URI is what keeps each habit's
     * PendingIntent distinct. Extras do not affect PendingIntent identity, so FLAG_UPDATE_CURRENT
     * overwrites the stored time and the cancel in sync matches using a time of 0.
     */
    private static PendingIntent token(Context context, String habit, long time) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Reminder.class)
            .setAction(FIRE).setData(Uri.parse("habit://reminder/" + habit)).putExtra("time", time),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A day qualifies when its weekday bit is set in mask (default 127, all seven days), it is not
     * before start, and it is not listed in days. The shift applies after the subtraction, so
     * Monday tests bit 0 and Sunday bit 6; with mask 31, Saturday tests 32 and fails.
     */
    private static boolean scheduled(JSONObject habit, LocalDate day) throws JSONException {
        if ((habit.optInt("mask", 127) & (1 << day.getDayOfWeek().getValue() - 1)) == 0)
            return false;
        // LocalDate.toString gives ISO year-month-day text, so string order matches date order for
        // four-digit years.
        if (day.toString().compareTo(habit.getString("start")) < 0) return false;
        final JSONArray days = habit.getJSONArray("days");
        // Scans from the newest entry and stops at the first one not after day; this early exit
        // assumes the array is sorted ascending.
        for (int i = days.length() - 1; i >= 0; --i) {
            final int order = days.getString(i).compareTo(day.toString());
            if (order < 0) return true;
            if (order == 0) return false;
        }
        return true;
    }

    private static void sync(Context context, Intent fired) {
        try {
            final JSONObject root = new JSONObject(HabitStore.read(HabitStore.current(context)));
            final NotificationManager nm = context.getSystemService(NotificationManager.class);
            final AlarmManager alarms = context.getSystemService(AlarmManager.class);
            final SharedPreferences tokens = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
            // Starts as every id armed by the last run; ids armed again below are removed, leaving
            // only those to cancel.
            final Set<String> obsolete = new HashSet<>(tokens.getStringSet("active", Collections.emptySet()));
            final Set<String> active = new HashSet<>();
            final String language = root.optJSONObject("prefs") == null
                ? "zh" : root.getJSONObject("prefs").optString("language", "zh");
            // && binds tighter than ||, so English means "en", or "auto" on a device whose
            // language is not Chinese; a missing prefs object or language falls back to Chinese.
            final boolean english = language.equals("en") || language.equals("auto")
                && !Locale.getDefault().getLanguage().equals("zh");

            final ZoneId zone = ZoneId.systemDefault();
            // One instant supplies both today and now, so the date and the comparison time cannot
            // straddle midnight.
            final Instant instant = Instant.now();
            final LocalDate today = instant.atZone(zone).toLocalDate();
            final long now = instant.toEpochMilli();
            final JSONArray habits = root.getJSONArray("habits");
            final boolean unlocked = MemberAccess.unlocked(context);
            // When exact alarms or notifications are unavailable, the loop body never runs, so
            // nothing is armed and every previously active id falls through to the cancel loop.
            final boolean ready = exact(context) && enabled(context);
            int regular = 0;
            for (int i = 0; ready && i < habits.length(); ++i) {
                final JSONObject habit = habits.getJSONObject(i);
                final String id = habit.getString("id");
                final String time = habit.optString("reminder", "");
                if (habit.getBoolean("archived")) continue;
                // Without membership only the first five active habits get reminders.
                if (!unlocked && ++regular > 5) continue;
                // The counter is incremented before this check, so a non-archived habit without a
                // reminder still uses one of the five free slots.
                if (time.isEmpty()) continue;
                final List<String> extras = new ArrayList<>();
                final JSONArray values = habit.optJSONArray("extraReminders");
                if (unlocked && values != null) {
                    for (int index = 0; index < values.length(); ++index)
                        extras.add(values.getString(index));
                }
                final ReminderPlan plan = new ReminderPlan(time, extras, unlocked);
                // Runs while no alarm has been armed yet in this pass, so the channel exists
                // before the first notification or alarm; it can repeat if earlier habits armed
                // nothing.
                if (active.isEmpty()) {
                    final NotificationChannel c = new NotificationChannel(CHANNEL,
                        english ? "Habit reminders" : "习惯提醒",
                        NotificationManager.IMPORTANCE_HIGH);
                    c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    nm.createNotificationChannel(c);
                }

                final long firedTime = fired != null ? fired.getLongExtra("time", -1) : -1;
                final boolean scheduledToday = scheduled(habit, today);
                // Clears any leftover reminder notification for this habit on a day the habit does
                // not apply.
                if (!scheduledToday) nm.cancel(id, 1);
                // Notifies only when the alarm names this habit, is not in the future, and equals
                // one of today's plan times. Example: an alarm armed for 08:00 that runs at 08:03
                // still matches, but if the time has since changed to 09:00, or the alarm was
                // armed for yesterday, includes fails and nothing is posted.
                final boolean canDeliver = scheduledToday
                    && fired != null && id.equals(
                    fired.getData().getLastPathSegment())
                    && firedTime <= now
                    && plan.includes(today, zone, firedTime);
                if (canDeliver) {
                    // Tapping reopens the main activity on this habit; CLEAR_TOP with SINGLE_TOP
                    // reuses an existing instance instead of stacking a new one.
                    final PendingIntent tap = PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class)
                            .setData(Uri.parse("habit://reminder/" + id))
                            .putExtra("habit", id)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE);
                    // Tag id with notification id 1 gives each habit a single notification slot,
                    // so a new reminder replaces the old one and cancel(id, 1) elsewhere removes
                    // it.
                    nm.notify(id, 1, new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(habit.getString("name"))
                        .setContentText(english ? "Time to check in" : "到今天的打卡时间了")
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setContentIntent(tap).setAutoCancel(true).build());
                }

                // Arm the earliest upcoming reminder within the next week.
                for (int offset = 0; offset <= 7; ++offset) {
                    final LocalDate day = today.plusDays(offset);
                    if (!scheduled(habit, day)) continue;
                    // next returns only times strictly after now, so today's passed times are
                    // skipped. Example: with 08:00 and 20:00 at 12:00, today's 20:00 is armed; at
                    // 21:00 today yields MAX_VALUE and the next scheduled day's 08:00 is armed.
                    // Offsets reach 7 so the same weekday next week is still covered.
                    final long due = plan.next(day, zone, now);
                    if (due == Long.MAX_VALUE) continue;
                    final PendingIntent token = token(context, id, due);
                    try {
                        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, token);
                        active.add(id);
                        obsolete.remove(id);
                    } catch (SecurityException revoked) {
                        // A revoked exact-alarm grant marks the id obsolete, so its old alarm and
                        // notification are cleared below; the loop still stops after this one
                        // attempt.
                        obsolete.add(id);
                    }
                    break;
                }
            }
            // Ids left here were active last run but not armed now, such as archived, deleted or
            // over-limit habits, or every habit when not ready.
            for (final String id : obsolete) {
                alarms.cancel(token(context, id, 0));
                nm.cancel(id, 1);
            }
            // Saving only this pass's ids lets the next run cancel exactly the alarms this run
            // armed.
            final SharedPreferences.Editor saved = tokens.edit()
                .putStringSet("active", active);
            // pauseNoticed is cleared only once reminders can run again.
            if (ready) saved.remove("pauseNoticed");
            saved.apply();
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            // A FileNotFoundException ends the run silently; other failures are logged by class
            // name only, and the saved set is not updated.
            Log.w("Habitstrack", "Reminder rescheduling failed: " + e.getClass().getSimpleName());
        }
    }
}
