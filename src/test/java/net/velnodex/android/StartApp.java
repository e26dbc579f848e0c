package net.velnodex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches Main under Robolectric against the stand-in server, runs until the start tab
 * has loaded (or 60 s), prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /**
     * Runs even when the test throws or the assertion fails, so a timed-out start still stops what
     * AppHost started.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        Main main = AppHost.launch().get();
        Activity tab = main.getCurrentActivity();
        Button start = tab.findViewById(R.id.startButton);
        // Loaded means at least one server is known and the button is enabled with its start label
        // rather than a loading label, checked for at most 60000 ms.
        boolean loaded = AppHost.runUntil(() -> !Main.servers.isEmpty() && start.isEnabled()
                && start.getText().toString().equals(tab.getString(R.string.startTxt)), 60000);
        System.out.println("loaded: " + loaded);
        System.out.println("tab: " + main.getTabHost().getCurrentTabTag());
        System.out.println("header: " + AppHost.text(main, R.id.header_txt));
        System.out.println("connection: " + AppHost.text(tab, R.id.connectionTypeTxt));
        System.out.println("ISP: " + AppHost.text(tab, R.id.ispTxt));
        System.out.println("start button: " + start.getText() + (start.isEnabled() ? "" : " (disabled)"));
        System.out.println("servers: " + Main.servers.size());
        System.out.println("statistics: " + AppHost.text(tab, R.id.mapStatsInfoTxt));
        ListView list = tab.findViewById(R.id.mapStatsList);
        // A null list prints no rows. getChildCount covers only the rows laid out on screen, not
        // every adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("row: " + rowText(list.getChildAt(i)));
        }
        View root = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the decor view has a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if target does
        // not exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The assertion comes last so that the printout and screenshot are written even when
        // loading timed out.
        assertTrue(loaded);
    }

    /**
     * Depth-first walk that skips empty texts. A row whose TextViews hold "A", "" and "B" gives "A
     * | B", and a view that is neither kind gives "".
     */
    private static String rowText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = rowText(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        }
        return sb.toString();
    }
}
