/*
 * Turns a list of ChannelEntry objects into rows of channel_list_item. Each row shows the title,
 * the EPG start text, a progress bar for how far the current programme has run, and up to three
 * images loaded through the app-wide Volley ImageLoader. The list is kept by reference as given to
 * the constructor, so getCount and getView read whatever it holds at call time. Rows are reused
 * when the list view passes back a convertView.
 */
package com.quaroza.mojatv;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.ChannelEntry;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Taken from AppController when the adapter is built; getView fetches it again if it is still
     * null, so rows always load through the shared loader.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private LayoutInflater inflater;
    private List<ChannelEntry> channels;

    private int selected = 0;


    public ChannelListAdapter(Activity activity, List<ChannelEntry> channels) {
        this.activity = activity;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int location) {
        return channels.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so an id follows the slot rather than the channel
        // when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is looked up on the first getView call and kept for every later row.
        if (inflater == null) inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row already holds its child views, so only a missing one is inflated; the
        // lookups below work on either.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.channel_list_item, null);
        }
        if (imageLoader == null) imageLoader = AppController.getInstance().getImageLoader();
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            FeedImageView feedImageView = (FeedImageView) convertView.findViewById(R.id.feedImage1);
            NetworkImageView catImageView = (NetworkImageView) convertView
                    .findViewById(R.id.catlabel);
            NetworkImageView playpauseImageView = (NetworkImageView) convertView
                    .findViewById(R.id.playpause_btn);

            // getting channel data for the row
            ChannelEntry channel = channels.get(position);
            // EPG duration and remaining time arrive as numeric strings, and progress is the
            // elapsed part: duration "60" with remain "15" gives max 60 and progress 45. A value
            // that is not an integer makes Integer.parseInt throw NumberFormatException out of
            // getView.
            progressBar.setMax(Integer.parseInt(channel.getEpgDuration()));
            progressBar.setProgress(Integer.parseInt(channel.getEpgDuration())-Integer.parseInt(channel.getEpgRemain()));

            name.setText(channel.getTitle());

            date.setText(channel.getEpgStart());

            // With no icon URL the image is set to GONE so it takes no space in the row.
            if (channel.getIconUrl()!= null) {
                feedImageView.setImageUrl(channel.getIconUrl(), imageLoader);
                feedImageView.setVisibility(View.VISIBLE);
                feedImageView
                        .setResponseObserver(new FeedImageView.ImageLoadObserver() {
                            @Override
                            public void onLoadError() {
                            }

                            @Override
                            public void onLoadSuccess() {
                            }
                        });
            } else {
                feedImageView.setVisibility(View.GONE);
            }

            // The play URL feeds the catlabel view and, below, the profile URL feeds the
            // playpause_btn view; each is loaded and made visible only when its URL is non-null.
            if (channel.getPlayUrl() != null) {
                catImageView.setImageUrl(channel.getPlayUrl(), imageLoader);
                catImageView.setVisibility(View.VISIBLE);
            }


            if (channel.getProfileUrl() != null) {
                playpauseImageView.setImageUrl(channel.getProfileUrl(), imageLoader);
                playpauseImageView.setVisibility(View.VISIBLE);
            }


        return convertView;
    }

}
