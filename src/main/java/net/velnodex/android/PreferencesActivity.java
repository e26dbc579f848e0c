/*
 * Runs the settings tab, which is hosted inside a parent Main activity: it builds the screen from
 * R.xml.preferences, hooks click handlers that open in-app web pages, a logs screen, a remove-ads
 * flow, a consent privacy form and a server picker dialog. Server choices and tab state are shared
 * with the rest of the app through static fields on Main and flags on FireProbeApp rather than
 * passed in. onCreate and onResume call refreshPreferences and register this activity as the
 * preference-store listener, and onPause dismisses every open dialog and unregisters it. A server
 * picked in the dialog is written to AppPrefs, the tests_server ListPreference and
 * Main.testsServer, and onSharedPreferenceChanged then copies tests_server into the private
 * "myPrefs" store.
 */
package net.velnodex.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.Server;
import core.ServerItem;
import core.ServerListAdapter;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Looked up again on every refreshPreferences call; saveTestsServer reads its current value,
	 * so it must be set before any preference change arrives.
	 */
	ListPreference testsServerPreference;

	/**
	 * Static and reassigned in each onCreate; onSharedPreferenceChanged has a parameter of the
	 * same name, so it reaches this field through the class name.
	 */
	private static SharedPreferences sharedPreferences;

	/**
	 * Rebuilt on each showServersDialog call; onPause dismisses it and sets it back to null.
	 */
	Dialog serversDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are inflated before the layout is set; getListView below needs that layout
		// to hold a ListView with the id android.R.id.list.
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences_layout);
		
		// A transparent cache hint keeps the list from painting an opaque colour behind rows while
		// it scrolls over the custom background.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setSelector(R.drawable.list_selector);
		getListView().setDivider(getResources().getDrawable(R.drawable.item_divider));
			
		// A separate private store from the one the preference screen writes to; only
		// saveTestsServer writes here and onSharedPreferenceChanged reads tests_server back from
		// it.
		sharedPreferences = getSharedPreferences("myPrefs",
				android.content.Context.MODE_PRIVATE);
		
		// Each key must exist in R.xml.preferences: the listeners below are set without null
		// checks, so a missing entry throws NullPointerException here.
		privacyPolicyPreference = findPreference("privacy_policy");
		methodologyPreference = findPreference("methodology");
		removeAdsPreference = findPreference("remove_ads_now");
		
		mainCategory = (PreferenceCategory) findPreference("preference_category_main");
		informationCategory = (PreferenceCategory) findPreference("preference_category_information");
		logsPreference = findPreference("logs_preference");
		privacyPolicySettingsPreference = findPreference("privacy_policy_settings");
		
		// Opens the privacy policy inside a dialog with "?webview=1" appended; passing true hides
		// the back icon and sends link taps out to other apps.
		privacyPolicyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try 
				{
					// The check reads the key of the captured field, not of the preference
					// argument passed in.
					if(privacyPolicyPreference.getKey().equals("privacy_policy"))
					{
						showWebViewDialog(AppPrefs.getPageUrl(PreferencesActivity.this, "privacy-policy") + "?webview=1", true);
					}
				} catch (ActivityNotFoundException e) 
				{
					
				}
				// Returning false tells the framework the click was not fully handled, so its
				// default click handling still runs afterwards.
				return false;
			}
			
		});
		
		methodologyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try 
				{
					if(methodologyPreference.getKey().equals("methodology"))
					{
						// Passing false lets links navigate inside the web view and shows the back
						// icon once there is history.
						showWebViewDialog(AppPrefs.getPageUrl(PreferencesActivity.this, "methodology") + "?webview=1", false);
					}
				} catch (ActivityNotFoundException e) 
				{
					
				}
				return false;
			}
			
		});
		
		logsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// An explicit intent with no action or data, started without a transition
				// animation.
				Intent i = new Intent(null, null, PreferencesActivity.this, LogsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
				startActivity(i);
				return false;
			}
			
		});
		
		removeAdsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(removeAdsPreference.getKey().equals("remove_ads_now"))
				{
					// Ads are not removed here; that happens only when the confirm button in the
					// dialog is pressed.
					showFeedbackDialog();
				}
				return false;
			}
			
		});
		
		privacyPolicySettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(privacyPolicySettingsPreference.getKey().equals("privacy_policy_settings")) {
					// The dismissal callback ignores any FormError, so a failed form leaves the
					// screen unchanged.
					UserMessagingPlatform.showPrivacyOptionsForm(PreferencesActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
						
						@Override
						public void onConsentFormDismissed(FormError formError) {
							
						}
					});
				}
				return false;
			}
		});

		// Runs once here so hidden entries are removed before the first draw; onResume repeats it.
		refreshPreferences();

		// Paired with the unregister in onPause; onResume registers again after each pause.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		
		// Set last; until then logViewEvent skips logging because of its null check.
		analytics = FirebaseAnalytics.getInstance(this);
	}

	/**
	 * Kept as fields so entries can be removed from and re-added to their categories on later
	 * resumes.
	 */
	PreferenceCategory mainCategory, informationCategory;
	Preference removeAdsPreference, logsPreference, privacyPolicyPreference, methodologyPreference, privacyPolicySettingsPreference;

	private void refreshPreferences() {
		
		// set up a click listener for the preference
		testsServerPreference = (ListPreference) findPreference("tests_server");
		// With no server list loaded, no click listener is attached and the picker dialog is never
		// offered.
		if (testsServerPreference != null && Main.servers != null) {
			testsServerPreference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Declines clicks whose key differs; otherwise opens the custom
							// picker.
							if (!testsServerPreference.getKey()
									.equals("tests_server"))
								return false;
							showServersDialog();
							return false;

						}
					});
		}
		// Once ads are removed, the remove-ads entry stays hidden. The privacy settings entry is
		// shown only while Main.consentFormRequired is set; this runs on every onResume, so it
		// follows changes to that flag.
		if(AppPrefs.isAdsRemoved(this)) {
			mainCategory.removePreference(removeAdsPreference);
		}
		if(!Main.consentFormRequired.get()) {
			informationCategory.removePreference(privacyPolicySettingsPreference);
		} else {
			// PreferenceGroup.addPreference returns early when the entry is already present, so
			// repeated resumes do not duplicate it.
			informationCategory.addPreference(privacyPolicySettingsPreference);
		}
	}

	/**
	 * Only forwards to the superclass; listener cleanup already happens in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the ListPreference value into "myPrefs"; commit writes synchronously, so the read
	 * that follows in onSharedPreferenceChanged sees it. A null value makes putString act as
	 * remove, and the later read then falls back to "-1".
	 */
	private void saveTestsServer() {
		android.content.SharedPreferences.Editor editor = sharedPreferences
				.edit();
			editor.putString("tests_server",
					testsServerPreference.getValue());
		editor.commit();
	}

	/**
	 * Obtained at the end of onCreate and used only through logViewEvent.
	 */
	private FirebaseAnalytics analytics;
	/**
	 * Shows the server picker only when a server id and more than one server exist, and while
	 * neither FireProbeApp.serverCheckRunning nor FireProbeApp.testInProgress is set; otherwise it does
	 * nothing.
	 */
	private void showServersDialog() {
		// Main.testsServer is checked first because it is compared with equals below.
		if (Main.testsServer == null) {
			return;
		}
		if (Main.servers == null) {
			return;
		}
		if (Main.servers.size() <= 1) {
			return;
		}
		if (FireProbeApp.serverCheckRunning)
			return;
		if (FireProbeApp.testInProgress)
			return;
		// move the currently selected server to the top of the list
		if (!TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
			Server s = null;

			// Linear search matching the decimal string of each id against Main.testsServer, so id
			// 42 matches "42".
			for (int y = 0; y < Main.servers.size(); y++) {
				if (Integer.valueOf(Main.servers.get(y).getId()).toString()
						.equals(Main.testsServer)) {
					s = Main.servers.get(y);
					break;
				}
			}

			// Reorders the shared Main.servers list itself, so the choice stays first on later
			// openings too: [7, 42, 9] with "42" selected becomes [42, 7, 9].
			if (s != null) {
				Main.servers.remove(s);
				Main.servers.add(0, s);
			}

		}

		// Built fresh on each opening from the current Main.servers order, with auto-select placed
		// ahead of every real server.
		final List<ServerItem> serverItems = new ArrayList<ServerItem>();
		// The auto-select entry is always first and carries "-1" as its value, the same value
		// Main.testsServer holds when no server is chosen.
		serverItems.add(new ServerItem(getResources().getString(R.string.autoselect_txt1), getResources()
				.getString(R.string.autoselect_txt2), "-1", -1));
		// Each server's id becomes the item value as a string, and its distance is cast to int,
		// dropping any fractional part.
		for (int x = 0; x < Main.servers.size(); x++) {
			serverItems.add(new ServerItem(Main.servers.get(x)
					.getName(), Main.servers.get(x).getCountry(), Integer
					.valueOf(Main.servers.get(x).getId()).toString(), (int) Main.servers.get(x).getDistance()));

			boolean sel = false;

			if (Main.testsServer.equals(Integer.valueOf(Main.servers.get(x).getId())
					.toString()))
				sel = true;
		}

		// A new dialog is created on each call and replaces the reference held in serversDialog.
		serversDialog = new Dialog(PreferencesActivity.this);
		// requestWindowFeature must come before setContentView, which is called further down.
		serversDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	
		// Inflated with a null root, so the root's own layout size is ignored; the window size set
		// near the end decides the dialog's size.
		View dialogRelativeLayout = LayoutInflater.from(PreferencesActivity.this).inflate(R.layout.custom_list_dialog, null);
		dialogRelativeLayout.setBackgroundResource(R.drawable.servers_list_dialog_bg);
		
		TextView dialogTitleTxt = (TextView)dialogRelativeLayout.findViewById(R.id.customListTitle);
		View dialogDividerTopView = dialogRelativeLayout.findViewById(R.id.customListDividerTop);
		// The title and its divider are hidden only when both views exist in the layout.
		if(dialogTitleTxt != null && dialogDividerTopView != null)
		{
			dialogTitleTxt.setVisibility(View.GONE);
			dialogDividerTopView.setVisibility(View.GONE);
		}
		
		// The add-server row opens the page from AppPrefs.getPageUrl in an outside browser through
		// ACTION_VIEW.
		RelativeLayout serverLayout = (RelativeLayout)dialogRelativeLayout.findViewById(R.id.customListServer);
		if(serverLayout != null)
		{
			serverLayout.setVisibility(View.VISIBLE);
			
			serverLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try 
					{
						String addYourServerWebUrl = AppPrefs.getPageUrl(PreferencesActivity.this, "add-your-server");
						PreferencesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(addYourServerWebUrl)));
					} catch (ActivityNotFoundException e) 
					{
						
					}
				}
			});
		}
		
		ImageView serverImg = (ImageView)dialogRelativeLayout.findViewById(R.id.customListServerImg);
		if(serverImg != null)
		{
			Drawable plusDrawable = getResources().getDrawable(R.drawable.plus_icon);
			// mutate gives this drawable its own state, so the colour filter does not tint other
			// users of the same plus icon.
			plusDrawable.mutate().setColorFilter(0xFF092161, Mode.SRC_IN);
			serverImg.setImageDrawable(plusDrawable);
		}
		
		TextView serverTxt = (TextView)dialogRelativeLayout.findViewById(R.id.customListServerTxt);
		if(serverTxt != null)
		{
			// Resource strings are inserted into the HTML unescaped, so any markup in them is also
			// rendered.
			String theTxt = "<big><b>" + PreferencesActivity.this.getResources().getString(R.string.add_server_txt1) + "</b></big><br>"
							+ "<small>" + PreferencesActivity.this.getResources().getString(R.string.add_server_txt2) + "</small>";
			serverTxt.setText(Html.fromHtml(theTxt));
		}
		
		// No null check: custom_list_dialog must contain a ListView with the id android.R.id.list.
		ListView lv= (ListView)dialogRelativeLayout.findViewById(android.R.id.list);
		// The adapter also receives the current Main.testsServer value.
		final ServerListAdapter allAdapter = new ServerListAdapter(PreferencesActivity.this,
				R.layout.servers_list_item, serverItems, Main.testsServer);
		lv.setSelector(R.drawable.server_list_item_selector);
		lv.setAdapter(allAdapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lv.setOnItemClickListener(new OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView parent, View view, final int position,
					long id) {

				// The choice is written to AppPrefs, the ListPreference and Main.testsServer.
				// setValue persists through the preference screen's store, which can trigger
				// onSharedPreferenceChanged and copy the value into "myPrefs".
				AppPrefs.setSelectedServerId(PreferencesActivity.this, serverItems.get(position).getValue());
				testsServerPreference.setValue(serverItems.get(position).getValue());
				Main.testsServer = serverItems.get(position).getValue();
				FireProbeApp.serverPicked = true;

				// The dialog closes only after all stores have been updated.
				serversDialog.dismiss();

			}

		});
		
		final EditText searchEditText = (EditText)dialogRelativeLayout.findViewById(R.id.customListServerSearchEdt);
		if(searchEditText != null)
		{
			searchEditText.setVisibility(View.VISIBLE);
			searchEditText.setBackgroundResource(R.drawable.servers_list_bg_inact);
			RelativeLayout.LayoutParams searchEditTextRlp = new RelativeLayout.LayoutParams(searchEditText.getLayoutParams());
			searchEditTextRlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			// Half the screen width, so a 1080-pixel-wide screen gives a 540-pixel search box;
			// margins are converted from dp.
			searchEditTextRlp.width = Main.getScreenWidth(this) * 5 / 10;
			searchEditTextRlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			searchEditTextRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			searchEditTextRlp.setMargins(FireProbeApp.dpToPx(5), FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(5), 0);
			searchEditText.setLayoutParams(searchEditTextRlp);
			searchEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable s) {
					// The adapter is filtered again after every edit, including when the text is
					// cleared.
					allAdapter.filter(s);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}
			});
		}
		
		ImageView closeButton = (ImageView)dialogRelativeLayout.findViewById(R.id.customListCloseBtn);
		if(closeButton != null)
		{
			closeButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams closeButtonRlp = new RelativeLayout.LayoutParams(closeButton.getLayoutParams());
			// The square side is 2.5% of screen height: 1920 * 5 / 200 = 48 pixels, with padding
			// of 1920 * 2 / 800 = 4 pixels above and below.
			closeButtonRlp.width = closeButtonRlp.height = Main.getScreenHeight(this) * 5 / 200;
			closeButtonRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButtonRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonRlp.setMargins(0, FireProbeApp.dpToPx(12), 0, 0);
			closeButton.setLayoutParams(closeButtonRlp);
			closeButton.setPadding(0, Main.getScreenHeight(this) * 2 / 800, 0, Main.getScreenHeight(this) * 2 / 800);
			
			closeButton.setOnClickListener(new OnClickListener() {
		        
		         @Override
				public void onClick(View v) {
		        	 serversDialog.dismiss();
		         }
		    });
		}
		
		// Back and taps outside both close the picker without changing the selection.
		serversDialog.setCancelable(true);
		serversDialog.setCanceledOnTouchOutside(true);
		
		serversDialog.setContentView(dialogRelativeLayout);
		// Showing is skipped while the activity is finishing, so no window is attached to an
		// activity that is going away.
		if (!PreferencesActivity.this.isFinishing()) {
			serversDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Width is screen width minus 4% of screen height: on 1080x1920, 1080 - 76 = 1004;
			// height is 82% of screen height, 1920 * 82 / 100 = 1574.
			int dialogWidth = Main.getScreenWidth(this) - (Main.getScreenHeight(this) * 4 / 100);
			int dialogHeight = Main.getScreenHeight(this) * 82 / 100;
			serversDialog.getWindow().setLayout(dialogWidth, dialogHeight);
			serversDialog.show();
		}
	}

	/**
	 * Each is created by its show method and dismissed and set to null in onPause.
	 */
	Dialog feedbackDialog, noAdsDialog, webViewDialog;
	
	private void showFeedbackDialog() {
		
		feedbackDialog = new Dialog(PreferencesActivity.this);
		feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		feedbackDialog.setContentView(R.layout.feedback_dialog);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		feedbackDialog.setCancelable(false);
		
		Button noBtn = (Button) feedbackDialog
				.findViewById(R.id.no_feedback_dialog_btn);
		Button yesBtn = (Button) feedbackDialog
				.findViewById(R.id.yes_feedback_dialog_btn);
		
		TextView feedbackTxt = (TextView) feedbackDialog
				.findViewById(R.id.feedback_dialog_txt);
		
		TextView feedbackTitleTxt = (TextView) feedbackDialog
				.findViewById(R.id.feedback_dialog_title_txt);
		
		yesBtn.setText(getResources().getString(R.string.usunBezplatnieTxt));
		feedbackTitleTxt.setText(getResources().getString(R.string.usunReklamyTxt));
		// Only the title and confirm button are shown; the body text is hidden.
		feedbackTxt.setVisibility(View.GONE);
			
		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logViewEvent("pa_vote_later");
				feedbackDialog.dismiss();
			}
		});
		
		yesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks MainActivity.adPending, hides the entry, stores ads as removed, then shows
				// the follow-up dialog before closing this one.
				logViewEvent("pa_vote_do");
				MainActivity.adPending = true;
				if(mainCategory != null && removeAdsPreference != null) {
					mainCategory.removePreference(removeAdsPreference);
				}
				AppPrefs.setAdsRemoved(PreferencesActivity.this, true);
				
				showNoAdsDialog();
				feedbackDialog.dismiss();
			}
		});
		
		// The "pa_vote" event is logged only when the dialog is actually shown.
		if (!PreferencesActivity.this.isFinishing()) {
			logViewEvent("pa_vote");
			feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			feedbackDialog.show();
		}
	}
	
	private void showNoAdsDialog() {
		
		noAdsDialog = new Dialog(PreferencesActivity.this);
		noAdsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noAdsDialog.setContentView(R.layout.no_ads_dialog);
		noAdsDialog.setCancelable(true);
		
		Button rateBtn = (Button) noAdsDialog
				.findViewById(R.id.no_ads_rate_btn);
		
		rateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				logViewEvent("pa_no_ads_rate");
				
				// Stores -1 through AppPrefs.setFeedbackTime before leaving for the store page.
				AppPrefs.setFeedbackTime(PreferencesActivity.this, -1L);
				
				// Tries the market: scheme first and falls back to the web store link; if neither
				// has a handler, nothing opens and the dialog still closes.
				try {
					PreferencesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
		            		Uri.parse("market://details?id=net.velnodex.android")));
				} catch (android.content.ActivityNotFoundException anfe) {
					 try {					 
						 PreferencesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
				            		Uri.parse("http://play.google.com/store/apps/details?id=net.velnodex.android")));
					} catch (android.content.ActivityNotFoundException anfe2) {
						
					}
				}	
				
				noAdsDialog.dismiss();
			}
		});
		
		if (!PreferencesActivity.this.isFinishing()) {
			logViewEvent("pa_no_ads");
			noAdsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			noAdsDialog.show();
		}
	}
	 
	 @Override 
	 protected void attachBaseContext(Context newBase) {
	    // Wrapping the base context lets ViewPump's interceptors act on views this activity
	    // inflates.
	    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	 } 
	 
	 /**
	  * Delegates to the hosting Main; the cast throws when the activity is not hosted by a Main
	  * parent.
	  */
	 public void selectTab(final int tabIndex) {
		((Main)this.getParent()).selectTab(tabIndex);
	}
	 
	 @Override
	 public void onBackPressed() {
		 // The last history entry is the current tab: [0, 2, 1] drops 1, targets 2, drops 2 as
		 // well and selects tab 2. With one entry or none, the press is consumed and the activity
		 // stays open, since super is never called.
		 if(Main.tabHistory != null && Main.tabHistory.size() > 1)
		 {
			Main.tabHistory.remove(Main.tabHistory.size()-1);
		 	int targetTabIndex = Main.tabHistory.get(Main.tabHistory.size()-1);
			Main.tabHistory.remove(Main.tabHistory.size()-1);
			selectTab(targetTabIndex);
		 }
	 }	
	 
	/**
	 * The sharedPreferences parameter is the preference screen's store, not "myPrefs"; it shadows
	 * the static field of the same name.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {


		// This runs before Main.testsServer is read back, so the value read is the one just committed
		// by saveTestsServer.
		saveTestsServer();

		// The key argument is ignored: any change in the preference screen's store copies the
		// tests_server value into "myPrefs" and reloads Main.testsServer, falling back to "-1"
		// (auto-select) when none is stored.
		Main.testsServer = PreferencesActivity.sharedPreferences.getString(
				"tests_server", "-1");	
		

	}

	@Override
	protected void onResume() {
		
		// The parent's tab bar is updated to mark settings as selected; all three icons must be
		// found for any of them to change.
		ImageView startButton = (ImageView) getParent()
				.findViewById(R.id.startMenuBtn);
		ImageView resultsButton = (ImageView) getParent()
				.findViewById(R.id.wynikiMenuBtn);
		ImageView settingsButton = (ImageView) getParent()
				.findViewById(R.id.ustawieniaMenuBtn);
		
		if(startButton != null && resultsButton != null && settingsButton != null)
		{
			startButton.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_bar_meter));
			resultsButton.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_bar_list));
			settingsButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.icon_bar_settings_selected));
		}
		
		// The parent header shows the settings title while the close button and logo are hidden.
		TextView header_txt = (TextView) getParent().findViewById(
				R.id.header_txt);
		
		if(header_txt != null)
		{
			header_txt.setVisibility(View.VISIBLE);
			header_txt
				.setText(getResources().getString(R.string.ustawieniaTabTxt));
		}
		
		ImageView closeButton = (ImageView)getParent().findViewById(
					R.id.close_btn);
		
		if(closeButton != null)
		{
			closeButton.setVisibility(View.GONE);
		}
		
		ImageView logo_img = (ImageView) (getParent()).findViewById(R.id.logo_img);
		if(logo_img != null)
		{
			logo_img.setVisibility(View.GONE);
		}
		
		// Parent views are adjusted before super.onResume, and preferences are refreshed after it.
		super.onResume();

		refreshPreferences();

		// Registered again after each pause, since onPause unregisters it.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// The logs entry is shown only while FireProbeApp.debugLogging is set and is re-checked on
		// every resume.
		if(!FireProbeApp.debugLogging)
		{
			mainCategory.removePreference(logsPreference);
		}
		else
		{
			mainCategory.addPreference(logsPreference);
		}
		
	}

	@Override
	protected void onPause() {
		
		// Every dialog is dismissed and released here so none outlives the visible screen; a later
		// click opens a fresh one.
		if(feedbackDialog != null && feedbackDialog.isShowing()) {
			feedbackDialog.dismiss();
		}
		feedbackDialog = null;
		
		if(noAdsDialog != null && noAdsDialog.isShowing()) {
			noAdsDialog.dismiss();
		}
		noAdsDialog = null;
		
		if(serversDialog != null && serversDialog.isShowing()) {
			serversDialog.dismiss();
		}
		serversDialog = null;
		
		if(webViewDialog != null && webViewDialog.isShowing()) {
			webViewDialog.dismiss();
		}
		webViewDialog = null;
		
		super.onPause();
		// The listener is removed after super.onPause, so changes made while paused do not reach
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * hideBackIcon does two things: it keeps the back icon hidden and it routes link taps to
	 * outside apps instead of the web view.
	 */
	private void showWebViewDialog(String urlString, final boolean hideBackIcon) {
		
		webViewDialog = new Dialog(PreferencesActivity.this);
		webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final View dialoglayoutLinearLayout = LayoutInflater.from(PreferencesActivity.this).inflate(R.layout.webview_dialog, null);	
		dialoglayoutLinearLayout.setBackgroundResource(R.drawable.servers_list_dialog_bg);
		
		TextView dialogTitleTxt = (TextView)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogTitle);
		if(dialogTitleTxt != null)
		{
			dialogTitleTxt.setText("");
		}

		ProgressBar pb = (ProgressBar)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogProgressBar);
		if(pb != null)
		{
			// The spinner stays visible until the page finishes or an error closes the dialog.
			pb.setVisibility(View.VISIBLE);
		}
		
		ImageView backButton = (ImageView)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogBackBtn);
		if(backButton != null)
		{
			RelativeLayout.LayoutParams closeButtonRlp = new RelativeLayout.LayoutParams(backButton.getLayoutParams());
			closeButtonRlp.width = closeButtonRlp.height = Main.getScreenHeight(this) * 5 / 200;
			closeButtonRlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			closeButtonRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonRlp.setMargins(0, 0, 0, 0);
			backButton.setLayoutParams(closeButtonRlp);
			// Side and top padding match the close button, but the bottom padding is half as
			// large: on a 1920-pixel screen, 4 pixels on top and 2 below.
			backButton.setPadding(0, Main.getScreenHeight(this) * 2 / 800, 0, Main.getScreenHeight(this) / 800);
			backButton.setOnClickListener(new OnClickListener() {
		        
		         @Override
				public void onClick(View v) {
		        	 WebView webView = (WebView)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogWebView);
		        	 if(webView != null) {
		        		 // Steps back through the web view's own history; the icon is shown only
		        		 // when history exists.
		        		 webView.goBack();
		        	 }
		         }
		    });
		}
		
		ImageView closeButton = (ImageView)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogCloseBtn);
		if(closeButton != null)
		{
			closeButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams closeButtonRlp = new RelativeLayout.LayoutParams(closeButton.getLayoutParams());
			closeButtonRlp.width = closeButtonRlp.height = Main.getScreenHeight(this) * 5 / 200;
			closeButtonRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButtonRlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeButtonRlp.setMargins(0, 0, 0, 0);
			closeButton.setLayoutParams(closeButtonRlp);
			closeButton.setPadding(0, Main.getScreenHeight(this) * 2 / 800, 0, Main.getScreenHeight(this) * 2 / 800);
			
			closeButton.setOnClickListener(new OnClickListener() {
		        
		         @Override
				public void onClick(View v) {
		        	 webViewDialog.dismiss();
		         }
		    });
		}
		
		final WebView webView = (WebView)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogWebView);
		if(webView != null)
		{
			// Hidden until the first page finishes, so a blank or half-loaded view is never shown.
			webView.setVisibility(View.GONE);
			WebSettings settings = webView.getSettings();
			// No cache is read, and clearCache runs after each page, so every opening fetches the
			// content again.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			settings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() 
			{
			    @Override
			    public void onPageFinished(WebView view, String url) {
			        webView.setVisibility(View.VISIBLE);
			        webView.clearCache(true);
			        
			        ImageView backBtn = (ImageView)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogBackBtn);
			        if(backBtn != null)
			        {
			        	// The back icon is shown only when back navigation is allowed and there is
			        	// history to return to.
			        	if(!hideBackIcon && webView.canGoBack()) {
			        		backBtn.setVisibility(View.VISIBLE);
			        	}
			        	else
			        	{
			        		backBtn.setVisibility(View.GONE);
			        	}
			        }
			        
			        ProgressBar pb = (ProgressBar)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogProgressBar);
			        if(pb != null)
			        {
			        	pb.setVisibility(View.GONE);
			        }
			    }
			    
			    @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			    {
			    	ProgressBar pb = (ProgressBar)dialoglayoutLinearLayout.findViewById(R.id.webviewDialogProgressBar);
			        if(pb != null)
			        {
			        	pb.setVisibility(View.GONE);
			        }
			        
			        // Any reported load error closes the whole dialog instead of showing an error
			        // page.
			        webViewDialog.dismiss();
			    }
			    
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {

			        // Returning true keeps the web view on its current page while an outside app
			        // opens the link; false lets the web view load it itself.
			        if(hideBackIcon) {
				        Context context = view.getContext();
				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				        try {
				        	context.startActivity(intent);
				        } catch (android.content.ActivityNotFoundException anfe) {
				        }
				        return true;
			        }
			        else {
			        	return false;
			        }
			    }
			});
			
			// Loading starts only after the client is set, so its callbacks see this load.
			webView.loadUrl(urlString);
		}
		
		webViewDialog.setCancelable(true);
		webViewDialog.setCanceledOnTouchOutside(true);
		
		webViewDialog.setContentView(dialoglayoutLinearLayout);
		// The dialog shares the picker's size formula and is shown only while the activity is not
		// finishing.
		if (!PreferencesActivity.this.isFinishing()) {
			webViewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			int dialogWidth = Main.getScreenWidth(this) - (Main.getScreenHeight(this) * 4 / 100);
			int dialogHeight = Main.getScreenHeight(this) * 82 / 100;
			webViewDialog.getWindow().setLayout(dialogWidth, dialogHeight);
			webViewDialog.show();
		}
	}
	
	/**
	 * Sends a "view_item" event whose item_name is the action; calls made before onCreate sets
	 * analytics are dropped.
	 */
	private void logViewEvent(String action) {
		
		Bundle b = new Bundle();
		b.putString("item_name", action);
		if(analytics != null) {
			analytics.logEvent("view_item", b);
		}
	}
}
