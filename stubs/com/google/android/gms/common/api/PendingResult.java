// Stand-in for Google Play services' PendingResult (5.x-9.0 API): the stand-in calls finish at once,
// and the app reads nothing from their results.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
}
