// Stand-in for ExoMedia 4.x (not served; see README): how the video is scaled in its view.
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    NONE
}
