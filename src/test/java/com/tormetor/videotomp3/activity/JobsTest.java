/*
 * Robolectric tests that drive each user job through the real screens: the select screen is
 * reached from the launcher and reads rows added to the registered media provider, while the
 * convert screen is built from its own intent with a prepared video of known length. Conversions
 * run the ffmpeg binary on small videos made in a temporary folder and check the MP3 it writes.
 * Results, dialogs, toasts and started intents are read back through Robolectric shadows, and the
 * main looper is advanced by hand wherever the app posts work.
 */
package com.tormetor.videotomp3.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.view.VideoSliceSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static com.tormetor.videotomp3.activity.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, each from the launcher or the screen's own intent. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The launcher of the last openSelectScreen call, kept so that a test can hand the select
     * screen's result back to it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Every test adds rows to the media provider or queries it, so the provider is registered
        // before each one.
        registerMedia();
    }

    @After
    public void tearDown() {
        // System properties outlive a test, so without this the missing ffmpeg path set by
        // unsupportedDeviceDialogClosesScreen would reach later tests.
        System.clearProperty("ffmpeg.executable");
    }

    private VideoSelectActivity openSelectScreen() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestSupport.openSelectScreen(main);
    }

    private static View row(VideoSelectActivity select, int position) {
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // Returns null for a row that is not laid out, which would make this throw, so the row
        // must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void browseListsVideosNewestFirst() throws Exception {
        // old.mp4 is added first and new.mp4 second, and the row added later must be listed first.
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/old.mp4", 0);
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/new.mp4", 0);
        VideoSelectActivity select = openSelectScreen();

        assertEquals("new.mp4", ((TextView) row(select, 0).findViewById(R.id.txtTitle)).getText());
        assertEquals("old.mp4", ((TextView) row(select, 1).findViewById(R.id.txtTitle)).getText());
        assertEquals(View.GONE, select.findViewById(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void browseShowsEmptyViewWithoutVideos() throws Exception {
        VideoSelectActivity select = openSelectScreen();

        assertEquals(View.VISIBLE, select.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void pickReturnsPathAndOpensConvertScreen() throws Exception {
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/old.mp4", 0);
        addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/new.mp4", 0);
        VideoSelectActivity select = openSelectScreen();
        // Row 1 is old.mp4 because the newer video is listed first.
        row(select, 1).findViewById(R.id.imgThumbNail).performClick();

        assertTrue(select.isFinishing());
        // The select screen's result code and intent are handed to the launcher by hand, as the
        // system would do on return.
        shadowOf(main).receiveResult(new Intent(main, VideoSelectActivity.class),
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConvertToMP3Activity.class.getName(), next.getComponent().getClassName());
        // The launcher moves the selectedVideoPath extra into video_uri unchanged.
        assertEquals("/sdcard/DCIM/old.mp4", next.getStringExtra("video_uri"));
    }

    private static void drag(VideoSliceSeekBar bar, float fraction) {
        // Uses the same mapping as the bar's toX, so a fraction of 0.3 on a 10000 ms video lands
        // on value 3000.
        float r = bar.getHeight() / 3f;
        float x = r + (bar.getWidth() - 2 * r) * fraction;
        // A down moves the nearer thumb at once and the up clears the selection, so no move events
        // are needed.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void dragThumbsChooseRangeAndLeftThumbSeeksPreview() {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 10000);
        VideoView videoView = convert.findViewById(R.id.videoView);
        VideoSliceSeekBar bar = convert.findViewById(R.id.videoSliceSeekBar);
        assertEquals("00:00:00", text(convert, R.id.txtStart));
        assertEquals("00:00:10", text(convert, R.id.txtEnd));

        // With the thumbs at 0 and 10000, 3000 is nearer the left one, and moving the left thumb
        // also seeks the preview.
        drag(bar, 0.3f);
        assertEquals("00:00:03", text(convert, R.id.txtStart));
        assertEquals(3000, videoView.getCurrentPosition());
        // From 3000 and 10000, 8000 is nearer the right thumb, and the preview stays at the left
        // bound.
        drag(bar, 0.8f);
        assertEquals("00:00:08", text(convert, R.id.txtEnd));
        assertEquals(3000, videoView.getCurrentPosition());
        // The screen's own range fields match both labels.
        assertEquals(3000, convert.startMs);
        assertEquals(8000, convert.endMs);
    }

    @Test
    public void playRangeFromLeftBoundAndStopAtRightBound() {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 10000);
        VideoView videoView = convert.findViewById(R.id.videoView);
        VideoSliceSeekBar bar = convert.findViewById(R.id.videoSliceSeekBar);
        // Bounds set from code go through the same listener call as a drag.
        bar.setLeftProgress(2000);
        bar.setRightProgress(5000);

        convert.findViewById(R.id.playPauseButton).performClick();
        assertTrue(videoView.isPlaying());
        // Play starts from the left bound, not from where the preview stood.
        assertEquals(2000, videoView.getCurrentPosition());
        assertEquals("Pause", text(convert, R.id.playPauseButton));

        // Seeking to the right bound and giving posted main-thread work 100 ms of clock time must
        // stop playback and bring back the Play label.
        videoView.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(videoView.isPlaying());
        assertEquals("Play", text(convert, R.id.playPauseButton));
        assertEquals("00:00:00", text(convert, R.id.txtStart));
    }

    /** Converts 1 s to 3 s of a 4 s video made by ffmpeg and returns the success dialog. */
    private AlertDialog convertRange(ConvertToMP3Activity convert) throws Exception {
        VideoSliceSeekBar bar = convert.findViewById(R.id.videoSliceSeekBar);
        bar.setLeftProgress(1000);
        bar.setRightProgress(3000);
        convert.findViewById(R.id.btnCutVideo).performClick();
        // ProgressDialog extends the platform AlertDialog, not the support one checked here, so
        // the wait ends only at the success dialog, within 20 s.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void convertRangeWritesMp3AndShowsProgress() throws Exception {
        // A 4 s video, so the range from 1 s to 3 s should give about 2 s of audio.
        File video = makeVideo(tmp.getRoot(), "clip.mp4", 4);
        AlertDialog success = convertRange(openConvert(video.getPath(), 4000));

        File mp3 = new File(Environment.getExternalStorageDirectory(), "VideoToMP3/clip.mp3");
        // The length reported by ffprobe may be off by 0.2 s from the 2 s range.
        assertEquals(2.0, durationSeconds(mp3), 0.2);
        // The progress dialog is the first dialog shown in this test; once the run is done it is
        // closed, with its last message kept.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        assertEquals("Converting to MP3.. 100%", shadowOf(progress).getMessage());
        assertTrue(success.isShowing());
        assertEquals("Your MP3 file has been stored in \"" + mp3.getPath() + "\"",
                ((TextView) success.findViewById(android.R.id.message)).getText());

        // a name without a dot is kept whole
        File noDot = new File(tmp.getRoot(), "nodot");
        // Converting the renamed file writes nodot.mp3 next to clip.mp3, in the same output
        // folder.
        assertTrue(video.renameTo(noDot));
        convertRange(openConvert(noDot.getPath(), 4000));
        assertEquals(2.0, durationSeconds(new File(mp3.getParentFile(), "nodot.mp3")), 0.2);
    }

    @Test
    public void playOpensMp3InAudioPlayer() throws Exception {
        File video = makeVideo(tmp.getRoot(), "clip.mp4", 4);
        ConvertToMP3Activity convert = openConvert(video.getPath(), 4000);
        // The positive button of the success dialog opens the MP3; idling runs the click's posted
        // work before the started intent is read.
        convertRange(convert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = shadowOf(convert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "VideoToMP3/clip.mp3")),
                view.getData());
    }

    @Test
    public void unsupportedDeviceDialogClosesScreen() {
        // Points the app at an ffmpeg path that does not exist in the temporary folder, so the
        // convert screen must report the device as unsupported as soon as it opens.
        System.setProperty("ffmpeg.executable", new File(tmp.getRoot(), "missing-ffmpeg").getPath());
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 10000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device Not Supported", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        // Confirming the dialog closes the convert screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(convert.isFinishing());
    }

    @Test
    public void convertScreenLoadsBanner() {
        ConvertToMP3Activity convert = openConvert("/sdcard/DCIM/clip.mp4", 10000);

        // The banner view is read as a TextView and must show Ad after setup.
        assertEquals("Ad", text(convert, R.id.adView));
    }

    @Test
    public void backArrowClosesScreensAndLeavingPausesPlayback() throws Exception {
        VideoSelectActivity select = openSelectScreen();
        select.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(select.isFinishing());

        // Built directly rather than through the launcher, with only the video_uri extra.
        ActivityController<ConvertToMP3Activity> controller = Robolectric.buildActivity(ConvertToMP3Activity.class,
                new Intent().putExtra("video_uri", "/sdcard/DCIM/clip.mp4")).setup();
        ConvertToMP3Activity convert = controller.get();
        VideoView videoView = convert.findViewById(R.id.videoView);
        videoView.start();
        // Moving the screen to paused must stop a playing video.
        controller.pause();
        assertFalse(videoView.isPlaying());
        convert.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(convert.isFinishing());
    }
}
