/*
 * A button that shows one of two states, each a word on a solid background; callers switch it with
 * showPlay and showPause, and it starts in the play state.
 */
package com.tormetor.videotomp3;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The play/pause button. Each state is a plain placeholder: a solid colour with its word.
 */
public class MaterialPlayPauseButton extends Button {

    public MaterialPlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        showPlay();
    }

    public void showPlay() {
        setText("Play");
        setBackgroundColor(Color.rgb(46, 125, 50));
    }

    public void showPause() {
        setText("Pause");
        setBackgroundColor(Color.rgb(198, 40, 40));
    }
}
