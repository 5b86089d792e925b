/*
 * Lets the user choose which active habit a widget shows. It needs a non-negative "widget" extra
 * and MemberAccess.unlocked; the app data is read on a single background thread, then the list is
 * built on the UI thread. A tap stores the habit id under the widget id in HabitWidget.bindings,
 * calls HabitWidget.refresh and closes.
 */
package local.habitstrack.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WidgetPicker extends Activity {
  /**
   * One worker thread keeps the data read off the UI thread; onDestroy shuts it down.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    int widget = getIntent().getIntExtra("widget", -1);
    if (widget < 0 || !MemberAccess.unlocked(this)) { finish(); return; }
    executor.execute(() -> {
      try {
        JSONObject app = HabitWidget.read(this);
        List<JSONObject> items = HabitWidget.active(app);
        runOnUiThread(() -> {
          // The read can outlive the activity, so views are only built while it is alive; an empty
          // list or any failure closes the picker instead.
          if (isFinishing() || isDestroyed()) return;
          if (items.isEmpty()) finish(); else showList(String.valueOf(widget), new WidgetArt(this, app), items);
        });
      } catch (Exception ignored) { runOnUiThread(this::finish); }
    });
  }

  @Override
  protected void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  private void showList(String widget, WidgetArt art, List<JSONObject> items) {
    // The habit id already bound to this widget, used to mark the selected row.
    String current = HabitWidget.bindings(this).getString(widget, "");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundResource(art.panel());
    root.setClipToOutline(true);
    root.setPadding(art.dp(12), art.dp(12), art.dp(12), art.dp(12));
    TextView title = new TextView(this);
    title.setGravity(Gravity.CENTER);
    title.setText(art.t("选择习惯", "Choose habit"));
    title.setTextSize(18);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(art.ink);
    title.setMinHeight(art.dp(48));
    root.addView(title);
    ScrollView scroll = new ScrollView(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(body);
    // Width is 420dp or the screen width less 40dp, whichever is smaller.
    int width = Math.min(art.dp(420), getResources().getDisplayMetrics().widthPixels - art.dp(40));
    for (JSONObject item : items) {
      String id = item.optString("id");
      boolean selected = id.equals(current);
      TextView row = new TextView(this);
      row.setText(item.optString("name"));
      row.setTextColor(art.ink);
      row.setTextSize(17);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMaxLines(2);
      row.setEllipsize(TextUtils.TruncateAt.END);
      row.setMinHeight(art.dp(60));
      row.setPadding(art.dp(12), art.dp(8), art.dp(14), art.dp(8));
      row.setCompoundDrawablePadding(art.dp(12));
      Drawable icon = new BitmapDrawable(getResources(), art.badge(item));
      Drawable tick = selected ? new BitmapDrawable(getResources(), art.check(art.color(item), true)) : null;
      // setCompoundDrawables uses each drawable's own bounds, so they are set here; the tick
      // exists only for the selected row.
      icon.setBounds(0, 0, art.dp(34), art.dp(34));
      if (selected) tick.setBounds(0, 0, art.dp(23), art.dp(23));
      row.setCompoundDrawables(icon, null, tick, null);
      row.setSelected(selected);
      GradientDrawable fill = new GradientDrawable();
      fill.setCornerRadius(art.dp(15));
      fill.setColor(selected ? art.empty : 0);
      // A ring-coloured ripple over a rounded fill that uses the empty colour for the selected row
      // and is transparent otherwise.
      row.setBackground(new RippleDrawable(ColorStateList.valueOf(art.ring), fill, null));
      row.setOnClickListener(view -> {
        // Unlock is checked again at tap time, since the list may stay open after the check in
        // onCreate.
        if (!MemberAccess.unlocked(this)) { finish(); return; }
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // stored value can already be read before finish.
        HabitWidget.bindings(this).edit().putString(widget, id).apply();
        HabitWidget.refresh(this);
        finish();
      });
      body.addView(row);
    }
    // Height 0 with weight 1 gives the scroll view only the space left by title and cancel,
    // keeping both visible with long lists.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    TextView cancel = new TextView(this);
    cancel.setGravity(Gravity.CENTER);
    cancel.setMinHeight(art.dp(50));
    cancel.setTextSize(16);
    cancel.setTextColor(art.dark ? 0xFF69DABB : 0xFF056C59);
    cancel.setText(art.t("取消", "Cancel"));
    cancel.setOnClickListener(view -> finish());
    root.addView(cancel);
    setContentView(root);
    // The window gets its fixed width after the content is set; its height wraps the content.
    getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
