/*
 * Checks the day-counting rules on their own, without any activity: streaks over a weekday mask in
 * WidgetStats, the plan in force on a day in Quantity, and challenge marks kept as one bit per day
 * in Challenge.
 */
package local.habitstrack.app;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.TreeSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: streaks, quantities and challenge days. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Bits 0, 2 and 4; the assertions below treat bit 0 as Monday.
   */
  private static final int MON_WED_FRI = 0b10101;

  @Test public void streakSkipsUnscheduledDays() {
    // 2024-01-01 is a Monday.
    var done = new TreeSet<>(List.of("2024-01-01", "2024-01-03", "2024-01-04"));
    // Thursday 4 January is not scheduled, so its mark is ignored; Monday and Wednesday give
    // current and best streaks of 2.
    WidgetStats thursday = WidgetStats.streak(MON_WED_FRI, LocalDate.parse("2024-01-04"), done);
    assertEquals(2, thursday.current);
    assertEquals(2, thursday.best);
    // On Saturday 6 January the scheduled Friday before it is missed, so the current streak is 0.
    assertEquals(0, WidgetStats.streak(MON_WED_FRI, LocalDate.parse("2024-01-06"), done).current);
    // With an empty mask no day is scheduled, so even the best streak is 0.
    assertEquals(0, WidgetStats.streak(0, LocalDate.parse("2024-01-04"), done).best);
    var gap = new TreeSet<>(List.of("2024-01-01", "2024-01-05"));
    // Monday and Friday are done but the scheduled Wednesday between them is missed, so the best
    // streak is 1.
    assertEquals(1, WidgetStats.streak(MON_WED_FRI, LocalDate.parse("2024-01-05"), gap).best);
  }

  @Test public void quantityFollowsLatestPlan() throws Exception {
    var habit = new JSONObject("{\"plans\":[{\"from\":\"\",\"goal\":2000,\"step\":500,\"unit\":\"km\"},"
      + "{\"from\":\"2024-02-01\",\"goal\":0}],\"amounts\":{\"2024-01-10\":1500}}");
    Quantity q = Quantity.at(habit, "2024-01-10");
    // Stored amounts are thousandths of the unit: 1500 displays as 1.5 against a goal of 2. The
    // next increment is 1500 plus the 500 step, giving 2000.
    assertEquals("1.5 / 2 km", q.total());
    assertEquals(2000, q.increment());
    // From 1 February the later plan applies, and its goal of 0 means the day has no quantity.
    assertNull("a plan without a goal is no quantity", Quantity.at(habit, "2024-02-01"));
    // 0.75 is 1500 / 2000; the expected value is 0.23 + 0.49 × 0.75.
    assertEquals(0.23f + 0.49f * 0.75f, Quantity.partial(habit, "2024-01-10"), 1e-6);
    // An amount this large makes the next increment throw ArithmeticException instead of returning
    // a value.
    var full = new JSONObject("{\"plans\":[{\"goal\":2000,\"step\":500}],\"amounts\":{\"d\":999999999999}}");
    try {
      Quantity.at(full, "d").increment();
      fail();
    } catch (ArithmeticException overLimit) { }
  }

  @Test public void challengeCountsDaysUntilWon() {
    LocalDate start = LocalDate.parse("2024-01-01");
    // A day before the start is day -1.
    assertEquals(-1, Challenge.day(start, start.minusDays(1)));
    int marks = Challenge.update(0b101, 1, true);
    assertEquals(0b111, marks);
    assertEquals(0b110, Challenge.update(marks, 0, false));
    // Day 23 is past the challenge's last day, so the marks stay unchanged.
    assertEquals(marks, Challenge.update(marks, 23, true));
    // All 21 low bits set counts as won, and later updates no longer change a won mask.
    int won = (1 << 21) - 1;
    assertTrue(Challenge.won(won));
    assertEquals("a won challenge is frozen", won, Challenge.update(won, 0, false));
    // The invitation's id differs from the member id it is checked against, and verify returns
    // false.
    assertFalse(Challenge.verify("", "HT1.5.0123456789ABCDEF." + "a".repeat(90), "FEDCBA9876543210"));
  }
}
