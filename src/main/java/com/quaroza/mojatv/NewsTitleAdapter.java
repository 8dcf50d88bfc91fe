/*
 * Turns a list of ChannelEntry items into rows of news_title_item. Each row shows a name, a date
 * string, an icon and a second image, both images loaded through the shared Volley ImageLoader.
 * The list passed in is kept by reference, and rows handed back by the list view are reused. Each
 * image view is set to GONE when its URL is null, so a recycled row does not keep the previous
 * item's picture.
 */
package com.quaroza.mojatv;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.resources.ChannelEntry;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class NewsTitleAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Comes from AppController at construction; getView fetches it again if it is null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private LayoutInflater inflater;
    private List<ChannelEntry> items;


    public NewsTitleAdapter(Activity activity, List<ChannelEntry> vodItems) {
        this.activity = activity;
        this.items = vodItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are tied to slots, not items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is resolved once, on the first row, and then reused.
        if (inflater == null) inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation happens only when the list view has no recycled row to offer.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_title_item, null);
        }
        if (imageLoader == null) imageLoader = AppController.getInstance().getImageLoader();
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            FeedImageView feedImageView = (FeedImageView) convertView.findViewById(R.id.feedImage1);
            NetworkImageView catImageView = (NetworkImageView) convertView
                    .findViewById(R.id.catlabel);

            // Text comes from getName and getDateString, not from the title and EPG fields that
            // the channel list uses.
            ChannelEntry channel = items.get(position);
            name.setText(channel.getName());

            date.setText(channel.getDateString());

            // The icon is loaded and shown when its URL exists, otherwise collapsed with GONE.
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

            // Both branches set visibility, so a reused row always matches the current item's play
            // URL.
            if (channel.getPlayUrl() != null) {
                catImageView.setImageUrl(channel.getPlayUrl(), imageLoader);
                catImageView.setVisibility(View.VISIBLE);
            } else {
                catImageView.setVisibility(View.GONE);
            }

        return convertView;
    }

}
