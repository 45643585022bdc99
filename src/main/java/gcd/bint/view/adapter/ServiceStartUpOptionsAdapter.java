/*
 * Holds startup options for a ListView, rendered by ServiceStartUpOptionsRow. getView reuses rows
 * and passes the parent list, position, option and listener into the row's bind, which handles
 * clicks and info messages. The adapter also stores a selected position for callers; getView
 * itself does not read it. Adding, inserting and clearing do not notify the view.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import gcd.bint.model.ServiceStartUpOption;
import gcd.bint.view.ServiceStartUpOptionsRow;

import java.util.ArrayList;

public class ServiceStartUpOptionsAdapter extends BaseAdapter {
    public interface Listener {
        void onClick(int position, ServiceStartUpOption option);
        void info(String message);
    }

    /**
     * Defaults to 0, so the first option counts as selected until set.
     */
    private int selectedPosition;
    private final ArrayList<ServiceStartUpOption> modules = new ArrayList<>();
    private final Listener listener;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public ServiceStartUpOptionsAdapter(Listener listener) {
        this.listener = listener;
    }

    public void add(ServiceStartUpOption option) {
        modules.add(option);
    }

    /**
     * Shifts the option at that position and all later ones down by one.
     */
    public void add(int position, ServiceStartUpOption option) {
        modules.add(position, option);
    }

    @Override
    public ServiceStartUpOption getItem(int position) {
        // Positions at or past the end give null.
        return modules.size() > position ? modules.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    public void clear() {
        modules.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // bind casts the parent to ListView, so this adapter must only be attached to a ListView.
        if (convertView == null)
            convertView = new ServiceStartUpOptionsRow(parent.getContext());

        ((ServiceStartUpOptionsRow) convertView).bind((ListView) parent, position, this.getItem(position), this.listener);

        return convertView;
    }
}
