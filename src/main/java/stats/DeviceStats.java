package stats;

import android.app.ActivityManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Device facts sent with a result: CPU cores, total RAM (MB) and screen density (dpi). */
public class DeviceStats {
    private final Context context;

    public DeviceStats(Context context) {
        this.context = context;
    }

    public Object getValue() {
        JSONObject value = new JSONObject();
        try {
            value.put("cores", Runtime.getRuntime().availableProcessors());
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getSystemService can return null. ram_mb is then left out and the other keys are
            // still sent.
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Bytes to MB, e.g. 4294967296 / 1048576 = 4096.
                value.put("ram_mb", mi.totalMem / (1024 * 1024));
            }
            value.put("dpi", context.getResources().getDisplayMetrics().densityDpi);
        } catch (JSONException ignored) {
        }
        return value;
    }
}
