// Stand-in for ExoMedia 4.x (not served; see README): told when playback fails.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
