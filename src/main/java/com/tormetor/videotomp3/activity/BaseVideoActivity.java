/*
 * Lets the user pick a time slice of a video and saves that slice's audio as an MP3 with ffmpeg.
 * Subclasses fill the view fields and context, then call setUpVideo. Once the video is prepared,
 * that gives the slice bar its range, and every slice change updates startMs, endMs and the time
 * labels. The play button plays from the left thumb while PlaybackHandler polls the position every
 * 50 ms until the right thumb is reached. The cut button builds an output path, shows a progress
 * dialog and runs ffmpeg, whose "time=" output lines drive the dialog's percentage.
 */
package com.tormetor.videotomp3.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.tormetor.videotomp3.MaterialPlayPauseButton;
import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.model.TimeTracker;
import com.tormetor.videotomp3.view.VideoSliceSeekBar;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseVideoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once when the class loads; mapToTargetPath rewrites paths only when all three are
     * non-empty, so any variable that is unset turns mapping off.
     */
    private static final String emulatedStorageSource = System.getenv("EMULATED_STORAGE_SOURCE");
    private static final String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
    private static final String externalStorage = System.getenv("EXTERNAL_STORAGE");

    // Initialize variable

    protected String durationText;
    /**
     * Created anew by showCuttingDialog for each cut; the ffmpeg callbacks and updateProgress use
     * whichever dialog was created last, so it must exist before runFfmpegCommand runs.
     */
    private ProgressDialog progressDialog;
    private FFmpeg ffmpeg;
    /**
     * Matches ffmpeg progress stamps of the form "time=00:01:05.40", with two digits in each
     * field.
     */
    private String timeRegex = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * Percentage last shown in the dialog; cutVideo resets it to 0 so each new dialog starts at
     * 0%.
     */
    private double progressPercent = 0;

    protected Context context;

    // Inner variable
    protected VideoView videoView;
    protected VideoSliceSeekBar sliceSeekBar;
    protected MaterialPlayPauseButton playPauseButton;
    protected TextView startText;
    protected TextView endText;
    protected String videoPath;
    protected String outputPath;


    /**
     * Length of the selected slice in whole seconds, recomputed by parseProgress on each match and
     * used as the divisor in updateProgress.
     */
    private float totalDuration;

    // selected slice bounds in milliseconds
    protected int startMs = 0;
    /**
     * Both bounds are written only by the slice listener in setUpVideo and stay 0 until it fires.
     */
    protected int endMs = 0;
    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the
     * activity, the main thread, so its ticks can touch the views.
     */
    protected PlaybackHandler playbackHandler = new PlaybackHandler();
    /**
     * Mirrors the play/pause icon; onClick flips it and pausePlayback clears it.
     */
    private boolean playing = false;

    /**
     * Receives the same slice bounds as startMs and endMs whenever the slice changes.
     */
    protected TimeTracker timeTracker = new TimeTracker();

    /**
     * Searches the external MediaStore volume first, then the internal one, using the
     * emulated-storage-mapped path; null means neither volume has a media row for the file, and
     * openAudio then falls back to a file URI.
     */
    public static Uri findMediaUri(Context context, File file) {
        String target = mapToTargetPath(file.getAbsolutePath());
        Uri uri = queryMediaUri(context, target, "external");
        if (uri == null) {
            uri = queryMediaUri(context, target, "internal");
            if (uri == null) {
                return null;
            }
        }
        return uri;
    }

    /**
     * Looks up the Files row whose DATA column equals the path exactly and reads only the first
     * match; the finally block closes the cursor on every return path.
     */
    private static Uri queryMediaUri(Context context, String path, String volume) {
        Uri uri = MediaStore.Files.getContentUri(volume);
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE
                },
                MediaStore.Files.FileColumns.DATA + " = ?",
                new String[]{path},
                null
        );
        try {
            // On a fresh cursor moveToNext moves to the first row, so an empty result returns
            // null.
            if (cursor != null && cursor.moveToNext()) {
                int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
                // Rows of MEDIA_TYPE_NONE are non-media files, so no URI is built for them.
                boolean isMedia = mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
                if (isMedia) {
                    // The URI is the volume's Files URI with the row id appended, e.g. id 42 gives
                    // ".../files/42".
                    return Uri.withAppendedPath(
                            uri,
                            String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)))
                    );
                }
                return null;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * When the source is "/a/src" and the target is "/b/dst", "/a/src/0/x.mp3" becomes
     * "/b/dst/0/x.mp3"; paths not starting with the source are returned unchanged.
     */
    public static String mapToTargetPath(String path) {
        if (!TextUtils.isEmpty(emulatedStorageSource)
                && !TextUtils.isEmpty(emulatedStorageTarget)
                && !TextUtils.isEmpty(externalStorage)) {

            return path.startsWith(emulatedStorageSource) ? path.replace(emulatedStorageSource, emulatedStorageTarget) : path;
        }
        return path;
    }


    /**
     * Called from ffmpeg progress callbacks, so the dialog update is posted to the main looper.
     * For example, 6 s into a 20 s slice gives 30%, shown as 45%, while 18 s gives 90 + 15 > 100,
     * so 100% is shown.
     */
    private void updateProgress(final float timeInSeconds) {
        Handler handler = new Handler(Looper.getMainLooper());
        // update the dialog on the main thread
        handler.post(new Runnable() {
            public void run() {
                progressPercent = timeInSeconds * 100.0 / totalDuration;

                if (progressPercent + 15 > 100) {
                    progressPercent = 100;
                } else {
                    progressPercent = progressPercent + 15;
                }

                progressDialog.setMessage("Converting to MP3.. " + String.format("%.0f", progressPercent) + "%");
            }
        });
    }

    /**
     * Last percentage computed by parseProgress, returned unchanged for output lines that carry no
     * time stamp.
     */
    protected int convertPercent = 0;

    /**
     * Turns every "time=" stamp in an ffmpeg output line into seconds and forwards it to
     * updateProgress. It returns the raw percentage of the last stamp, without the +15 shown in
     * the dialog; for example, "time=00:00:10.00" on a 0–40000 ms slice gives 10 / 40 = 25.
     */
    private int parseProgress(String progress) {
        Pattern pattern = Pattern.compile(timeRegex);
        Matcher matcher = pattern.matcher(progress);
        // Lines without a stamp skip the loop and keep the previous value.
        if (TextUtils.isEmpty(progress) || !progress.contains("time=")) {
            return convertPercent;
        }

        int newConvertPercent = 0;

        while (matcher.find()) {
            String timeText = matcher.group();
            // Keeps the text after '=', e.g. "00:01:05.40".
            String extractTime = timeText.substring(timeText.lastIndexOf('=') + 1);

            String[] time = extractTime.split(":");
            // For "00:01:05.40" this is 0·3600 + 1·60 + 5.4 = 65.4 seconds.
            float currentTime = Float.valueOf(time[0]) * 3600 + Float.valueOf(time[1]) * 60 + Float.valueOf(time[2]);

            // Integer division of milliseconds drops fractions, e.g. a 45500 ms slice counts as 45
            // s.
            totalDuration = (endMs - startMs) / 1000;

            newConvertPercent = (int) (100 * currentTime / totalDuration);

            updateProgress(currentTime);
        }
        convertPercent = newConvertPercent;
        return newConvertPercent;
    }

    // MESSAGE AFTER SUCCESSFULLY CONVERTED TO MP3
    private void showSuccessDialog(final int flag) {
        // outputPath was set by buildOutputPath before the command started, so it names the file
        // ffmpeg just wrote.
        String msgSuccess = "Your MP3 file has been stored in " + "\"" + outputPath + "\"";

        // Not cancelable, so only Play (which opens the MP3 via openAudio) or Cancel closes it.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Converted to MP3")
                .setMessage(msgSuccess)
                .setCancelable(false)
                .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            openAudio(new File(outputPath), context);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // shown when ffmpeg cannot run on this device
    private void showUnsupportedDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishes the activity, since no conversion can run without the binary.
                        BaseVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    // run an ffmpeg command and report its progress
    protected void runFfmpegCommand(final String[] command, final int flag) {
        // Needs ffmpeg to have been set by loadFfmpeg; progress, success and failure all arrive
        // through the handler below.
        try {

            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String message) {
                    Log.d("COMMAND", "Success command : ffmpeg " + message);
                    // The progress dialog is dismissed before the success dialog appears so the
                    // two never overlap.
                    progressDialog.dismiss();

                    showSuccessDialog(flag);
                }

                @Override
                public void onStart() {
                    Log.d("COMMAND", "Started command : ffmpeg " + command);
                }

                @Override
                public void onFinish() {
                    Log.d("COMMAND", "Finished command : ffmpeg " + command);
                }

                @Override
                public void onProgress(String message) {
                    Log.d("COMMAND", "Progress command : ffmpeg " + message);
                    // Each progress line updates the dialog's percentage through parseProgress and
                    // updateProgress.
                    parseProgress(message);
                }

                @Override
                public void onFailure(String message) {
                    Log.d("COMMAND", "FAILED with output : " + message);
                    // On failure the dialog is dismissed and the output is only logged; the user
                    // sees no message.
                    progressDialog.dismiss();
                }
            });

        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {
            progressDialog.dismiss();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The file name is the last path segment without its last extension, e.g.
     * /sdcard/DCIM/clip.v1.mp4 gives <external storage>/<app_name>/clip.v1.mp3. A name without a
     * dot is kept whole.
     */
    private void buildOutputPath() {
        String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        // The folder is named after app_name; VideoSelectActivity excludes every path containing
        // app_name, so files in this folder are not listed there.
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
        if (!folder.exists()) {
            folder.mkdirs();
        }

        outputPath = folder.getAbsolutePath() + "/" + fileName + ".mp3";
    }

    /**
     * The dialog is not cancelable, so it stays until an ffmpeg callback dismisses it.
     */
    protected void showCuttingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cutting Audio... " + String.format("%.0f", progressPercent) + "%");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // pause the video when the activity is paused
    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses a playing video; pausePlayback also resets the icon and the playing flag.
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * For 3725000 ms with includeHour, hours = 1, minutes = 62 (shown as 62 % 60 = 2) and seconds
     * = (3725000 − 3720000) / 1000 = 5, giving "01:02:05". Without includeHour the hour and
     * minutes are unpadded: "1:2:05".
     */
    protected String formatTime(int millis, boolean includeHour) {
        String timeString;

        int hours = millis / (1000 * 60 * 60);
        int minutes = millis / (1000 * 60);
        // Seconds are taken from what remains after whole minutes, so they stay in 0–59.
        int seconds = (millis - minutes * 60 * 1000) / 1000;
        String hourPad = (includeHour && hours < 10) ? "0" : "";
        timeString = hourPad + hours + ":" + ((includeHour && minutes % 60 < 10) ? "0" : "") + minutes % 60 + ":";
        if (seconds < 10) {
            timeString += "0" + seconds;
        } else {
            timeString += seconds;
        }
        return timeString;
    }

    // open the audio file in an external player
    public void openAudio(File file, Context context) {
        // A MediaStore content URI is preferred; a plain file URI is used only when the file has
        // no media row.
        Uri uri = findMediaUri(context, file);
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        context.startActivity(intent);
    }

    /**
     * Load ffmpeg
     */
    protected void loadFfmpeg() {
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }


                @Override
                public void onSuccess() {
                    Log.d("COMMAND", "ffmpeg : correct Loaded");
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            // Any other exception is only logged, so ffmpeg may stay unusable without the user
            // being told.
            Log.d("COMMAND", "EXception no controlada : " + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in super.onCreate, before subclasses set their layout.
        loadFfmpeg();
    }

    // pause the video and show the play icon
    protected void pausePlayback() {
        // Needs videoView and playPauseButton to be assigned by the subclass.
        videoView.pause();
        playPauseButton.showPlay();
        playing = false;
    }

    /**
     * The slice bar is configured only in onPrepared, once the real duration is known;
     * durationText set at the end is replaced there.
     */
    protected void setUpVideo() {

        videoView.setVideoPath(videoPath); // manage video
        videoView.seekTo(200);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(context, getString(R.string.not_supported), Toast.LENGTH_LONG).show();

                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the completion listener is not called.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pausePlayback();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                sliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.OnSliceChangeListener() {
                    @Override
                    public void onSliceChanged(int from, int to) {
                        // Seeking follows only when thumb 1 is the one being moved.
                        if (sliceSeekBar.getSelectedThumb() == 1) {
                            videoView.seekTo(sliceSeekBar.getLeftProgress());
                        }
                        startText.setText(formatTime(from, true));
                        endText.setText(formatTime(to, true));
                        timeTracker.setStart(from);
                        durationText = formatTime(to, true);
                        timeTracker.setEnd(to);
                        // These bounds are what onClick and cutVideo check and what the ffmpeg
                        // command is built from.
                        startMs = from;
                        endMs = to;
                    }
                });

                durationText = formatTime(mp.getDuration(), true);
                sliceSeekBar.setMaxValue(mp.getDuration());
                sliceSeekBar.setLeftProgress(0);
                sliceSeekBar.setRightProgress(mp.getDuration());
                sliceSeekBar.setProgressMinDiff(0);
            }
        });

        durationText = formatTime(videoView.getDuration(), true);
    }


    // handles the play/pause and cut buttons
    @Override
    public void onClick(View v) {
        // Play/pause and cut are told apart by view id; other views do nothing.
        switch (v.getId()) {
            case R.id.playPauseButton:

                // cutVideo repeats the same check, so it shows the toast again and starts no
                // conversion from here.
                if (startMs > endMs) {
                    Toast.makeText(context, getString(R.string.start_duration_error), Toast.LENGTH_LONG).show();
                    cutVideo();
                } else {
                    // The icon and flag flip before togglePlayback, which decides what to do from
                    // videoView.isPlaying().
                    if (playing) {
                        playPauseButton.showPlay();
                        playing = false;
                    } else {
                        playPauseButton.showPause();
                        playing = true;
                    }
                    togglePlayback();
                }
                break;
            case R.id.btnCutVideo:
                cutVideo();
                break;
        }
    }

    /**
     * Drives the playback cursor: scheduleUpdate sends at most one pending message, and
     * handleMessage moves the bar and start label. It schedules the next tick 50 ms later while
     * the video plays short of the right thumb; otherwise it pauses and resets the bar.
     */
    class PlaybackHandler extends Handler {

        private boolean queued = false;
        private Runnable tickRunnable = new PlaybackTickRunnable();

        private PlaybackHandler() {
        }

        protected void scheduleUpdate() {
            // Repeated calls while a message is pending send nothing more; handleMessage clears
            // the flag.
            if (!queued) {
                queued = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            queued = false;
            sliceSeekBar.setCurrentPosition(videoView.getCurrentPosition());
            startText.setText(formatTime(videoView.getCurrentPosition(), true));
            if (videoView.isPlaying() && videoView.getCurrentPosition() < sliceSeekBar.getRightProgress()) {
                // The tick calls scheduleUpdate instead of sending directly, so the queued guard
                // also covers repeats.
                postDelayed(tickRunnable, 50);
            } else {
                if (videoView.isPlaying()) {
                    // pausePlayback is used here so the icon and flag match the stopped video.
                    pausePlayback();
                }

                // formatTime(0, true) gives "00:00:00".
                startText.setText(formatTime(0, true));
                sliceSeekBar.setSliceBlocked(false);
                sliceSeekBar.reset();
            }
        }

        class PlaybackTickRunnable implements Runnable {
            public void run() {
                PlaybackHandler.this.scheduleUpdate();
            }
        }
    }

    // start or pause playback of the selected slice
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            sliceSeekBar.setSliceBlocked(false);
            sliceSeekBar.reset();
        } else {
            // Playback always restarts at the left thumb, not where it was paused.
            videoView.seekTo(sliceSeekBar.getLeftProgress());
            videoView.start();
            sliceSeekBar.setCurrentPosition(sliceSeekBar.getLeftProgress());
            playbackHandler.scheduleUpdate();
        }
    }

    // Starting cutting of the video code logic
    private void cutVideo() {
        // Reset before the guard, so the next dialog starts at 0%.
        progressPercent = 0;

        if (startMs > endMs) {
            Toast.makeText(context, getString(R.string.start_duration_error), Toast.LENGTH_LONG).show();
        } else {
            if (videoView.isPlaying()) {
                pausePlayback();
            }

            buildOutputPath();

            showCuttingDialog();

            // Bounds are cut to whole seconds: 12800–47300 ms gives "-ss 12" and a duration of 47
            // − 12 = 35.
            String startlimit = startMs / 1000 + "";
            String finalDuration = (endMs / 1000 - startMs / 1000) + ""; // update duration limitation

            // extract the audio of the selected range as MP3
            runFfmpegCommand(new String[]{"-y", "-ss", startlimit, "-i", videoPath, "-t", finalDuration, "-vn", "-ar", "44100", "-ac", "2", "-ab", "320", "-f", "mp3", outputPath}, 1);
        }
    }
}
