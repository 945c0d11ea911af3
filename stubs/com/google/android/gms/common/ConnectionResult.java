// Stand-in for Google Play services' ConnectionResult (5.x-9.0 API; not served at that version):
// only the status code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
