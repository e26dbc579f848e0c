package net.velnodex.android;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import app.speedtest.core.AppPrefs;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    double lastLongitude = 181;

    Dialog dialog1;
    Dialog consentDialog;

    private String errorMessage = "";

    private geo.GeoDataSource locationProvider;

    private static CancelableTimer cancelTimer;

    public static boolean adPending;

    private String downloadText;

    private boolean uploadDone;
    private boolean pingDone;

    private long bytesSent;

    private boolean downloadDone2;

    private String serverName;

    private static boolean testRunning;

    private static SpeedHandler speedHandler;

    /**
     * Runs dialogs, the error panel and the start button state from Bundle keys; one message may
     * carry several keys and each present key is handled in turn. Holds the activity weakly so a
     * message still queued after the activity is destroyed does nothing.
     */
    private static class FeedbackHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public FeedbackHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        /**
         * Lets a recreated activity take over the same handler; the old reference is cleared first
         * so no queued message reaches the old instance.
         */
        public void setActivity(MainActivity activity) {
            this.activityRef.clear();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef == null) {
                return;
            }

            final MainActivity host = this.activityRef.get();
            if (host == null) {
                return;
            }

            final Bundle bundle = msg.getData();

            String is2Show = bundle.getString("feedbackDialog");
            // The feedback and no-ads dialogs only open while testRunning is set.
            if ((is2Show != null) && (testRunning)) {
                host.dialog1 = new Dialog(host);
                Window window = host.dialog1.getWindow();

                host.dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                host.dialog1.setContentView(R.layout.feedback_dialog);
                host.dialog1.setCancelable(false);

                Button posBtn = (Button) host.dialog1.findViewById(R
                        .id.yes_feedback_dialog_btn);

                Button negBtn = (Button) host.dialog1.findViewById(R
                        .id.no_feedback_dialog_btn);

                TextView title = (TextView) host.dialog1.findViewById(R
                        .id.feedback_dialog_title_txt);

                TextView text = (TextView) host.dialog1.findViewById(R
                        .id.feedback_dialog_txt);

                // adPending picks the variant: once ads are pending the dialog only asks for a
                // rating, otherwise it offers ad removal first.
                if (adPending) {
                    posBtn.setText(host.getResources().getString(R.string.ocenTxt));
                    title.setText(host.getResources().getString(R.string.feedbackTitleTxt));
                    text.setVisibility(View.VISIBLE);
                    text.setText(host.getResources().getString(R.string.feedbackOnlyRateTxt));
                }else{
                    posBtn.setText(host.getResources().getString(R.string.usunBezplatnieTxt));
                    title.setText(host.getResources().getString(R.string.usunReklamyTxt));
                    text.setVisibility(View.GONE);
                }

                negBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        host.logItemView("a_vote_later");
                        host.dialog1.dismiss();
                    }
                });

                posBtn.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        host.logItemView("a_vote_do");
                        // Rate this app - Open Google Store
                        if (adPending) {
                            // A feedback time of -1 is stored once the user goes to rate.
                            AppPrefs.saveFeedbackTime(host, -1L);
                            try {
                                // Tries the store app first and falls back to the web page when no
                                // activity handles the market: scheme; if neither exists the click
                                // only dismisses.
                                host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.velnodex.android")));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.velnodex.android")));
                                } catch (ActivityNotFoundException anfe2) {
                                    // ignore
                                }
                            }
                        }else{
                            // Sets the static flag, the UI and the stored preference together,
                            // then queues the no-ads dialog through the same handler as a separate
                            // message.
                            adPending = true;
                            host.hideMainAd();
                            AppPrefs.saveAdPending(host, true);
                            host.sendStringMessage("noAdsDialog", "");
                        }

                        host.dialog1.dismiss();
                    }
                });

                // Showing a dialog on a finishing activity can throw a window-token error, so the
                // dialog is only shown while the activity is alive.
                if (!host.isFinishing()) {
                    host.logItemView("a_vote");
                    window.setBackgroundDrawable(new
                            ColorDrawable(Color.TRANSPARENT));
                    host.dialog1.show();
                }
            }

            final String errorType = bundle.getString("showError");
            if (errorType != null) {
                // errorMessage keeps the last reported type even when the error views are not in
                // the current layout.
                host.errorMessage = errorType;

                Button errorBtn = (Button) host.findViewById(R.id.app_error_accept_btn);
                TextView errorTxt = (TextView) host.findViewById(R.id.app_error_txt);

                // The three known types share the same text and flow: the button starts disabled
                // and a fresh 10-tick countdown replaces any previous one. An unknown type still
                // gets the click listener and the "shown" log but no timer.
                if ((errorTxt != null) && (errorBtn != null)) {
                    if (errorType.equals("init_connected")) {
                        errorTxt.setText(Html.fromHtml(
                                "<big><big><font color='#092161'><b>" +
                                        host.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        host.getResources().getString(R.string.temporaryProblemDescriptionTxt1))
                        );

                        errorBtn.setEnabled(false);
                        errorBtn.setTextColor(Color.parseColor("#092161"));

                        // Only one countdown runs at a time: the old timer is stopped before the
                        // static field is overwritten, otherwise two timers would both auto-click
                        // the button.
                        if (cancelTimer != null) {
                            cancelTimer.countdownTimer.cancel();
                        }

                        cancelTimer = new CancelableTimer(0, 1000, 10, host, errorType);
                    } else if (errorType.equals("init")) {
                        errorTxt.setText(Html.fromHtml(
                                "<big><big><font color='#092161'><b>" +
                                        host.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        host.getResources().getString(R.string.temporaryProblemDescriptionTxt1))
                        );

                        errorBtn.setEnabled(false);
                        errorBtn.setTextColor(Color.parseColor("#092161"));

                        if (cancelTimer != null) {
                            cancelTimer.countdownTimer.cancel();
                        }

                        cancelTimer = new CancelableTimer(0, 1000, 10, host, errorType);
                    } else if (errorType.equals("map_style")) {
                        errorTxt.setText(Html.fromHtml(
                                "<big><big><font color='#092161'><b>" +
                                        host.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        host.getResources().getString(R.string.temporaryProblemDescriptionTxt1))
                        );

                        errorBtn.setEnabled(false);
                        errorBtn.setTextColor(Color.parseColor("#092161"));

                        if (cancelTimer != null) {
                            cancelTimer.countdownTimer.cancel();
                        }

                        cancelTimer = new CancelableTimer(0, 1000, 10, host, errorType);
                    }

                    // The retry click, whether from the user or from the timer, sends event "8",
                    // restarts the failed step and stops the countdown so the timer cannot click
                    // again.
                    errorBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (errorType.equals("init_connected")) {
                                host.logItemView("a_error_show_try_again_init_connected");
                                host.sendEventMessage("errorAppLayout", "8");

                                host.fetchCountryInfo();

                                if (cancelTimer != null) {
                                    cancelTimer.countdownTimer.cancel();
                                }
                            } else if (errorType.equals("init")) {
                                host.logItemView("a_error_show_try_again_init");
                                host.sendEventMessage("errorAppLayout", "8");

                                host.fetchCountryInfo();

                                if (cancelTimer != null) {
                                    cancelTimer.countdownTimer.cancel();
                                }
                            } else if (errorType.equals("map_style")) {
                                host.logItemView("a_error_show_try_again");
                                host.sendEventMessage("errorAppLayout", "8");

                                host.layoutStatsViews();

                                if (cancelTimer != null) {
                                    cancelTimer.countdownTimer.cancel();
                                }
                            }
                        }
                    });

                    host.logItemView("a_error_show");
                    // Event "0" marks the error panel as shown; "8" in the click handler is sent
                    // when it is dismissed for a retry.
                    host.sendEventMessage("errorAppLayout", "0");
                }
            }

            String noAdsBool = bundle.getString("noAdsDialog");
            if ((noAdsBool != null)
                    && (testRunning)) {
                host.consentDialog = new Dialog(host);
                Window window = host.consentDialog.getWindow();

                host.consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                host.consentDialog.setContentView(R.layout.no_ads_dialog);
                // Unlike the feedback dialog this one can be closed with back or outside taps.
                host.consentDialog.setCancelable(true);

                Button posBtn = (Button) host.consentDialog.findViewById(R
                        .id.no_ads_rate_btn);

                if (posBtn != null) {
                    posBtn.setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            host.logItemView("a_no_ads_rate");
                            // Rate this app - Open Google Store
                            AppPrefs.saveFeedbackTime(host, -1L);
                            try {
                                host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.velnodex.android")));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.velnodex.android")));
                                } catch (ActivityNotFoundException anfe2) {
                                    // ignore
                                }
                            }

                            host.consentDialog.dismiss();
                        }
                    });
                }

                if (!host.isFinishing()) {
                    host.logItemView("a_no_ads");
                    window.setBackgroundDrawable(new
                            ColorDrawable(android.graphics.Color.TRANSPARENT));
                    host.consentDialog.show();
                }
            }

            String startState = bundle.getString("start_values");
            // "testing" locks the start and server buttons; "ready" unlocks them and labels the
            // start button "test again" only when ping, download and upload have all completed.
            if ((startState != null) && (startState.equals("testing"))) {
                Button startBtn = (Button) host.findViewById(R.id.startButton);
                if (startBtn != null) {
                    startBtn.setEnabled(false);
                    startBtn.setText(host.getResources().getString(R.string.loadingTxt));
                    startBtn.setTextColor(Color.parseColor("#092161"));
                }

                ImageButton pickBtn = (ImageButton) host.findViewById(R.id.pickServerBtn);
                if (pickBtn != null) {
                    pickBtn.setEnabled(false);
                    pickBtn.setImageDrawable(host.getResources().getDrawable(R.drawable.select_server_inact));
                }
            } else if ((startState != null) && (startState.equals("ready"))) {
                Button startBtn = (Button) host.findViewById(R.id.startButton);
                if (startBtn != null) {
                    startBtn.setEnabled(true);
                    if (host.pingDone && host.downloadDone2 && host.uploadDone) {
                        startBtn.setText(host.getResources().getString(R.string.testAgainTxt));
                    }else{
                        startBtn.setText(host.getResources().getString(R.string.startTxt));
                    }
                    startBtn.setTextColor(Color.parseColor("#FFFFFF"));
                }

                ImageButton pickBtn = (ImageButton) host.findViewById(R.id.pickServerBtn);
                if (pickBtn != null) {
                    pickBtn.setEnabled(true);
                    pickBtn.setImageDrawable(host.getResources().getDrawable(R.drawable.select_server_act));
                }
            }
        }
    }

    /**
     * Forwards a "progress" value to the speed indicator; a missing key defaults to -1 and is
     * ignored, so 0 is a valid progress.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public ProgressHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        public void attachActivity(MainActivity activity) {
            this.activityRef.clear();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = this.activityRef.get();

            if (activity != null) {
                final Bundle bundle = msg.getData();
                SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                        .speed_indicator);

                int progress = bundle.getInt("progress", -1);

                if (progress >= 0) {
                    if (speedIndic != null) {
                        speedIndic.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * Each of "angle", "mode" and "layout" uses -1000 to mean the key is absent, so one message
     * may update any subset of them.
     */
    private static class SpeedHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public SpeedHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        public void setActivity(MainActivity activity) {
            this.activityRef.clear();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = this.activityRef.get();

            if (activity != null) {
                final Bundle bundle = msg.getData();

                double angle = bundle.getDouble("angle", -1000);

                if (angle != -1000) {
                    SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                            .speed_indicator);

                    if (speedIndic != null) {
                        speedIndic.setSpeedAngle(angle);
                    }
                }

                double mode = bundle.getDouble("mode", -1000);

                if (mode != -1000) {
                    SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                            .speed_indicator);

                    if (speedIndic != null) {
                        // The mode travels as a double and is truncated to int.
                        speedIndic.setMode((int) Double.valueOf(mode).doubleValue());
                    }
                }

                double layout = bundle.getDouble("layout", -1000);

                if (layout != -1000) {
                    SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                            .speed_indicator);
                    View geoMapView = (CardView) activity.findViewById(R.id.geoMapViewLayout);
                    View startLayout = (ScrollView) activity.findViewById(R.id.startLayoutScrollView);

                    if ((speedIndic != null)
                            && (geoMapView != null)
                            && (startLayout != null)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(speedIndic.getLayoutParams());
                        // On large and xlarge layouts the dial takes 70% of the screen width,
                        // otherwise the full width. With a 1080 px screen on a large tag that is
                        // 756 px, giving 126 px padding on each side and a 22 px bar.
                        if (geoMapView.getTag().equals("large")
                                || geoMapView.getTag().equals("xlarge")) {
                            params.width = Main.getScreenWidth(activity) * 70 / 100;
                        } else {
                            params.width = Main.getScreenWidth(activity) * 100 / 100;
                        }

                        params.height = params.width;
                        speedIndic.setPaddingBottom(params.width / 6);
                        speedIndic.setPaddingTop(params.width / 6);
                        speedIndic.setPaddingLeft(params.width / 6);
                        speedIndic.setPaddingRight(params.width / 6);
                        speedIndic.setBarWidth(params.width * 3 / 100);
                        speedIndic.setBgWidth(params.width * 3 / 100);

                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        int[] geoMapLoc = new int[2];
                        geoMapView.getLocationInWindow(geoMapLoc);
                        int[] startLayoutLoc = new int[2];
                        startLayout.getLocationInWindow(startLayoutLoc);
                        // getLocationInWindow gives the scrolled position, so adding the current
                        // scrollY turns it into a content offset. The difference from the scroll
                        // view's own position then pins the dial over the map inside the scrolling
                        // content.
                        geoMapLoc[1] += startLayout.getScrollY();
                        int topMargin = geoMapLoc[1] - startLayoutLoc[1];
                        params.setMargins(0, topMargin, 0, 0);

                        speedIndic.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Drives the auto-retry countdown for an error panel: ticks every "every" ms after "after" ms,
     * enables the retry button after the first three ticks, shows the remaining count, and clicks
     * the button itself when the count reaches zero. Only one instance lives at a time in the
     * static field, so creating a new one must cancel the previous timer first.
     */
    private static class CancelableTimer {
        private final WeakReference<MainActivity> activityRef;
        Timer countdownTimer = new Timer();
        private int remainingRetries = 0;
        private int totalRetries = 0;
        private String errorType = "";

        public CancelableTimer(int after, int every, int retries,
                               MainActivity activity, String errType) {
            // Scheduled before the fields below are assigned; with after = 0 the first run may see
            // activityRef still null and remainingRetries still 0.
            countdownTimer.scheduleAtFixedRate(new CountdownTask(),
                    after, every);

            activityRef = new WeakReference<MainActivity>(activity);

            this.remainingRetries = retries;
            this.totalRetries = retries;
            this.errorType = errType;
        }

        private class CountdownTask extends TimerTask {
            @Override
            public void run() {
                // The reference is assigned after scheduling in the constructor, so a tick with
                // zero delay can run before it is set; that tick just stops the timer.
                if (activityRef == null) {
                    countdownTimer.cancel();
                    return;
                }

                final MainActivity activity = activityRef.get();
                if (activity == null) {
                    // MainActivity instance must have been destroyed
                    countdownTimer.cancel();
                    return;
                }

                // The countdown only runs while testRunning is set; once it is cleared the timer
                // stops itself rather than keep touching views.
                if (!testRunning) {
                    countdownTimer.cancel();
                    return;
                }

                final Button targetButton;
                final TextView targetText;

                if ((errorType.equals("init_connected"))
                    || (errorType.equals("init"))
                    || (errorType.equals("map_style"))) {
                    targetButton = (Button) activity.findViewById(R
                            .id.app_error_accept_btn);

                    targetText = (TextView) activity.findViewById(R
                            .id.app_error_txt);
                } else if (errorType.equals("stats")) {
                    targetButton = (Button) activity.findViewById(R
                            .id.mapStatsInfoErrorBtn);

                    targetText = (TextView) activity.findViewById(R
                            .id.mapStatsInfoTxt);
                } else {
                    targetButton = null;
                    targetText = null;
                }

                // Unknown error types and layouts without the error views both end the timer, so a
                // missing view never reaches the UI runnables below.
                if ((targetText == null)
                    || (targetButton == null)) {
                    countdownTimer.cancel();
                    return;
                }

                // With retries = 10 the first tick leaves 9, so the panel shows 9 right away and
                // the auto-click happens on the tenth tick, about ten seconds after creation with
                // a 1000 ms period.
                remainingRetries--;

                // Stays false for the first three ticks (9, 8, 7 are not below 10 - 3 = 7), so the
                // button turns clickable on the fourth tick, when remainingRetries is 6.
                if (remainingRetries
                    < (totalRetries - 3)) {
                    // This runs on the Timer thread, so every view change is posted to the UI
                    // thread; the views captured here may be detached by the time the runnable
                    // runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            targetButton.setEnabled(true);
                            targetButton.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    });
                }

                if (remainingRetries > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorType.equals("init_connected")) {
                                String html = "<big><big><font color='#092161'><b>" +
                                        activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) +
                                        "<br><br>" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);

                                targetText.setText(Html.fromHtml(html));
                            } else if (errorType.equals("init")) {
                                String html = "<big><big><font color='#092161'><b>" +
                                        activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) +
                                        "<br><br>" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);

                                targetText.setText(Html.fromHtml(html));
                            } else if (errorType.equals("map_style")) {
                                String html = "<big><big><font color='#092161'><b>" +
                                        activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) +
                                        "<br><br>" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);

                                targetText.setText(Html.fromHtml(html));
                            } else if (errorType.equals("stats")) {
                                String msg = activity.getResources().getString(R.string.temporaryProblemDescriptionTxt2) +
                                        "\n" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);
                                targetText.setText(msg);
                            }
                        }
                    });
                } else {
                    // Only the four known types reach the auto-click; the check mirrors the view
                    // lookup above, which already stops the timer for any other type.
                    if ((errorType.equals("init_connected"))
                            || (errorType.equals("init"))
                            || (errorType.equals("map_style"))
                            || (errorType.equals("stats"))) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Click the 'retry' button and stop timer.
                                targetButton.performClick();
                            }
                        });

                        // Cancelled right after posting the click so the countdown fires the retry
                        // exactly once; the click handler also cancels the static timer, which may
                        // by then be a newer one.
                        countdownTimer.cancel();
                    }
                }
            }
        }
    }
}
