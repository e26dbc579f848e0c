/*
 * Runs a two-stage onboarding screen: a panel that explains and requests location and phone-state
 * permissions, then a privacy-policy panel the user must accept. onCreate sizes the views from the
 * screen size and picks the panel from the current grants and the stored privacy flag. The accept
 * button starts askForPermissions, which requests location under code 0x01 before phone state
 * under 0x02; onRequestPermissionsResult chains from the location result to the phone request,
 * then swaps to the privacy panel or finishes. The permanentDenials counter, shared between the
 * result handler and logPermissionStatus, decides whether app settings are opened, and each step
 * is reported to Firebase Analytics.
 */
package net.velnodex.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.speedtest.core.AppPrefs;

public class PermissionsActivity extends Activity {


    /**
     * Stays null until onCreate creates it, which is why logEvent checks it before sending.
     */
    private FirebaseAnalytics analytics;
    // number of permission requests denied without a rationale being offered any more
    private int permanentDenials;
    /**
     * Holds the most recent policy dialog so its close button, its load-error handler and
     * onDestroy can dismiss it; each showWebDialog call replaces it with a new Dialog.
     */
    Dialog webDialog;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Every view this activity inflates goes through ViewPump's interceptors, because the base
        // context is wrapped before anything is attached.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onBackPressed() {

        // Back sends the whole task to the background instead of finishing, so the user cannot
        // return to an earlier screen without completing this one.
        moveTaskToBack(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(R.style.FireProbeTheme);
        setContentView(R.layout.activity_permissions);



        LinearLayout dataIconsLayout = null;
        RelativeLayout contentLayout = null;
        RelativeLayout privacyLayout = null;
        ImageView locationIcon = null;
        ImageView phoneIcon = null;
        TextView header_txt = null;
        TextView permissions_data_location_txt = null;
        TextView permissions_data_phone_txt = null;
        TextView permissions_data_question_txt = (TextView)findViewById(R.id.permissions_data_question_txt);

        Button acceptBtn = (Button) findViewById(R.id.permissions_accept_btn);

        dataIconsLayout = (LinearLayout)findViewById (R.id.permissions_data_question_icons_layout);

        locationIcon = (ImageView) findViewById(R.id.permissions_data_location_icon);
        phoneIcon = (ImageView) findViewById(R.id.permissions_data_phone_icon);
        Button privacyAcceptBtn = (Button) findViewById(R.id.permissions_privacy_accept_btn);
        contentLayout = (RelativeLayout) findViewById(R.id.permissions_content);
        privacyLayout = (RelativeLayout) findViewById(R.id.permissions_privacy_content);
        header_txt = (TextView) findViewById (R.id.header_txt);

        permissions_data_location_txt = (TextView) findViewById (R.id.permissions_data_location_txt);

        permissions_data_phone_txt = (TextView) findViewById (R.id.permissions_data_phone_txt);



        // The icon row is half the screen width plus 10 dp wide, with top and bottom margins of
        // one twentieth of the width, and sits under the question text; on a 1080 px wide screen
        // that is 540 px plus dpToPx(10), with 54 px margins.
        RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(dataIconsLayout.getLayoutParams());
        params7.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params7.width = Main.getScreenWidth(this)/2 + FireProbeApp.dpToPx(10);
        params7.setMargins (0, Main.getScreenWidth(this) / 20, 0, Main.getScreenWidth(this) / 20);
        params7.addRule (RelativeLayout.CENTER_HORIZONTAL);
        params7.addRule (RelativeLayout.BELOW, R.id.permissions_data_question_txt);
        dataIconsLayout.setLayoutParams(params7);


        ImageView icon_fine_img = (ImageView) findViewById(R.id.permissions_data_question_icons_fine_img);
        ImageView icon_coarse_img = (ImageView) findViewById(R.id.permissions_data_question_icons_coarse_img);
        TextView icon_fine_txt = (TextView) findViewById(R.id.permissions_data_question_icons_fine_txt);
        TextView icon_coarse_txt = (TextView) findViewById(R.id.permissions_data_question_icons_coarse_txt);


        // Each of the two icon images is a square a quarter of the screen width, so 270 px on a
        // 1080 px wide screen.
        RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(icon_fine_img.getLayoutParams());
        params8.height = Main.getScreenWidth(this)/4;
        params8.width =  Main.getScreenWidth(this)/4;
        params8.addRule (RelativeLayout.CENTER_HORIZONTAL);
        icon_fine_img.setLayoutParams(params8);

        RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(icon_coarse_img.getLayoutParams());
        params9.height = Main.getScreenWidth(this)/4;
        params9.width =  Main.getScreenWidth(this)/4;
        params9.addRule (RelativeLayout.CENTER_HORIZONTAL);
        icon_coarse_img.setLayoutParams(params9);




        // On API 31 (S) and later the fine and coarse icon row is shown instead of the single
        // location icon. The location text gets the fine-location string as a prefix and is
        // anchored below that row. Older versions anchor it below the single icon instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dataIconsLayout.setVisibility(LinearLayout.VISIBLE);
            locationIcon.setVisibility(ImageView.GONE);
            permissions_data_location_txt.setText(getResources().getString(R.string.permissions_fine_location_txt) +
                    " " +
                    getResources().getString(R.string.permissions_location_txt));
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(permissions_data_location_txt.getLayoutParams());
            params5.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params5.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params5.setMargins (FireProbeApp.dpToPx(50), 0, FireProbeApp.dpToPx(50), 0);
            params5.addRule (RelativeLayout.CENTER_HORIZONTAL);
            params5.addRule (RelativeLayout.BELOW, R.id.permissions_data_question_icons_layout);
            permissions_data_location_txt.setLayoutParams(params5);
        }
        else {
            dataIconsLayout.setVisibility(LinearLayout.GONE);
            locationIcon.setVisibility(ImageView.VISIBLE);
            permissions_data_location_txt.setText(getResources().getString(R.string.permissions_location_txt));
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(permissions_data_location_txt.getLayoutParams());
            params5.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params5.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params5.setMargins(FireProbeApp.dpToPx(50), 0, FireProbeApp.dpToPx(50), 0);
            params5.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params5.addRule(RelativeLayout.BELOW, R.id.permissions_data_location_icon);
            permissions_data_location_txt.setLayoutParams(params5);
        }

