/*
 * Drives LocationFinder through Robolectric's LocationManager shadow with GPS switched on. Each
 * test calls findLocation with a one-second timeout, then idles the main looper for two seconds,
 * so a failure task still posted by then would run. The callback appends each call to one list in
 * order, which checks both which outcome arrived and how many times.
 */
package bd.com.gandr.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {

  private final List<String> calls = new ArrayList<>();
  private LocationManager locationManager;
  private LocationFinder finder;

  @Before
  public void setUp() {
    Application application = RuntimeEnvironment.getApplication();
    // Grants the fine location permission that Android requires for location updates.
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    // GPS is enabled so findLocation has a provider to register on.
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    finder = new LocationFinder(application, new LocationFinder.Callback() {
      @Override
      public void onLocationFound(Location location) {
        calls.add("found " + location.getLatitude());
      }

      @Override
      public void onUnableToDetermineLocation() {
        calls.add("unable");
      }
    });
  }

  private void locate(double latitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    // The shadow hands the fix to registered listeners, and LocationFinder registered on the main
    // looper, so the idle below delivers it.
    shadowOf(locationManager).simulateLocation(location);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void aLocationReachesTheCallbackOnce() {
    finder.findLocation(1000);
    locate(23.8);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    // A single entry shows that the timeout passed after the fix without adding "unable", because
    // finish removed the failure task.
    assertEquals(List.of("found 23.8"), calls);
    assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void noLocationWithinTheTimeoutRunsTheFailureTask() {
    finder.findLocation(1000);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(List.of("unable"), calls);
    // The timeout path must also leave no listener registered.
    assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
  }
}
