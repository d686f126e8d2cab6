package com.tormetor.videotomp3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.b.a.d;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.tormetor.videotomp3.R;
import com.tormetor.videotomp3.activity.VideoSelectActivity;
import com.tormetor.videotomp3.model.VideoItem;
import com.tormetor.videotomp3.util.DisplayUtils;

import java.util.List;

public class VideoAdapter extends RecyclerView.a_2 {

    private Context context;
    private List<VideoItem> videos;

    /**
     * The list reference is kept as given, so the adapter reads whatever the list holds at bind
     * time.
     */
    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int a() {
        return videos.size();
    }

    @Override
    public RecyclerView.w a(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void a(RecyclerView.w holder, int position) {
        bindVideoRow((VideoViewHolder) holder, position);
    }

    public void bindVideoRow(VideoViewHolder holder, final int position) {
        //the height of the thumbnail should equal to the width
        int deviceWidth = DisplayUtils.getScreenWidth(context);
        // Height is half the screen width, e.g. 1080 / 2 = 540 px. The requestLayout call is
        // needed because editing the existing params object alone does not trigger a new layout
        // pass.
        int itemWidth = deviceWidth / 2;
        holder.thumbnail.getLayoutParams().height = itemWidth;
        holder.thumbnail.requestLayout();

        //decode video image
        c_2 options = new c_2.a_2()
                .a(R.color.colorPrimary)
                .b(true)
                .a(true)
                .b(true)
                .c(true)
                .a(d.IN_SAMPLE_POWER_OF_2)
                .a(Bitmap.Config.ARGB_8888)
                .b(100)
                .a(new com.a.a.b.c.c())
                .a(new ScaleBitmapProcessor())
                .a(new com.a.a.b.c.c())
                .c();
        d_2.a().a(videos.get(position).uri.toString(), holder.thumbnail, options);

        // asign video title
        holder.title.setText(videos.get(position).title);

        // The listener captures the bind-time position. The context must be a VideoSelectActivity
        // or the cast throws ClassCastException on click.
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
     * Every decoded bitmap is scaled to a fixed 150x150 whatever its aspect ratio, so a 320x180
     * frame comes out stretched to 150x150. The false argument turns bitmap filtering off during
     * the scale.
     */
    class ScaleBitmapProcessor implements com.a.a.b.g.a_2 {

        @Override
        public Bitmap a(Bitmap bitmap) {
            int targetWidth = 150;
            int targetHeight = 150;

            return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
        }
    }

    /**
     * Looks up the row views once per holder so that rebinding does not repeat findViewById.
     */
    public class VideoViewHolder extends RecyclerView.w {

        ImageView thumbnail;
        TextView title;

        public VideoViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.imgThumbNail);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
