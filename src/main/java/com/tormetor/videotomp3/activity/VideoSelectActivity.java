/*
 * Lists the device's videos in a grid and returns the chosen file path as the "selectedVideoPath"
 * extra with RESULT_OK. LoadVideosTask queries MediaStore in the background to fill videos, then
 * on the main thread either attaches a VideoAdapter or shows the empty view. A tap in VideoAdapter
 * calls onVideoSelected, which finishes the activity. Because it extends BaseVideoActivity, the
 * base onCreate also loads ffmpeg here.
 */
package com.tormetor.videotomp3.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.adapter.VideoAdapter;
import com.tormetor.videotomp3.helper.AutoFitGridLayoutManager;
import com.tormetor.videotomp3.model.VideoItem;
import com.tormetor.videotomp3.util.CursorUtils;
import com.tormetor.videotomp3.util.DisplayUtils;
import com.tormetor.videotomp3.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectActivity extends BaseVideoActivity {

    // initial variable declaration
    private RecyclerView videoList;
    private ProgressBar progressBar;
    private LinearLayout emptyView;
    private VideoAdapter adapter;
    private ImageLoader imageLoader;

    /**
     * video files list to be recycled
     **/
    private List<VideoItem> videos = new ArrayList<>();

    // initialize the windows page attributes
    private void setUpViews() {

        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_select_video));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //display back button
        }


        videoList = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (LinearLayout) findViewById(R.id.layoutEmpty);

        initImageLoader();

        //load and display videos
        new LoadVideosTask().execute();
    }

    /**
     * Configures the shared ImageLoader singleton with a weak memory cache and RGB_565 bitmaps
     * that fade in over 400 ms. VideoAdapter uses the same singleton but passes its own options
     * per image.
     */
    private void initImageLoader() {
        // LET'S INITIALIZE IMAGE LOADER FOR READY TO USE
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(400)).build())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }


    // return the selected video path to the caller and set the result as OK
    public void onVideoSelected(String videoPath) {
        Intent intent = new Intent();
        intent.putExtra("selectedVideoPath", videoPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_video);

        setUpViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both caches of the shared loader when the screen closes, so thumbnails are
        // decoded again next time.
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private class LoadVideosTask extends AsyncTask<Void, Void, Void> {

        // Search all videos
        @Override
        protected Void doInBackground(Void... params) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String appName = getResources().getString(R.string.app_name);
            // Excludes every video whose path contains the app name, which includes the folder
            // that BaseVideoActivity writes into.
            String selection = MediaStore.Video.Media.DATA + " NOT LIKE ? ";
            String[] selectionArgs = new String[]{"%" + appName + "%"};
            String[] projection = {
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DURATION
            };
            // Highest id first.
            String sortOrder = " _id DESC";

            Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            int count = cursor.getCount();

            if (count > 0) {
                cursor.moveToFirst();
                // Walks exactly count rows, moving the cursor once per pass.
                for (int i = 0; i < count; i++) {

                    // Content URI per video id; VideoAdapter loads the thumbnail from it.
                    Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            CursorUtils.getVideoId(cursor));

                    //get video title
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                    // will store the value to video items
                    videos.add(new VideoItem(displayName, videoUri, path, duration, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))));

                    cursor.moveToNext();
                }
            }
            cursor.close();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (videos.size() > 0) {
                // Half the screen width minus 50 px, e.g. 1080 px gives 490, is passed to
                // AutoFitGridLayoutManager.
                int thumbnailSize = (DisplayUtils.getScreenWidth(context) / 2) - 50;
                AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(context, thumbnailSize);
                videoList.setLayoutManager(layoutManager);
                adapter = new VideoAdapter(context, videos);
                videoList.setAdapter(adapter);
                ViewUtils.setEmptyState(videoList, emptyView, false);
            } else {
                // No videos, or only excluded ones, leads to the empty view.
                ViewUtils.setEmptyState(videoList, emptyView, true);
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
