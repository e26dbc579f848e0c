/*
 * Shows the saved speed test results as a sortable list inside a tab of the parent Main activity,
 * and opens a detail screen when a row is tapped. Each resume restyles the parent's tab bar and
 * header, wires the five column headers and starts a LoadResultsTask. A header tap flips the
 * shared Main.sortOrder, sets Main.ordering, saves both to the "myPrefs" preferences and reloads.
 * The task shows a loading dialog, rebuilds the static results list from the ServerList database,
 * then binds a ResultsAdapter to the list. A result id kept from the detail screen is deleted on
 * the next load, and onPause tears down the listeners, dialog, adapter and list.
 */
package net.velnodex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.speedtest.core.AppPrefs;
import core.ResultsAdapter;
import app.speedtest.core.ServerList;
import app.speedtest.core.SpeedTestResult;

public class ResultsActivity extends Activity {

	private ResultsAdapter adapter; //A custom adapter for the list.
	/**
	 * Package-visible so LoadResultsTask can reach it through its weak activity reference; each
	 * load replaces it with a new dialog, and both onPause and a finished load dismiss it.
	 */
	Dialog progressDialog;

	/**
	 * Static, so it outlives this instance; onPause clears and nulls it and each load assigns a
	 * fresh list, so code reading it between those points must handle null.
	 */
	private static ArrayList results = new ArrayList(); //The array list which will hold the loaded results.
	/**
	 * Set when a row is tapped, and static so it survives the activity being recreated; any value
	 * above -1 handed to the next load causes that result to be deleted from the database.
	 */
	private static int selectedResultId = -1; //Id of the result opened in the details screen.

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listlayout);

		// The custom selector is set and dividers are removed here; items and click handling are
		// attached later by the load task.
		final ListView listaWynikow = (ListView) findViewById(R.id.scoresList);
		if (listaWynikow != null) {
			listaWynikow.setSelector(R.drawable.list_selector);
			listaWynikow.setDivider(null);
		}
		analytics = FirebaseAnalytics.getInstance(this);
	}

	/**
	 * Builds a short custom-layout toast anchored at the bottom; in this class it is called only
	 * for the hidden debug toggle messages.
	 */
	private void showToast(CharSequence message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Counts header taps made in the cycle date, type, download, upload, ping; taps out of order
	 * do not reset it, and the ping handler toggles debug logging once it reaches 15.
	 */
	private int debugTapCount = 0;
	/**
	 * Index of the last tapped header: 0 date, 1 type, 2 download, 3 upload, 4 ping. Starting at 4
	 * makes a tap on date the first step of the cycle.
	 */
	private int lastSortColumn = 4;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so its inflation interceptors apply to the views
		// this activity inflates.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Asks the hosting Main activity to switch tabs; getParent() returns a value only when this
	 * activity is embedded as a child, and the cast fails if the parent is not a Main.
	 */
	public void openTab(int index) {
		Main parentActivity;
		parentActivity = (Main) getParent();
		parentActivity.selectTab(index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 3 is the one used when a row opens ScoreInfoActivity. Android delivers this
		// result before onResume, so an id kept here reaches the LoadResultsTask started at the
		// end of onResume.
		if (requestCode == 3) {
			switch (resultCode) {
				case Activity.RESULT_CANCELED:
					selectedResultId = -1;
					break;
				case Activity.RESULT_OK:
					selectedResultId = -1;
					break;
				case Activity.RESULT_FIRST_USER:
					selectedResultId = -1;
					break;
				case Activity.RESULT_FIRST_USER + 1:
					selectedResultId = -1;
					break;
				// That load deletes the record with this id and then sets the field back to -1.
				case Activity.RESULT_FIRST_USER + 2:
					// keeps the selected id so the next load passes it to the database
					break;
				default:
					selectedResultId = -1;
					break;
			}
		}
	}


	private FirebaseAnalytics analytics;

	@Override
	public void onBackPressed() {
		// get parent backstack
		if ((Main.tabHistory != null) && (Main.tabHistory.size() > 1)) {
			// Example: history [0, 2, 1] drops 1, reads 2, drops 2 leaving [0], then opens tab 2.
			// With one entry or none the press does nothing, since super.onBackPressed is never
			// called.
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			int lastTab = Main.tabHistory.get(Main.tabHistory.size() - 1);
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			openTab(lastTab);
		}
	}


	@Override
	protected void onDestroy() {
		// The field is set only once a load has run; the load closes its own connection, and this
		// closes it again if it was set.
		if (database != null) {
			database.close();
		}
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		//wyrejestrowane wszystkie zdarzenia z nagłówków tabeli wyników
		View dataWynikow = findViewById(R.id.results_title_date_txt);
		// Clearing the header listeners drops the anonymous handlers that hold this activity and
		// its views; onResume sets all of them again.
		View typPolaczenia = findViewById(R.id.results_title_connection_txt);
		View pingWynikow = findViewById(R.id.results_title_ping_txt);
		View downloadWynikow = findViewById(R.id.results_title_download_txt);
		View uploadWynikow = findViewById(R.id.results_title_upload_txt);

		if (dataWynikow != null) {
			dataWynikow.setOnClickListener(null);
		}

		if (typPolaczenia != null) {
			typPolaczenia.setOnClickListener(null);
		}

		if (pingWynikow != null) {
			pingWynikow.setOnClickListener(null);
		}

		if (downloadWynikow != null) {
			downloadWynikow.setOnClickListener(null);
		}

		if (uploadWynikow != null) {
			uploadWynikow.setOnClickListener(null);
		}

		if (database != null) {
			database.close();
		}

		// The dialog is nulled after dismissal so a load task that finishes later finds nothing to
		// dismiss.
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		// The adapter and row click listener are removed here and rebuilt by the load task that
		// onResume starts.
		ListView listaWynikow = (ListView) findViewById(R.id.scoresList);
		if (listaWynikow != null) {
			listaWynikow.setAdapter(null);
			listaWynikow.setOnItemClickListener(null);
		}

		// Clearing and nulling the static list drops the loaded results while paused; the next
		// load creates a new list.
		if (results != null) {
			results.clear();
			results = null;
		}

		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}

		super.onPause();

	}


	@Override
	protected void onResume() {
		//wszystkie widoki nagłówków tabeli wyników pobrane i ustawione poprawnie
		ImageView startTabBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
		ImageView scoresTabBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
		ImageView settingsTabBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

		if ((startTabBtn != null) && (scoresTabBtn != null) && (settingsTabBtn != null)) {
			startTabBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_meter));
			scoresTabBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_list_selected));
			settingsTabBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_settings_unselected));
		}


		// The shared header shows this tab's title, while the close button and logo are hidden.
		TextView headerTxtView = (TextView) getParent().findViewById(R.id.header_txt);
		if (headerTxtView != null) {
			headerTxtView.setVisibility(View.VISIBLE);
			headerTxtView.setText(getResources().getString(R.string.wynikiTabTxt));
		}

		ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
		if (closeBtn != null) {
			closeBtn.setVisibility(View.GONE);
		}

		ImageView logoImg = (ImageView) getParent().findViewById(R.id.logo_img);
		if (logoImg != null) {
			logoImg.setVisibility(View.GONE);
		}

		// These local header views are captured by the listeners below, and each listener repeats
		// the same null check before recoloring.
		TextView dataWynikow = (TextView) findViewById(R.id.results_title_date_txt);
		TextView typPolaczenia = (TextView) findViewById(R.id.results_title_connection_txt);
		TextView pingWynikow = (TextView) findViewById(R.id.results_title_ping_txt);
		TextView downloadWynikow = (TextView) findViewById(R.id.results_title_download_txt);
		TextView uploadWynikow = (TextView) findViewById(R.id.results_title_upload_txt);


		//OnClick Listener
		if (dataWynikow != null) {
			// Each header listener follows the same steps: advance the hidden tap cycle, flip the
			// sort direction, set its column key, save both values, highlight its own header and
			// reload with id -1 so nothing is deleted.
			dataWynikow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tap counts toward the debug toggle only when the previous tap was on
					// ping (4), the step before date in the cycle.
					if (lastSortColumn == 4) {
						debugTapCount++;
					}
					lastSortColumn = 0;

					// The direction flips on every tap, even when switching to another column; any
					// value other than "DESC" becomes "DESC".
					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.ordering = "date";

					// commit() writes synchronously, so the stored "sort" and "ord" already match
					// Main's fields when the reload starts.
					SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.ordering);
					editor.commit();


					if ((dataWynikow != null) && (typPolaczenia != null) && (pingWynikow != null) && (downloadWynikow != null) && (uploadWynikow != null)) {
						dataWynikow.setTextColor(FireProbeApp.colorAccent);
						typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
						pingWynikow.setTextColor(FireProbeApp.colorPrimary);
						downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
						uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
					}

					// Passing -1 skips deletion; each tap starts its own task on the thread pool
					// executor.
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if (typPolaczenia != null) {
			typPolaczenia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The type tap counts only after date (0).
					if (lastSortColumn == 0) {
						debugTapCount++;
					}
					lastSortColumn = 1;

					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.ordering = "type";

					SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.ordering);
					editor.commit();


					if ((dataWynikow != null) && (typPolaczenia != null) && (pingWynikow != null) && (downloadWynikow != null) && (uploadWynikow != null)) {
						dataWynikow.setTextColor(FireProbeApp.colorPrimary);
						typPolaczenia.setTextColor(FireProbeApp.colorAccent);
						pingWynikow.setTextColor(FireProbeApp.colorPrimary);
						downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
						uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if (pingWynikow != null) {
			pingWynikow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The ping tap counts only after upload (3); ping is the last step of the
					// cycle and the only handler that checks the total.
					if (lastSortColumn == 3) {
						debugTapCount++;
					}
					lastSortColumn = 4;

					// Example: from the initial state, three rounds of date, type, download,
					// upload, ping reach 15 on the third ping tap, which flips both the stored
					// debug flag and FireProbeApp.debugLogging and resets the count to 0.
					if (debugTapCount >= 15) {
						debugTapCount = 0;
						if (AppPrefs.isDebugLogging(ResultsActivity.this)) {
							AppPrefs.setDebugEnabled(ResultsActivity.this, false);
							FireProbeApp.debugLogging = false;
							showToast("debug disabled");
						} else {
							AppPrefs.setDebugEnabled(ResultsActivity.this, true);
							FireProbeApp.debugLogging = true;
							showToast("debug enabled");
						}
					}

					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.ordering = "latency";

					SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.ordering);
					editor.commit();


					if ((dataWynikow != null) && (typPolaczenia != null) && (pingWynikow != null) && (downloadWynikow != null) && (uploadWynikow != null)) {
						dataWynikow.setTextColor(FireProbeApp.colorPrimary);
						typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
						pingWynikow.setTextColor(FireProbeApp.colorAccent);
						downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
						uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if (downloadWynikow != null) {
			downloadWynikow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The download tap counts only after type (1).
					if (lastSortColumn == 1) {
						debugTapCount++;
					}
					lastSortColumn = 2;

					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.ordering = "download";

					SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.ordering);
					editor.commit();


					if ((dataWynikow != null) && (typPolaczenia != null) && (pingWynikow != null) && (downloadWynikow != null) && (uploadWynikow != null)) {
						dataWynikow.setTextColor(FireProbeApp.colorPrimary);
						typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
						pingWynikow.setTextColor(FireProbeApp.colorPrimary);
						downloadWynikow.setTextColor(FireProbeApp.colorAccent);
						uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if (uploadWynikow != null) {
			uploadWynikow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The upload tap counts only after download (2).
					if (lastSortColumn == 2) {
						debugTapCount++;
					}
					lastSortColumn = 3;

					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.ordering = "upload";

					SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.ordering);
					editor.commit();


					if ((dataWynikow != null) && (typPolaczenia != null) && (pingWynikow != null) && (downloadWynikow != null) && (uploadWynikow != null)) {
						dataWynikow.setTextColor(FireProbeApp.colorPrimary);
						typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
						pingWynikow.setTextColor(FireProbeApp.colorPrimary);
						downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
						uploadWynikow.setTextColor(FireProbeApp.colorAccent);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}


		//Ustawiamy wartości pól tytułowych w tabeli wyników
		if (dataWynikow != null) {
			// The label has two lines: the bold font span covers exactly the length of the first
			// string, fetched again for that purpose, while the second line keeps the view's own
			// font.
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			ssBuilder.append(getResources().getString(R.string.dataCzasTxt1)).append("\n").append(getResources().getString(R.string.dataCzasTxt2));
			ssBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			dataWynikow.setText(ssBuilder, TextView.BufferType.SPANNABLE);
		}

		if (typPolaczenia != null) {
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			ssBuilder.append(getResources().getString(R.string.connectionTxt)).append("\n").append(getResources().getString(R.string.typeTxt));
			ssBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.connectionTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			typPolaczenia.setText(ssBuilder, TextView.BufferType.SPANNABLE);
		}

		if (pingWynikow != null) {
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			ssBuilder.append(getResources().getString(R.string.pingTxt)).append("\n").append(getResources().getString(R.string.msTxt));
			ssBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.pingTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			pingWynikow.setText(ssBuilder, TextView.BufferType.SPANNABLE);
		}

		if (downloadWynikow != null) {
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			ssBuilder.append(getResources().getString(R.string.downloadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
			ssBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.downloadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			downloadWynikow.setText(ssBuilder, TextView.BufferType.SPANNABLE);
		}

		if (uploadWynikow != null) {
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			ssBuilder.append(getResources().getString(R.string.uploadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
			ssBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.uploadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			uploadWynikow.setText(ssBuilder, TextView.BufferType.SPANNABLE);
		}


		//Koloruemy nagłówki w zależności od tego, po której kolumnie sortowane są wyniki
		if ((dataWynikow != null) && (typPolaczenia != null) && (pingWynikow != null) && (downloadWynikow != null) && (uploadWynikow != null)) {
			if (Main.ordering.equals("type")) {
				dataWynikow.setTextColor(FireProbeApp.colorPrimary);
				typPolaczenia.setTextColor(FireProbeApp.colorAccent);
				pingWynikow.setTextColor(FireProbeApp.colorPrimary);
				downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
				uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
			} else
			if (Main.ordering.equals("date")) {
				dataWynikow.setTextColor(FireProbeApp.colorAccent);
				typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
				pingWynikow.setTextColor(FireProbeApp.colorPrimary);
				downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
				uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
			} else
			if (Main.ordering.equals("latency")) {
				dataWynikow.setTextColor(FireProbeApp.colorPrimary);
				typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
				pingWynikow.setTextColor(FireProbeApp.colorAccent);
				downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
				uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
			} else
			if (Main.ordering.equals("download")) {
				dataWynikow.setTextColor(FireProbeApp.colorPrimary);
				typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
				pingWynikow.setTextColor(FireProbeApp.colorPrimary);
				downloadWynikow.setTextColor(FireProbeApp.colorAccent);
				uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
			} else
			if (Main.ordering.equals("upload")) {
				dataWynikow.setTextColor(FireProbeApp.colorPrimary);
				typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
				pingWynikow.setTextColor(FireProbeApp.colorPrimary);
				downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
				uploadWynikow.setTextColor(FireProbeApp.colorAccent);
			} else {
				dataWynikow.setTextColor(FireProbeApp.colorPrimary);
				typPolaczenia.setTextColor(FireProbeApp.colorPrimary);
				pingWynikow.setTextColor(FireProbeApp.colorPrimary);
				downloadWynikow.setTextColor(FireProbeApp.colorPrimary);
				uploadWynikow.setTextColor(FireProbeApp.colorPrimary);
			}
		}


		super.onResume();

		// The load uses selectedResultId, which still holds a row's id only when the detail screen
		// returned RESULT_FIRST_USER + 2.
		new LoadResultsTask(selectedResultId, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opened and closed inside each load's UI-thread runnable; onPause and onDestroy close it
	 * again if it was ever set.
	 */
	private ServerList database;

	/**
	 * A non-static inner class, so besides the weak reference it reads and writes the enclosing
	 * activity's database and adapter fields and the static fields directly.
	 */
	public class LoadResultsTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference activityRef;
		/**
		 * Id of a result to delete before loading; -1 or below skips deletion.
		 */
		private long resultId = -1;

		public LoadResultsTask(long resId, ResultsActivity activity) {
			activityRef = new WeakReference<ResultsActivity>(activity);
			resultId = resId;
		}

		/**
		 * Runs on the worker thread but posts all database work to the UI thread with
		 * runOnUiThread, so the worker itself only checks the activity and returns null.
		 */
		protected Void loadResults(Void... unused) {
			if (activityRef != null) {
				Activity activity = (ResultsActivity) activityRef.get();
				if (activity == null) {
					return null;
				}

				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The connection is built from the enclosing activity's application
						// context and stored in its field, not taken from the weakly referenced
						// activity.
						database = new ServerList(getApplicationContext());
						database.open(); //otwieramy połączenie z DB

						// Deletion happens before the count, so the removed row is neither counted
						// nor read.
						if (resultId > -1) {
							database.deleteResult(resultId);
							selectedResultId = -1;
						}

						// The count bounds the cursor loop; rows for which getResult returns null
						// are skipped, so the list can end up shorter than the count.
						int wynikow = database.getResultCount();
						// A fresh list replaces whatever the static field held, including the null
						// left by onPause.
						results = new ArrayList();
						results.clear();

						Cursor cur;
						// Column and direction come from Main's shared fields, which the header
						// taps set.
						cur = database.getResultsCursor(Main.ordering, Main.sortOrder);
						for (int i = 0; i < wynikow; i++) {
							SpeedTestResult result = database.getResult(cur, i);
							if (result != null) {
								results.add(result);
							}
						}
						cur.close();

						database.close(); //zamykamy połączenie z bazą danych
					}
				});
			} else {
				return null;
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground: it dismisses the loading dialog, then binds
		 * a new adapter over the static results; nothing is bound when results is null.
		 */
		protected void showResults(Void unused) {
			if (activityRef != null) {
				ResultsActivity activity = (ResultsActivity) activityRef.get();
				if (activity == null) {
					return;
				}

				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
				}

				if ((results == null) || (results.size() < 0)) {
					return;
				}

				// Stored on the enclosing activity so onPause can clear it and the row listener
				// can read items from it.
				adapter = new ResultsAdapter(activity.getApplicationContext(), R.layout.results_list_item, results);

				ListView listaWynikow = (ListView) activity.findViewById(R.id.scoresList);
				if (listaWynikow != null) {
					listaWynikow.setAdapter(adapter);
					listaWynikow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View v, int position, long id) {
							if (adapter.getItem(position) == null) {
								return;
							}

							// Remembered so onActivityResult can decide whether the next load
							// deletes this result.
							selectedResultId = adapter.getItem(position).getId();

							// Request code 3 routes the return to onActivityResult; the item
							// travels as the "result_item" extra, which compiles only because
							// SpeedTestResult is a type Intent extras accept, such as Serializable
							// or Parcelable.
							Intent intent = new Intent(null, null, activity, ScoreInfoActivity.class);
							intent.putExtra("result_item", adapter.getItem(position));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							activity.startActivityForResult(intent, 3);
						}
					});
				}
			}
		}

		/**
		 * Runs on the UI thread before the load: any showing dialog is dismissed and replaced by a
		 * new untitled, non-cancelable one with the loading text, which is not shown if the
		 * activity is finishing.
		 */
		protected void onPreExecute() {
			if (activityRef != null) {
				ResultsActivity activity = (ResultsActivity) activityRef.get();
				if (activity == null) {
					return;
				}

				if ((activity.progressDialog != null) && (activity.progressDialog.isShowing())) {
					activity.progressDialog.dismiss();
				}

				activity.progressDialog = new Dialog(activity);
				activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				activity.progressDialog.setContentView(R.layout.progress_dialog);
				activity.progressDialog.setCancelable(false);

				TextView progressDialogTxt = (TextView) activity.progressDialog.findViewById(R.id.progressDialogTxt);
				progressDialogTxt.setText(activity.getResources().getString(R.string.ladowanieTxt));

				if (activity.isFinishing()) {
					return;
				}

				// A transparent window background leaves only the dialog layout's own content
				// visible.
				activity.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				activity.progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... unused) {
			return loadResults(unused);
		}

		@Override
		protected void onPostExecute(Void unused) {
			showResults(unused);
		}

	}


}//koniec klasy
