/* Stand-in for the libffmpeg library's callbacks of one ffmpeg run (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Abstract here; the library's class has empty default methods.
 */
public abstract class ExecuteBinaryResponseHandler {

    public abstract void onStart();

    public abstract void onProgress(String message);

    public abstract void onSuccess(String message);

    public abstract void onFailure(String message);

    public abstract void onFinish();
}
