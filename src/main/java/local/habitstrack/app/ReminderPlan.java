/*
 * Turns a habit's reminder strings into a sorted, duplicate-free set of times of day, and converts
 * them to epoch milliseconds on a given date and zone, either to match a fired alarm or to find
 * the next one.
 */
package local.habitstrack.app;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A habit's daily reminder times: the primary time, plus the extra times
 * when the member features are unlocked.
 */
final class ReminderPlan {
    private final SortedSet<LocalTime> times = new TreeSet<>();

    /**
     * LocalTime.parse throws on malformed text, so a single bad time makes construction fail.
     */
    ReminderPlan(String primary, List<String> extra, boolean premium) {
        times.add(LocalTime.parse(primary));
        if (premium) for (final String value : extra) times.add(LocalTime.parse(value));
    }

    boolean includes(LocalDate day, ZoneId zone, long alarmTime) {
        for (final LocalTime time : times)
            if (day.atTime(time).atZone(zone).toInstant().toEpochMilli() == alarmTime)
                return true;
        return false;
    }

    /**
     * Returns MAX_VALUE when no time on that day falls strictly after the given instant.
     */
    long next(LocalDate day, ZoneId zone, long after) {
        long result = Long.MAX_VALUE;
        for (final LocalTime time : times) {
            final long wall = day.atTime(time).atZone(zone).toInstant().toEpochMilli();
            if (wall > after && wall < result) result = wall;
        }
        return result;
    }
}
