// Stand-in for ExoMedia 4.x (not served; see README): told when the video view has its media.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
