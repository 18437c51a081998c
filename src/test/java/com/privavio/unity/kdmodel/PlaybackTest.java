/*
 * Tests the playback browser: from MainActivity's button or straight from the chooser,
 * LookPhotoActivity lists photos or videos from the save folder, newest first. A tap opens a photo
 * in the full-size pager or plays a video, and the current item can be shared or deleted. Deletion
 * in the list needs a choice and a confirmation. Files are made with set modification times so the
 * order is known. The list, pager and video view are checked through static fields of
 * LookPhotoActivity, and the main looper is idled after each action so the list and labels have
 * been refreshed before assertions.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.ui.activity.MainActivity;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.zennetor.hn_photovideo_ftp.photovideo.LookPhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private File dir;
    private LookPhotoActivity look;

    @Before
    public void setUp() {
        TestHost.setUp(5013);
        dir = new File(AppData.Path_Photo_Video_Save);
        // The folder may not exist yet, and clear() below lists it, so it is created first.
        dir.mkdirs();
        clear();
    }

    @After
    public void clear() {
        // Deletes every file in the folder, so each test starts and ends with an empty folder.
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    /** Files named oldest first. */
    private void put(String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Every file holds a real 40 × 30 JPEG whatever its extension, so image files
                // decode to a bitmap of known width.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Modification times rise 10 s per name, so later names count as newer and sort first
            // in the list.
            f.setLastModified(1_600_000_000_000L + i * 10_000L);
        }
    }

    private Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** From the chooser's photo or video button to LookPhotoActivity with its pager set. */
    private void open(Intent chooserIntent, int button) {
        PhotoVideoChooseActivity chooser = Robolectric.buildActivity(PhotoVideoChooseActivity.class, chooserIntent).setup().get();
        chooser.findViewById(button).performClick();
        look = Robolectric.buildActivity(LookPhotoActivity.class, next(chooser, LookPhotoActivity.class)).setup().get();
        // Gives the activity 200 ms to load and show the list before any row is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        look.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        return (ListView) look.findViewById(R.id.lv_look_pv);
    }

    private void tapRow(int row) {
        list().getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String row(int i) {
        return ((TextView) list().getChildAt(i).findViewById(R.id.tv_item_pv_name)).getText().toString();
    }

    @Test
    public void playbackButtonOpensPhotosInPagerSharesAndDeletesCurrent() throws Exception {
        put("p1.jpg", "p2.jpg", "v.mp4", "note.txt");
        // MainActivity needs a drone address, so a loopback UDP socket on a free port serves as
        // one for this test only.
        try (DatagramSocket drone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            TestHost.setUp(drone.getLocalPort());
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            main.get().findViewById(R.id.voidepictrue_btn).performClick();
            open(next(main.get(), PhotoVideoChooseActivity.class), R.id.ll_pvc_photo);
            main.pause().stop().destroy();
        }
        assertTrue(PhotoVideoChooseActivity.isphoto);
        // Only the two .jpg files are listed; the .mp4 and .txt are left out in photo mode.
        assertEquals(2, list().getCount());
        // p2.jpg was written last, so it is newest and comes first.
        assertEquals("p2.jpg", row(0));
        assertEquals("p1.jpg", row(1));
        ImageView thumb = (ImageView) list().getChildAt(0).findViewById(R.id.iv_item_pv_thumb);
        // A width of 40 shows the thumbnail was decoded from the file written by put().
        assertEquals(40, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, look.findViewById(R.id.video_utils).getVisibility());
        assertEquals(2, LookPhotoActivity.vp_bg_big.getAdapter().getCount());

        // Row 1 is p1.jpg, so the pager opens at index 1 in the same newest-first order.
        tapRow(1);
        assertEquals(View.VISIBLE, LookPhotoActivity.fl_big.getVisibility());
        assertEquals(1, LookPhotoActivity.vp_bg_big.getCurrentItem());

        click(R.id.ll_share_photo);
        Intent chooser = shadowOf(look).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared stream is the file URI of the page being shown.
        assertEquals(Uri.fromFile(new File(dir, "p1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.ll_pv_delete_big);
        assertFalse(new File(dir, "p1.jpg").exists());
        assertTrue(new File(dir, "p2.jpg").exists());
        assertEquals(1, list().getCount());
        assertEquals(1, LookPhotoActivity.vp_bg_big.getAdapter().getCount());
        // Deleting from the big view removes only the shown file, drops it from the list and
        // pager, and closes the big view.
        assertEquals(View.GONE, LookPhotoActivity.fl_big.getVisibility());
    }

    @Test
    public void deleteAsksForChoiceThenConfirmsAndDeletesOnlyChosen() throws Exception {
        put("p1.jpg", "p2.jpg");
        open(new Intent(), R.id.ll_pvc_photo);
        String chooseFirst = look.getString(R.string.choose);

        click(R.id.ll_pv_delete);
        // Delete with nothing chosen only shows a toast asking for a choice; no dialog opens.
        assertEquals(chooseFirst, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Choices made, then choice mode left: they are cleared.
        click(R.id.ll_pv_choose);
        tapRow(0);
        // In choice mode a tap selects the row instead of opening the big view.
        assertEquals(View.GONE, LookPhotoActivity.fl_big.getVisibility());
        click(R.id.ll_pv_choose);
        // The toast is reset so the next assertion sees only a new toast.
        ShadowToast.reset();
        click(R.id.ll_pv_delete);
        assertEquals(chooseFirst, ShadowToast.getTextOfLatestToast());

        click(R.id.ll_pv_choose);
        tapRow(0);
        click(R.id.ll_pv_delete);
        // Deleting happens only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Row 0 was p2.jpg, the newest, so only that file is gone.
        assertFalse(new File(dir, "p2.jpg").exists());
        assertTrue(new File(dir, "p1.jpg").exists());
        assertEquals(1, list().getCount());
        assertEquals(1, LookPhotoActivity.vp_bg_big.getAdapter().getCount());
    }

    @Test
    public void videoPlaysWithTimeLabelsAndSeekBarSeeks() throws Exception {
        put("a.avi", "b.mp4", "c.jpg");
        open(new Intent(), R.id.ll_pvc_video);
        assertFalse(PhotoVideoChooseActivity.isphoto);
        // Video mode lists the .avi and .mp4 files and leaves out the .jpg.
        assertEquals(2, list().getCount());
        assertEquals(View.VISIBLE, look.findViewById(R.id.video_utils).getVisibility());

        tapRow(0);
        ShadowVideoView video = shadowOf(LookPhotoActivity.sfv_ijk);
        assertEquals(View.VISIBLE, LookPhotoActivity.sfv_ijk.getVisibility());
        // The newest video, b.mp4, is in row 0 and plays from its full path.
        assertEquals(new File(dir, "b.mp4").getPath(), video.getVideoPath());
        assertTrue(LookPhotoActivity.sfv_ijk.isPlaying());

        video.setDuration(125_000);
        // Calls the prepared callback by hand, since the shadow video view never prepares by
        // itself.
        video.getOnPreparedListener().onPrepared(null);
        ShadowLooper.idleMainLooper();
        TextView start = (TextView) look.findViewById(R.id.tv_time_start);
        SeekBar bar = (SeekBar) look.findViewById(R.id.sb_video_play);
        // 125000 ms is 2 minutes 5 seconds, shown as 02:05.
        assertEquals("02:05", ((TextView) look.findViewById(R.id.tv_time_last)).getText().toString());
        assertEquals("00:00", start.getText().toString());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 40, true);
        drag.onStopTrackingTouch(bar);
        // Progress 40 is 40% of 125000 ms, or 50000 ms, so the bar runs from 0 to 100.
        assertEquals(50_000, LookPhotoActivity.sfv_ijk.getCurrentPosition());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The position label is refreshed on a timer, so the looper is idled for 200 ms before
        // reading it.
        assertEquals("00:50", start.getText().toString());
        assertEquals(40, bar.getProgress());

        click(R.id.ll_pv_delete_big);
        assertFalse(new File(dir, "b.mp4").exists());
        assertEquals(1, list().getCount());
        // Deleting the playing video leaves only a.avi in the list.
        assertEquals("a.avi", row(0));
    }
}
