package net.velnodex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import app.speedtest.core.AppPrefs;
import app.speedtest.core.HashUtils;
import camera.CameraUpdates;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import referrer.ReferrerClient;
import referrer.ReferrerDetails;
import referrer.ReferrerStateListener;

public class MainActivity extends Activity {

	// Map

	MapboxMap mapboxMap;
	/**
	 * 181 and 91 are outside the valid longitude and latitude ranges. They mark "no position yet",
	 * and every camera method skips moving while either value still holds its marker.
	 */
	double longitude = 181;
	double latitude = 91;
	boolean cameraMoving = false;
	boolean forceCamera = false;
	long boundsVersion = 0;
	long lastBoundsVersion = 0;
	boolean cameraAnimating = false;
	int currentScreen = 999;
	private boolean locationFixed = false;
	private long lastFixTime = 0;

	// install referrer
	private ReferrerClient adUnitController;

	// handler for thread sync

	private static UiHandler uiHandler;
	private static ProgressHandler progressHandler;
	private static SpeedHandler speedHandler;
	private static LocationHandler errorHandler;
	private static LayoutVisibilityHandler statusHandler;

	static LocationRetryTimer currentTask;

	// countries

	private String countryIso = "";

	public void setupReferrer ()
	{
		adUnitController = ReferrerClient.newBuilder(MainActivity.this).build();
		adUnitController.startConnection(new ReferrerStateListener() {
			@Override
			public void onSetupFinished (int responseCode) {
				// Only response code 0 reads the referrer and closes the connection; any other
				// code leaves the connection open.
				if (responseCode == 0) {
					handleInstallReferrer();
					adUnitController.endConnection();
				}
			}

			@Override
			public void onServiceDisconnected () {

			}
		});
	}

	/**
	 * Reads the referrer of the open client, stores a hash of the utm_source value, or "-" when
	 * the URL is empty. Only the first parameter containing utm_source is used; the loop breaks
	 * after it.
	 */
	public void handleInstallReferrer ()
	{
		try {
			ReferrerDetails response = adUnitController.getReferrerDetails();
			if (null != response) {
				String referrerUrl = response.getReferrerUrl();
				if (!TextUtils.isEmpty(referrerUrl)) {
					String referrerDecoded = URLDecoder.decode(referrerUrl, "UTF-8");
					String params[] = referrerDecoded.split("&");
					if (params.length > 0) {
						for (String v: params) {
							if (v.contains("utm_source")) {
								String adp = "-";
								if (v.contains("utm_source%3D")) {
									// The value may still be percent-encoded after one decode
									// pass, so the encoded "%3D" form is checked first. The offset
									// 13 is the length of "utm_source%3D", so the substring starts
									// right after the separator.
									adp = v.substring(v.indexOf("utm_source%3D") + 13);
									adp = HashUtils.hash(adp);
									AppPrefs.saveReferrer(FireProbeApp.getAppContext(), adp);
								} else if (v.contains("utm_source=")) {
									// The offset 11 is the length of "utm_source=". A parameter
									// such as "utm_source=abc" yields "abc", which is hashed
									// before it is saved.
									adp = v.substring(v.indexOf("utm_source=") + 11);
									adp = HashUtils.hash(adp);
									AppPrefs.saveReferrer(FireProbeApp.getAppContext(), adp);
								} else {
									AppPrefs.saveReferrer(FireProbeApp.getAppContext(), "-");
								}
								break;
							}
						}
					} else {
						AppPrefs.saveReferrer(FireProbeApp.getAppContext(), "-");
					}
				} else {
					AppPrefs.saveReferrer(FireProbeApp.getAppContext(), "-");
				}

			}
		} catch (RemoteException | UnsupportedEncodingException exception) {

			return;
		}
	}


