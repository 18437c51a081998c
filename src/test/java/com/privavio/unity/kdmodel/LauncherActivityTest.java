/*
 * Tests LauncherActivity as the app's entry screen: the application class and photo folder it
 * relies on, the version label, and language switching. Language switching relabels the screen,
 * recolours the choice and selects which help pages HelpActivity shows. The tests also check that
 * altitude hold is saved by either control and shown again on resume, and that the connection hint
 * hides only when the Wi-Fi name matches a camera prefix. Each test builds a fresh launcher, and
 * setUp resets the static language so one test's choice does not carry into the next.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.data.MyApplication;
import com.privavio.unity.kdmodel.ui.activity.HelpActivity;
import com.privavio.unity.kdmodel.ui.activity.LauncherActivity;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

/** Start, language, altitude-hold default, connection hint. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        TestHost.setUp(5013);
        // Language is static and outlives the activity, so it is reset to 0 before each test.
        LauncherActivity.Language = 0;
    }

    private static String text(LauncherActivity launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensLauncherThroughApplicationWithPhotoFolderAndVersion() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The launcher or application has created the photo and video folder before the test looks
        // at it.
        assertTrue(new File(AppData.Path_Photo_Video_Save).isDirectory());
        assertEquals("Version: 1.0", text(launcher, R.id.verso_name));
    }

    @Test
    public void languageRelabelsLauncherColoursChoiceAndPicksHelpPages() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        launcher.findViewById(R.id.tv_de).performClick();
        assertEquals("Sprache wählen", text(launcher, R.id.select_language));
        assertEquals("Hilfe", text(launcher, R.id.tv_addhelp));
        assertEquals("Weitere Einstellungen", text(launcher, R.id.tv_moresetting));
        assertEquals("Start", text(launcher, R.id.tv_start));
        assertEquals("Bitte das Telefon mit dem WLAN der Drohne verbinden", text(launcher, R.id.tv_connection));
        // The chosen language is drawn in the highlight colour and the others in black.
        assertEquals(Color.parseColor("#10B1E1"), ((TextView) launcher.findViewById(R.id.tv_de)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) launcher.findViewById(R.id.tv_en)).getCurrentTextColor());
        // The help screen built after the choice reads the same static language, so it shows the
        // German pages.
        assertEquals(R.mipmap.help_de_1, firstHelpPage());

        launcher.findViewById(R.id.tv_fr).performClick();
        assertEquals("Choisir la langue", text(launcher, R.id.select_language));
        assertEquals("Démarrer", text(launcher, R.id.tv_start));
        assertEquals(R.mipmap.help_fr_1, firstHelpPage());

        launcher.findViewById(R.id.tv_en).performClick();
        assertEquals("Select language", text(launcher, R.id.select_language));
        assertEquals(Color.BLACK, ((TextView) launcher.findViewById(R.id.tv_fr)).getCurrentTextColor());
        assertEquals(R.mipmap.help_en_1, firstHelpPage());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aCnLocaleGetsTheEnglishHelpPagesTheLauncherShows() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Under a Chinese locale the launcher shows English labels, and the help pages follow that
        // English choice.
        assertEquals("Select language", text(launcher, R.id.select_language));
        assertEquals(R.mipmap.help_en_1, firstHelpPage());
    }

    private static int firstHelpPage() {
        // Builds HelpActivity and reads the resource id that the first pager page's image was
        // created from.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.vp_bg_big);
        ImageView page = (ImageView) pager.getChildAt(0);
        return shadowOf(page.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void altitudeHoldSwitchesAreSavedAndShownAgainOnResume() {
        // Starts with altitude hold saved as off, so the click below must turn it on.
        SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, false);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        View swtichbtn = launcher.findViewById(R.id.swtichbtn);
        Switch switch1 = launcher.findViewById(R.id.switch1);

        swtichbtn.performClick();
        // The default passed here is false, so only a real write makes this true.
        assertTrue((Boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, false));
        // Pause and resume make the launcher read the saved value back into both controls.
        controller.pause().resume();
        assertEquals(R.mipmap.aiswtichopen, shadowOf(swtichbtn.getBackground()).getCreatedFromResId());
        assertTrue(switch1.isChecked());

        // Both controls write the same preference; the default true here shows the switch stored
        // false.
        switch1.setChecked(false);
        assertFalse((Boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, true));
        controller.pause().resume();
        assertEquals(R.mipmap.aiswtichoclose, shadowOf(swtichbtn.getBackground()).getCreatedFromResId());
        // Resume also copies the saved value into the static isDinggao read elsewhere.
        assertFalse(LauncherActivity.isDinggao);
    }

    @Test
    public void connectionHintHidesOnlyOnCameraWifi() {
        assertEquals(View.GONE, hintOn("HNCAM_5A21"));
        // A name equal to the prefix passes the second, one-shorter comparison.
        assertEquals(View.GONE, hintOn("HNUAV_"));
        assertEquals(View.VISIBLE, hintOn("HNCAM"));
        assertEquals(View.VISIBLE, hintOn("HomeNet"));
        // With no SSID set, the shadow's default name matches no prefix, so the hint stays shown.
        assertEquals(View.VISIBLE, hintOn(null));
    }

    private static int hintOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            // Only a non-null name is set, so the null case keeps the shadow WifiInfo's default
            // SSID.
            shadowOf(info).setSSID(ssid);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Must be in place before the launcher is built, since it checks the connection while
        // starting.
        shadowOf(wifi).setConnectionInfo(info);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return launcher.findViewById(R.id.tv_connection).getVisibility();
    }
}
