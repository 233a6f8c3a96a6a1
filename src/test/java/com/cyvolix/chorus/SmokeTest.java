package com.cyvolix.chorus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Application app = RuntimeEnvironment.getApplication();
        MusicPlayerService service = Robolectric.setupService(MusicPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.playerFragment.getView());
        assertNotNull(a.playlistFragment.getView());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("userName"));
    }
}
