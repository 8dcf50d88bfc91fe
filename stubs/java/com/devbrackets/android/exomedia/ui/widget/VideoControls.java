// Stand-in for ExoMedia 4.x (not served; see README): the controls overlay of the video view.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.widget.RelativeLayout;

public class VideoControls extends RelativeLayout {
    public VideoControls(Context context) {
        super(context);
    }
}
