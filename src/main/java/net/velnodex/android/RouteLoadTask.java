/*
 * Runs one route download for the activity, passing the refresh flag and reporting to a
 * RouteLoadCallback. That callback reads this task's timestamp to compute the fix age and
 * isFirstLoad to decide whether to set the location state.
 */
package net.velnodex.android;

class RouteLoadTask implements Runnable {
    final MainActivity activity;
    final boolean doRefresh;
    final long timestamp;
    final boolean isFirstLoad;

    RouteLoadTask(MainActivity activity, boolean refresh, long timestamp, boolean firstLoad) {
        this.activity = activity;
        this.doRefresh = refresh;
        this.timestamp = timestamp;
        this.isFirstLoad = firstLoad;
    }

    @Override
    public void run() {
        // cameraMoved chooses between the active and idle timeout.
        new RouteDownloader(activity.cameraMoved ? MainActivity.activeTimeoutMs : MainActivity.idleTimeoutMs, 1000, doRefresh, true).download(activity, new RouteLoadCallback(this));
    }
}
