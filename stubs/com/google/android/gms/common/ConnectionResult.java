// Stand-in for Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult),
// the reason given to GoogleApiClient.OnConnectionFailedListener; used only as a parameter type.
package com.google.android.gms.common;

public class ConnectionResult {
}
