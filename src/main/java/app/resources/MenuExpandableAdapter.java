/*
 * Drives a two-level menu from a list of group titles and a map from each title to its child
 * labels. Child lookups go through the title, so groups and the map's keys must match; a group
 * whose title is missing from the map makes getChild and getChildrenCount throw a
 * NullPointerException. Group rows get a fixed icon per position, and ids are just the positions.
 */
package app.resources;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroza.mojatv.R;

import java.util.HashMap;
import java.util.List;

public class MenuExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<String>> children;

    public MenuExpandableAdapter(Context context, List<String> groups,
                                 HashMap<String, List<String>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Two groups with the same title share one child list.
        return this.children.get(this.groups.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // Reuses a recycled child row when given one; only its text is updated.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.menu_list, null);
        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.text1);
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns the size of the list mapped to the group's title; an empty list gives a group
        // that expands to nothing.
        return this.children.get(this.groups.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_group, null);
        }

        // Default icon, kept for position 0 and for positions past 4.
        int img = R.drawable.ic_live_tv_black_36dp;
        // Positions 0 to 4 each inflate a fresh list_group view, discarding convertView, and
        // choose an icon; any later position keeps the recycled view and the icon set above.
        switch (groupPosition) {
            case 0:
                convertView = inflater.inflate(R.layout.list_group, null);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.list_group, null);
                img = R.drawable.ic_movies_black_36dp;
                break;
            case 2:
                convertView = inflater.inflate(R.layout.list_group, null);
                img = R.drawable.ic_panorama_black_36dp;
                break;
            case 3:
                convertView = inflater.inflate(R.layout.list_group, null);
                img = R.drawable.ic_radio_black_36dp;
                break;
            case 4:
                convertView = inflater.inflate(R.layout.list_group, null);
                img = R.drawable.ic_settings_black_36dp;
                break;
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // Typeface and text are applied each time because the view may be fresh or recycled.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        ImageView icon = (ImageView) convertView
                .findViewById(R.id.imageView);
                icon.setImageResource(img);

        return convertView;
    }

    /**
     * False, since ids are positions and change if groups or children are reordered.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child row can be selected, so the list reports clicks on all of them.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
