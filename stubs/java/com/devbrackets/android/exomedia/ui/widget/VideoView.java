// Stand-in for ExoMedia 4.x's VideoView (not served; 5.0.0 has another API; see README). A renderer
// is not rebuilt here: the view keeps the URI, DRM callback, preview image, play state and position
// it is given, and tells the prepared listener when a URI is set.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

public class VideoView extends RelativeLayout {
    private final VideoControls videoControls;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private MediaDrmCallback drmCallback;
    private Uri videoUri;
    private ScaleType scaleType;
    private boolean playing;
    private long position;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoControls = new VideoControls(context);
        addView(videoControls);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setDrmCallback(MediaDrmCallback drmCallback) {
        this.drmCallback = drmCallback;
    }

    /**
     * In this stub the prepared listener runs at once inside this call, unlike ExoMedia, which
     * calls it later once the player has prepared the media.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        position = 0;
        playing = false;
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    /**
     * This stub sets the view's background, unlike ExoMedia, which shows the drawable in a
     * separate preview image view.
     */
    public void setPreviewImage(Drawable drawable) {
        setBackground(drawable);
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void start() {
        playing = videoUri != null;
    }

    public void pause() {
        playing = false;
    }

    public void stopPlayback() {
        playing = false;
    }

    public void release() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long milliseconds) {
        position = milliseconds;
    }

    public void setPositionOffset(long offset) {
        position = offset;
    }

    public long getCurrentPosition() {
        return position;
    }
}
