package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.data.MyApplication;
import com.privavio.unity.kdmodel.ui.activity.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        TestHost.setUp(5013);
    }

    @Test
    public void startOpensLauncherThroughApplicationWithPhotoFolderAndVersion() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(new File(AppData.Path_Photo_Video_Save).isDirectory());
        assertEquals("Version: 1.0", ((TextView) launcher.findViewById(R.id.verso_name)).getText().toString());
    }
}
