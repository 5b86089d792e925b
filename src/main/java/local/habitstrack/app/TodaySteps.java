/*
 * Asks Health Connect for the aggregated step total from local midnight to now, and passes the
 * outcome to a callback as one string: the count, or "empty", "denied" or "error". The request
 * itself is asynchronous, but setup failures are reported synchronously from the catch blocks, so
 * deliver may run before read returns.
 */
package local.habitstrack.app;

import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.function.Consumer;

/**
 * Reads the total steps from local midnight until now from Health Connect and
 * delivers the count, or "empty", "denied" or "error".
 */
final class TodaySteps {
    /** Whether the Health Connect service is present on this device. */
    static boolean available(Context context) {
        // Catching LinkageError covers platforms whose framework lacks the Health Connect classes.
        try {
            return context.getSystemService(HealthConnectManager.class) != null;
        } catch (RuntimeException | LinkageError unsupported) {
            return false;
        }
    }

    static void read(Context context, Consumer<String> deliver) {
        try {
            final ZonedDateTime now = ZonedDateTime.now();
            // atStartOfDay uses the zone, so on a day without a 00:00 the range starts at the
            // first valid instant.
            final Instant start = now.toLocalDate().atStartOfDay(now.getZone()).toInstant();
            final TimeInstantRangeFilter filter = new TimeInstantRangeFilter.Builder()
                .setStartTime(start).setEndTime(now.toInstant()).build();
            final AggregateRecordsRequest<Long> request =
                new AggregateRecordsRequest.Builder<Long>(filter)
                    .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL).build();
            // Results arrive on the main thread through the main executor.
            context.getSystemService(HealthConnectManager.class).aggregate(request,
                context.getMainExecutor(),
                new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                    @Override public void onResult(AggregateRecordsResponse<Long> response) {
                        final Long number = response.get(StepsRecord.STEPS_COUNT_TOTAL);
                        // A null total and a zero total both become "empty", so callers never see
                        // "0".
                        deliver.accept(number != null && number > 0 ? number.toString() : "empty");
                    }
                    @Override public void onError(HealthConnectException outcome) {
                        // A security error, such as a revoked permission, is "denied" too.
                        deliver.accept(outcome.getErrorCode() == HealthConnectException.ERROR_SECURITY
                            ? "denied" : "error");
                    }
                });
        } catch (SecurityException revoked) {
            // A SecurityException, such as a missing permission, becomes "denied", kept apart from
            // other failures.
            deliver.accept("denied");
        } catch (RuntimeException | LinkageError unavailable) {
            deliver.accept("error");
        }
    }
}
