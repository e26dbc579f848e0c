package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Main as the start command hosts it: the three tabs, their header and icons, and back through the tab history. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    @After
    public void tearDown() {
        AppHost.stop();
        // The listener is static; its LTE reading would make the next test's start tab see LTE.
        Main.signalListener = null;
    }

    /**
     * Gives the resource id Robolectric recorded when the button's drawable was created, so icons
     * compare as R.drawable ids.
     */
    private static int icon(Main main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertTab(Main main, int index, int meter, int list, int settings) {
        // Runs 300 ms through AppHost before reading, so a tab switch started by a click is in
        // place when the tab and icons are checked.
        AppHost.run(300);
        assertEquals(index, main.getTabHost().getCurrentTab());
        assertEquals(meter, icon(main, R.id.startMenuBtn));
        assertEquals(list, icon(main, R.id.wynikiMenuBtn));
        assertEquals(settings, icon(main, R.id.ustawieniaMenuBtn));
    }

    /** Back goes to the current tab's activity, as the tab host hands keys to it. */
    private static void back(Main main) {
        main.getCurrentActivity().onBackPressed();
    }

    @Test
    public void tabsSwitchWithTheirHeaderAndIconsAndBackReturnsThroughTheHistory() throws Exception {
        AppHost.startServer();
        // The history is static; clearing it before launch keeps entries from earlier tests out of
        // the back steps below.
        Main.tabHistory.clear();
        Main main = AppHost.launch().get();
        assertTab(main, 0, R.drawable.icon_bar_meter_selected, R.drawable.icon_bar_list,
                R.drawable.icon_bar_settings_unselected);
        assertEquals(View.VISIBLE, main.findViewById(R.id.logo_img).getVisibility());
        // The signal listener hears both service state and signal strength.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService("phone"));
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        phone.setServiceState(state);
        assertEquals(ServiceState.STATE_OUT_OF_SERVICE, Main.signalListener.serviceState);
        // The LTE reading's second argument, -95, is what signalDbm must report; the -60 first
        // argument must not be picked up.
        phone.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-60, -95, -10, 10, 5, 0), new CellSignalStrengthNr()));
        assertEquals(-95, Main.signalListener.signalDbm);

        main.findViewById(R.id.wynikiMenuBtn).performClick();
        assertTab(main, 1, R.drawable.icon_bar_meter, R.drawable.icon_bar_list_selected,
                R.drawable.icon_bar_settings_unselected);
        assertEquals(main.getString(R.string.wynikiTabTxt), AppHost.text(main, R.id.header_txt));

        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        assertTab(main, 2, R.drawable.icon_bar_meter, R.drawable.icon_bar_list,
                R.drawable.icon_bar_settings_selected);
        assertEquals(main.getString(R.string.ustawieniaTabTxt), AppHost.text(main, R.id.header_txt));

        // Back retraces the visits 0, 1, 2 in reverse: 2 to 1, then 1 to 0.
        back(main);
        assertTab(main, 1, R.drawable.icon_bar_meter, R.drawable.icon_bar_list_selected,
                R.drawable.icon_bar_settings_unselected);
        back(main);
        assertTab(main, 0, R.drawable.icon_bar_meter_selected, R.drawable.icon_bar_list,
                R.drawable.icon_bar_settings_unselected);
        // On the start tab the logo shows and the header text does not.
        assertTrue(main.findViewById(R.id.header_txt).getVisibility() != View.VISIBLE);
    }
}
