/*
 * Stand-in for the phone's Health Connect service, not the real one. It holds the step records its
 * caller adds (start, end, count) and answers the framework's aggregate call with the sum of the
 * counts of the records that lie inside the request's start and end times (0 when none do), or, as
 * the real service does, with a security error when the app does not hold READ_STEPS. It is
 * registered under Robolectric as the "healthconnect" binder service, so the framework's
 * HealthConnectManager, TodaySteps and MainActivity's permission flow run through it unchanged.
 * Install it before the activity first asks for the service: HealthConnect.install().
 */
package stubs;

import android.content.AttributionSource;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.os.RemoteException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public final class HealthConnect extends IHealthConnectService.Default {
  /** Each record as {start millis, end millis, count}. */
  private final List<long[]> steps = new ArrayList<>();

  /** Registers a stand-in with no records as the "healthconnect" service and returns it. */
  public static HealthConnect install() {
    HealthConnect service = new HealthConnect();
    ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, service);
    return service;
  }

  public synchronized void addSteps(Instant start, Instant end, long count) {
    steps.add(new long[] {start.toEpochMilli(), end.toEpochMilli(), count});
  }

  @Override public void aggregateRecords(AttributionSource source,
      AggregateDataRequestParcel request, IAggregateRecordsResponseCallback callback)
      throws RemoteException {
    if (RuntimeEnvironment.getApplication().checkSelfPermission("android.permission.health.READ_STEPS")
        != PackageManager.PERMISSION_GRANTED) {
      callback.onError(new HealthConnectExceptionParcel(new HealthConnectException(
        HealthConnectException.ERROR_SECURITY, "READ_STEPS not granted")));
      return;
    }
    long total = 0;
    synchronized (this) {
      for (long[] record : steps)
        if (record[0] >= request.getStartTime() && record[1] <= request.getEndTime())
          total += record[2];
    }
    Map<Integer, AggregateResult<?>> results = new HashMap<>();
    for (int id : request.getAggregateIds()) results.put(id, new AggregateResult<>(total));
    callback.onResult(new AggregateDataResponseParcel(
      List.of(new AggregateRecordsResponse<>(results))));
  }
}
