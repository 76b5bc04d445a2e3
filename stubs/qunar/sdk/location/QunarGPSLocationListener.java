/** Stand-in for the host app's location SDK (outside code; see README). */
package qunar.sdk.location;

public interface QunarGPSLocationListener {
    void onReceiveLocation(QLocation location);
}
