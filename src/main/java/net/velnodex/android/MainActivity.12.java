package net.velnodex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import core.BroadbandListItem;
import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.GaugeMath;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.ResultsAdapter;
import app.speedtest.core.SpeedApi;
import app.speedtest.core.SpeedTestResult;
import geo.GeoDataSource;

public class MainActivity extends Activity {

	private static StaticHelper staticHelper;
	// Items shown in the map stats list:
	private static ArrayList<BroadbandListItem> pendingTasks = new ArrayList<BroadbandListItem>();
	private int connectionCount;
	private int currentDownloadSpeed;
	private int pingCount;
	private int sampleCount;
	private long startTime;
	private ResultsAdapter resultsAdapter;
	private int maxThreads;
	private int dlSamples;
	private GeoDataSource geoDataSource;
	private boolean downloadDone;
	private String currentLabel;
	private boolean hasResult;
	private boolean downloadDone2;
	private boolean uploadDone;
	private boolean pingDone;
	private int downloadSpeed;
	private int uploadSpeed;
	private int stepCount = 0;
	private long lastUpdateTime = 0L;
	double lastCoordinate = 181.0;
	private ArrayList<BroadbandListItem> broadbandList = new ArrayList<BroadbandListItem>();
	private ArrayList<BroadbandListItem> mobileList = new ArrayList<BroadbandListItem>();
	private String connectionLabel = "";
	private int lastConnectionKind = -999;
	private boolean hasLocation = false;

	private SpeedTestResult resultRecord = null;

	// SpeedTest progress timer class:
	private class ProgressTimer {

		/*
		* Timer object managing the animation of displaying speedTest progress:
		*/
		Timer timer;
		/**
		 * Held weakly so a pending timer does not keep a finished activity alive.
		 */
		private final WeakReference activity;
		// ProgressTimer class constructor:
		public ProgressTimer(int startTime, int refreshTime, MainActivity activityContext) {
			this.timer = new Timer();
			// The task is scheduled before the weak reference and counter are assigned, so a zero
			// start delay can run the first tick while the constructor is still finishing.
			this.timer.scheduleAtFixedRate(new ProgressTimerTask(), startTime, refreshTime);
			this.activity = new WeakReference(activityContext);
			this.counter = 0;
		}
		private long counter = 0;
		private class ProgressTimerTask extends TimerTask {
			/*
			* Task executed each time the progress timer has been triggered:
			*/


