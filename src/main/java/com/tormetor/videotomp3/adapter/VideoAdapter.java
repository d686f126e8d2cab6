/*
 * Binds a list of VideoItem to grid cells: a square thumbnail loaded by ImageLoader from the
 * item's content URI, the title, and a tap that passes the item's path to
 * VideoSelectActivity.onVideoSelected. The click handler casts the context, so the adapter must be
 * created with a VideoSelectActivity. The list passed in is kept as given.
 */
package com.tormetor.videotomp3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.activity.VideoSelectActivity;
import com.tormetor.videotomp3.model.VideoItem;
import com.tormetor.videotomp3.util.DisplayUtils;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<VideoItem> videos;

    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideoRow((VideoViewHolder) holder, position);
    }

    /**
     * Each thumbnail is as tall as half the screen width, e.g. 540 px on a 1080 px screen,
     * matching the two-column layout.
     */
    public void bindVideoRow(VideoViewHolder holder, final int position) {
        //the height of the thumbnail should equal to the width
        int deviceWidth = DisplayUtils.getScreenWidth(context);
        int itemWidth = deviceWidth / 2;
        holder.thumbnail.getLayoutParams().height = itemWidth;
        holder.thumbnail.requestLayout();

        //decode video image
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.colorPrimary)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .preProcessor(new ScaleBitmapProcessor())
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();
        // The image is scaled to 150×150 by ScaleBitmapProcessor before it is displayed.
        ImageLoader.getInstance().displayImage(videos.get(position).uri.toString(), holder.thumbnail, options);

        // asign video title
        holder.title.setText(videos.get(position).title);

        // The listener is set again on each bind, so a reused holder always reports its current
        // row's path.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoSelectActivity) context).onVideoSelected(videos.get(position).path);
            }
        });
    }

    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.layout_video_row, parent, false);
        return new VideoViewHolder(view);
    }

    /**
     * Scales every decoded bitmap to a fixed 150×150, ignoring aspect ratio; false turns off
     * filtering while scaling.
     */
    class ScaleBitmapProcessor implements com.nostra13.universalimageloader.core.process.BitmapProcessor {

        @Override
        public Bitmap process(Bitmap bitmap) {
            int targetWidth = 150;
            int targetHeight = 150;

            return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
        }
    }

    /**
     * Looks up the thumbnail and title views once per inflated row so binding does not search
     * again.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView title;

        public VideoViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.imgThumbNail);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
