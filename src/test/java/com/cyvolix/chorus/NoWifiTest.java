/*
 * With Wi-Fi switched off, choosing Host or Join from the start screen's menu must not go ahead
 * but must show a dialog tagged "network" offering Wi-Fi or a hotspot. The one test walks both
 * menu items in order on the same activity. The Wi-Fi button turns Wi-Fi back on and closes the
 * dialog. The hotspot button opens the system's wireless settings and toasts the hotspot name
 * stored at the start. The network helper looks the dialog up by its tag each time it is needed.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.cyvolix.chorus.utils.MediaPlayer;
import com.cyvolix.chorus.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NoWifiTest extends ChorusTest {

    @Test
    public void hostAndJoinOfferWifiOrHotspot() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // The name stored here is the one the hotspot toast at the end must quote.
        Utils.setHotspotName(app, "Ann's Net");
        StartActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.host);
        idle();
        // Host has not started a session while Wi-Fi is off; the dialog is the only outcome.
        assertFalse(MediaPlayer.getMediaPlayer().isHosted());
        network(activity).getDialog().findViewById(R.id.wifi).performClick();
        idle();
        assertTrue(wifi.isWifiEnabled());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("network"));

        shadowOf(activity).clickMenuItem(R.id.join);
        idle();
        // Join likewise stops before its server list: no fragment tagged joinServers exists.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("joinServers"));
        network(activity).getDialog().findViewById(R.id.hotSpot).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.make_hotspot, "Ann's Net"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Gives null when no dialog with that tag is showing, so the callers' chained getDialog calls
     * would throw.
     */
    private static DialogFragment network(StartActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("network");
    }
}
