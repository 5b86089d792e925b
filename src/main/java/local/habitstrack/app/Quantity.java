/*
 * Reads a habit's quantity plan for a date from its "plans" and "amounts" JSON, with amounts held
 * as whole thousandths of a unit, and formats them for display.
 */
package local.habitstrack.app;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class Quantity {
    private static final long LIMIT = 999_999_999_999L; // 999999999.999 単位

    final long value, goal, step;
    final String unit;

    private Quantity(JSONObject plan, long value) {
        goal = plan.optLong("goal");
        step = plan.optLong("step");
        unit = plan.optString("unit");
        this.value = value;
    }

    /**
     * Scans from the end, so the last plan whose "from" is not after date wins; an empty "from"
     * applies to every date. Returns null when there are no plans or the chosen goal is not
     * positive.
     */
    static Quantity at(JSONObject habit, String date) {
        JSONArray plans = habit.optJSONArray("plans");
        if (plans == null) return null;
        for (int i = plans.length() - 1; i >= 0; i--) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan == null || plan.optString("from").compareTo(date) > 0) continue;
            // 目標が正でない計画は量として扱わない
            if (plan.optLong("goal") <= 0) return null;
            JSONObject amounts = habit.optJSONObject("amounts");
            return new Quantity(plan, amounts == null ? 0 : amounts.optLong(date));
        }
        return null;
    }

    // 目標未満の量について、進捗に応じた 0.23 以上 0.72 未満の値を返す
    static float partial(JSONObject habit, String date) {
        JSONObject amounts = habit.optJSONObject("amounts");
        if (amounts == null || !amounts.has(date)) return 0;
        Quantity quantity = at(habit, date);
        // Half the goal gives 0.23 + 0.49 × 0.5 = 0.475.
        return quantity == null || quantity.value >= quantity.goal
            ? 0 : 0.23f + 0.49f * quantity.value / quantity.goal;
    }

    long increment() {
        // 上限を超える加算は拒む
        if (step <= 0 || value < 0 || value > LIMIT - step) throw new ArithmeticException();
        return value + step;
    }

    static String format(long amount) {
        // Scale 3 turns thousandths into units: 1500 gives "1.5" and 2000 gives "2".
        return BigDecimal.valueOf(amount, 3).stripTrailingZeros().toPlainString();
    }

    String total() {
        return format(value) + " / " + format(goal) + (unit.isEmpty() ? "" : " " + unit);
    }

    String action() {
        return value + "-" + step + "-" + goal + "-" + unit;
    }
}