			public void run() {
				// The tick counter throttles UI updates: the gauge angle is sent every 16th tick
				// and the text readout every 7th, so with a refresh of 10 ms the angle moves every
				// 160 ms and the number every 70 ms.
				counter++;
				// Once ping has finished, each tick drives the download readout until that phase
				// ends, then the upload readout, then possibly stops the timer. Before that it
				// shows ping progress and latency.
				if(PingTest.probeDone || MainActivity.this.pingDone) {

					if (!TcpDownloadTask.cancelled && !MainActivity.this.downloadDone2) {

						if (TcpDownloadTask.hasTimeLeft() && MainActivity.this.downloadDone) {

							if (FireProbeApp.debugLogging)
								MainActivity.this.sendScrollMessage("debugInfoTxt1", "t: " + MainActivity.this.dlSamples);

							MainActivity.this.sendIntMessage("progress", TcpDownloadTask.getProgressPercent());

							DecimalFormat df = new DecimalFormat("0.00");
							DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
							otherSymbols.setDecimalSeparator(',');
							df.setDecimalFormatSymbols(otherSymbols);

							DecimalFormat decimalFormat = new DecimalFormat("#");
							// Adds either 0 or 10 kilobits to the reading at random, so the gauge
							// jitters slightly even when the measured speed is flat.
							double noise = Math.random()< 0.5 ? 10 : 0;
							// currentSpeed is scaled by 10^3 before the gauge conversion; a value
							// of 2.5 becomes 2500 (or 2510 with the jitter).
							double currentSpeedKiloBps = TcpDownloadTask.currentSpeed*Math.pow(10,3) + noise;
							if (counter % 16 == 0)
								MainActivity.this.sendDoubleMessage("angle", GaugeMath.speedToAngle(currentSpeedKiloBps));
							if(counter%7 == 0) {
								MainActivity.this.sendScrollMessage("unit_txt", MainActivity.this.getResources().getString(R.string.mbpsTxt));
								// Dividing by 1000 returns to the displayed unit, and the comma
								// separator set above renders 2510 as "2,51".
								final String value = df.format((double) currentSpeedKiloBps / 1000);
								MainActivity.this.sendScrollMessage("value_txt", value);
								// The readout value is stored only on ticks where it is shown, so
								// it can lag the live speed by up to six ticks.
								MainActivity.this.currentDownloadSpeed = (int) currentSpeedKiloBps;
							}

						}
					} else {

						// The upload branch repeats the download rendering but reads from
						// TestConfig and stores the reading in pingCount.
						if (!TestConfig.testDone && !MainActivity.this.uploadDone) {

							if(TestConfig.isActive() && MainActivity.this.hasResult) {

								if (FireProbeApp.debugLogging)
									MainActivity.this.sendScrollMessage("debugInfoTxt1", "t: " + MainActivity.this.maxThreads);

								MainActivity.this.sendIntMessage("progress", TestConfig.getProgressPercent());

								DecimalFormat df = new DecimalFormat("0.00");
								DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
								otherSymbols.setDecimalSeparator(',');
								df.setDecimalFormatSymbols(otherSymbols);

								DecimalFormat decimalFormat = new DecimalFormat("#");
								double noise = Math.random()< 0.5 ? 10 : 0;
								double currentSpeedKiloBps = TestConfig.currentSpeed*Math.pow(10,3) + noise;
								if (counter % 16 == 0)
									MainActivity.this.sendDoubleMessage("angle", GaugeMath.speedToAngle(currentSpeedKiloBps));
								if(counter%7 == 0) {
									MainActivity.this.sendScrollMessage("unit_txt", MainActivity.this.getResources().getString(R.string.mbpsTxt));
									final String value = df.format((double) currentSpeedKiloBps / 1000);
									MainActivity.this.sendScrollMessage("value_txt", value);
									MainActivity.this.pingCount = (int) currentSpeedKiloBps;
								}

							}
						} else {

							// The timer is cancelled only when both transfer phases are finished
							// and cacheReady is false; otherwise it keeps ticking without updating
							// anything.
							if(!FireProbeApp.cacheReady)
								ProgressTimer.this.timer.cancel();

						}

					}

				} else {

					// Progress is converted to int by truncation, so 99.9 shows as 99.
					MainActivity.this.sendIntMessage("progress", Double.valueOf(PingTest.Stats.getProgress()).intValue());
					if(counter%7 == 0) {
						MainActivity.this.sendScrollMessage("unit_txt", MainActivity.this.getResources().getString(R.string.msTxt));
						MainActivity.this.sendScrollMessage("value_txt", Long.valueOf(PingTest.Stats.getLatency()).toString());
						MainActivity.this.sampleCount = PingTest.Stats.getLatency();
					}


				}

			}
		}

	}

	// Task posting the speed test request in a background thread:
	private static class SpeedTestTask extends AsyncTask<Void, Void, Void> {

		private final WeakReference activity;
		private final double externalClientLat;
		private final double externalClientLon;
		private final int serverId;
		private final int externalTestDurationMillis;
		private final int externalThreadsCount;
		private final int externalPacketSize;
		private final String externalClientId;
		private final String externalScriptPath;
		private final boolean useHttps;
		private final double downloadLat;

		SpeedTestTask(MainActivity context, double lat1, double lon1, double lat2, int serverId, int testDurationMillis, int threadsCount, int packetSize, String clientId, String scriptPath, boolean useHttpsFlag) {

			// A weak reference lets the activity be collected while the request is in flight;
			// doInBackground then skips the request.
			activity = new WeakReference(context);
			externalClientLat = lat1;
			externalClientLon = lon1;
			downloadLat = lat2;
			this.serverId = serverId;
			externalTestDurationMillis = testDurationMillis;
			externalThreadsCount = threadsCount;
			externalPacketSize = packetSize;
			externalClientId = clientId;
			externalScriptPath = scriptPath;
			useHttps = useHttpsFlag;

		}

