/*
 * Keeps membership state in the private "founders-v1" preferences and exposes it to page script
 * through @JavascriptInterface methods. Access counts as unlocked when "restored" is set, when
 * Challenge.won accepts the stored bits, while "until" has not passed, or while Challenge.day puts
 * today at 0 to 22 days from "start". redeem checks a code against the bundled issuer text and the
 * member id, then sets "until" or "restored", or starts a challenge on one habit. onMark and
 * changed feed later completion changes of that habit into the bits. state, validInvitation and
 * redeem run under the HabitStore.class lock.
 */
package local.habitstrack.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MemberAccess {
    static final int FREE_COUNT = 5;
    private final Context context;

    MemberAccess(Context context) {
        this.context = context.getApplicationContext();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("founders-v1", Context.MODE_PRIVATE);
    }

    static boolean unlocked(Context context) {
        SharedPreferences p = prefs(context);
        // A restoration or a won challenge unlocks for good, before any date is checked.
        if (p.getBoolean("restored", false) || Challenge.won(p.getInt("bits", 0))) return true;
        LocalDate date = LocalDate.now();
        // ISO yyyy-MM-dd strings sort like dates, so this holds through the last day of "until". A
        // missing "until" reads as empty and sorts before every date, so it never unlocks.
        if (p.getString("until", "").compareTo(date.toString()) >= 0) {
            return true;
        }
        if (!p.contains("start")) return false;
        // This is reached only when "start" exists, so parse gets a stored date; challenge days 0
        // through 22 unlock.
        int day = Challenge.day(LocalDate.parse(p.getString("start", "")), date);
        return day >= 0 && day < 23;
    }

    /**
     * Turns a commit result into the bridge's reply text. The widget and reminders are refreshed
     * only after a successful write.
     */
    private String success(boolean written) {
        if (!written) return "error";
        HabitWidget.refresh(context);
        Reminder.refresh(context);
        return "ok";
    }

    /**
     * Creates the member id on first use: a random UUID without hyphens, cut to 16 hex characters
     * and uppercased. commit is synchronous, and a failed save throws, so no caller hands out an
     * id that was not stored.
     */
    private String id() {
        SharedPreferences p = prefs(context);
        String id = p.getString("id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "")
                     .substring(0, 16).toUpperCase(Locale.ROOT);
            if (!p.edit().putString("id", id).commit()) throw new IllegalStateException();
        }
        return id;
    }

    /**
     * Returns true when the date's ISO string is in the habit's "days" array. A missing "days"
     * throws JSONException.
     */
    private static boolean done(JSONObject habit, LocalDate date) throws JSONException {
        JSONArray a = habit.getJSONArray("days");
        String s = date.toString();
        for (int i = a.length() - 1; i >= 0; i--) if (s.equals(a.getString(i))) return true;
        return false;
    }

    /**
     * Returns the first habit whose "id" equals habit, or null. Malformed JSON or a missing
     * "habits" array throws.
     */
    private static JSONObject find(String json, String habit) throws JSONException {
        JSONArray habits = new JSONObject(json).getJSONArray("habits");
        for (int i = 0; i < habits.length(); i++) {
            JSONObject h = habits.getJSONObject(i);
            if (habit.equals(h.getString("id"))) return h;
        }
        return null;
    }

    /**
     * Copies only the numeric "month" and "life" values from the bundled asset. Any failure,
     * including a missing or non-numeric key, gives "{}".
     */
    @JavascriptInterface
    public String pricing() {
        try (InputStream is = context.getAssets().open("checkout/prices.json")) {
            JSONObject p = new JSONObject(new String(HabitStore.bounded(is), StandardCharsets.UTF_8));
            return new JSONObject()
                .put("month", p.getDouble("month")).put("life", p.getDouble("life")).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Gives the page every membership key at once. The id() call may create and save the member
     * id, and any failure, including that save, gives "{}".
     */
    @JavascriptInterface
    public String state() {
        synchronized (HabitStore.class) {
        try {
            SharedPreferences p = prefs(context);
            return new JSONObject()
                    .put("member", id())
                    .put("giftRef", p.getString("giftRef", ""))
                    .put("habit", p.getString("habit", ""))
                    .put("start", p.getString("start", ""))
                    .put("bits", p.getInt("bits", 0))
                    .put("until", p.getString("until", ""))
                    .put("restored", p.getBoolean("restored", false))
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
        }
    }

    @JavascriptInterface
    public boolean validInvitation(String code) {
        // The prefix is checked first: only "HT1." codes reach Challenge.verify, and null returns
        // false without opening the asset.
        if (!(code != null && code.startsWith("HT1."))) return false;
        synchronized (HabitStore.class) {
            try (InputStream is = context.getAssets().open("issuer.txt")) {
                String issuer = new String(HabitStore.bounded(is), StandardCharsets.US_ASCII).trim();
                return Challenge.verify(issuer, code, id());
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Replies with one status word: "invalid", "expired", "used", "habit", "ok" or "error". The
     * code is verified before its prefix is read, so every branch below sees only verified codes.
     * Any exception, such as an "HTM." code with no second field, becomes "error".
     */
    @JavascriptInterface
    public String redeem(String code, String habit) {
        synchronized (HabitStore.class) {
        try (InputStream is = context.getAssets().open("issuer.txt")) {
            String issuer = new String(HabitStore.bounded(is), StandardCharsets.US_ASCII).trim();
            if (!Challenge.verify(issuer, code, id())) {
                return "invalid";
            }
            SharedPreferences p = prefs(context);
            if (code.startsWith("HTM.")) {
                // The second dot-separated field is the expiry date in ISO form.
                LocalDate expiry = LocalDate.parse(code.split("\\.")[1]);
                if (expiry.isBefore(LocalDate.now())) return "expired";
                // A permanent unlock leaves nothing for a timed code to add, so the code is
                // reported as used.
                if (p.getBoolean("restored", false) || Challenge.won(p.getInt("bits", 0)))
                    return "used";
                // 期限は延長のみ。短い期限で残日数を縮めない
                if (expiry.toString().compareTo(p.getString("until", "")) <= 0) return "used";
                return success(p.edit().putString("until", expiry.toString()).commit());
            }
            // "HTR." and "HTL." codes set the permanent flag with no date or habit checks.
            if (code.startsWith("HTR.") || code.startsWith("HTL.")) {
                return success(p.edit().putBoolean("restored", true).commit());
            }
            // Any other verified code starts the challenge. That can happen once only, and not
            // after restoration.
            if (p.contains("start") || p.getBoolean("restored", false)) return "used";
            LocalDate date = LocalDate.now();
            JSONObject h = find(HabitStore.read(HabitStore.current(context)), habit);
            // The chosen habit must exist, must not be archived, and its start must not be later
            // than today.
            if (h == null || h.optBoolean("archived") || LocalDate.parse(h.getString("start")).isAfter(date)) {
                return "habit";
            }
            // 当日すでに完了していれば 1 日目を達成済みにする
            return success(p.edit().putString("start", date.toString()).putString("habit", habit)
                .putInt("bits", done(h, date) ? 1 : 0).commit());
        } catch (Exception e) {
            return "error";
        }
        }
    }

    @JavascriptInterface
    public boolean copyId() {
        try {
            ClipboardManager c = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            c.setPrimaryClip(ClipData.newPlainText("HabitTap", id()));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Acts only on the challenge habit once "start" is set. Challenge.update gets the day offset
     * from "start". apply writes asynchronously, and only when the bits changed.
     */
    static void onMark(Context context, String habit, LocalDate date, boolean done) {
        SharedPreferences p = prefs(context);
        if (!habit.equals(p.getString("habit", "")) || !p.contains("start")) return;
        int day = Challenge.day(LocalDate.parse(p.getString("start", "")), date);
        int bits = p.getInt("bits", 0);
        int updated = Challenge.update(bits, day, done);
        if (updated != bits) p.edit().putInt("bits", updated).apply();
    }

    // 旧→新のモデルを比べ、チャレンジ中の対象習慣で当日の完了状態が実際に
    // 変わったときだけ反映する
    static void changed(Context context, String oldJson, String newJson) {
        try {
            SharedPreferences p = prefs(context);
            String habit = p.getString("habit", "");
            // With no challenge habit, or no earlier model to compare with, there is nothing to
            // record.
            if (habit.isEmpty() || oldJson == null) return;
            LocalDate date = LocalDate.now();
            JSONObject oldHabit = find(oldJson, habit);
            JSONObject newHabit = find(newJson, habit);
            // A habit that was archived or removed gets no more progress updates.
            if (oldHabit == null || newHabit == null || newHabit.optBoolean("archived")) return;
            boolean after = done(newHabit, date);
            if (done(oldHabit, date) != after) onMark(context, habit, date, after);
        } catch (Exception ignored) {
            // 進捗の反映に失敗しても呼び出し元は止めない
        }
    }

    /**
     * True while a challenge is running: started, not restored, not won, and Challenge.day for
     * today below 23. Unlike unlocked, it sets no lower bound on the day.
     */
    static boolean tracking(Context context) {
        SharedPreferences p = prefs(context);
        return p.contains("start") && !p.getBoolean("restored", false)
            && !Challenge.won(p.getInt("bits", 0))
            && Challenge.day(LocalDate.parse(p.getString("start", "")), LocalDate.now()) < 23;
    }
}
