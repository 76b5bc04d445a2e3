/** Stand-in for the host app's location SDK (outside code; see README). */
package qunar.sdk.location;

import android.location.Location;

public class QLocation extends Location {

    public QLocation(Location location) {
        super(location);
    }
}
