// Stand-in for Play services' Api: a token naming one service API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
