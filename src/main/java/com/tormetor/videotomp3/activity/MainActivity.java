/*
 * Starts the select screen for a result, passes the chosen path on to the convert screen, and
 * closes itself once the select screen returns.
 */
package com.tormetor.videotomp3.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the select screen and hands the picked video to the convert screen.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_SELECT_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so a recreated launcher does not open a second select screen.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, VideoSelectActivity.class), REQUEST_SELECT_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_VIDEO && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ConvertToMP3Activity.class);
            intent.putExtra("video_uri", data.getStringExtra("selectedVideoPath"));
            startActivity(intent);
        }
        // Runs for every result, including a cancel, so the launcher never stays on screen.
        finish();
    }
}
