package bd.com.gandr.apptracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks every enabled provider for a location. The first one that arrives reaches the callback;
 * when none arrives within the timeout, a LocationFailureTask tells the callback so.
 */
public final class LocationFinder implements LocationListener {

    public interface Callback {
        void onLocationFound(Location location);

        void onUnableToDetermineLocation();
    }

    final Callback callback;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationFailureTask failureTask = new LocationFailureTask(this);
    // Set once the callback has been told, so that a location that was already on its way (the
    // passive provider passes on the others' locations) reaches it no second time.
    private boolean finished;

    public LocationFinder(final Context context, final Callback callback) {
        this.callback = callback;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public final void findLocation(final long timeoutMillis) {
        finished = false;
        for (final String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        }
        handler.postDelayed(failureTask, timeoutMillis);
    }

    final void finish() {
        finished = true;
        handler.removeCallbacks(failureTask);
        locationManager.removeUpdates(this);
    }

    @Override
    public final void onLocationChanged(final Location location) {
        if (!finished) {
            finish();
            callback.onLocationFound(location);
        }
    }
}
