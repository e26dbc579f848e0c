/*
 * Shows one of three log files in an editable text box. The reload button cycles between the files
 * and the clear button empties the current one. logFileIndex is the shared selector: loadLogText
 * and the clear handler map it with the same modulo-3 rule. While the activity is resumed, a
 * LogRefresher timer re-reads the selected file (first after 500 ms, then every 3 s) and posts the
 * text to the UI thread. onPause cancels the timer, and the task also cancels itself once the
 * activity is gone or hidden.
 */
package net.velnodex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.speedtest.core.CellNetworkInfo;

public class LogsActivity extends Activity {


    /**
     * Grows by one per reload tap and is never reset here, so only its remainder mod 3 matters.
     * After 4 taps it is 4, and 4 % 3 = 1 selects the mesh log.
     */
    int logFileIndex = 0;
    /**
     * Static so the static nested LogRefresher can read it without holding the activity. It is
     * true between onResume and onPause.
     */
    private static boolean isVisible;
    /**
     * Static handle to the latest refresher. onResume replaces it on every resume, and onPause
     * cancels its timer.
     */
    private static LogRefresher refreshTask;

    /**
     * logFileIndex % 3 picks one of three log files and also sets the header to that file's name. A
     * missing file shows as empty text instead of an error.
     */
    private String loadLogText() {
        TextView logFileNameTxt = findViewById(R.id.logs_header_txt);
        if (logFileIndex % 3 == 0) {
            try {
                if (logFileNameTxt != null) logFileNameTxt.setText("velnodex_background_tests_logfile.txt");
                return CellNetworkInfo.readFileText(this, "velnodex_background_tests_logfile.txt");
            } catch (FileNotFoundException e) {
                return "";
            }
        } else if (logFileIndex % 3 == 1) {
            try {

                if (logFileNameTxt != null) logFileNameTxt.setText("velnodex_mesh_logfile.txt");
                return CellNetworkInfo.readFileText(this, "velnodex_mesh_logfile.txt");
            } catch (FileNotFoundException e) {
                return "";
            }
        } else if (logFileIndex % 3 == 2) {
            try {

                if (logFileNameTxt != null) logFileNameTxt.setText("velnodex_other_logfile.txt");
                return CellNetworkInfo.readFileText(this, "velnodex_other_logfile.txt");
            } catch (FileNotFoundException e) {
                return "";
            }
        } else {
            // Reached only if logFileIndex is negative, since Java's % then gives a negative
            // remainder.
            return "";
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.FireProbeTheme);
        setContentView(R.layout.activity_logs);
        final EditText logsEdit = findViewById(R.id.logs_edittext);
        final Button reloadBtn = findViewById(R.id.logs_reload_btn);
        final Button clearBtn = findViewById(R.id.logs_clear_btn);
        final TextView logFileNameTxt = findViewById(R.id.logs_header_txt);

        if (reloadBtn != null) {
            reloadBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reload moves on to the next file rather than re-reading the current one.
                    // loadLogText also updates the header to match.
                    logFileIndex += 1;
                    logsEdit.setText(loadLogText());
                }
            });
        }
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Must use the same logFileIndex % 3 mapping as loadLogText, so that clearing
                    // removes the file currently on screen.
                    if (logFileIndex % 3 == 0) {
                        CellNetworkInfo.clearFile(LogsActivity.this, "velnodex_background_tests_logfile.txt");
                    } else if (logFileIndex % 3 == 1) {
                        CellNetworkInfo.clearFile(LogsActivity.this, "velnodex_mesh_logfile.txt");
                    } else if (logFileIndex % 3 == 2) {
                        CellNetworkInfo.clearFile(LogsActivity.this, "velnodex_other_logfile.txt");
                    }
                    logsEdit.setText("");
                }
            });
        }

        // The first view always shows the background tests log, which matches logFileIndex starting at
        // 0.
        try {
            if (logFileNameTxt != null) logFileNameTxt.setText("velnodex_background_tests_logfile.txt");
            logsEdit.setText(CellNetworkInfo.readFileText(this, "velnodex_background_tests_logfile.txt"));
        } catch (FileNotFoundException e) {
            logsEdit.setText("");
        }
    }

    protected void onPause() {
        isVisible = false;
        if (refreshTask != null) {
            // Stops future runs. A refresh already posted to the UI thread can still set the text
            // once.
            refreshTask.timer.cancel();
        }
        super.onPause();
        overridePendingTransition(0, 0);
    }

    protected void onResume() {
        isVisible = true;
        // Every resume makes a new Timer with its own thread. It runs at a fixed rate: first after
        // 500 ms, then every 3000 ms.
        refreshTask = new LogRefresher(500, 3000, this);
        super.onResume();
    }

    /**
     * Holds the activity only through a WeakReference, so the timer thread does not keep a
     * destroyed activity reachable.
     */
    private static class LogRefresher {
        final private WeakReference activityRef;
        Timer timer;

        public LogRefresher(int delay, int interval, LogsActivity activity) {
            timer = new Timer();
            // The timer is scheduled before activityRef is assigned on the next line. The null
            // check in run covers a run that starts before that assignment.
            timer.scheduleAtFixedRate(new RefreshTask(), delay, interval);
            activityRef = new WeakReference<LogsActivity>(activity);
        }

        private class RefreshTask extends TimerTask {
            /**
             * Runs on the Timer's background thread. The text update is therefore posted with
             * runOnUiThread, because views may only be touched on the main thread.
             */
            public void run() {
                if (activityRef != null) {
                    final LogsActivity activity = (LogsActivity) activityRef.get();
                    if (activity == null) {
                        timer.cancel();
                    } else {
                        if (isVisible) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((EditText) activity.findViewById(R.id.logs_edittext)).setText(activity.loadLogText());
                                }
                            });

                        } else {
                            // A hidden activity stops its own timer. The next onResume starts a
                            // fresh LogRefresher.
                            timer.cancel();
                        }
                    }
                } else {
                    timer.cancel();
                }
            }
        }
    }


}
