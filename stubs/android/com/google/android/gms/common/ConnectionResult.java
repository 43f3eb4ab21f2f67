// Stand-in for the Play services ConnectionResult: only the SUCCESS code the callers compare with.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
