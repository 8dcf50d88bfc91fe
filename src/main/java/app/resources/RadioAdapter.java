/*
 * Adapts ChannelEntry items to radio_list_item rows showing the entry's title and a network-loaded
 * button image. Rows are recycled, with the inflater and image loader fetched once and kept.
 */
package app.resources;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quaroza.mojatv.AppController;
import com.quaroza.mojatv.R;

import java.util.List;

public class RadioAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<ChannelEntry> items;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private int offset = 0;

    public RadioAdapter(Activity activity, List<ChannelEntry> feedItems) {
        this.activity = activity;
        this.items = feedItems;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is inflated only when the list supplies no recycled row; a recycled one
        // keeps its old text and image until they are set below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.radio_list_item, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        TextView name = (TextView) convertView.findViewById(R.id.name);
        // The play or pause control is a NetworkImageView, so its picture is fetched by URL
        // through the shared image loader.
        NetworkImageView playpause = (NetworkImageView) convertView.findViewById(R.id.playpause_btn);

        // position must lie within items, or the list's get throws.
        ChannelEntry item = items.get(position);

        // Text comes from title, not name as in the other adapters.
        name.setText(item.getTitle());


            // The image shows only when profileUrl is non-null, so a recycled row shows no
            // other entry's image.
            if(item.getProfileUrl() != null) {
                // Loads playUrl as the image; an entry must have profileUrl set for this button to
                // show at all.
                playpause.setImageUrl(item.getPlayUrl(), imageLoader);
                playpause.setVisibility(View.VISIBLE);
            } else {
                playpause.setVisibility(View.GONE);
            }

        return convertView;
    }
}
