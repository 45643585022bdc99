/*
 * Lists video records newest first and builds each row as a VideoRecordRowView. The row receives
 * the position, record and listener, and handles click and delete through it. Adding does not
 * notify the view.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gcd.bint.model.VideoRecordModel;
import gcd.bint.view.VideoRecordRowView;

import java.util.ArrayList;

public class VideoRecordsAdapter extends BaseAdapter {
    private final ArrayList<VideoRecordModel> items = new ArrayList<>();
    private final Listener listener;

    public ArrayList<VideoRecordModel> getItems() {
        return items;
    }

    public interface Listener {
        void onClick(int position, VideoRecordModel item);
        void onDelete(int position, VideoRecordModel item);
    }

    public VideoRecordsAdapter(Listener listener) {
        this.listener = listener;
    }

    public void add(VideoRecordModel item) {
        // Inserting at index 0 puts the latest record on top and shifts every existing position
        // down by one.
        items.add(0, item);
    }

    @Override
    public VideoRecordModel getItem(int position) {
        // Positions at or past the end give null.
        return items.size() > position ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one.
        if (convertView == null)
            convertView = new VideoRecordRowView(parent.getContext());

        ((VideoRecordRowView) convertView).bind(position, this.getItem(position), this.listener);

        return convertView;
    }
}
