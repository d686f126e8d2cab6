/*
 * Shared static helpers for the test classes of this package: they register the media provider and
 * add rows to it, make and measure real media with the ffmpeg and ffprobe binaries found on the
 * PATH, and open the two screens the way the tests need them. waitFor is the one place that lets
 * background work and the main looper run together.
 */
package com.tormetor.videotomp3.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import com.android.providers.media.MediaProvider;
import com.tormetor.videotomp3.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests: the media stand-in's rows, videos made by ffmpeg, and waiting on the app. */
class TestSupport {

    static void registerMedia() {
        // Registered under the media authority, so MediaStore Uris given to the content resolver
        // reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static Uri addRow(Uri collection, String path, int mediaType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, path);
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        // Returns the Uri of the new row, which the findMediaUri test compares against.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
    }

    static File makeVideo(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        // Makes a 64x48 test pattern at 10 frames a second with a sine tone, both of the given
        // length; -y overwrites an existing file.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=64x48:rate=10", "-f", "lavfi", "-i",
                "sine=duration=" + seconds, "-shortest", file.getPath()).inheritIO().start();
        // A non-zero exit, such as when ffmpeg is not on the PATH, fails the test here.
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    static double durationSeconds(File file) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).start();
        // ffprobe prints only the duration number, which is the first token read.
        return Double.parseDouble(new java.util.Scanner(ffprobe.getInputStream()).next());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms make the 20 s limit; the real sleep lets worker threads make
        // progress while idleFor runs the main-thread work posted in the meantime.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    /** The select screen that the launcher opened, once its videos are loaded. */
    static VideoSelectActivity openSelectScreen(MainActivity main) throws InterruptedException {
        final VideoSelectActivity select = Robolectric.buildActivity(VideoSelectActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // A hidden progress bar is taken as the end of loading.
        waitFor(() -> select.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return select;
    }

    /** The convert screen from its own intent, with the device's player reporting the video prepared. */
    static ConvertToMP3Activity openConvert(String path, int durationMs) {
        ConvertToMP3Activity activity = Robolectric.buildActivity(ConvertToMP3Activity.class,
                new Intent().putExtra("video_uri", path)).setup().get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getDuration() {
                return durationMs;
            }
        };
        // Calls the VideoView's prepared listener with a player that reports durationMs, so the
        // screen sets itself up as for a loaded video of that length.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
