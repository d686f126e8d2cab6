/* Stand-in for the libffmpeg library's callbacks of loadBinary (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Abstract here, unlike the library's class.
 */
public abstract class LoadBinaryResponseHandler {

    public abstract void onSuccess();

    public abstract void onFailure();
}
