/*
 * Opens the FAQ dialog from the start menu and checks that it lists every question from the
 * resource array. Tapping a row's expand control toggles its answer between one line and up to 16,
 * turns the arrow 180 degrees, and leaves the other rows collapsed.
 */
package com.cyvolix.chorus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class FAQTest extends ChorusTest {

    @Test
    public void menuOpensQuestionsWhoseAnswersExpandAndCollapse() {
        StartActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.faq);
        // Lets the dialog lay its list out, as it is drawn before the user taps.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.faq), shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        String[] questions = activity.getResources().getStringArray(R.array.faq_questions);
        assertEquals(questions.length, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals(questions[1], ((TextView) row.findViewById(R.id.question)).getText().toString());

        TextView answer = (TextView) row.findViewById(R.id.answer);
        View expand = row.findViewById(R.id.expand);
        // Collapsed answers show one line; row 1 is used so the test can confirm that expanding it
        // leaves row 0 alone.
        assertEquals(1, answer.getMaxLines());
        expand.performClick();
        // A second of looper time lets the UI work posted by the tap finish before max lines and
        // rotation are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(16, answer.getMaxLines());
        assertEquals(180f, expand.getRotation(), 0);
        assertEquals(1, ((TextView) list.getChildAt(0).findViewById(R.id.answer)).getMaxLines());
        expand.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, answer.getMaxLines());
        // Rotation is compared modulo 360, so turning back by 180 or on to 360 both pass.
        assertEquals(0f, expand.getRotation() % 360, 0);
    }
}
