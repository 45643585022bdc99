/*
 * Backs a list of tip rows: models are appended with add, and getView reuses a passed-in row or
 * creates a new one, then binds it to the model at that index.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gcd.bint.model.AddonsModulesTipsModel;
import gcd.bint.view.AddonsModulesTipsRow;

import java.util.ArrayList;

public class AddonsModulesTipsAdapter extends BaseAdapter {

    private final ArrayList<AddonsModulesTipsModel> items = new ArrayList<>();

    public void add(AddonsModulesTipsModel model) {
        items.add(model);
    }

    @Override
    public AddonsModulesTipsModel getItem(int position) {
        // An index past the end yields null, and that null is what getView passes on to bind.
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
    public View getView(int index, View view, ViewGroup parent) {
        if (null==view) {
            view = new AddonsModulesTipsRow(parent.getContext());
        }
        ((AddonsModulesTipsRow) view).bind(getItem(index));
        return view;
    }
}
