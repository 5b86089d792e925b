/*
 * Computes current and best streaks over completed ISO dates, which the sorted set yields in date
 * order, counting only weekdays in the weekly bit mask, so unscheduled days neither extend nor
 * break a run.
 */
package local.habitstrack.app;

import java.time.LocalDate;
import java.util.SortedSet;

final class WidgetStats {
  final int current, best;
  private WidgetStats(int current, int best) { this.current = current; this.best = best; }

  // One bit per weekday, Monday in the lowest bit.
  static boolean scheduled(int weekly, LocalDate day) {
    return (weekly & (1 << (day.getDayOfWeek().getValue() - 1))) != 0;
  }

  static WidgetStats streak(int weekly, LocalDate today, SortedSet<String> completed) {
    // With no weekday set, the inner while loop would never find a scheduled day.
    if ((weekly & 0b1111111) == 0) return new WidgetStats(0, 0);
    LocalDate previous = null;
    int run = 0;
    int best = 0;
    for (String day : completed) {
      LocalDate date = LocalDate.parse(day);
      if (date.isAfter(today)) break;
      if (!scheduled(weekly, date)) continue;
      run = date.equals(previous) ? run + 1 : 1;
      best = Math.max(best, run);
      // Next scheduled day that would continue the run.
      previous = date.plusDays(1);
      while (!scheduled(weekly, previous)) previous = previous.plusDays(1);
    }
    // The current run counts only if its next expected day is today or later; e.g. Mon/Wed/Fri
    // done Monday and Wednesday gives 2 on Thursday but 0 on Saturday.
    return new WidgetStats(previous == null || previous.isBefore(today) ? 0 : run, best);
  }
}
