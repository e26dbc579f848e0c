package net.velnodex.android;

import org.json.JSONException;

/**
 * Receives the outcome of a route download and copies the fix into the activity, mirroring it into
 * resultJson when that object exists.
 */
class RouteLoadCallback implements RouteDownloader.DownloadListener {
    final RouteLoadTask task;

    RouteLoadCallback(RouteLoadTask task) {
        this.task = task;
    }

    @Override
    public void onFailure() {
        // On failure the fields get values no real fix can have: latitude 91 and longitude 181 lie
        // outside the valid ranges, elapsed is -1 and both flags are -2.
        task.activity.latitude = 91.0;
        task.activity.longitude = 181.0;
        task.activity.accuracy = 0.0;
        task.activity.elapsedSeconds = -1.0;
        task.activity.altitude = -999.0;
        task.activity.locationProviderType = 0;
        task.activity.fixSource = -2;
        task.activity.mockLocation = -2;
        // The same instant is stored as the global last-fix time and used for the age, so fixAge
        // is the delay since this task was created.
        long now = System.currentTimeMillis();
        MainActivity.lastFixTimeMillis = now;
        task.activity.fixAgeMillis = now - task.timestamp;
        if (task.activity.resultJson != null) {
            // A failed put is ignored, so resultJson may hold only the keys written before the
            // failure.
            try {
                task.activity.resultJson.put("36", task.activity.fixAgeMillis);
                task.activity.resultJson.put("37", task.activity.elapsedSeconds);
                task.activity.resultJson.put("53", task.activity.fixSource);
                task.activity.resultJson.put("64", task.activity.mockLocation);
                task.activity.resultJson.put("308", task.activity.altitude);
                task.activity.resultJson.put("317", task.activity.speedKmh);
                task.activity.resultJson.put("319", task.activity.speedAccuracyKmh);
                task.activity.resultJson.put("37b", task.activity.speedFixAgeSec);
            } catch (JSONException ignored) {
            }
        }
        // Only the first load sets the location state; -2 marks the failure state and is passed on to the
        // poller.
        if (task.isFirstLoad) {
            task.activity.locationState = -2;
            MainActivity.locationPoller = new MainActivity.StatusPoller(500, 1000, task.activity, -2);
        }
    }

    @Override
    public void onSuccess(double lat, double lng, float accuracy, double alt, double elapsed, int provider, boolean fine, int mock) {
        // Unlike onFailure, locationProviderType and accuracy carry the reported values, and fine is stored
        // as 1 or 0.
        task.activity.latitude = lat;
        task.activity.longitude = lng;
        task.activity.accuracy = accuracy;
        task.activity.elapsedSeconds = elapsed;
        task.activity.altitude = alt;
        task.activity.locationProviderType = provider;
        task.activity.fixSource = fine ? 1 : 0;
        task.activity.mockLocation = mock;
        long now = System.currentTimeMillis();
        MainActivity.lastFixTimeMillis = now;
        task.activity.fixAgeMillis = now - task.timestamp;
        if (task.activity.resultJson != null) {
            try {
                task.activity.resultJson.put("36", task.activity.fixAgeMillis);
                task.activity.resultJson.put("37", task.activity.elapsedSeconds);
                task.activity.resultJson.put("53", task.activity.fixSource);
                task.activity.resultJson.put("64", task.activity.mockLocation);
                task.activity.resultJson.put("308", task.activity.altitude);
                task.activity.resultJson.put("317", task.activity.speedKmh);
                task.activity.resultJson.put("319", task.activity.speedAccuracyKmh);
                task.activity.resultJson.put("37b", task.activity.speedFixAgeSec);
            } catch (JSONException ignored) {
            }
        }
        // The location state 2 and the poller's last argument must stay equal, as in the failure
        // branch with -2.
        if (task.isFirstLoad) {
            task.activity.updateLocationHint(0);
            task.activity.locationState = 2;
            MainActivity.locationPoller = new MainActivity.StatusPoller(500, 1000, task.activity, 2);
        }
    }
}