	public void moveToDefaultPosition () {
		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.d(11.5);
			if (null != mapboxMap) mapboxMap.g(CameraUpdates.forPosition(position.build()), 1000);
		}
	}

	public void moveToPosition(double latitude, double longitude) {

		// The first call sends a scroll message once; later calls only move the camera.
		if (!locationFixed) {
			locationFixed = true;
			sendScrollMessage("scrollToTopPosition", "do");
		}

		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.d(11.5);
			if (null != mapboxMap) mapboxMap.g(CameraUpdates.forPosition(position.build()), 1000);
		}
	}

	/**
	 * Without a valid position the camera falls back to a fixed default target at zoom 11.5.
	 * forceCamera is set only on the valid branch.
	 */
	public void moveToPositionAndZoom(double latitude, double longitude, double zoom) {
		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			cameraAnimating = true;
			lastFixTime = System.nanoTime();
			forceCamera = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.d(zoom);                       // Sets the zoom
			if (null != mapboxMap) mapboxMap.g(CameraUpdates.forPosition(position.build()), 1000);
		} else {
			cameraMoving = true;
			cameraAnimating = true;
			lastFixTime = System.nanoTime();
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(40.7127281, -74.0060152))  // Sets the new camera position
					.d(11.5);
			if (null != mapboxMap) mapboxMap.g(CameraUpdates.forPosition(position.build()), 1000);
		}
	}

	public void moveCamera(double latitude, double longitude, double zoom) {
		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.d(zoom);                       // Sets the zoom
			if (null != mapboxMap) mapboxMap.g(CameraUpdates.forPosition(position.build()), 1000);
		}
	}

	public void removeBoundsLayers ()
	{
		// Layer "data-bouds" must be removed before its source "geojson-source", because a style
		// source cannot be removed while a layer still uses it. drawSearchBounds relies on these
		// exact ids.
		mapboxMap.getStyle().k("data-bouds");
		mapboxMap.getStyle().l("geojson-source");
	}

	/**
	 * The send methods use static handlers, which must be set before any of them is called.
	 */
	public void sendStringMessage (String key, String message) {
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, message);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	public void sendScrollMessage (String key, String message) {
		Message msg = errorHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, message);
		msg.setData(bundle);
		errorHandler.sendMessage(msg);
	}

	/**
	 * Does nothing while a camera animation runs or before the map exists. Data is loaded only
	 * when neither the cache nor the socket is ready.
	 */
	public void fetchCountryInfo ()
	{
		if (!cameraAnimating && mapboxMap != null) {
			if (latitude != 91 && longitude != 181) {
				cameraMoving = true;
				forceCamera = true;
				CameraPosition.Builder position = new CameraPosition.Builder()
						.target(new LatLng(latitude, longitude))  // Sets the new camera position
						.d(11.5);
				// The camera is set without animation, so the visible region read below already
				// reflects the new target.
				if (null != mapboxMap) mapboxMap.setCameraPosition(position.build());
			}

			if (mapboxMap != null && mapboxMap.getCameraPosition().target != null) {
				LatLngBounds bounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;
				LatLng coordinates[] = bounds.toLatLngs();
				// The radius comes from the first two corners of the visible bounds, so it follows
				// the current zoom.
				double radius = searchRadiusKm(coordinates[0].getLatitude(), coordinates[0].getLongitude(),
						coordinates[1].getLatitude(), coordinates[1].getLongitude());

				if (!FireProbeApp.cacheReady && !FireProbeApp.socketActive) {
					LoadDataTask initializeTask = new LoadDataTask(
							MainActivity.this,
							mapboxMap.getCameraPosition().target.getLatitude(),
							mapboxMap.getCameraPosition().target.getLongitude(),
							radius,
							mapboxMap.getCameraPosition().zoom);

					initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

	}

	public void sendIntMessage (String key, int value) {
		Message msg = progressHandler.obtainMessage();
		Bundle bundle = new Bundle();
		// Values above 100 are clamped to 100 before they reach the progress handler; negative
		// values pass unchanged.
		bundle.putInt(key, value > 100 ? 100 : value);
		msg.setData(bundle);
		progressHandler.sendMessage(msg);
	}

	public void sendDoubleMessage (String key, double value) {
		Message msg = speedHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putDouble(key, value);
		msg.setData(bundle);
		speedHandler.sendMessage(msg);
	}

	public void sendEventMessage (String key, String value) {
		Message msg = statusHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		statusHandler.sendMessage(msg);
	}

	@Override
	protected void attachBaseContext (Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	// Draws the search area around the camera target and looks up the country under it
	public void drawSearchBounds (Style style, LatLngBounds bounds, boolean loadSpeedInfo) {
		// lastBoundsVersion records which bounds version was drawn, so later code can compare it
		// against boundsVersion.
		if (mapboxMap != null && mapboxMap.getCameraPosition().target != null) {
			lastBoundsVersion = boundsVersion;
			// The old search layer, its source and the country layer are removed first; adding a
			// source or layer whose id already exists in the style would fail.
			mapboxMap.getStyle().k("data-bouds");
			mapboxMap.getStyle().l("geojson-source");
			mapboxMap.getStyle().k("countries-layer");
			LatLng coordinates[] = bounds.toLatLngs();
			List<List<Point>> polygon = new ArrayList<>();
			List<Point> ring = new ArrayList<>();
			double radius = searchRadiusKm(coordinates[0].getLatitude(), coordinates[0].getLongitude(),
					coordinates[1].getLatitude(), coordinates[1].getLongitude());
			// The circle points are laid out as longitude and latitude pairs, the order GeoJSON
			// Point expects.
			for (LatLng point : (Stack<LatLng>) buildCirclePoints(mapboxMap.getCameraPosition().target.getLatitude(),
					mapboxMap.getCameraPosition().target.getLongitude(), radius)) {
				ring.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
			}
			polygon.add(ring);
			FeatureCollection collection = FeatureCollection.fromFeature(Feature.fromGeometry(Polygon.fromLngLats(polygon)));
			style.addSource(new GeoJsonSource("geojson-source", collection));
			Layer layer = new FillLayer("data-bouds", "geojson-source");
			layer.setProperties(PropertyFactory.a("#00BAFF"));
			layer.setProperties(PropertyFactory.b(0.3F));
			style.addLayer(layer);
			// countryIso is reset on each draw, so a failed lookup never leaves the previous
			// country in place.
			countryIso = "";
			if (style.f("countries") != null && style.e("countries-layer") == null) {
				FillLayer countriesLayer = new FillLayer("countries-layer", "countries");
				countriesLayer.h("countries");
				countriesLayer.setProperties(PropertyFactory.a("#00BAFF"));
				// An opacity of 0 keeps the country layer invisible while still letting
				// queryRenderedFeatures hit it at the screen centre.
				countriesLayer.setProperties(PropertyFactory.b(0.0F));
				style.addLayer(countriesLayer);
				if (mapboxMap.getCameraPosition().target != null) {
					PointF center = mapboxMap.getProjection().toScreenLocation(mapboxMap.getCameraPosition().target);
					List<Feature> features = mapboxMap.queryRenderedFeatures(center, "countries-layer");
					// Only the top feature under the centre is used. An empty result leaves
					// countryIso as "".
					if (features.size() > 0) {
						Feature feature = features.get(0);
						if (feature.properties() != null && feature.properties().get("ISO_A3") != null) {
							countryIso = feature.properties().get("ISO_A3").getAsString();
						}
					}
				}
			}
			// Speed info is requested only while a camera animation is active, which avoids
			// requests during ordinary user panning.
			if (loadSpeedInfo && cameraAnimating) {
				new SpeedInfoTask(MainActivity.this,
						mapboxMap.getCameraPosition().target.getLatitude(),
						mapboxMap.getCameraPosition().target.getLongitude(),
						radius,
						countryIso).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Choose what to do based on the request code

		switch (requestCode) {
			case 54274: {
				// The hint and retry timer run only when both fine and coarse location are denied.
				// With either permission granted, location is requested.
				if (androidx.core.content.a_2.a(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& androidx.core.content.a_2.a(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					updateLocationHint(2);
					currentScreen = -6;
					// The timer is stored in a static field, so any earlier timer reference is
					// replaced rather than kept.
					MainActivity.currentTask = new LocationRetryTimer(500, 1000, MainActivity.this, -6);
				} else {
					updateLocationHint(0);
					if (checkPlayServices()) {
						requestLocation(true, false, true, 1);
					} else {
						checkLocationPermission(true);
					}
				}
				break;
			}

			case 54275: {
				if (resultCode == RESULT_OK) {
					updateLocationHint(0);
					requestLocation(true, true, true,0);
				} else if (resultCode == RESULT_CANCELED) {
					updateLocationHint(2);
					currentScreen = -5;
					MainActivity.currentTask = new LocationRetryTimer(500, 1000, MainActivity.this, -5);
				}
				break;
			}

			case 154275: {
				if (resultCode == RESULT_OK) {
					updateLocationHint(0);
					requestLocation(true, true, false, 0);
				} else if (resultCode == RESULT_CANCELED) {
					// This request code, unlike 54275, starts no retry timer on cancel.
					updateLocationHint(2);
				}
				break;
			}
		}
	}

}
