/*
 * Holds a list adapter for mod sections. Sections are appended with add or dropped with clear.
 * Each one is shown in a private Row with its name, in the language of StaticVars.LOCALE, and its
 * mod count, and the row reports taps with the position and the section.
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
import gcd.bint.StaticVars;
import gcd.bint.model.ModsSection;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;

public class ModsAdapters {

    public static class SubSections extends BaseAdapter {

        public interface Listener {
            void onClick(int position, ModsSection model);
        }

        private final Listener listener;
        private final ArrayList<ModsSection> sections = new ArrayList<>();

        public SubSections(Listener listener) {
            this.listener = listener;
        }

        public void add(ModsSection section) {
            sections.add(section);
        }

        /**
         * Unlike the other adapters in this package, an index past the end throws rather than
         * yielding null.
         */
        @Override
        public ModsSection getItem(int position) {
            return sections.get(position);
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        public void clear() {
            sections.clear();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup adapterView) {
            if (null==view) {
                view = new Row(adapterView.getContext());
            }
            ((Row) view).bind(i, getItem(i), listener);
            return view;
        }

        private final class Row extends LinearLayout {

            /**
             * Guards init so the layout is inflated into a row only once.
             */
            private boolean initialized;
            private AppTextView mName;
            private AppTextView mModsCount;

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
                if (initialized) {
                    return;
                }
                initialized = true;
                // attachToRoot is true, so the inflated views become children of this row and the
                // findViewById calls below find them.
                LayoutInflater.from(getContext()).inflate(R.layout.mods_tab_menu_item_sub_section_row, this, true);
                mName = findViewById(R.id.name);
                mModsCount = findViewById(R.id.mods_count);
            }

            private void bind(final int position, final ModsSection model, final Listener listener) {
                // The name is picked by the language code of StaticVars.LOCALE, for example "en"
                // for an English locale.
                mName.setText(model.getName(StaticVars.LOCALE.getLanguage()));
                // Converted to text so setText never gets a number, which it would treat as a
                // string resource id.
                mModsCount.setText(String.valueOf(model.getModsCount()));
                // A new listener is set on each bind, so a recycled row reports the position and
                // section it was last bound to.
                setOnClickListener(view -> listener.onClick(position, model));
            }

        }
    }

}
