/*
 * Keeps a list of sections and shows them in rows inflated from the sub-section row layout.
 * getView reuses a row when one is passed in and hands it the position, the section and the click
 * listener.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import gcd.bint.R;
import gcd.bint.model.ModsSection;

import java.util.ArrayList;

public class ModsSectionsAdapter1 extends BaseAdapter {
    public interface Listener {
        void onClick(int position, ModsSection section);
    }

    private final ArrayList<ModsSection> sections = new ArrayList<>();
    private final Listener listener;

    public ModsSectionsAdapter1(Listener listener) {
        this.listener = listener;
    }
    public void add(ModsSection section) {
        sections.add(section);
    }

    @Override
    public ModsSection getItem(int position) {
        // Has no bounds check, so an out-of-range position throws.
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    public void clear() {
        sections.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = new Row(parent.getContext());

        ((Row) convertView).bind(position, this.getItem(position), this.listener);

        return convertView;
    }

    /**
     * Inner, non-static class, so each row keeps a reference to its adapter.
     */
    private final class Row extends LinearLayout {
        /**
         * Lets init run its inflate only once, even if it is called again after construction.
         */
        private boolean initialized;

        public Row(Context context) {
            this(context, null);
        }

        public Row(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Row(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            if (this.initialized)
                return;

            this.initialized = true;

            // Attaching to the root puts the inflated children directly inside this LinearLayout.
            LayoutInflater.from(getContext()).inflate(R.layout.mods_tab_menu_item_sub_section_row, this, true);
        }

        private void bind(int position, final ModsSection current, final Listener listener) {

        }
    }
}
