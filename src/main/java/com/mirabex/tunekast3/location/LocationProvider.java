/*
 * Keeps the newest known device location for the app. Both setAllowedStorage and
 * setAllowLocationDeletage must be called before start(), because start() and its dialog callbacks
 * use both without null checks. If the user allows location, the choice is stored and updates are
 * requested from each enabled provider; if they refuse, false is stored. onLocationChanged records
 * each update, and getCurrentLocation compares it by time with the providers' last fixes. stop()
 * clears the flag and removes all updates.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.mirabex.tunekast3.utils.EmptyRunnable;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The device location, shared by all screens. start() asks the screen's delegate whether location
 * may be used and then listens to the enabled GPS and network providers.
 */
@Singleton
public class LocationProvider implements LocationListener {

	/**
	 * The order sets which provider's last fix is checked first; a later fix with an equal time
	 * does not replace it, because the check is strictly newer.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	/**
	 * This is the application context, not an activity, so launchGPSOptions must add
	 * FLAG_ACTIVITY_NEW_TASK to start the settings screen.
	 */
	private final Context context;
	private final LocationManager locationManager;
	private AllowedStorage allowedStorage;
	private AllowLocationDelegate delegate;
	private Location location;
	private boolean started;

	@Inject
	public LocationProvider(Application application) {
		context = application;
		locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setAllowedStorage(AllowedStorage allowedStorage) {
		this.allowedStorage = allowedStorage;
	}

	public void setAllowLocationDeletage(AllowLocationDelegate delegate) {
		this.delegate = delegate;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		// This is set before the user answers, so isStarted() is true even while the dialog is
		// open or after a refusal.
		started = true;
		delegate.showDialog(new Runnable() {
			@Override
			public void run() {
				// The choice is stored before the provider check, so it is kept even when no
				// provider is enabled and no updates start.
				allowedStorage.setAllowed(true);
				if (isAnyLocationProviderEnabled()) {
					requestUpdates();
				} else {
					delegate.showEnableGPSDialog(new Runnable() {
						@Override
						public void run() {
							if (!launchGPSOptions()) {
								delegate.cantOpenEnableGPSDialog();
							}
						}
					}, EmptyRunnable.get());
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				allowedStorage.setAllowed(false);
			}
		});
	}

	/**
	 * Stops listening (the app went to the background); start() listens again.
	 */
	public void stop() {
		started = false;
		locationManager.removeUpdates(this);
	}

	/**
	 * Opens the system location settings; false when they cannot be opened.
	 */
	public boolean launchGPSOptions() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no activity to handle the settings action, startActivity would throw
		// ActivityNotFoundException, so the method returns false first.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	public boolean isAnyLocationProviderEnabled() {
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The newest known location (from updates or the providers' last fix), or null.
	 */
	public synchronized Location getCurrentLocation() {
		// Example: a stored update at time 1000 and a GPS fix at 1500 give the GPS fix; a network
		// fix at 1200 is then not newer, so the GPS fix is returned and kept.
		for (String provider : PROVIDERS) {
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			} catch (SecurityException e) {
				LogFactory.get().e(LocationProvider.class, "No location permission", e);
			}
		}
		return location;
	}

	public LocationPair getLastestLocationPair() {
		Location current = getCurrentLocation();
		return current == null ? null : new LocationPair(String.valueOf(current.getLatitude()), String.valueOf(current.getLongitude()));
	}

	private void requestUpdates() {
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					// Updates come at most every 60000 ms and after 100 m of movement, delivered
					// on the main thread.
					locationManager.requestLocationUpdates(provider, 60000, 100, this, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				LogFactory.get().e(LocationProvider.class, "No location permission", e);
			}
		}
	}

	@Override
	public synchronized void onLocationChanged(Location newLocation) {
		// Each update replaces the stored value without comparing times, unlike the merge in
		// getCurrentLocation.
		location = newLocation;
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
}
