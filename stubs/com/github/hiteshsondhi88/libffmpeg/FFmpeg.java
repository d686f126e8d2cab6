/*
 * Stand-in for the libffmpeg Android library, which no registry serves: it runs the machine's
 * ffmpeg executable, named by the system property "ffmpeg.executable" (default: ffmpeg on the PATH).
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running;

    /**
     * The context is ignored.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String executable() {
        return System.getProperty("ffmpeg.executable", "ffmpeg");
    }

    // Not supported when the executable cannot start; a failure when it exits with an error.
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        int exitCode;
        try {
            // Runs synchronously and only checks that "ffmpeg -version" exits 0, whereas the
            // library copies its bundled binary in a background task.
            Process process = new ProcessBuilder(executable(), "-version").redirectErrorStream(true).start();
            readLines(process, null, null);
            exitCode = process.waitFor();
        } catch (IOException e) {
            throw new FFmpegNotSupportedException(e.getMessage());
        } catch (InterruptedException e) {
            exitCode = -1;
        }
        if (exitCode == 0) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }

    // Runs off the main thread; every callback comes on the main thread.
    public void execute(final String[] command, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        handler.onStart();
        new Thread(new Runnable() {
            public void run() {
                final StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    List<String> args = new ArrayList<>(Arrays.asList(command));
                    args.add(0, executable());
                    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    readLines(process, output, handler);
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e);
                    exitCode = -1;
                }
                final boolean success = exitCode == 0;
                mainHandler.post(new Runnable() {
                    public void run() {
                        running = false;
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    // readLine also ends a line at the carriage return that ends ffmpeg's progress lines
    private void readLines(Process process, StringBuilder output, final ExecuteBinaryResponseHandler handler)
            throws IOException {
        process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            if (handler != null && !line.isEmpty()) {
                output.append(line).append('\n');
                final String progress = line;
                mainHandler.post(new Runnable() {
                    public void run() {
                        handler.onProgress(progress);
                    }
                });
            }
        }
    }
}
