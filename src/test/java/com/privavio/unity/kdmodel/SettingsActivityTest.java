/*
 * Robolectric tests of the settings screen and of the launcher's demo clip. The first test puts
 * values into the preferences before SettingsActivity is built. It then checks that the first
 * window focus restores the switch knobs from those values, that taps flip the knobs and write the
 * new values back, that a later focus leaves the taps alone, and that the confirm button puts the
 * trims back to 10. The second test catches the intent the launcher starts and builds
 * PlayVideoActivity with it, so any extras reach the player unchanged.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.privavio.unity.kdmodel.ui.activity.LauncherActivity;
import com.privavio.unity.kdmodel.ui.activity.PlayVideoActivity;
import com.privavio.unity.kdmodel.ui.activity.SettingsActivity;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Settings switches and trim reset; the demo clip. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        // Must run before any preference is written: it rebinds SharedPreferencesUtil to this
        // test's application, so the seeded values land where the activity will read them.
        TestHost.setUp(5013);
    }

    @Test
    public void switchesAreRestoredOnFirstFocusSavedOnTapAndResetPutsTrimsBack() {
        // Seeded before the activity exists, so the values can only reach the knobs through the
        // restore step.
        SharedPreferencesUtil.putData("isSave", true);
        SharedPreferencesUtil.putData("isRight", false);
        // Set to 14 rather than 10, so the later reset to 10 is a visible change.
        SharedPreferencesUtil.putData("left1", 14);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The knob margins checked next are computed from measured widths, so the knobs are
        // checked after this focus event rather than straight after setup.
        controller.windowFocusChanged(true);
        SettingsActivity settings = controller.get();
        RelativeLayout save = settings.findViewById(R.id.swtichbtn);
        TextView saveKnob = settings.findViewById(R.id.iv_kaiguan1);
        TextView leftKnob = settings.findViewById(R.id.iv_kaiguan2);

        assertEquals("ON", saveKnob.getText().toString());
        // In the ON position the knob sits 5 px from the right end of its track: a 100 px track
        // with a 40 px knob gives a left margin of 100 - 40 - 5 = 55.
        assertEquals(save.getWidth() - saveKnob.getWidth() - 5,
                ((RelativeLayout.LayoutParams) saveKnob.getLayoutParams()).leftMargin);
        // As the taps below show, iv_kaiguan2 mirrors the "isRight" preference and is flipped by
        // swtichbtn4.
        assertEquals("OFF", leftKnob.getText().toString());

        save.performClick();
        settings.findViewById(R.id.swtichbtn4).performClick();
        assertEquals("OFF", saveKnob.getText().toString());
        assertEquals(5, ((RelativeLayout.LayoutParams) saveKnob.getLayoutParams()).leftMargin);
        assertEquals("ON", leftKnob.getText().toString());
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check instead of passing by accident.
        assertEquals(false, SharedPreferencesUtil.getData("isSave", true));
        assertEquals(true, SharedPreferencesUtil.getData("isRight", false));

        // A later focus change does not put back the saved values over the taps.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("OFF", saveKnob.getText().toString());

        settings.findViewById(R.id.surebtn).performClick();
        // The right trims were never seeded, and the default passed here is 0, so 10 can only come
        // from the reset itself.
        assertEquals(10, SharedPreferencesUtil.getData("left1", 0));
        assertEquals(10, SharedPreferencesUtil.getData("right1", 0));
        assertEquals(10, SharedPreferencesUtil.getData("right2", 0));
        assertEquals("Trims reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoClipPlaysFromTheLauncherByItsNumber() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.maginon_youxi).performClick();
        // The shadow records the started intent without launching anything, so the player is built
        // by hand with that same intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());

        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, started).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.sfv_ijk));
        // The URI is built from the package name and a numeric raw-resource id; the assertions
        // that follow tie that id to the raw entry named "demo" and to a non-empty file.
        assertEquals("android.resource://com.privavio.unity.kdmodel/2131427342", video.getVideoURIString());
        // START means start() was called on the view; the shadow tracks the call but decodes no
        // frames.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("demo", player.getResources().getResourceEntryName(2131427342));
        assertTrue(player.getResources().openRawResourceFd(2131427342).getLength() > 0);
    }
}
