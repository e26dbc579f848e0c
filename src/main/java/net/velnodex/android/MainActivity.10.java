package net.velnodex.android;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import app.speedtest.core.AppPrefs;
import app.speedtest.core.ResultItem;
import app.speedtest.core.ResultsAdapter;
import app.speedtest.core.ServerList;
import geo.GeoDataSource;
import com.mapbox.mapboxsdk.maps.m_2;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class MainActivity extends Activity {
    private GeoDataSource locationProvider;
    private ResultsAdapter resultsAdapter;

    private String serverName;
    private String connectionInfo;
    private String downloadText;

    private int connectionCount;
    private int downloadSpeed;
    private int uploadSpeed;
    private int sampleCount;
    private int pingCount;
    private int retryCount;

    private static boolean testRunning;

    /**
     * 181 lies outside the valid longitude range of -180 to 180, so any real coordinate will
     * differ from the starting value.
     */
    double lastLongitude = 181;

    private boolean downloadDone2;

    private boolean uploadDone;

    private boolean pingDone;

    private com.google.android.gms.ads.nativead.a_2 nativeAd;

    MapViewWithDispatch mapView;
    m_2 mapboxMap;

    private ServerList locationProvider2;

    /**
     * Both start as GONE; the "0" layout branch applies them to the country stats button and map
     * cross view.
     */
    private int countryStatsVisibility = View.GONE;
    private int mapCrossVisibility = View.GONE;

    // Static nested class to prevent memory leak
    private static class LocationHandler extends Handler {
        // Create weak reference to the activity
        private WeakReference activityRef;

        /**
         * Holds the activity only weakly, so a pending message does not keep a destroyed activity
         * in memory.
         */
        public LocationHandler(MainActivity activity) {
            // Instantiate weak reference to the activity
            activityRef = new WeakReference(activity);
        }

        // Allow to set a new activity reference
        public void setActivity(MainActivity activity) {

            // Clear old weak reference (weak reference will not turn null automatically)
            activityRef.clear();
            // Assign new activity reference
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Try to get a strong activity reference: will turn null if activity is garbage collected
            final MainActivity activity = (MainActivity) activityRef.get();

            // Messages that arrive after the activity has been collected are silently discarded.
            if (activity != null) {

                /* Process message because we have now a strong reference to the activity */

                BaseBundle bundle=msg.getData();

                // Each bundle key is handled on its own, and several can arrive in one message.
                // Null or empty values are ignored, so a sender includes only the keys it wants to
                // change.
                String value_txt=bundle.getString("value_txt");
                if ((value_txt != null)&&(value_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        sp.setValueText(value_txt);
                    }
                }

                String unit_txt=bundle.getString("unit_txt");
                if ((unit_txt != null)&&(unit_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        sp.setUnitText(unit_txt);
                    }
                }

                String selectedServerTxt=bundle.getString("selectedServerTxt");
                if ((selectedServerTxt != null)&&(selectedServerTxt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        sp.setServerText(selectedServerTxt);
                    }
                }

                String debugInfoTxt1=bundle.getString("debugInfoTxt1");
                if ((debugInfoTxt1 != null)&&(debugInfoTxt1.length()>0)) {
                    TextView tv1 = (TextView)activity.findViewById(R.id.debugInfoTxt1);
                    if (tv1!=null) {
                        tv1.setText(""+debugInfoTxt1);
                    }
                }

                String debugInfoTxt2=bundle.getString("debugInfoTxt2");
                if ((debugInfoTxt2 != null)&&(debugInfoTxt2.length()>0)) {
                    TextView tv1 = (TextView)activity.findViewById(R.id.debugInfoTxt2);
                    if (tv1!=null) {
                        tv1.setText(""+debugInfoTxt2);
                    }
                }

                String startButtonRefreshText=bundle.getString("startButtonRefreshText");
                if ((startButtonRefreshText != null)&&(startButtonRefreshText.length()>0)) {
                    Button b1=(Button)activity.findViewById(R.id.startButton);
                    TextView ispTxt=(TextView) activity.findViewById(R.id.ispTxt);
                    TextView connectionTypeTxt=(TextView) activity.findViewById(R.id.connectionTypeTxt);
                    if ((b1!=null)&&(ispTxt!=null)&&(connectionTypeTxt!=null)) {
                        // The button shows "test again" and the inactive colours only when ping,
                        // download and upload have all finished. Any phase still pending gives the
                        // start text and active colours.
                        if ((activity.pingDone)&&(activity.downloadDone2)&&(activity.uploadDone)) {
                            b1.setText(activity.getResources().getString(R.string.testAgainTxt));
                            ispTxt.setTextColor(Color.parseColor("#B3B3B3"));
                            connectionTypeTxt.setTextColor(Color.parseColor("#B3B3B3"));
                            connectionTypeTxt.setBackground(activity.getResources().getDrawable(R.drawable.connection_type_bg_inact));
                        } else {
                            b1.setText(activity.getResources().getString(R.string.startTxt));
                            ispTxt.setTextColor(Color.parseColor("#092161"));
                            connectionTypeTxt.setTextColor(Color.parseColor("#092161"));
                            connectionTypeTxt.setBackground(activity.getResources().getDrawable(R.drawable.connection_type_bg));
                        }
                    }
                }

                String scrollToTopPosition=bundle.getString("scrollToTopPosition");
                if ((scrollToTopPosition != null)&&(scrollToTopPosition.length()>0)) {
                    ScrollView scrollView = (ScrollView) activity.findViewById(R.id.startLayoutScrollView);
                    final CardView cardView = (CardView) activity.findViewById(R.id.geoMapViewLayout);
                    if ((scrollView!=null)&&(cardView!=null)) {
                        // The handler may already run on the main thread. Going through
                        // runOnUiThread still keeps the view measuring and animation on the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                int[] cardViewLocationOnScreen=new int[2];
                                cardView.getLocationInWindow(cardViewLocationOnScreen);
                                int[] scrollViewLocationOnScreen=new int[2];
                                scrollView.getLocationInWindow(scrollViewLocationOnScreen);
                                // The card's window Y plus the current scroll gives its position
                                // in the scroll content. Subtracting the scroll view's own window
                                // Y and a margin gives the target scrollY.
                                int ddd=cardViewLocationOnScreen[1]  + scrollView.getScrollY();
                                // The top margin is 5% of screen width, e.g. 54 px on a 1080
                                // px-wide screen. Cards tagged "large" or "xlarge" use 2%.
                                int lll=Main.getScreenWidth(activity)*5/100;
                                // getTag() is called without a null check, so the card must have a
                                // tag set in the layout.
                                if ((cardView!=null)&&((cardView.getTag().equals("large"))||cardView.getTag().equals("xlarge"))) {
                                    lll=Main.getScreenWidth(activity)*2/100;
                                }
                                // Scrolls smoothly over 500 ms from the current position to the
                                // target; the target is not clamped here.
                                ObjectAnimator.ofInt(scrollView, "scrollY", new int[] {scrollView.getScrollY(), ddd - scrollViewLocationOnScreen[1] - lll}).setDuration(500).start();
                            }
                        });
                    }
                }

                String scrollToStartPosition=bundle.getString("scrollToStartPosition");
                if ((scrollToStartPosition != null)&&(scrollToStartPosition.length()>0)) {
                    ScrollView scrollView = (ScrollView) activity.findViewById(R.id.startLayoutScrollView);
                    final ImageButton imageButton = (ImageButton)activity.findViewById(R.id.mapSummaryCloseBtn);
                    if ((scrollView!=null)&&(imageButton!=null)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                int[] imageButtonLocationOnScreen=new int[2];
                                imageButton.getLocationInWindow(imageButtonLocationOnScreen);
                                int[] scrollViewLocationOnScreen=new int[2];
                                scrollView.getLocationInWindow(scrollViewLocationOnScreen);
                                // Same calculation as the scroll-to-top case, but anchored on the
                                // close button, with a fixed 5% margin and no size tag check.
                                int ddd=imageButtonLocationOnScreen[1] + scrollView.getScrollY();
                                int lll=Main.getScreenWidth(activity)*5/100;
                                ObjectAnimator.ofInt(scrollView, "scrollY", new int[] {scrollView.getScrollY(), ddd - scrollViewLocationOnScreen[1] - lll}).setDuration(500).start();
                            }
                        });
                    }
                }

                String showServerSettings=bundle.getString("showServerSettings");
                // The server settings tab opens automatically at most once. The preference is set
                // before the tab is shown, so a repeated message cannot open it again.
                if ((showServerSettings != null)&&(showServerSettings.length()>0)&&!AppPrefs.isServerSettingsShown(activity)) {
                    AppPrefs.setServerSettingsShown(activity, true);
                    activity.showSettingsTab(4);
                }

                // Finds the first row with a non-empty status and updates only that row. Rows
                // whose status is null or empty are skipped, and if no row has a status the
                // message is ignored.
                String msListAdapter=bundle.getString("msListAdapter");
                if ((msListAdapter != null)&&(msListAdapter.length()>0)) {
                    int positionInList=-1;
                    if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getCount()>0)) {
                        for (int gg=0; gg<activity.resultsAdapter.getCount(); gg++) {
                            if (!TextUtils.isEmpty(activity.resultsAdapter.getItem(gg).getStatus())) {
                                positionInList=gg;
                                break;
                            }
                        }
                    }
                    // Each key except "testing" changes the row only while its status is exactly
                    // "testing". This stops live values from overwriting a finished result.
                    if (positionInList!=-1) {
                        if (msListAdapter.equals("latency")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setLatency(activity.connectionCount);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("download")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setDownload(activity.downloadSpeed);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("upload")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setUpload(activity.uploadSpeed);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("latency_temp")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setLatency(activity.sampleCount);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("download_temp")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setDownload(activity.pingCount);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("upload_temp")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setUpload(activity.retryCount);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("results")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setLatency(activity.connectionCount);
                                activity.resultsAdapter.getItem(positionInList).setDownload(activity.downloadSpeed);
                                activity.resultsAdapter.getItem(positionInList).setUpload(activity.uploadSpeed);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("testing")) {
                            if ((activity.resultsAdapter!=null)&&((activity.resultsAdapter.getItem(positionInList).getStatus().equals("my_result")||activity.resultsAdapter.getItem(positionInList).getStatus().equals("testing")||activity.resultsAdapter.getItem(positionInList).getStatus().equals("my_result_set")))) {
                                ResultItem ri = activity.resultsAdapter.getItem(positionInList);
                                activity.resultsAdapter.remove(ri);
                                // -999 marks "no value yet" in all three columns; the row keeps
                                // the status "testing" so later value messages will update it.
                                ResultItem riNew = new ResultItem(activity.getResources().getString(R.string.myResultSetTxt), -999, -999, -999, "testing");
                                activity.resultsAdapter.insert(riNew, 0);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                String mapSummary=bundle.getString("mapSummary");
                if ((mapSummary != null)&&(mapSummary.length()>0)) {
                    MapSummaryView msv = (MapSummaryView)activity.findViewById(R.id.mapSummary);
                    if (msv!=null) {
                        // The decimal separator is fixed to ',' instead of following the locale,
                        // so the summary formats the same on every device.
                        DecimalFormat df = new DecimalFormat("0.0");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator(',');
                        df.setDecimalFormatSymbols(symbols);

                        // Latency shows "-" only when negative, so 0 is printed. Speeds show "-"
                        // unless above 0. Speeds are divided by 1000 with one decimal and a comma
                        // separator, e.g. downloadSpeed 45678 gives "45,7".
                        msv.setSummaryData(activity.connectionCount>=0?Integer.valueOf(activity.connectionCount).toString():"-",
                                activity.downloadSpeed>0?df.format(activity.downloadSpeed/(float)1000):"-",
                                activity.uploadSpeed>0?df.format(activity.uploadSpeed/(float)1000):"-");
                    }
                }

                String connectionTypeTxt=bundle.getString("connectionTypeTxt");
                if ((connectionTypeTxt != null)&&(connectionTypeTxt.length()>0)) {
                    TextView textView = (TextView) activity.findViewById(R.id.connectionTypeTxt);
                    // Text updates apply only while testRunning is set and FireProbeApp.cacheReady
                    // is true. Otherwise the message is dropped, not queued.
                    if ((textView!=null)&&(testRunning)&&(FireProbeApp.cacheReady)) {
                        // A single space is the signal to hide the view. An empty string never
                        // gets here because of the length check above.
                        if (connectionTypeTxt.equals(" ")) {
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(connectionTypeTxt);
                        }
                    }
                }

                String ispTxt=bundle.getString("ispTxt");
                if ((ispTxt != null)&&(ispTxt.length()>0)) {
                    TextView textView = (TextView) activity.findViewById(R.id.ispTxt);
                    if ((textView!=null)&&(testRunning)&&(FireProbeApp.cacheReady)) {
                        if (ispTxt.equals(" ")) {
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(ispTxt);
                        }
                    }
                }
            }
        }
    }

    // Static nested class to prevent memory leak
    private static class LayoutVisibilityHandler extends Handler {
        // Create weak reference to the activity
        private WeakReference activityRef;

        public LayoutVisibilityHandler(MainActivity activity) {
            // Instantiate weak reference to the activity
            activityRef = new WeakReference(activity);
        }

        // Allow to set a new activity reference
        public void setActivity(MainActivity activity) {

            // Clear old weak reference (weak reference will not turn null automatically)
            activityRef.clear();
            // Assign new activity reference
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Try to get a strong activity reference: will turn null if activity is garbage collected
            final MainActivity activity = (MainActivity) activityRef.get();

            if (activity != null) {

                /* Process message because we have now a strong reference to the activity */

                BaseBundle bundle=msg.getData();

                String beforeTestLayout=bundle.getString("beforeTestLayout");
                if ((beforeTestLayout != null)&&(beforeTestLayout.length()>0)) {

                    View sp=(View)activity.findViewById(R.id.speed_indicator);
                    View mapView=(View)activity.findViewById(R.id.geoMapViewLayout);
                    View startButton=(View)activity.findViewById(R.id.startButton);
                    View mapDataView=(View)activity.findViewById(R.id.geoMapViewSearch);
                    View buttonsView=(View)activity.findViewById(R.id.geoMapViewButtons);
                    View msv=(View)activity.findViewById(R.id.mapSummary);
                    View mapSummaryButtons=(View)activity.findViewById(R.id.mapSummaryButtons);
                    View connectionTypeLayout=(View)activity.findViewById(R.id.connectionTypeLayout);
                    View countryStatsBtn=(View)activity.findViewById(R.id.countryStatsBtn);
                    View mapCrossView=(View)activity.findViewById(R.id.mapCrossView);
                    if ((sp!=null)&&(mapView!=null)&&(startButton!=null)&&(mapDataView!=null)&&(buttonsView!=null)&&(msv!=null)&&(mapSummaryButtons!=null)&&(connectionTypeLayout!=null)&&(countryStatsBtn!=null)&&(mapCrossView!=null)) {
                        // "0" and "8" are the string forms of View.VISIBLE and View.GONE. Here "0"
                        // restores the pre-test layout and "8" switches to the in-test layout.
                        if (beforeTestLayout.equals("0")) {
                            sp.setVisibility(View.INVISIBLE);
                            startButton.setVisibility(View.VISIBLE);
                            mapView.setVisibility(View.VISIBLE);
                            mapDataView.setVisibility(View.VISIBLE);
                            buttonsView.setVisibility(View.VISIBLE);
                            // The stored visibility is re-applied one state at a time. Any value
                            // other than the three View constants leaves the button unchanged.
                            if (activity.countryStatsVisibility==View.VISIBLE) {
                                countryStatsBtn.setVisibility(View.VISIBLE);
                            } else if (activity.countryStatsVisibility==View.INVISIBLE) {
                                countryStatsBtn.setVisibility(View.INVISIBLE);
                            } else if (activity.countryStatsVisibility==View.GONE) {
                                countryStatsBtn.setVisibility(View.GONE);
                            }
                            if (activity.mapCrossVisibility==View.VISIBLE) {
                                mapCrossView.setVisibility(View.VISIBLE);
                            } else if (activity.mapCrossVisibility==View.INVISIBLE) {
                                mapCrossView.setVisibility(View.INVISIBLE);
                            } else if (activity.mapCrossVisibility==View.GONE) {
                                mapCrossView.setVisibility(View.GONE);
                            }
                            RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(connectionTypeLayout.getLayoutParams());
                            rp.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            rp.addRule(RelativeLayout.BELOW, R.id.startButton);
                            // Before the test the connection type block sits 10 dp below the start
                            // button. During the test the margin is 0.
                            rp.setMargins(0,FireProbeApp.dpToPx(10), 0,0);
                            connectionTypeLayout.setLayoutParams(rp);
                            // The map is re-enabled and bounds layers restored only when the map,
                            // its style and camera target are available. Otherwise the views still
                            // switch but the map is left as it was.
                            if ((activity.mapView!=null)&&(activity.mapboxMap!=null)&&(activity.mapboxMap.r()!=null)) {
                                activity.mapView.setEnabled(true);
                                activity.addBoundsLayers(activity.mapboxMap.r(), activity.mapboxMap.q().h().u, false);
                            }
                        } else if (beforeTestLayout.equals("8")) {
                            sp.setVisibility(View.VISIBLE);
                            startButton.setVisibility(View.INVISIBLE);
                            mapView.setVisibility(View.VISIBLE);
                            mapDataView.setVisibility(View.GONE);
                            buttonsView.setVisibility(View.GONE);
                            // The cross view's current visibility is saved before it is hidden, so
                            // the "0" branch can restore it. countryStatsVisibility is not saved
                            // here, so it keeps whatever value it already had.
                            activity.mapCrossVisibility=mapCrossView.getVisibility();
                            countryStatsBtn.setVisibility(View.GONE);
                            mapCrossView.setVisibility(View.GONE);
                            msv.setVisibility(View.GONE);
                            mapSummaryButtons.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(connectionTypeLayout.getLayoutParams());
                            rp.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            rp.addRule(RelativeLayout.BELOW, R.id.startButton);
                            rp.setMargins(0,0, 0,0);
                            connectionTypeLayout.setLayoutParams(rp);
                            if ((activity.mapView!=null)&&(activity.mapboxMap!=null)&&(activity.mapboxMap.r()!=null)) {
                                activity.mapView.setEnabled(false);
                                activity.removeBoundsLayers();
                            }
                        }
                    }
                }

                String errorAppLayout=bundle.getString("errorAppLayout");
                if ((errorAppLayout != null)&&(errorAppLayout.length()>0)) {
                    View normalAppLayout=(View)activity.findViewById(R.id.normalAppLayout);
                    View errorAppLayoutT=(View)activity.findViewById(R.id.errorAppLayout);
                    if ((normalAppLayout!=null)&&(errorAppLayoutT!=null)) {
                        // For this key "0" shows the error layout and hides the normal one, the
                        // reverse of what the value means elsewhere. "8" goes back to the normal
                        // layout.
                        if (errorAppLayout.equals("0")) {
                            normalAppLayout.setVisibility(View.GONE);
                            errorAppLayoutT.setVisibility(View.VISIBLE);
                        } else if (errorAppLayout.equals("8")) {
                            normalAppLayout.setVisibility(View.VISIBLE);
                            errorAppLayoutT.setVisibility(View.GONE);
                        }
                    }
                }

                // The same "mapSummary" key means "refresh the figures" in LocationHandler but a
                // visibility value here. Which handler receives the message decides the meaning.
                String mapSummaryBundle=bundle.getString("mapSummary");
                if ((mapSummaryBundle != null)&&(mapSummaryBundle.length()>0)) {
                    View msv=(View)activity.findViewById(R.id.mapSummary);
                    if (msv!=null) {
                        // Integer.valueOf throws NumberFormatException on a non-numeric value,
                        // which would stop the rest of this message. Senders must pass a
                        // visibility constant as a number.
                        msv.setVisibility(Integer.valueOf(mapSummaryBundle));
                    }
                }

                String mapSummaryButtonsBundle=bundle.getString("mapSummaryButtons");
                if ((mapSummaryButtonsBundle != null)&&(mapSummaryButtonsBundle.length()>0)) {
                    View mapSummaryButtons=(View)activity.findViewById(R.id.mapSummaryButtons);
                    if (mapSummaryButtons!=null) {
                        mapSummaryButtons.setVisibility(Integer.valueOf(mapSummaryButtonsBundle));
                    }
                }

                String value_txt=bundle.getString("value_txt");
                if ((value_txt != null)&&(value_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        // "8" clears the value text. Any other value for this key does nothing in
                        // this handler.
                        if (value_txt.equals("8")) {
                            sp.setValueText("");
                        }
                    }
                }

                String unit_txt=bundle.getString("unit_txt");
                if ((unit_txt != null)&&(unit_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        if (unit_txt.equals("8")) {
                            sp.setUnitText("");
                        }
                    }
                }

                String speed_indicator_circle=bundle.getString("speed_indicator_circle");
                if ((speed_indicator_circle != null)&&(speed_indicator_circle.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        if (speed_indicator_circle.equals("8")) {
                            sp.setShowCircle(false);
                        } else if (speed_indicator_circle.equals("0")) {
                            sp.setShowCircle(true);
                        }
                    }
                }

                String close_btn=bundle.getString("close_btn");
                if ((close_btn != null)&&(close_btn.length()>0)) {
                    // The close button is looked up in the parent activity's views. getParent() is
                    // used without a null check, so this key assumes the activity is embedded in a
                    // parent.
                    ImageView imageView = (ImageView)activity.getParent().findViewById(R.id.close_btn);
                    if (imageView!=null) {
                        imageView.setVisibility(Integer.valueOf(close_btn));
                    }
                }

                String mapSummaryShareBtn=bundle.getString("mapSummaryShareBtn");
                if ((mapSummaryShareBtn != null)&&(mapSummaryShareBtn.length()>0)) {
                    View mapSummaryShareBtnView=(View)activity.findViewById(R.id.mapSummaryShareBtn);
                    if (mapSummaryShareBtnView!=null) {
                        mapSummaryShareBtnView.setVisibility(Integer.valueOf(mapSummaryShareBtn));
                    }
                }

                String mapSummaryCopyBtn=bundle.getString("mapSummaryCopyBtn");
                if ((mapSummaryCopyBtn != null)&&(mapSummaryCopyBtn.length()>0)) {
                    View mapSummaryCopyBtnView=(View)activity.findViewById(R.id.mapSummaryCopyBtn);
                    if (mapSummaryCopyBtnView!=null) {
                        mapSummaryCopyBtnView.setVisibility(Integer.valueOf(mapSummaryCopyBtn));
                    }
                }

                // For these two keys the value is a visibility number in this handler but display
                // text in LocationHandler.
                String connectionTypeTxtBundle=bundle.getString("connectionTypeTxt");
                if ((connectionTypeTxtBundle != null)&&(connectionTypeTxtBundle.length()>0)) {
                    View connectionTypeTxtView=(View)activity.findViewById(R.id.connectionTypeTxt);
                    if (connectionTypeTxtView!=null) {
                        connectionTypeTxtView.setVisibility(Integer.valueOf(connectionTypeTxtBundle));
                    }
                }

                String ispTxtBundle=bundle.getString("ispTxt");
                if ((ispTxtBundle != null)&&(ispTxtBundle.length()>0)) {
                    View ispTxtView=(View)activity.findViewById(R.id.ispTxt);
                    if (ispTxtView!=null) {
                        ispTxtView.setVisibility(Integer.valueOf(ispTxtBundle));
                    }
                }
            }
        }
    }

}
