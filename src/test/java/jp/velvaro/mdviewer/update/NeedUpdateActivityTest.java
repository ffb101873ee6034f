/*
 * Checks that the update screen's button opens the app's store page: after a click, the next
 * started activity must be an ACTION_VIEW intent whose data is the store page for the app's
 * package id.
 */
package jp.velvaro.mdviewer.update;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.velvaro.mdviewer.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NeedUpdateActivityTest {
    @Test
    public void buttonOpensTheStorePage() {
        NeedUpdateActivity activity = Robolectric.setupActivity(NeedUpdateActivity.class);
        ((Button) activity.findViewById(R.id.button)).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.velvaro.mdviewer", started.getDataString());
    }
}
