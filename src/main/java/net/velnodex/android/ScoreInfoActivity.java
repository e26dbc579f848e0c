/*
 * Shows the details of one speed test result passed in the starting intent under "result_item": a
 * static map of where the test was taken, an HTML list of its measurements, and header buttons to
 * remove or share it. onCreate stores the result in a static field and sizes each panel from the
 * screen height. It sets up the map only when the result has a location, and fills the text from
 * buildResultHtml. The share button calls shareResult, which builds a plain-text send intent from
 * the result's share URL. Pressing remove, or arriving without a result, ends the activity with a
 * result code for the caller, and the lifecycle methods pass each event on to the map view when
 * one was found.
 */
package net.velnodex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.speedtest.core.SpeedTestResult;

public class ScoreInfoActivity extends Activity {


    /**
     * Static, so it outlives any one instance: onCreate overwrites it whenever the intent has
     * extras (with null if "result_item" is absent), and without extras the value left by an
     * earlier launch in the same process stays. shareResult and the map callbacks read this field
     * rather than a local copy.
     */
    private static SpeedTestResult result;

    /**
     * Stays null when the result has no location or the layout lacks the view; every lifecycle
     * forwarder below checks for that.
     */
    MapViewWithDispatch mapView;
    /**
     * Set only inside the async map-ready callback, so it is null until the map is ready.
     */
    MapboxMap mapboxMap;
    /**
     * Created near the end of onCreate; any event logged before that is dropped by the null check
     * in logEvent.
     */
    private FirebaseAnalytics analytics;

