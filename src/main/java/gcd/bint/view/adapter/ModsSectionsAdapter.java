/*
 * Shows a flat list of mod sections where each row reports its direct sub-section count and a mod
 * total summed down through every level of sub-sections. The total comes from a multimap keyed by
 * parent section id. getView reuses or creates a Row and hands it the adapter itself, the multimap
 * and the listener. A row click clears the selected flag on every item, marks the clicked section,
 * redraws the list and then reports the click to the listener. The flag set by select decides
 * whether sections with no children and no mods stay clickable.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.gridlayout.widget.GridLayout;

import com.google.common.collect.HashMultimap;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ModsSection;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.Set;

public class ModsSectionsAdapter extends BaseAdapter {
    private final ArrayList<ModsSection> items = new ArrayList<>();
    private final Listener listener;

    public ArrayList<ModsSection> getItems() {
        return items;
    }

    private final HashMultimap<Integer, ModsSection> sections;

    public ModsSectionsAdapter(HashMultimap<Integer, ModsSection> sections, Listener listener) {
        this.sections = sections;
        this.listener = listener;
    }

    public interface Listener {
        void onClick(int position, ModsSection section);
    }

    public void select(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public void add(ModsSection model) {
        items.add(model);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public ModsSection getItem(int position) {
        // Positions at or past the end give null instead of throwing.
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
        if (convertView == null)
            convertView = new ModsSectionsAdapter.Row(parent.getContext());

        ((ModsSectionsAdapter.Row) convertView).bind(this, sections, position, this.getItem(position), this.listener);

        return convertView;
    }

    public static class Row extends GridLayout {

        private final AppTextView
                name, info;

        public Row(Context context) {
            this(context, null);
        }

        public Row(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Row(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            LayoutInflater.from(getContext()).inflate(R.layout.mods_section_row, this, true);

            name = findViewById(R.id.name);
            info = findViewById(R.id.info);
        }

        /**
         * Rows are recycled, so bind must reset this field from the section's own count before the
         * recursive sum adds to it.
         */
        private int modsCount;

        public void bind(ModsSectionsAdapter self, HashMultimap<Integer, ModsSection> sections, final int position, final ModsSection current, final ModsSectionsAdapter.Listener listener) {
            // Guava's multimap get returns an empty set for an id with no children, so ss is never
            // null here.
            Set<ModsSection> ss = sections.get(current.getId());
            modsCount = current.getModsCount();
            // Adds every descendant's count, depth-first. Example: own 2, children A(3) and B(1),
            // A has child C(4), giving 2 + 3 + 4 + 1 = 10.
            modsCount(sections, ss);

            // A section counts as empty only when it has no direct children and the recursive
            // total is zero.
            boolean sectionIsEmpty = ss.size() == 0 && modsCount == 0;
            name.setText(current.getName(StaticVars.LOCALE.getLanguage()));

            info.setText(String.format(getResources().getString(R.string.mods_section_row_info), ss.size(), modsCount));

            // Outside select mode, empty sections are dimmed and lose their click handler.
            if (!self.isSelect && sectionIsEmpty) {
                this.setAlpha(.5f);
                this.setOnClickListener(null);
            } else {
                if (current.isSelected()) {
                    this.setBackgroundColor(Color.parseColor("#9948647C"));
                    this.name.setTextColor(Color.WHITE);
                } else {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    this.name.setTextColor(Color.parseColor("#CECECE"));
                }
                // Alpha is restored because a recycled row may have been dimmed on an earlier
                // bind.
                this.setAlpha(1.0f);
                this.setOnClickListener(view -> {
                    // Clearing every flag first keeps at most one section selected.
                    for (ModsSection s : self.getItems()) {
                        s.setSelected(false);
                    }
                    current.setSelected(true);
                    self.notifyDataSetChanged();
                    listener.onClick(position, current);
                });
            }
        }

        /**
         * Walks the children of each child in turn, adding into the shared modsCount field.
         */
        private void modsCount(HashMultimap<Integer, ModsSection> sections, Set<ModsSection> ss) {
            for (ModsSection section : ss) {
                modsCount += section.getModsCount();
                if (sections.containsKey(section.getId()))
                    modsCount(sections, sections.get(section.getId()));
            }
        }
    }

    /**
     * Starts false, so empty sections are dimmed until select(true) is called.
     */
    private boolean isSelect;
}
