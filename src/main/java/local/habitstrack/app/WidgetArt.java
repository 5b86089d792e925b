/*
 * Renders the theme-aware visuals and text for habit items. The constructor reads the theme and
 * language choice once from the app JSON and fixes the dark and English flags and the neutral
 * palette, and every drawing method then reads those fields. Badge, meter and check are drawn in
 * device pixels through dp. The week strip and streak panel are drawn on a bitmap three times
 * larger under a 3x canvas scale, so their width and height are logical units, while grid uses
 * fixed raw pixel sizes. Days are compared as ISO date strings against the item's "start" and the
 * completed-date set, with Quantity and HabitWidget.planned deciding partial and rest days.
 */
package local.habitstrack.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class WidgetArt {
  /**
   * Twelve accent colours picked by an item's "color" value; LIGHT and DARK are read at the same
   * index, so a habit keeps its slot when the theme flips.
   */
  private static final int[] LIGHT = {0xFF108369, 0xFF386DD2, 0xFFB75E1E, 0xFF8956BA, 0xFFBE466B, 0xFF586476, 0xFF697E38, 0xFF127E99, 0xFF5858BD, 0xFFA16A10, 0xFFC84B41, 0xFF92634C};
  private static final int[] DARK = {0xFF57CFAC, 0xFF85AEFF, 0xFFFFA85E, 0xFFC4A0FF, 0xFFFF91B3, 0xFFB5BECD, 0xFFACC875, 0xFF64C6DC, 0xFFA5A5FF, 0xFFE9BD56, 0xFFFF8A7E, 0xFFD9A48C};
  /**
   * Icon resources picked by an item's "icon" value, so that value must lie in 0..15.
   */
  private static final int[] ICONS = {R.drawable.habit_leaf, R.drawable.habit_book, R.drawable.habit_run, R.drawable.habit_moon, R.drawable.habit_drop, R.drawable.habit_music, R.drawable.habit_sun, R.drawable.habit_focus, R.drawable.habit_pen, R.drawable.habit_weight, R.drawable.habit_bike, R.drawable.habit_coffee, R.drawable.habit_heart, R.drawable.habit_camera, R.drawable.habit_peak, R.drawable.habit_meal};
  private final Context context;
  final boolean dark;
  final boolean en;
  final int ink, muted, empty, ring, on;

  /**
   * Without "prefs" the theme is "auto" and the language "zh". An "auto" theme follows the system
   * night-mode bits, and an "auto" language gives English for any system language other than
   * Chinese. The colours are final, so a theme change needs a new instance.
   */
  WidgetArt(Context context, JSONObject app) {
    this.context = context;
    JSONObject prefs = app.optJSONObject("prefs");
    String theme = prefs == null ? "auto" : prefs.optString("theme", "auto");
    String language = prefs == null ? "zh" : prefs.optString("language", "zh");
    int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    dark = "dark".equals(theme) || ("auto".equals(theme) && night == Configuration.UI_MODE_NIGHT_YES);
    en = "en".equals(language) || ("auto".equals(language) && !"zh".equals(Locale.getDefault().getLanguage()));
    ink = dark ? 0xFFF3F4F6 : 0xFF181B20;
    muted = dark ? 0xFFACB1BA : 0xFF606771;
    empty = dark ? 0xFF31343A : 0xFFE9EDF1;
    ring = dark ? 0xFF888E98 : 0xFF858D98;
    on = dark ? 0xFF111519 : 0xFFFFFFFF;
  }
  String t(String zh, String en) { return this.en ? en : zh; }
  /**
   * Multiplies by display density and rounds, e.g. 34dp at density 2.625 gives 89.25, rounded to
   * 89 pixels.
   */
  int dp(int dp) { return Math.round(dp * context.getResources().getDisplayMetrics().density); }
  /**
   * The "color" value must be 0..11; optInt yields 0 when it is absent.
   */
  int color(JSONObject item) { return (dark ? DARK : LIGHT)[item.optInt("color")]; }
  int panel() { return dark ? R.drawable.widget_dark : R.drawable.widget_light; }

  /**
   * Draws a 34dp square with 11dp corners filled by the accent at alpha 30 of 255, then the icon
   * inset 6dp on each side and tinted with the same accent.
   */
  Bitmap badge(JSONObject item) {
    int edge = dp(34);
    int color = color(item);
    Bitmap result = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    paint.setAlpha(30);
    canvas.drawRoundRect(0, 0, edge, edge, dp(11), dp(11), paint);
    // mutate() gives this drawable its own state, so the tint does not carry over to other uses of
    // the same resource.
    Drawable icon = context.getDrawable(ICONS[item.optInt("icon")]).mutate();
    int pad = dp(6);
    icon.setBounds(pad, pad, edge - pad, edge - pad);
    icon.setTint(color);
    icon.draw(canvas);
    return result;
  }

  /**
   * Makes a 5dp-high pill dp wide: the full track in the empty colour, then a fill of width
   * actual/goal capped at 1, e.g. 3 of 4 on a 100-pixel track fills 75 pixels. Zero or negative
   * values leave only the track, which also keeps goal out of the divisor when it is 0.
   */
  Bitmap meter(int dp, int color, long actual, long goal) {
    int width = dp(dp), height = dp(5);
    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(empty);
    canvas.drawRoundRect(0, 0, width, height, height * 0.5f, height * 0.5f, paint);
    if (actual > 0 && goal > 0) {
      paint.setColor(color);
      canvas.drawRoundRect(0, 0, width * Math.min(1f, (float) actual / goal), height, height * 0.5f, height * 0.5f, paint);
    }
    return result;
  }

  /**
   * Draws in a 32-unit space scaled to 32dp. The unfilled ring has radius 14.6 and a 1.8 stroke,
   * so its outer edge reaches 15.5 like the filled disc; the filled form adds a rounded tick in
   * the on colour.
   */
  Bitmap check(int color, boolean filled) {
    int edge = dp(32);
    Bitmap result = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.scale(edge / 32f, edge / 32f);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
    paint.setColor(filled ? color : ring);
    paint.setStrokeWidth(1.8f);
    canvas.drawCircle(16, 16, filled ? 15.5f : 14.6f, paint);
    if (filled) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.3f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(on);
      Path mark = new Path();
      mark.moveTo(10, 16);
      mark.lineTo(14, 20);
      mark.lineTo(22, 12);
      canvas.drawPath(mark, paint);
    }
    return result;
  }

  private static Paint type(int color, float size, Typeface face) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    paint.setTextSize(size);
    paint.setColor(color);
    paint.setTypeface(face);
    return paint;
  }
  /**
   * Ascent is negative and descent positive, so subtracting their mean from the centre gives the
   * baseline that vertically centres the text on that y.
   */
  private static float baseline(Paint paint, float center) {
    return center - (paint.ascent() + paint.descent()) / 2f;
  }
  /**
   * The user's font scale clamped to 0.9..1.6, so text follows the setting without growing past
   * the chart limits below.
   */
  private float fontScale() {
    return Math.min(1.6f, Math.max(0.9f, context.getResources().getConfiguration().fontScale));
  }
  // Charts are drawn at three times their size for sharper scaling.
  private static Bitmap chart(int width, int height) {
    return Bitmap.createBitmap(width * 3, height * 3, Bitmap.Config.ARGB_8888);
  }

  /**
   * getValue runs from 1 for Monday to 7 for Sunday, so index picks one character of the
   * seven-character string.
   */
  private String weekday(LocalDate day) {
    String text = t("一二三四五六日", "MTWTFSS");
    int index = day.getDayOfWeek().getValue() - 1;
    return text.substring(index, index + 1);
  }

  /**
   * Lists the last seven days oldest first as date and state, skipping days before the item's
   * start, since ISO date strings compare in date order. A logged quantity wins over done, then
   * planned days read as not logged and all others as rest.
   */
  String weekDescription(LocalDate today, JSONObject item, Set<String> done) {
    StringBuilder text = new StringBuilder(t("近七日", "Last 7 days"));
    for (int offset = 6; offset >= 0; offset--) {
      LocalDate day = today.minusDays(offset);
      String date = day.toString();
      if (date.compareTo(item.optString("start")) < 0) continue;
      Quantity quantity = Quantity.at(item, date);
      String state;
      if (quantity != null && quantity.value > 0) state = quantity.total();
      else if (done.contains(date)) state = t("完成", "done");
      else if (HabitWidget.planned(item, day)) state = t("未打卡", "not logged");
      else state = t("休息", "rest");
      text.append(" · ").append(date).append(" ").append(state);
    }
    return text.toString();
  }

  Bitmap week(int width, int height, LocalDate today, JSONObject item, Set<String> done) {
    Bitmap result = chart(width, height);
    Canvas canvas = new Canvas(result);
    canvas.scale(3f, 3f);
    // Each of seven slots is width/7 units wide; label, radius and gap are capped by fixed sizes
    // and by fractions of slot and height, and offset centres the label-gap-circle stack. For
    // width 280, height 100 and font scale 1: slot 40, label 13, radius 15.2, gap 16, offset 20.3,
    // so circles centre at y 64.5 and end at 79.7, leaving 20.3 below.
    float slot = width / 7f;
    float label = Math.min(13.0f * fontScale(), slot * 0.49f);
    label = Math.min(label, height * 0.28f);
    float radius = Math.min(21.0f, Math.min(slot * 0.38f, height * 0.265f));
    float gap = Math.min(22.0f, height * 0.16f);
    float offset = (height - label - gap - radius * 2f) / 2f;
    // The y of the circle centres, shared by every shape in the row.
    float centerY = offset + label + gap + radius;
    Paint labelPaint = type(muted, label, Typeface.create("sans-serif-medium", Typeface.NORMAL));
    Paint inside = type(ink, Math.min(15.0f * fontScale(), radius * 0.99f), Typeface.DEFAULT);
    labelPaint.setTextAlign(Paint.Align.CENTER);
    inside.setTextAlign(Paint.Align.CENTER);
    Paint dots = new Paint(Paint.ANTI_ALIAS_FLAG);
    dots.setStrokeCap(Paint.Cap.ROUND);
    dots.setStrokeJoin(Paint.Join.ROUND);
    int accent = color(item);
    for (int column = 0; column < 7; column++) {
      LocalDate day = today.minusDays(6 - column);
      String date = day.toString();
      float x = (column + 0.5f) * slot;
      float labelY = offset + label / 2f;
      canvas.drawText(weekday(day), x, baseline(labelPaint, labelY), labelPaint);
      // Style is reset each column because the done and today branches leave the paint in stroke
      // mode.
      dots.setStyle(Paint.Style.FILL);
      // Branch order sets precedence: before start, done, partial quantity, unplanned day, then a
      // planned open day showing its date.
      if (date.compareTo(item.optString("start")) < 0) {
        dots.setColor(muted);
        canvas.drawCircle(x, centerY, 1.4f, dots);
      } else if (done.contains(date)) {
        dots.setColor(accent);
        canvas.drawCircle(x, centerY, radius, dots);
        dots.setColor(on);
        dots.setStyle(Paint.Style.STROKE);
        dots.setStrokeWidth(Math.max(1.5f, radius * 0.13f));
        Path mark = new Path();
        mark.moveTo(x - radius * 0.38f, centerY);
        mark.lineTo(x - radius * 0.12f, centerY + radius * 0.25f);
        mark.lineTo(x + radius * 0.40f, centerY - radius * 0.27f);
        canvas.drawPath(mark, dots);
      } else if (Quantity.partial(item, date) > 0) {
        dots.setColor(accent);
        // setAlpha after setColor gives the disc 51 of 255 opacity; the next setColor call
        // restores full opacity.
        dots.setAlpha(51);
        canvas.drawCircle(x, centerY, radius, dots);
        canvas.drawText(String.valueOf(day.getDayOfMonth()), x, baseline(inside, centerY), inside);
      } else if (!HabitWidget.planned(item, day)) {
        dots.setColor(muted);
        dots.setStrokeWidth(1.5f);
        canvas.drawLine(x - radius * 0.25f, centerY, x + radius * 0.25f, centerY, dots);
      } else {
        dots.setColor(dark ? 0xFF292C31 : 0xFFEEF1F5);
        canvas.drawCircle(x, centerY, radius, dots);
        canvas.drawText(String.valueOf(day.getDayOfMonth()), x, baseline(inside, centerY), inside);
      }
      // Today gets an accent ring just outside its circle, at most 2.7 units away, over whichever
      // state was drawn.
      if (day.equals(today)) {
        dots.setColor(accent);
        dots.setStyle(Paint.Style.STROKE);
        dots.setStrokeWidth(1.5f);
        canvas.drawCircle(x, centerY, radius + Math.min(2.7f, radius * 0.16f), dots);
      }
    }
    return result;
  }

  /**
   * Only English tells singular from plural; the Chinese unit is the same for any count.
   */
  private String unit(int count, boolean days) {
    if (days) return t("天", count == 1 ? "day" : "days");
    return t("次", count == 1 ? "session" : "sessions");
  }

  String streakDescription(WidgetStats stats, boolean days) {
    return t("连续坚持 ", "Current streak ") + stats.current + " " + unit(stats.current, days)
        + t("，最长 ", ", best ") + stats.best + " " + unit(stats.best, days);
  }

  Bitmap streak(int width, int height, WidgetStats stats, int color, boolean days) {
    Bitmap result = chart(width, height);
    Canvas canvas = new Canvas(result);
    canvas.scale(3f, 3f);
    // The number sits between the title and the best line only when the area is at least 102 units
    // tall and taller than 0.38 of its width; otherwise the number is on the left and both text
    // lines on the right.
    boolean stacked = height >= 102 && height > width * 0.38f;
    float scale = fontScale();
    String number = String.valueOf(stats.current);
    String suffix = unit(stats.current, days);
    String top = t("连续坚持", "Current streak");
    String best = t("最长 ", "Best ") + stats.best;
    Paint big = type(color, Math.min(stacked ? 82f : 59f, height * (stacked ? 0.53f : 0.90f)), Typeface.create("sans-serif-black", Typeface.NORMAL));
    big.setLetterSpacing(-0.045f);
    Paint small = type(color, Math.min(16.0f * scale, big.getTextSize() * 0.42f), Typeface.DEFAULT_BOLD);
    Paint title = type(ink, Math.min(15.0f * scale, height * 0.35f), Typeface.create("sans-serif-medium", Typeface.NORMAL));
    Paint lower = type(muted, title.getTextSize() * 0.88f, Typeface.DEFAULT);
    float sideWidth = Math.max(title.measureText(top), lower.measureText(best));
    float mainWidth = big.measureText(number) + 6 + small.measureText(suffix);
    // fit shrinks everything uniformly and never enlarges, keeping content within width-2 units;
    // stacked needs the wider row, side by side needs both parts plus a 14-unit gap. E.g. width
    // 200 and content 249 gives fit 198/249, about 0.795.
    float fit = Math.min(1f, (width - 2f) / (stacked ? Math.max(sideWidth, mainWidth) : mainWidth + 14 + sideWidth));
    // The origin moves to the vertical middle, so later y values are offsets from the centre and
    // are shrunk by fit as well.
    canvas.translate(0, height * 0.5f);
    canvas.scale(fit, fit);
    // Available width in the scaled coordinates, used for centring or right alignment; with width
    // 200 and fit about 0.795 it is about 251.5.
    float scaledWidth = width / fit;
    float left = stacked ? (scaledWidth - mainWidth) / 2f : 0;
    float mainY = big.getTextSize() * 0.35f - (stacked ? title.getTextSize() * 0.25f : 0);
    canvas.drawText(number, left, mainY, big);
    canvas.drawText(suffix, left + big.measureText(number) + 6f, mainY, small);
    if (stacked) {
      title.setTextAlign(Paint.Align.CENTER);
      lower.setTextAlign(Paint.Align.CENTER);
      float center = scaledWidth / 2f;
      canvas.drawText(top, center, baseline(title, -height * 0.38f), title);
      canvas.drawText(best, center, baseline(lower, height * 0.36f), lower);
    } else {
      title.setTextAlign(Paint.Align.RIGHT);
      lower.setTextAlign(Paint.Align.RIGHT);
      float right = scaledWidth - 1f;
      canvas.drawText(top, right, baseline(title, -title.getTextSize() * 0.67f), title);
      canvas.drawText(best, right, baseline(lower, title.getTextSize() * 0.74f), lower);
    }
    return result;
  }

  /**
   * Draws weeks columns of seven rows, Monday at top, in raw pixels: 27-pixel squares on a
   * 32-pixel pitch, so the bitmap is weeks*32-5 by 219 with no trailing gap. weeks must be at
   * least 1 for a positive width.
   */
  Bitmap grid(int weeks, LocalDate today, JSONObject item, Set<String> done) {
    int cell = 32, gap = 5;
    Bitmap result = Bitmap.createBitmap(weeks * cell - gap, cell * 7 - gap, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The first column starts on the Monday weeks-1 weeks before this week's Monday. With weeks 4
    // and today a Wednesday, drawing stops at index 24, the Thursday, leaving the rest of the last
    // column blank.
    LocalDate startDate = today.minusDays(today.getDayOfWeek().getValue() - 1).minusWeeks(weeks - 1);
    int accent = color(item);
    for (int index = 0; index < weeks * 7; index++) {
      LocalDate day = startDate.plusDays(index);
      if (day.isAfter(today)) break;
      int x = index / 7 * cell, y = index % 7 * cell;
      String date = day.toString();
      boolean complete = done.contains(date);
      if (date.compareTo(item.optString("start")) < 0) {
        paint.setColor(dark ? 0xFF383C43 : 0xFFDCE2E7);
        canvas.drawCircle(x + 13.5f, y + 13.5f, 5.3f, paint);
      } else if (Quantity.partial(item, date) > 0) {
        paint.setColor(accent);
        paint.setAlpha(Math.round(255 * Quantity.partial(item, date)));
        canvas.drawRoundRect(x, y, x + 27, y + 27, 6.5f, 6.5f, paint);
      } else if (complete || HabitWidget.planned(item, day)) {
        paint.setColor(complete ? accent : empty);
        canvas.drawRoundRect(x, y, x + 27, y + 27, 6.5f, 6.5f, paint);
      } else {
        paint.setColor(ring);
        canvas.drawRoundRect(x + 5, y + 11, x + 22, y + 16, 2.5f, 2.5f, paint);
      }
      // Switching to stroke here does not reach other cells, because today is the last day drawn
      // before the loop breaks.
      if (!complete && day.equals(today)) {
        paint.setColor(accent);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRoundRect(x + 2, y + 2, x + 25, y + 25, 5, 5, paint);
      }
    }
    return result;
  }
}
