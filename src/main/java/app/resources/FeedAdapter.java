/*
 * Adapts a list of ChannelEntry items to feed_item rows, showing name, EPG start time, status
 * text, logo and thumbnail. Each row is restyled from the entry's timeshift flag, its date and
 * start time against the device clock, and its now value. The checks run in that order, so a
 * background set by a later check replaces one set by an earlier check.
 */
package app.resources;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quaroza.mojatv.AppController;
import com.quaroza.mojatv.R;
import com.quaroza.mojatv.utils.ExpandableTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FeedAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<ChannelEntry> entries;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    int liveFlag = 0;
    private int lastPosition = 0;

    public FeedAdapter(Activity activity, List<ChannelEntry> channelEntries) {
        this.activity = activity;
        this.entries = channelEntries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int location) {
        return entries.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflater and image loader are fetched lazily on the first row and kept for the rest.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.feed_item, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        LinearLayout holder = (LinearLayout) convertView.findViewById(R.id.holder);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView statusMsg = (ExpandableTextView) convertView.findViewById(R.id.txtStatusMsg);
        TextView timeStamp = (TextView) convertView.findViewById(R.id.date);
        NetworkImageView thumbPic = (NetworkImageView) convertView.findViewById(R.id.thumbPic);
        NetworkImageView profilePic = (NetworkImageView) convertView.findViewById(R.id.logoProfilePic);

        ChannelEntry channel = entries.get(position);
        String timeshift = channel.getTimeshift();
        int now = channel.getNow();
        // Both formats use the device's default time zone: d is day then month in four digits and
        // t is hours then minutes, for example 1945 at a quarter to eight in the evening.
        SimpleDateFormat date = new SimpleDateFormat("ddMM");
        SimpleDateFormat time = new SimpleDateFormat("HHmm");
        String d = date.format(new Date());
        String t = time.format(new Date());
        String eventDate = channel.getDate();
        String start = channel.getStart();
        start = start.replace(":","");
        ProgressBar progressbar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        String epgStart = channel.getEpgStart();
        timeStamp.setText(epgStart);
        name.setText(channel.getName());
        // Defaults are set on every call because a recycled convertView may still carry another
        // entry's highlight, visible progress bar or white text.
        holder.setBackgroundResource(R.drawable.bg_parent_rounded_corner);
        progressbar.setVisibility(View.INVISIBLE);
        timeStamp.setTextColor(Color.BLACK);

        // equals is called on the field, so a null timeshift throws here.
        if (timeshift.equals("1")){
            holder.setBackgroundResource(R.drawable.bg_parent_rounded_now_5);

        }

        if (d.equals(eventDate)){
            // Compares clock times as plain numbers: a start of "20:30" gives 2030, which is at
            // least a current 1945, so the entry is marked 2.
            if(Integer.parseInt(start) >= Integer.parseInt(t)){
                // Stored on the entry; the local value read above stays unchanged
                channel.setNow(2);
            }
            liveFlag=1;
        }
        // Set time of program
        if (now == 1) {
            holder.setBackgroundResource(R.drawable.bg_parent_rounded_now_4);
            progressbar.setVisibility(View.VISIBLE);
            timeStamp.setTextColor(Color.WHITE);
            liveFlag=1;
            // Example: duration 60 and remain 15 give a bar of 45 out of 60; both strings must
            // parse as integers or a NumberFormatException is thrown.
            progressbar.setMax(Integer.parseInt(channel.getEpgDuration()));
            progressbar.setProgress(Integer.parseInt(channel.getEpgDuration()) - Integer.parseInt(channel.getEpgRemain()));
        }

        // Replaces the background set by the timeshift check, so an entry with now 2 never shows
        // that highlight.
        if (now == 2) {
            holder.setBackgroundResource(R.drawable.bg_parent_rounded_corner);
        }

        // Chcek for empty status message
        if (!TextUtils.isEmpty(channel.getStatus())) {
            statusMsg.setText(channel.getStatus());
            statusMsg.setVisibility(View.VISIBLE);
        } else {
            // status is empty, remove from view
            statusMsg.setVisibility(View.GONE);
        }

            // Both image URLs are set on every bind so recycled rows swap to this entry's images.
            profilePic.setImageUrl(channel.getLogoUrl(), imageLoader);
            thumbPic.setImageUrl(channel.getThumbUrl(), imageLoader);
            lastPosition = position;
        return convertView;

    }
}