		@Override
		protected Void doInBackground(Void... args) {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				// The request is sent only while the activity still exists and a network is
				// available; otherwise nothing is posted and no error is reported.
				if (myActivity != null && NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {

					// The fixed 1703 and 0 are passed through to the request exactly as written
					// here.
					SpeedApi.postAndroidRequest(externalClientLat, externalClientLon, downloadLat, serverId, 1703, externalTestDurationMillis, externalThreadsCount, externalPacketSize, externalClientId, externalScriptPath, useHttps, 0, CellNetworkInfo.getDeviceId(myActivity));

				}

			}

			return null;

		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Void result) {}

	}

	// Loads the map stats results and shows them in the list:
	public class ResultsLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Each constructor fixes one of two options: scrolling to the start position after
		 * loading, or a trigger code that, when "user_action", keeps the user's chosen list even
		 * if it is empty.
		 */
		private final WeakReference activity;

		private final boolean scrollToStartPosition;
		private final String externalTriggerCode;

		public ResultsLoadTask(MainActivity context) {

			activity = new WeakReference(context);
			scrollToStartPosition = false;
			externalTriggerCode = "";
		}

		public ResultsLoadTask(MainActivity context, boolean localScrollToStartPosition) {

			activity = new WeakReference(context);
			scrollToStartPosition = localScrollToStartPosition;
			externalTriggerCode = "";
		}

		public ResultsLoadTask(MainActivity context, String externalTrigger) {

			activity = new WeakReference(context);
			scrollToStartPosition = false;
			externalTriggerCode = externalTrigger;
		}

		@Override
		protected Void doInBackground(Void... args) {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				if (myActivity != null) {
					// The list is rebuilt on the UI thread, so the work is queued there and may
					// still be pending when onPostExecute runs.
					myActivity.runOnUiThread(new Runnable() {
						public void run() {

							// A fresh list replaces the shared static one, so an adapter built
							// earlier keeps showing its old items.
							pendingTasks = new ArrayList<BroadbandListItem>();

							if (myActivity.connectionLabel.equals("broadband")) {

								MainActivity.pendingTasks.addAll(MainActivity.this.broadbandList);

							} else if (myActivity.connectionLabel.equals("mobile")) {

								MainActivity.pendingTasks.addAll(MainActivity.this.mobileList);
							}


							// When all three phases are done, the user's full result is inserted
							// first and then sorted along with the other entries.
							if(myActivity.pingDone && myActivity.downloadDone2 && myActivity.uploadDone) {

								MainActivity.pendingTasks.add(0, new BroadbandListItem(MainActivity.this.getResources().getString(R.string.myResultSetTxt), MainActivity.this.downloadSpeed, MainActivity.this.uploadSpeed, MainActivity.this.connectionCount, "my_result_set"));
							}

							// With an unknown order key or direction, every pair compares equal
							// and the stable sort keeps insertion order.
							Collections.sort(pendingTasks, new Comparator<BroadbandListItem>() {
								@Override
								public int compare(BroadbandListItem the1, BroadbandListItem the2) {
									int retVal = 0;

									if(Main.ordMapStats.equals("isp")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = the1.getIsp().compareTo(the2.getIsp());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = the2.getIsp().compareTo(the1.getIsp());
									}

									if(Main.ordMapStats.equals("download")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = Double.compare(the1.getDownload(), the2.getDownload());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = Double.compare(the2.getDownload(), the1.getDownload());
									}

									if(Main.ordMapStats.equals("upload")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = Double.compare(the1.getUpload(), the2.getUpload());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = Double.compare(the2.getUpload(), the1.getUpload());
									}

									if(Main.ordMapStats.equals("latency")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = Double.compare(the1.getLatency(), the2.getLatency());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = Double.compare(the2.getLatency(), the1.getLatency());
									}

									return retVal;

								}
							});


							// Partial or not-yet-started results are added after sorting, so they
							// always stay at the top. -999 marks a value that has not been
							// measured yet.
							if(!myActivity.pingDone && !myActivity.downloadDone2 && !myActivity.uploadDone) {
								MainActivity.pendingTasks.add(0, new BroadbandListItem(MainActivity.this.getResources().getString(R.string.myResultTxt), -999, -999, -999, "my_result"));
							} else if(myActivity.pingDone && !myActivity.downloadDone2 && !myActivity.uploadDone) {
								MainActivity.pendingTasks.add(0, new BroadbandListItem(MainActivity.this.getResources().getString(R.string.myResultSetTxt), -999, -999, MainActivity.this.connectionCount, "testing"));
							} else if(myActivity.pingDone && myActivity.downloadDone2 && !myActivity.uploadDone) {
								MainActivity.pendingTasks.add(0, new BroadbandListItem(MainActivity.this.getResources().getString(R.string.myResultSetTxt), MainActivity.this.downloadSpeed, -999, MainActivity.this.connectionCount, "testing"));
							}

						}
					});
				}

			}

