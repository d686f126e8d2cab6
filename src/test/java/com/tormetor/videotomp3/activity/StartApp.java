/*
 * Feeds a folder of videos through the real select screen and records what it shows, as a single
 * runnable test with no assertions; its output goes to standard output and to a PNG file.
 */
package com.tormetor.videotomp3.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormetor.videotomp3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.tormetor.videotomp3.activity.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the device's stand-in here, on the video files of the folder
 * given as -Dvideos (see README): it adds a media row for each file, launches the launcher, prints
 * the rows that the select screen shows and saves the screen as target/select_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        registerMedia();
        // listFiles returns null when the property names no readable folder, and the sort then
        // throws.
        File[] files = new File(System.getProperty("videos")).listFiles();
        // Sorting by name fixes the order in which rows are added.
        Arrays.sort(files);
        for (File file : files) {
            addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file.getAbsolutePath(), 0);
        }
        VideoSelectActivity select = openSelectScreen(Robolectric.buildActivity(MainActivity.class).setup().get());

        View screen = select.getWindow().getDecorView();
        // Drawing the decor view into a bitmap gives real pixels only because the class runs in
        // native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/select_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a tap on each thumbnail gives the path that the screen hands back
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // The adapter check covers a screen that never set one; each tap replaces the screen's
        // result intent, so the path is read right after its own tap.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            row.findViewById(R.id.imgThumbNail).performClick();
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.txtTitle)).getText()
                    + "  " + shadowOf(select).getResultIntent().getStringExtra("selectedVideoPath"));
        }
        System.out.println("screen saved to target/select_screen.png");
    }
}
