/*
 * Builds the conversion screen: it binds the layout's views into the base-class fields, takes the
 * video from the "video_uri" extra, and leaves playback, slicing and ffmpeg work to
 * BaseVideoActivity. It adds toolbar up navigation and a banner ad; the play and cut clicks go to
 * the base onClick.
 */
package com.tormetor.videotomp3.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.tormetor.videotomp3.AdManager;
import com.tormetor.videotomp3.MaterialPlayPauseButton;
import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.view.VideoSliceSeekBar;

public class ConvertToMP3Activity extends BaseVideoActivity implements View.OnClickListener {

    private Button cutButton;
    private com.google.android.gms.ads.AdView adView;
    private AdManager adManager;

    /**
     * context is assigned first because the base class's toasts and dialogs use it.
     */
    private void initViews() {
        // variable declaration
        context = this;
        // initialize the windows page attributes
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.convert_to_mp3));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //display back button
        }

        videoView = (VideoView) findViewById(R.id.videoView);
        startText = (TextView) findViewById(R.id.txtStart);
        endText = (TextView) findViewById(R.id.txtEnd);
        sliceSeekBar = (VideoSliceSeekBar) findViewById(R.id.videoSliceSeekBar);
        playPauseButton = (MaterialPlayPauseButton) findViewById(R.id.playPauseButton);
        cutButton = (Button) findViewById(R.id.btnCutVideo);
        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);

        // The same string is used both as the playback URI and as videoPath, which names the
        // output file and is ffmpeg's -i input.
        videoPath = getIntent().getStringExtra("video_uri");

        if (videoPath != null && !videoPath.equals("")) {
            // setUpVideo sets the source again through setVideoPath with the same string.
            videoView.setVideoURI(Uri.parse(videoPath));
        }

        // for first video thumbnail
        videoView.seekTo(100);

        setUpVideo();
        // The base onCreate already called loadFfmpeg; this second call reuses the same instance.
        loadFfmpeg();
    }


    private void setClickListeners() {
        // Both buttons share the base onClick, which tells them apart by view id.
        playPauseButton.setOnClickListener(this);
        cutButton.setOnClickListener(this);
    }

    private void loadBannerAd() {
        adManager = AdManager.getInstance();
        adManager.loadBanner(adView, this);
        // Called after the banner is loaded.
        AdManager.initialize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_convert_to_mp3);

        initViews();
        setClickListeners();
        loadBannerAd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // for first video thumbnail
        videoView.seekTo(200);
    }
}
