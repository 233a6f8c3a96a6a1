/*
 * The first launch shows the album-art pager and the queue list and asks for a user name in a
 * dialog tagged "userName". Joining with an empty name is refused with a toast and stores nothing.
 * After a recreate the same dialog is found again. A valid name is then saved, yields a default
 * hotspot name built from it and closes the dialog.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.cyvolix.chorus.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ChorusTest {

    @Test
    public void firstStartShowsPlayerQueueAndAsksForName() {
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        StartActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.album_art_pager));
        assertNotNull(activity.findViewById(R.id.playlist));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userName");
        EditText name = (EditText) dialog.getDialog().findViewById(R.id.chorus_id);
        dialog.getDialog().findViewById(R.id.join).performClick();
        assertEquals(activity.getString(R.string.invalid_username), ShadowToast.getTextOfLatestToast());
        assertNull(Utils.getUserName(activity));

        // Turned, as a rotation does: the dialog comes back and still saves.
        controller.recreate();
        activity = controller.get();
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userName");
        name = (EditText) dialog.getDialog().findViewById(R.id.chorus_id);
        name.setText("Ann");
        dialog.getDialog().findViewById(R.id.join).performClick();
        idle();
        assertEquals("Ann", Utils.getUserName(activity));
        // The hotspot name comes from the user name: "Ann" gives "Ann's Chorus Network".
        assertEquals("Ann's Chorus Network", Utils.getHotspotName(activity));
        // Saving closes the dialog, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("userName"));
    }
}
