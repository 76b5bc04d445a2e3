/** Stand-in for the host app's location SDK (outside code; see README). */
package qunar.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lantalio.tools.log.QLog;

/**
 * One location from Android's LocationManager: the newest last known GPS or network location, or
 * else the next update of the GPS (or, when it is off, the network) provider.
 */
public class LocationFacade {
    private final LocationManager manager;
    private final QunarGPSLocationListener listener;
    private final Looper looper;

    /** A null looper means the main looper. */
    public LocationFacade(Context context, QunarGPSLocationListener listener, Looper looper) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        this.looper = looper != null ? looper : Looper.getMainLooper();
    }

    public void startQunarGPSLocation() {
        try {
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location loc = manager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
            if (best != null) {
                listener.onReceiveLocation(new QLocation(best));
                return;
            }
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            manager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    listener.onReceiveLocation(new QLocation(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, looper);
        } catch (SecurityException | IllegalArgumentException e) {
            QLog.e(e);
        }
    }
}
