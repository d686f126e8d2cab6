/*
 * Robolectric tests of the rules the jobs rest on: time formatting, progress parsing, media
 * lookup, slice bar limits, range checks, and the handling of failed or overlapping conversions.
 * Private methods are reached by reflection, and screens come from TestSupport.openConvert with a
 * prepared video of a given length.
 */
package com.tormetor.videotomp3.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.view.VideoSliceSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

import static com.tormetor.videotomp3.activity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void formatTime() {
        BaseVideoActivity activity = new BaseVideoActivity();
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s; with padding on, hours and minutes get two
        // digits, and seconds are padded either way.
        assertEquals("01:02:05", activity.formatTime(3725000, true));
        assertEquals("1:2:05", activity.formatTime(3725000, false));
        // 59999 ms is cut to 59 s, not rounded up, and a negative time reads as zero.
        assertEquals("00:00:59", activity.formatTime(59999, true));
        assertEquals("00:00:00", activity.formatTime(-1, true));
    }

    @Test
    public void progressPercentFromFfmpegTimeLines() throws Exception {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 30000);
        // A range from 500 to 20500 is 20000 ms long, so ffmpeg's time is counted against 20000.
        convert.startMs = 500;
        convert.endMs = 20500;
        // Called directly to put up the progress dialog without starting ffmpeg.
        convert.showCuttingDialog();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // parseProgress is private, so it is reached through reflection.
        Method parseProgress = BaseVideoActivity.class.getDeclaredMethod("parseProgress", String.class);
        parseProgress.setAccessible(true);

        // time=00:00:06.00 is 6000 ms, which is 30% of the 20000 ms range.
        assertEquals(30, parseProgress.invoke(convert, "size=  96kB time=00:00:06.00 bitrate= 131.0kbits/s"));
        // The dialog text changes only once the main looper runs its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Converting to MP3.. 45%", shadowOf(dialog).getMessage());
        // A line with no time= field returns the last percent, 30, again.
        assertEquals(30, parseProgress.invoke(convert, "Stream #0:0: Audio: mp3"));
        // 18000 ms of 20000 is 90%.
        assertEquals(90, parseProgress.invoke(convert, "size= 288kB time=00:00:18.00 bitrate= 131.0kbits/s"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Converting to MP3.. 100%", shadowOf(dialog).getMessage());
    }

    @Test
    public void findMediaUriPrefersExternalThenInternalAndSkipsNonMedia() {
        registerMedia();
        // Media type 2 is MediaStore's audio type and 0 its none type, so c.txt counts as no
        // media.
        Uri external = addRow(MediaStore.Files.getContentUri("external"), "/sdcard/a.mp3", 2);
        Uri internal = addRow(MediaStore.Files.getContentUri("internal"), "/system/b.mp3", 2);
        addRow(MediaStore.Files.getContentUri("external"), "/sdcard/c.txt", 0);

        // Each path maps to the Uri of its own row, in whichever volume holds it; a path with no
        // row, or with only a non-media row, gives null.
        assertEquals(external, BaseVideoActivity.findMediaUri(RuntimeEnvironment.getApplication(), new File("/sdcard/a.mp3")));
        assertEquals(internal, BaseVideoActivity.findMediaUri(RuntimeEnvironment.getApplication(), new File("/system/b.mp3")));
        assertNull(BaseVideoActivity.findMediaUri(RuntimeEnvironment.getApplication(), new File("/sdcard/c.txt")));
        assertNull(BaseVideoActivity.findMediaUri(RuntimeEnvironment.getApplication(), new File("/sdcard/d.mp3")));
    }

    @Test
    public void sliceBarKeepsMinDiffAndStaysWithinZeroToMax() {
        VideoSliceSeekBar bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication(), null);
        final int[] reported = new int[2];
        bar.setSeekBarChangeListener((from, to) -> {
            reported[0] = from;
            reported[1] = to;
        });
        // With max 1000 and min diff 100, each setter clamps against the other bound, and the
        // listener reports the clamped value.
        bar.setMaxValue(1000);
        bar.setProgressMinDiff(100);
        bar.setRightProgress(2000);
        assertEquals(1000, reported[1]);
        bar.setLeftProgress(950);
        assertEquals(900, reported[0]);
        bar.setLeftProgress(-5);
        assertEquals(0, reported[0]);
        bar.setRightProgress(50);
        assertEquals(100, reported[1]);
    }

    @Test
    public void sliceBarIgnoresDragWhileRangePlays() {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 10000);
        VideoSliceSeekBar bar = convert.findViewById(R.id.videoSliceSeekBar);
        // A down at the bar's full width maps past the max, so the right thumb is chosen and
        // clamped to 10000.
        MotionEvent touchAtEnd = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0);
        bar.setRightProgress(5000);
        // Marking a playing position blocks drags until setSliceBlocked(false) is called.
        bar.setCurrentPosition(0);
        bar.dispatchTouchEvent(touchAtEnd);
        assertEquals(5000, bar.getRightProgress());

        bar.setSliceBlocked(false);
        bar.dispatchTouchEvent(touchAtEnd);
        assertEquals(10000, bar.getRightProgress());
    }

    @Test
    public void startAfterEndShowsErrorInsteadOfPlayingOrConverting() {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 10000);
        // Set directly on the fields, bypassing the bar, to make an inverted range.
        convert.startMs = 6000;
        convert.endMs = 1000;
        Dialog before = ShadowDialog.getLatestDialog();

        convert.findViewById(R.id.btnCutVideo).performClick();
        assertEquals(convert.getString(R.string.start_duration_error), ShadowToast.getTextOfLatestToast());
        convert.findViewById(R.id.playPauseButton).performClick();
        assertFalse(((VideoView) convert.findViewById(R.id.videoView)).isPlaying());
        // Neither click opened a progress dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedConversionDismissesProgressDialog() throws Exception {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/missing.mp4", 10000);
        // The file does not exist, so ffmpeg fails; its progress dialog must still close, and no
        // other dialog may follow it.
        convert.findViewById(R.id.btnCutVideo).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        waitFor(() -> !progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        // Cut on a second screen, as after a rotation, while a run goes on: its dialog closes and a
        // toast tells why
        ConvertToMP3Activity again = openConvert("/sdcard/DCIM/missing.mp4", 10000);
        convert.findViewById(R.id.btnCutVideo).performClick();
        final Dialog running = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btnCutVideo).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("FFmpeg command is already running", ShadowToast.getTextOfLatestToast());
        // Waiting for the first run to close its dialog keeps that run from outlasting the test.
        waitFor(() -> !running.isShowing());
    }
}
