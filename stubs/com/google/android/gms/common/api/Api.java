// Stand-in for Google Play services' Api (5.x-9.0 API): names a service added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
