/*
 * Reads a video id as text from a MediaStore cursor that must already sit on a row; a cursor
 * without an _ID column throws IllegalArgumentException.
 */
package com.tormetor.videotomp3.util;

import android.database.Cursor;
import android.provider.MediaStore;

public class CursorUtils {

    // the _ID of the cursor's current row
    public static String getVideoId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
    }
}
