/*
 * Opens the About screen from the start screen's menu and checks, in order, that it survives being
 * recreated, lists its libraries and opens a dialog for one, shares plain text through a chooser,
 * and opens a social link from its floating menu.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyvolix.chorus.utils.FABMenuUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AboutTest extends ChorusTest {

    @Test
    public void listsLicencesSharesAndOpensSocialLinks() throws Exception {
        StartActivity start = start();
        shadowOf(start).clickMenuItem(R.id.about);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // FABMenuUtil keeps isMenuShowing in a static field that outlives activities; clearing it
        // first means the later assertion shows that this test's click opened the menu.
        setField(FABMenuUtil.class, null, "isMenuShowing", false);
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        // Turned, as a rotation does: the screen is made again from its saved state.
        about.recreate();
        AboutActivity activity = about.get();

        ListView list = (ListView) activity.findViewById(R.id.libraries);
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        // The window is given focus before the social button is tapped, and the looper then runs
        // for a second of fake time so that work delayed by the tap completes.
        about.windowFocusChanged(true);
        activity.findViewById(R.id.social).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FABMenuUtil.isMenuShowing());
        // The link entry is found by view id 0 and must be visible before its click starts a VIEW
        // intent.
        assertEquals(View.VISIBLE, activity.findViewById(0).getVisibility());
        activity.findViewById(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/apps/details?id=com.example.app", view.getDataString());
    }
}