    /**
     * Sends a Firebase "view_item" event whose "item_name" parameter names the screen or action.
     */
    private void logEvent(String itemName) {
        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("item_name", itemName);
        if (analytics != null) {
            analytics.logEvent("view_item", firebaseParams);
        }
    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to the views of
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Returns one HTML string of label and value pairs for Html.fromHtml. Each label is a string
     * resource upper-cased in the default locale, and each value is wrapped in enlarged, bold,
     * colored markup. Blocks are separated by two line breaks. Download and upload are divided by
     * 1000 and formatted to two decimals, while ping, jitter, the data counts and the remaining
     * fields are concatenated as their plain string form.
     */
    public String buildResultHtml(final SpeedTestResult testResult){

        String resultTxt = getResources().getString(R.string.brakDanychTxt);

        // The pattern "0.00" always prints two fraction digits and at least one integer digit.
        // With the comma set below, 45678 / 1000.0 = 45.678 becomes "45,68" and 500 / 1000.0
        // becomes "0,50".
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // The decimal separator is a comma whatever the locale; every other symbol comes from the
        // default locale.
        otherSymbols.setDecimalSeparator(',');

        df.setDecimalFormatSymbols(otherSymbols);

        // getConnectionType is called with true, and the coordinates use the text getters rather
        // than the raw numbers the map uses.
        resultTxt = getResources().getString(R.string.dataCzasTxt1).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getDateTime() + "</big></big></font></b>" + "<br><br>" +
                getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + df.format(testResult.getDownload()/1000.0f) + "</big></big></font></b>" +
                " <font color='#092161'>" + getResources().getString(R.string.mbpsTxt) + "</font>" + "<br><br>" +
                getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + df.format(testResult.getUpload()/1000.0f) + "</big></big></font></b>" +
                " <font color='#092161'>" + getResources().getString(R.string.mbpsTxt) + "</font>" + "<br><br>" +
                getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getPing() + "</big></big></font></b>" +
                " <font color='#092161'>" + getResources().getString(R.string.msTxt) + "</font>" + "<br><br>" +
                getResources().getString(R.string.jitterTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getJitter() + "</big></big></font></b>" +
                " <font color='#092161'>" + getResources().getString(R.string.msTxt) + "</font>" + "<br><br>" +
                getResources().getString(R.string.ipTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getIp() + "</big></big></font></b>" +
                "<br><br>" + getResources().getString(R.string.ispTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getIsp() + "</big></big></font></b>" +
                "<br><br>" + getResources().getString(R.string.connectionTypeTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getConnectionType(true) + "</big></big></font></b>" +
                "<br><br>" + getResources().getString(R.string.serwerTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getServer() + "</big></big></font></b>" +
                "<br><br>" + getResources().getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getLatitudeText() + "</big></big></font></b>" +
                "<br><br>" + getResources().getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getLongitudeText() + "</big></big></font></b>" +
                "<br><br>" + getResources().getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getDataReceived() + "</big></big></font></b>" +
                " <font color='#092161'>" + getResources().getString(R.string.mbTxt) + "</font>" + "<br><br>" +
                getResources().getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault()) + "<br>" + "<big><big><font color='#092161'><b>" + testResult.getDataSent() + "</big></big></font></b>" +
                " <font color='#092161'>" + getResources().getString(R.string.mbTxt) + "</font>";

        return resultTxt;
    }

    /**
     * Opens the system chooser with a text/plain ACTION_SEND intent. The subject and chooser title
     * come from string resources, and the text is share_score_txt, a space, then the share URL.
     */
    public void shareResult(){
        logEvent("i_results_view_share");  //Firebase analytics

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Stays empty when the result has no share URL, so the shared text is then the message
        // followed by a trailing space.
        String urlTxt = "";

        if (!TextUtils.isEmpty(result.getShareUrl())){
            urlTxt = result.getShareUrl();
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + urlTxt);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));


    }

    /**
     * The theme is set before setContentView so the layout inflates with it, and the result is
     * read before any view is configured because every panel depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.FireProbeTheme);

        setContentView(R.layout.activity_score_info);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "result_item" key stores null here, which sends control to the finish
            // branch below.
            result = (SpeedTestResult) extras.getSerializable("result_item");
        }

        if (result != null) {

            CardView mapPanel = (CardView) findViewById(R.id.result_info_map_panel);
            RelativeLayout.LayoutParams mapParam = new RelativeLayout.LayoutParams(mapPanel.getLayoutParams());
            // The map card gets 30% of the screen height, with a 5% margin on the top and sides
            // and none at the bottom. On a 2000 px screen, integer math gives a card 600 px high
            // with 100 px margins.
            mapParam.height = Main.getScreenHeight(this) * 3 / 10;
            mapParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            int marginPx = Main.getScreenHeight(this) / 20;
            mapParam.setMargins(marginPx, marginPx, marginPx, 0);
            mapPanel.setLayoutParams(mapParam);

            ScrollView dataPanel = (ScrollView) findViewById(R.id.result_info_data_content);
            RelativeLayout.LayoutParams dataParam = new RelativeLayout.LayoutParams(dataPanel.getLayoutParams());
            dataParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            dataParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            dataParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Anchors the data scroll view below the map card; it keeps the same 5% margin on all
            // four sides.
            dataParam.addRule(RelativeLayout.BELOW, R.id.result_info_map_panel);
            int dataMarginPx = Main.getScreenHeight(this) / 20;
            dataParam.setMargins(dataMarginPx, dataMarginPx, dataMarginPx, dataMarginPx);
            dataPanel.setLayoutParams(dataParam);

            // 91 / 181 are out of range and mark a result without a location
            if (result.getLatitude()!= 91.0 && result.getLongitude() != 181.0) {

                // The card is made visible only here, and the failure listener below hides it
                // again if the map cannot load.
                mapPanel.setVisibility(View.VISIBLE);

                mapView = findViewById(R.id.result_info_map);

                if (mapView != null) {
                    // Everything that touches the map waits for this async callback, because the
                    // MapboxMap is not available any earlier.
                    mapView.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(MapboxMap mapboxMap) {

                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(result.getLatitude(), result.getLongitude()))
                                    .zoom(16)
                                    .build();
                            mapboxMap.setCameraPosition(cameraPosition);

                            // Equal min and max zoom lock the camera at level 16. With gestures
                            // also turned off, the map acts as a fixed picture of the test
                            // location.
                            mapboxMap.setMinZoomPreference(16);
                            mapboxMap.setMaxZoomPreference(16);

                            mapboxMap.getUiSettings().setAllGesturesEnabled(false);
                            mapboxMap.getUiSettings().setCompassEnabled(false);
                            mapboxMap.getUiSettings().setLogoEnabled(false);
                            mapboxMap.getUiSettings().setAttributionEnabled(false);

                            // Kept on the activity so the style callback adds the marker through
                            // the same map.
                            ScoreInfoActivity.this.mapboxMap = mapboxMap;

                            // The style is requested first, and getStyle then registers a callback
                            // for when a style is available. The marker is added only if that
                            // style reports it is fully loaded.
                            mapboxMap.setStyle("https://tiles.example/styles/map-style/style.json");
                            ScoreInfoActivity.this.mapboxMap.getStyle(new Style.OnStyleLoaded() {
                                @Override
                                public void onStyleLoaded(Style style) {
                                    if (style.isFullyLoaded()) {

                                        Drawable mapMarker = getResources().getDrawable(R.drawable.map_marker);

                                        // mutate gives this drawable its own state, so tinting it
                                        // leaves other uses of the marker resource unchanged.
                                        // SRC_IN keeps the shape but replaces its pixels with the
                                        // same fixed color the values use in the text.
                                        mapMarker.mutate().setColorFilter(0xFF092161, PorterDuff.Mode.SRC_IN);

                                        // The drawable is rendered into a bitmap at its intrinsic
                                        // size, because the marker icon is built from a Bitmap
                                        // through IconFactory.
                                        Bitmap mapMarkerBitmap = Bitmap.createBitmap(mapMarker.getIntrinsicWidth(),
                                                mapMarker.getIntrinsicHeight(),
                                                Bitmap.Config.ARGB_8888);

                                        Canvas canvas = new Canvas(mapMarkerBitmap);

                                        // A drawable with no bounds has an empty rectangle and
                                        // draws nothing; setting them to the canvas size fills the
                                        // whole bitmap.
                                        mapMarker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

                                        mapMarker.draw(canvas);


                                        // The marker is placed at the same coordinates the camera
                                        // is centered on.
                                        ScoreInfoActivity.this.mapboxMap.addMarker(new MarkerOptions()
                                                .icon(IconFactory.getInstance(ScoreInfoActivity.this).fromBitmap(mapMarkerBitmap))
                                                .position(new LatLng(result.getLatitude(), result.getLongitude())));
                                    }
                                }
                            });
                        }
                    });

                    // If the map fails to load, the whole card becomes GONE so the empty panel
                    // takes no layout space.
                    mapView.addOnDidFailLoadingMapListener(new MapView.OnDidFailLoadingMapListener() {
                        @Override
                        public void onDidFailLoadingMap(String errorMessage) {
                            mapPanel.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // Each of the views below is sized only when it is found.
            RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.result_info_header_layout);
            android.widget.ImageView removeBtn = (android.widget.ImageView) findViewById(R.id.result_info_remove_btn);
            android.widget.ImageView shareBtn = (android.widget.ImageView) findViewById(R.id.result_info_share_btn);
            TextView dataTxt = (TextView) findViewById(R.id.result_info_data_txt);

            if (headerLayout != null){
                LinearLayout.LayoutParams headerLayoutParam = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
                // The header height is 10% of the screen height, which is 200 px on a 2000 px
                // screen.
                headerLayoutParam.height = Main.getScreenHeight(this) * 10 / 100;
                headerLayoutParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
                headerLayout.setLayoutParams(headerLayoutParam);
            }

            if (removeBtn != null){
                RelativeLayout.LayoutParams removeBtnLayoutParam = new RelativeLayout.LayoutParams(removeBtn.getLayoutParams());
                // A square button as tall as the header (10% of screen height), with vertical
                // padding of 3.5% of screen height on each side. For 2000 px that is a 200 px
                // square with 70 px of padding, leaving a 60 px tall icon area.
                removeBtnLayoutParam.width = removeBtnLayoutParam.height = Main.getScreenHeight(this) * 10 / 100;
                removeBtnLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
                removeBtnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                removeBtn.setLayoutParams(removeBtnLayoutParam);
                removeBtn.setPadding(0, Main.getScreenHeight(this) * 7/200, 0, Main.getScreenHeight(this) * 7/200);

                // An id of -1 hides the remove button; any other id shows it.
                if (result.getId() == -1){
                    removeBtn.setVisibility(View.GONE);
                }else{
                    removeBtn.setVisibility(View.VISIBLE);
                }
            }

            if (shareBtn != null){
                RelativeLayout.LayoutParams shareBtnLayoutParam = new RelativeLayout.LayoutParams(shareBtn.getLayoutParams());
                // Sized the same as the remove button, but aligned to the right edge.
                shareBtnLayoutParam.width = shareBtnLayoutParam.height = Main.getScreenHeight(this) * 10 / 100;
                shareBtnLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
                shareBtnLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                shareBtn.setLayoutParams(shareBtnLayoutParam);
                shareBtn.setPadding(0, Main.getScreenHeight(this) * 7/200, 0, Main.getScreenHeight(this) * 7/200);
            }

            //Share visibility
            if (TextUtils.isEmpty(result.getResultKey()) || TextUtils.isEmpty(result.getShareUrl())){
                // Reached when either the result key or the share URL is empty; the button shows
                // only when both are present.
                shareBtn.setVisibility(View.GONE);
            }else{
                shareBtn.setVisibility(View.VISIBLE);
            }

            if (removeBtn != null) {
                removeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent resultData = new Intent();
                        // Result code 3 with an empty intent tells the caller the remove button
                        // was pressed; no deletion happens in this activity.
                        setResult(3, resultData);
                        finish();
                    }
                });
            }

            if (shareBtn != null){

                shareBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareResult();
                    }
                });
            }

            if (dataTxt != null){

                // The output of buildResultHtml is parsed into styled text, so its tags set the
                // size, color and weight inside a single TextView.
                dataTxt.setText(Html.fromHtml(buildResultHtml(result)));
            }

        }else{
            Intent resultData = new Intent();
            // Code 2 tells the caller that no result was available. finish does not return early,
            // so analytics is still set up and the view event is still logged below.
            setResult(2, resultData);
            finish();
        }

        //Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Logged on every onCreate, including one that finishes at once for lack of a result.
        logEvent("i_results_view");
    }

    /**
     * Each lifecycle method passes its event to the map view, which needs its host's lifecycle to
     * manage rendering and resources. The null checks cover screens that never found or set up the
     * map.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null){
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null){
            mapView.onPause();
        }
        // Passing 0 for both animations turns off the transition animation when this activity is
        // left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null){
            mapView.onResume();
        }
    }

    /**
     * Lets the map view add its own state to the saved bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null){
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null){
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null){
            mapView.onStop();
        }
    }

}
