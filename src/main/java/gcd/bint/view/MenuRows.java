/*
 * Provides two row views for menu lists, one for setting items and one for instruction items, with
 * the same layout and behaviour. Each bind draws the row highlighted when its item is selected,
 * and otherwise transparent with grey text. A tap clears the selected flag on every item of the
 * list's adapter, selects the tapped item, asks the adapter to redraw and then reports the
 * position and the item to the listener. After a tap, only the tapped item is selected among the
 * adapter's items.
 */
package gcd.bint.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import gcd.bint.R;
import gcd.bint.model.MenuModels;
import gcd.bint.view.adapter.MenuAdapters;
import gcd.bint.widget.AppTextView;

public class MenuRows {

    public static class Setting extends LinearLayout {

        private MenuAdapters.Setting adapter;

        private final AppTextView name;

        public Setting(Context Context) {
            this(Context, null);
        }

        public Setting(Context Context, AttributeSet AttributeSet) {
            this(Context, AttributeSet, 0);
        }

        public Setting(Context Context, AttributeSet AttributeSet, int DefStyle) {
            super(Context, AttributeSet, DefStyle);
            LayoutInflater.from(getContext()).inflate(R.layout.instructions_menu_row, this, true);
            name = findViewById(R.id.name);
        }

        public void bind(ListView ListView, final int itemPosition, final MenuModels.Setting item, MenuAdapters.Setting.Listener listener) {
            // The ListView's adapter must be a MenuAdapters.Setting or the cast throws; it is kept
            // so the click handler can reach every item.
            adapter = (MenuAdapters.Setting) ListView.getAdapter();
            name.setText(getResources().getString(item.getName()));
            if (item.isSelected()) {
                // Selected look is a translucent background with white text; the else branch
                // resets both, so a row bound again after deselection loses its highlight.
                setBackgroundColor(Color.parseColor("#9948647C"));
                name.setTextColor(Color.WHITE);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
                name.setTextColor(Color.parseColor("#CECECE"));
            }
            // Replaces any earlier click listener, so a row that is bound again reports its newest
            // position and item.
            setOnClickListener(view -> {
                for (MenuModels.Setting x : adapter.getItems()) {
                    x.setSelected(false);
                }
                item.setSelected(true);
                // Redraws the list before the listener runs, so the old highlight is gone by then.
                adapter.notifyDataSetChanged();
                listener.onClick(itemPosition, item);
            });
        }
    }

    public static class Instruction extends LinearLayout {

        private MenuAdapters.Instruction adapter;

        private final AppTextView name;

        public Instruction(Context Context) {
            this(Context, null);
        }

        public Instruction(Context Context, AttributeSet AttributeSet) {
            this(Context, AttributeSet, 0);
        }

        public Instruction(Context Context, AttributeSet AttributeSet, int DefStyle) {
            super(Context, AttributeSet, DefStyle);
            LayoutInflater.from(getContext()).inflate(R.layout.instructions_menu_row, this, true);
            name = findViewById(R.id.name);
        }

        /**
         * Same steps as Setting.bind but for instruction items; the list's adapter must be a
         * MenuAdapters.Instruction.
         */
        public void bind(ListView ListView, final int itemPosition, final MenuModels.Instruction item, MenuAdapters.Instruction.Listener listener) {
            adapter = (MenuAdapters.Instruction) ListView.getAdapter();
            name.setText(getResources().getString(item.getName()));
            if (item.isSelected()) {
                setBackgroundColor(Color.parseColor("#9948647C"));
                name.setTextColor(Color.WHITE);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
                name.setTextColor(Color.parseColor("#CECECE"));
            }
            setOnClickListener(view -> {
                for (MenuModels.Instruction x : adapter.getItems()) {
                    x.setSelected(false);
                }
                item.setSelected(true);
                adapter.notifyDataSetChanged();
                listener.onClick(itemPosition, item);
            });
        }
    }
}
