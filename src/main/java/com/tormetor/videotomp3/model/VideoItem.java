/*
 * A plain holder for one video's title, content Uri and file path, read directly through public
 * fields.
 */
package com.tormetor.videotomp3.model;

import android.net.Uri;

/**
 * One video row of the select screen.
 */
public class VideoItem {

    public String title;
    public Uri uri;
    public String path;

    public VideoItem(String title, Uri uri, String path, long duration, String data) {
        this.title = title;
        this.uri = uri;
        this.path = path;
    }
}