        TextView permissions_privacy_data_txt = null;
        permissions_privacy_data_txt = (TextView) findViewById (R.id.permissions_privacy_data_txt);
        if (permissions_privacy_data_txt != null){
            // The last sentence ends with privacy_dialog_txt5 followed by a period, and the span
            // offsets below depend on exactly that ending.
            SpannableString ss = new SpannableString(getResources().getString(R.string.privacy_dialog_txt1)
                    + "\n\n" +
                    getResources().getString(R.string.privacy_dialog_txt2)
                    + "\n\n" +
                    getResources().getString(R.string.privacy_dialog_txt3) + "\n\n" +
                    getResources().getString(R.string.privacy_dialog_txt4) + " " +
                    getResources().getString(R.string.privacy_dialog_txt5) + ".");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Forces the text view to redraw after the tap.
                    textView.invalidate();

                    // The policy page URL comes from AppPrefs, and "?webview=1" is appended before
                    // the page is shown in the in-app dialog.
                    showWebDialog(AppPrefs.getPageUrl(PermissionsActivity.this, "privacy-policy") + "?webview=1");

                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                }


            };
            // The start is the total length minus the length of txt5 minus 1, and the end is the
            // total length minus 1, so the link covers txt5 and leaves out the final period. For
            // example, with 300 characters and a 14-character txt5, it spans offsets 285 to 299
            // (exclusive), which is 14 characters.
            ss.setSpan(clickableSpan, ss.length() - getResources().getString(R.string.privacy_dialog_txt5).length() - 1, ss.length() -1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            permissions_privacy_data_txt.setText(ss, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is what passes taps to the ClickableSpan; without it, the link
            // text would not respond.
            permissions_privacy_data_txt.setMovementMethod(LinkMovementMethod.getInstance());
        }


        // The location icon is a square one tenth of the screen width, with side margins of 1/20,
        // a top margin of 1/15 and a bottom margin of 1/20 of the width. On a 1080 px wide screen
        // that is 108 px, with 54 px side margins and a 72 px top margin.
        if (locationIcon != null){
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(locationIcon.getLayoutParams());
            params6.height = Main.getScreenWidth(this)/10;
            params6.width =  Main.getScreenWidth(this)/10;
            params6.setMargins (Main.getScreenWidth(this)/20, Main.getScreenWidth(this)/15, Main.getScreenWidth(this)/20, Main.getScreenWidth(this)/20);
            params6.addRule (RelativeLayout.CENTER_HORIZONTAL);
            params6.addRule (RelativeLayout.BELOW, R.id.permissions_data_question_txt);
            locationIcon.setLayoutParams(params6);
        }

        // The phone icon is the same size but anchored below the location text, with all margins
        // at one twentieth of the width.
        if (phoneIcon != null){
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(phoneIcon.getLayoutParams());
            params6.height = Main.getScreenWidth(this)/10;
            params6.width =  Main.getScreenWidth(this)/10;
            params6.setMargins (Main.getScreenWidth(this)/20, Main.getScreenWidth(this)/20, Main.getScreenWidth(this)/20, Main.getScreenWidth(this)/20);
            params6.addRule (RelativeLayout.CENTER_HORIZONTAL);
            params6.addRule (RelativeLayout.BELOW, R.id.permissions_data_location_txt);
            phoneIcon.setLayoutParams(params6);
        }

        RelativeLayout headerLayout = (RelativeLayout) findViewById (R.id.permissions_header_layout);

        if (headerLayout != null){
            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
            // The header takes 10% of the screen height, for example 192 px on a 1920 px tall
            // screen.
            params4.height = (Main.getScreenHeight(this)*10)/100;
            params4.width = LinearLayout.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(params4);
        }


        if (acceptBtn != null){
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This only starts the flow. Each runtime dialog's answer comes back through
                    // onRequestPermissionsResult.
                    askForPermissions();
                }
            });
        }

        if (privacyAcceptBtn != null){
            privacyAcceptBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The flag is stored before finishing, so onCreate skips the privacy panel the
                    // next time. This button does not re-check permissions.
                    AppPrefs.setPrivacyAccepted (PermissionsActivity.this, true);

                    logEvent("a_privacy_policy_ok");
                    PermissionsActivity.this.finish();
                }
            });
        }


        // Text sizes depend on screen height in pixels. Below 1000 px the privacy text is 13 dp
        // and the rest 11 dp; from 1000 to 1899 px they are 14 dp and 12 dp; from 1900 px up the
        // layout's own sizes stay.
        if (Main.getScreenHeight (this) < 1000) {

            if (permissions_privacy_data_txt == null || permissions_data_location_txt == null || permissions_data_phone_txt == null){

            }
            else{
                permissions_privacy_data_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                permissions_data_location_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                permissions_data_phone_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                permissions_data_question_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                icon_fine_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                icon_coarse_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            }

        }
        else if (Main.getScreenHeight(this) < 1900){
            if (permissions_privacy_data_txt == null || permissions_data_location_txt == null || permissions_data_phone_txt == null){

            }
            else{
                permissions_privacy_data_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                permissions_data_location_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                permissions_data_phone_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                permissions_data_question_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                icon_fine_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                icon_coarse_txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
        }

        // The counter restarts at zero whenever the activity is created, so denials counted by an
        // earlier instance are not carried over.
        permanentDenials = 0;
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("i_permissions_view");
        // Because && binds tighter than ||, this reads as "neither location permission granted, or
        // phone state not granted". For example, coarse granted, fine denied and phone granted
        // gives false, so the privacy check below runs instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (contentLayout == null || privacyLayout == null || header_txt == null){

            }
            else{
                contentLayout.setVisibility(RelativeLayout.VISIBLE);
                privacyLayout.setVisibility(RelativeLayout.GONE);
                header_txt.setText(getResources().getString(R.string.permissions_txt));
            }

        }
        else{
            // When permissions are already in place but the policy is not accepted, the privacy
            // panel is shown directly. When both are done, neither panel's visibility is changed
            // here.
            if (!AppPrefs.isPrivacyAccepted(this)){

                if (contentLayout == null || privacyLayout == null || header_txt == null){

                }
                else{
                    contentLayout.setVisibility(RelativeLayout.GONE);
                    privacyLayout.setVisibility(RelativeLayout.VISIBLE);
                    header_txt.setText(getResources().getString(R.string.privacy_dialog_title_txt));
                    logEvent("a_privacy_policy");

                }

            }
        }



    }


    /**
     * Each step is sent as a VIEW_ITEM event whose ITEM_NAME is the step name. Events fired before
     * analytics is set are dropped.
     */
    private void logEvent(String item){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        if (analytics != null){
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }


    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed so its window does not outlive
        // the activity it belongs to.
        if (webDialog != null && webDialog.isShowing()) {
            webDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Passing 0 for both animations turns off the transition animation that is under way as
        // the activity pauses.
        overridePendingTransition (0, 0);
    }



    /**
     * Location is requested if either fine or coarse is missing, which is stricter than the
     * onCreate check that needs only one of them. Phone state is requested only once location is
     * fully granted, so one system dialog is pending at a time. If everything is granted, only the
     * first event is logged. The rationale and no-rationale branches send the same request and
     * differ only in the event name, with "_r" marking the rationale case.
     */
    private void askForPermissions(){


        logEvent("a_ask_for_permissions");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                logEvent("a_permission_location");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},0x01);
            }
            else{
                logEvent("a_permission_location_r");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},0x01);
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                    logEvent("a_permission_phone_r");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},0x02);
                }
                else{
                    logEvent("a_permission_phone");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},0x02);
                }
            }
        }


    }

    /**
     * An empty grantResults array is ignored for both codes. The decisions use checkSelfPermission
     * and shouldShowRequestPermissionRationale rather than the contents of grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        RelativeLayout contentLayout = null;
        RelativeLayout privacyLayout = null;
        TextView header_txt = null;


        switch (requestCode) {
            case 0x01:
                if (grantResults.length > 0) {

                    // A denial counts as permanent when neither location permission is granted and
                    // no rationale is offered for either. A first plain denial leaves the
                    // rationale flag true, so it is not counted.
                    if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)&&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                        permanentDenials++;
                    }

                    // The phone request is chained here because askForPermissions sends only one
                    // request per tap. Its result then arrives in the 0x02 case.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            logEvent("a_permission_phone_r");
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},0x02);
                        }
                        else{
                            logEvent("a_permission_phone");
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},0x02);
                        }

                    }
                    else {
                        if (!AppPrefs.isPrivacyAccepted(this)){

                            // The views are looked up again because onCreate kept them only in
                            // local variables.
                            contentLayout = findViewById (R.id.permissions_content);
                            privacyLayout = findViewById (R.id.permissions_privacy_content);
                            header_txt = findViewById (R.id.header_txt);

                            if (contentLayout == null || privacyLayout == null || header_txt == null){

                            }
                            else{
                                contentLayout.setVisibility(RelativeLayout.GONE);
                                privacyLayout.setVisibility(RelativeLayout.VISIBLE);
                                header_txt.setText(getResources().getString(R.string.privacy_dialog_title_txt));
                                logEvent("a_privacy_policy");

                            }

                        }
                        else{
                            logEvent("a_permission_finished");
                            // The status is logged, and settings possibly opened, before finish so
                            // this last step runs while the activity is still active.
                            logPermissionStatus();
                            finish();
                        }

                    }

                }
                break;


            case 0x02:
                if (grantResults.length > 0) {

                    // A phone-state denial counts as permanent when the permission is still
                    // missing and no rationale is offered.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED&&
                            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                        permanentDenials++;
                    }

                    // After the phone result the flow moves on whatever the location state is,
                    // either to the privacy panel or to finishing.
                    if (!AppPrefs.isPrivacyAccepted(this)){

                        contentLayout = findViewById (R.id.permissions_content);
                        privacyLayout = findViewById (R.id.permissions_privacy_content);
                        header_txt = findViewById (R.id.header_txt);

                        if (contentLayout == null || privacyLayout == null || header_txt == null){

                        }
                        else{
                            contentLayout.setVisibility(RelativeLayout.GONE);
                            privacyLayout.setVisibility(RelativeLayout.VISIBLE);
                            header_txt.setText(getResources().getString(R.string.privacy_dialog_title_txt));
                            logEvent("a_privacy_policy");

                        }

                    }
                    else{
                        logEvent("a_permission_finished");
                        logPermissionStatus();
                        finish();
                    }


                }
                break;

        }

    }

    /**
     * A fresh dialog is built on every call. The WebView stays hidden behind a visible progress
     * bar until the page finishes, and any load error reported here closes the whole dialog.
     */
    private void showWebDialog(String url_link)
    {

        webDialog = new Dialog(this);
        webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.webview_dialog, null);

        //Initialize the dialog

        dialogView.setBackgroundResource(R.drawable.servers_list_dialog_bg);
        TextView dialogTitle = dialogView.findViewById(R.id.webviewDialogTitle);

        // The title view is always given an empty string.
        String dialogTitleText = "";






        if (dialogTitle != null) {
            dialogTitle.setText(dialogTitleText);
        }
        ProgressBar dialogProgressBar = dialogView.findViewById(R.id.webviewDialogProgressBar);
        if (dialogProgressBar != null) {
            dialogProgressBar.setVisibility(View.VISIBLE);
        }

        ImageView dialgCloseButton = dialogView.findViewById(R.id.webviewDialogCloseBtn);
        if (dialgCloseButton != null) {
            dialgCloseButton.setVisibility(ImageView.VISIBLE);


            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams (dialgCloseButton.getLayoutParams());

            // The close button is a square 2.5% of the screen height, for example 1920 × 5 / 200 =
            // 48 px. Its vertical padding is 1920 × 2 / 800 = 4 px, using integer division.
            params1.width = params1.height = (Main.getScreenHeight(this)*5)/200;

            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params1.setMargins (0, 0, 0, 0);

            dialgCloseButton.setLayoutParams(params1);
            dialgCloseButton.setPadding(0, (Main.getScreenHeight(this)*2)/800, 0, (Main.getScreenHeight(this)*2)/800);

            dialgCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webDialog.dismiss();
                }
            });
        }

        final WebView webView = dialogView.findViewById(R.id.webviewDialogWebView);

        if (webView != null) {
            webView.setVisibility(View.GONE);
            WebSettings webSettings = webView.getSettings();
            /* enable JS */
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The page is revealed only once loading ends. clearCache(true) also removes
                    // disk files, which together with LOAD_NO_CACHE means the next open loads the
                    // page fresh from the network.
                    webView.setVisibility(View.VISIBLE);
                    webView.clearCache(true);
                    ProgressBar dialogProgressBar = dialogView.findViewById(R.id.webviewDialogProgressBar);
                    if (dialogProgressBar != null) {
                        dialogProgressBar.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ProgressBar dialogProgressBar = dialogView.findViewById(R.id.webviewDialogProgressBar);
                    if (dialogProgressBar != null) {
                        dialogProgressBar.setVisibility(View.GONE);

                    }

                    // Because the dialog is dismissed on error, the user sees no error page, only
                    // the dialog closing.
                    webDialog.dismiss();

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Any navigation away from the first page is passed to an external app, so
                    // links never open inside the dialog; a link no app handles does nothing.
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                    }

                    // Returning true stops the WebView from loading the URL itself, whether or not
                    // an app was found to open it.
                    return true;
                }
            });
            webView.loadUrl(url_link);
        }

        webDialog.setCancelable(true);
        // The dialog can be closed with back or by touching outside it, as well as with the close
        // button.
        webDialog.setCanceledOnTouchOutside(true);

        webDialog.setContentView(dialogView);

        // The window is shown only while the activity is not finishing, since adding a window for
        // a finishing activity can fail with a BadTokenException.
        if (!isFinishing()) {
            webDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The width is the screen width minus 4% of the screen height, and the height is 82%
            // of the screen height. On 1080 × 1920 that is 1080 − 76 = 1004 px wide and 1574 px
            // tall.
            webDialog.getWindow().setLayout (Main.getScreenWidth(this) - (Main.getScreenHeight(this)* 4)/ 100, (Main.getScreenHeight(this)*82)/100);

            webDialog.show();
        }
    }

    /**
     * Logs a granted or denied event for each of the three permissions, then uses permanentDenials
     * to decide whether to open the app's system settings page.
     */
    private void logPermissionStatus(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_location_granted");
        }
        else{
            logEvent("a_permission_location_denied");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_location_coarse_granted");
        }
        else{
            logEvent("a_permission_location_coarse_denied");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_phone_granted");
        }
        else{
            logEvent("a_permission_phone_denied");
        }
        if (permanentDenials > 0){

            // The first time a permanent denial is found, the stored flag is only set. On a later
            // run where the flag is already set, settings are opened so the user can grant the
            // permissions by hand.
            if (!AppPrefs.isPermissionDenialRecorded(this)) {
                AppPrefs.setPermissionDenialRecorded(this, true);
            }
            else{
                logEvent("a_permissions__open_settings");

                try{
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" scheme with this app's package name selects this app's details
                    // page.
                    Uri uri = Uri.fromParts("package", PermissionsActivity.this.getPackageName(), null);
                    intent.setData(uri);
                    PermissionsActivity.this.startActivity(intent);
                }
                catch(Exception ex){}

            }
        }
    }
}