			return null;

		}

		@Override
		protected void onPreExecute() {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				if (myActivity != null) {

					myActivity.runOnUiThread(new Runnable() {
						public void run() {

							// The connection type is read only the first time; types 2 and 3 count
							// as mobile, and anything else counts as broadband.
							if (myActivity.connectionLabel.length() == 0) {

								final int type = NetworkUtils.getConnectionType(myActivity, 0);
								if (type == 3 || type == 2) {
									myActivity.connectionLabel = "mobile";
								} else {
									myActivity.connectionLabel = "broadband";
								}
								myActivity.lastConnectionKind = type;

							}

							MapStatsTypeButtonView broadbandLink = (MapStatsTypeButtonView) myActivity.findViewById(R.id.broadbandBtn);
							MapStatsTypeButtonView mobileLink = (MapStatsTypeButtonView) myActivity.findViewById(R.id.mobileBtn);

							if((broadbandLink != null) && (mobileLink != null)) {

								// Unless the user picked the tab, an empty list switches to the
								// other kind, so automatic loads prefer a tab that has data.
								if(ResultsLoadTask.this.externalTriggerCode == null || !ResultsLoadTask.this.externalTriggerCode.equals("user_action")) {
									if (myActivity.connectionLabel.equals("broadband") && (myActivity.broadbandList == null || myActivity.broadbandList.isEmpty()))
										myActivity.connectionLabel = "mobile";
									else if (myActivity.connectionLabel.equals("mobile") && (myActivity.mobileList == null || myActivity.mobileList.isEmpty()))
										myActivity.connectionLabel = "broadband";
								}

								if(myActivity.connectionLabel.equals("broadband"))
									broadbandLink.setState(true);
								else
									broadbandLink.setState(false);

								if(myActivity.connectionLabel.equals("mobile"))
									mobileLink.setState(true);
								else
									mobileLink.setState(false);

								mobileLink.setDrawInTheCenter(false);
								broadbandLink.setDrawInTheCenter(false);

								String broadbandTxt = getResources().getString(R.string.broadbandTxt);
								String mobileTxt = getResources().getString(R.string.mobileTxt);
								LinearLayout.LayoutParams broadbandViewLayoutParams = new LinearLayout.LayoutParams(broadbandLink.getLayoutParams());
								// Shifts the broadband button by 2% of the screen width for each
								// character its label is longer than the mobile label. With a
								// width of 1080 and a difference of 3, that gives 3*21 = 63 px; a
								// shorter label gives a negative margin.
								int asymmetryCorrectingLeftMargin = (broadbandTxt.length()-mobileTxt.length())*(Main.getScreenWidth(MainActivity.this)*2/100);
								broadbandViewLayoutParams.setMargins(asymmetryCorrectingLeftMargin, 0, 0, 0);
								broadbandLink.setLayoutParams(broadbandViewLayoutParams);
							}
						}
					});

				}
			}

		}

		@Override
		protected void onPostExecute(Void result) {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				if (myActivity != null) {

					// size() is never negative, so this only checks for null; an empty list still
					// gets an adapter.
					if (pendingTasks != null && pendingTasks.size() >= 0)
					{

						resultsAdapter = new ResultsAdapter(myActivity.getApplicationContext(), R.layout.map_stats_list_item, pendingTasks);
						ListView mapStatsList = (ListView) myActivity.findViewById(R.id.mapStatsList);

						if (mapStatsList != null) {

							mapStatsList.setAdapter(resultsAdapter);

							mapStatsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

									// Row taps either start a new test from the placeholder row or
									// open details for a finished result; "testing" rows do
									// nothing.
									if(resultsAdapter.getItem(position) != null) {

										if (((BroadbandListItem) resultsAdapter.getItem(position)).getType().equals("my_result")) {
											Button startSpeedTestBtn = (Button) myActivity.findViewById(R.id.startButton);
											if (startSpeedTestBtn != null) {
												startSpeedTestBtn.performClick();
											}
										} else if (((BroadbandListItem) resultsAdapter.getItem(position)).getType().equals("my_result_set")
												&& myActivity.resultRecord != null) {

											// The saved result record is passed as an extra, and
											// the row is ignored until it has been set.
											Intent mainIntent = new Intent(null, null, myActivity, ScoreInfoActivity.class);
											mainIntent.putExtra("result_item", myActivity.resultRecord);
											mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

											myActivity.startActivity(mainIntent);
										}

									}

								}
							});

							if (myActivity.connectionLabel.equals("broadband")) {
								TextView userHelpTxtBottom2 = (TextView) findViewById(R.id.userHelpTxtBottom2);
								if (userHelpTxtBottom2 != null) {
									userHelpTxtBottom2.setText(getResources().getString(R.string.usageHelpTxt4));
								}
							} else if (myActivity.connectionLabel.equals("mobile")) {
								TextView userHelpTxtBottom2 = (TextView) findViewById(R.id.userHelpTxtBottom2);
								if (userHelpTxtBottom2 != null) {
									userHelpTxtBottom2.setText(getResources().getString(R.string.usageHelpTxt5));
								}
							}

							final LinearLayout mapStatsInfoPanel = (LinearLayout) myActivity.findViewById(R.id.mapStatsInfoPanel);
							if (mapStatsInfoPanel != null) {
								if (myActivity.connectionLabel.equals("broadband") && myActivity.broadbandList != null && !myActivity.broadbandList.isEmpty()) {
									mapStatsList.setVisibility(View.VISIBLE);
									mapStatsInfoPanel.setVisibility(View.GONE);
									TextView userHelpTxtTop = (TextView) findViewById(R.id.userHelpTxtBottom1);
									if (userHelpTxtTop != null)
										userHelpTxtTop.setVisibility(View.VISIBLE);
								} else if (myActivity.connectionLabel.equals("mobile") && myActivity.mobileList != null && !myActivity.mobileList.isEmpty()) {
									mapStatsList.setVisibility(View.VISIBLE);
									mapStatsInfoPanel.setVisibility(View.GONE);
									TextView userHelpTxtTop = (TextView) findViewById(R.id.userHelpTxtBottom1);
									if (userHelpTxtTop != null)
										userHelpTxtTop.setVisibility(View.VISIBLE);
								} else {
									// With no entries for the chosen kind, the list is hidden and
									// the info panel is shown instead.
									MainActivity.this.updateMapStats(0);
									mapStatsList.setVisibility(View.GONE);
									mapStatsInfoPanel.setVisibility(View.VISIBLE);
								}
							}

						}

					}

					// Set after every load that reaches a live activity, whether or not a list was
					// shown.
					myActivity.hasLocation = true;
					if(scrollToStartPosition)
						sendScrollMessage("scrollToStartPosition", "do");

				}
			}

		}

	}

}
