/*
 * Lists moderation menu entries with single selection and a required marker on each. Each Row
 * shows its entry's name, shows the marker when the entry is required and highlights it when
 * selected. A tap clears the selected flag on every model, selects its own, redraws the list and
 * then reports the tap. required(name, flag) updates the first entry with that name and then
 * always calls listener.required, and checkAll tells whether any entry is still marked required.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.R;
import gcd.bint.model.ModModerationMenuModel;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;

public class ModModerationMenuAdapter extends BaseAdapter {

    public interface Listener {
        void onClick(int position, ModModerationMenuModel menu);
        void required();
    }

    private final ArrayList<ModModerationMenuModel> items = new ArrayList<>();

    private final Listener listener;

    public ModModerationMenuAdapter(Listener listener) {
        this.listener = listener;
    }

    public ArrayList<ModModerationMenuModel> getItems() {
        return items;
    }

    public void add(ModModerationMenuModel menu) {
        items.add(menu);
    }

    /**
     * Only the first entry with a matching name changes. If none matches, nothing is redrawn, but
     * listener.required is still called.
     */
    public void required(String name, boolean required) {
        for (ModModerationMenuModel model : items) {
            if (model.getName().equals(name)) {
                model.setRequired(required);
                notifyDataSetChanged();
                break;
            }
        }
        listener.required();
    }

    /**
     * Returns true at the first required entry, and false for an empty list or when none is
     * required.
     */
    public boolean checkAll() {
        for (ModModerationMenuModel model : items) {
            if (model.isRequired()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ModModerationMenuModel getItem(int position) {
        if (items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Row.bind gets this adapter back from the ListView, so the parent must be a ListView
        // whose adapter is this one.
        if (null==view) {
            view = new Row(viewGroup.getContext());
        }
        ((Row) view).bind((ListView) viewGroup, position, getItem(position), listener);
        return view;
    }

    public static class Row extends ConstraintLayout {

        private final AppTextView name;
        private final View required;

        public Row(Context context) {
            this(context, null);
        }

        public Row(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Row(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            LayoutInflater.from(getContext()).inflate(R.layout.mod_moderation_menu_row, this, true);
            name = findViewById(R.id.name);
            required = findViewById(R.id.required);
        }

        public void bind(ListView list, int position, ModModerationMenuModel model, Listener listener) {
            // Taken from the list rather than passed in, so the click handler below clears
            // selection across every item of the adapter actually attached.
            final ModModerationMenuAdapter adapter = (ModModerationMenuAdapter)list.getAdapter();
            name.setText(model.getName());
            // INVISIBLE keeps the marker's space in the layout, unlike GONE.
            required.setVisibility(model.isRequired() ? View.VISIBLE : View.INVISIBLE);
            // Both branches set the background and the text colour, so a recycled row never keeps
            // another entry's highlight.
            if (model.isSelected()) {
                setBackgroundColor(Color.parseColor("#9948647C"));
                name.setTextColor(Color.WHITE);
            }
            else {
                setBackgroundColor(Color.TRANSPARENT);
                name.setTextColor(Color.parseColor("#CECECE"));
            }
            // Clearing every flag first keeps at most one entry selected. notifyDataSetChanged
            // makes the list bind its rows again, so the highlight moves before the listener hears
            // of the tap.
            setOnClickListener(view -> {
                for (ModModerationMenuModel menu : adapter.getItems()) {
                    menu.setSelected(false);
                }
                model.setSelected(true);
                adapter.notifyDataSetChanged();
                listener.onClick(position, model);
            });
        }
    }
}
