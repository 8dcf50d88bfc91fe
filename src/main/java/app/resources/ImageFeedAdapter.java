/*
 * Adapts ChannelEntry items to image_feed_item rows with name, timestamp, status text, profile
 * picture and thumbnail. The entry's type picks one of five highlight backgrounds, but that
 * highlight is drawn only for entries whose now value is 1; every other row, whatever its type,
 * gets the plain rounded background.
 */
package app.resources;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quaroza.mojatv.AppController;
import com.quaroza.mojatv.FeedImageView;
import com.quaroza.mojatv.R;

import java.util.List;

public class ImageFeedAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<ChannelEntry> items;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public ImageFeedAdapter(Activity activity, List<ChannelEntry> feedItems) {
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

        // The inflater and image loader are obtained once and reused; convertView is inflated only
        // when no recycled row is supplied.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.image_feed_item, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();


        // Views are looked up by id on each call, with no holder cache, so the layout must define
        // every one of these ids.
        LinearLayout holder = (LinearLayout) convertView.findViewById(R.id.holder);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView timestamp = (TextView) convertView
                .findViewById(R.id.timestamp);
        TextView statusMsg = (TextView) convertView
                .findViewById(R.id.txtStatusMsg);
        NetworkImageView thumbPic = (NetworkImageView) convertView
                .findViewById(R.id.thumbPic);
        NetworkImageView profilePic = (NetworkImageView) convertView
                .findViewById(R.id.logoProfilePic);
        FeedImageView feedImageView = (FeedImageView) convertView
                .findViewById(R.id.feedImage1);

        ChannelEntry item = items.get(position);

        name.setText(item.getName());

        int type = item.getType();
        // Local names for the five highlight drawables, matched to type 1 to 5 below.
        int prizemlje = R.drawable.bg_parent_rounded_now_1;
        int app = R.drawable.bg_parent_rounded_now_2;
        int cable = R.drawable.bg_parent_rounded_now_3;
        int free = R.drawable.bg_parent_rounded_now_4;
        int all = R.drawable.bg_parent_rounded_now_5;

        int background;
            // Example: type 3 selects bg_parent_rounded_now_3; type 0 or 6 falls to the plain
            // background, so nothing differs from a non-live row.
            switch (type) {
                case 1:
                    background = prizemlje;
                    break;
                case 2:
                    background = app;
                    break;
                case 3:
                    background = cable;
                    break;
                case 4:
                    background = free;
                    break;
                case 5:
                    background = all;
                    break;
                default:
                    background = R.drawable.bg_parent_rounded_corner;
            }

        // Set program now or not
        if (item.getNow()==1){
            // The background is set in both branches so a recycled row never keeps the previous
            // entry's highlight.
            holder.setBackgroundResource(background);
        } else {
            holder.setBackgroundResource(R.drawable.bg_parent_rounded_corner);
        }

        // Uses the raw timestamp string, not the EPG start time shown by FeedAdapter.
        timestamp.setText(item.getTimestamp());

        // Chcek for empty status message
        if (!TextUtils.isEmpty(item.getStatus())) {
            statusMsg.setText(item.getStatus());
            statusMsg.setVisibility(View.VISIBLE);
        } else {
            // status is empty, remove from view
            statusMsg.setVisibility(View.GONE);
        }

        // The profile image comes from profileUrl here, whereas FeedAdapter uses logoUrl for the
        // same view id; both images are set on every bind to replace those of a recycled row.
        profilePic.setImageUrl(item.getProfileUrl(), imageLoader);
        thumbPic.setImageUrl(item.getThumbUrl(), imageLoader);

        return convertView;
    }
}
