// Stand-in for Play services' ConnectionResult (renamed connection.ConnectionResult), the reason
// given to GoogleApiClient.OnConnectionFailedListener; used only as a parameter type.
package connection;

public class ConnectionResult {
}
