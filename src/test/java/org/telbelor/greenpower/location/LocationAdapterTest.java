/*
 * Checks that the adapter from LocationAdapterFactory, once a fix reaches the shadow
 * LocationManager, starts the service with ACTION_LOCATION_UPDATED_NEW_API and keeps that fix as
 * its last location.
 */
package org.telbelor.greenpower.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telbelor.greenpower.AppHost;
import org.telbelor.greenpower.GreenPowerService;

@RunWith(RobolectricTestRunner.class)
public class LocationAdapterTest {

    @Test
    public void refreshSendsNewLocationsToTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Built only for what constructing it sets up before the adapter is made; the instance is
        // never used.
        new AppHost(50, false);
        LocationAdapter adapter = LocationAdapterFactory.getLocationAdapter(context);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // The simulated network fix goes through the shadow manager to any listeners the adapter
        // registered.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        assertEquals(GreenPowerService.ACTION_LOCATION_UPDATED_NEW_API,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // The latitude must be the simulated 48.85, within a 1e-9 tolerance.
        assertEquals(48.85, adapter.getLastLocation().getLatitude(), 1e-9);
    }
}
