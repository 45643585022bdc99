/*
 * Backs a ListView of add-on module rows. Callers fill the list with add and clear it with clear.
 * getView reuses or builds an AddonsModulesRowView and gives it the parent list, the position, the
 * model and the shared listener, so the row can report clicks, long clicks, settings and info
 * requests. The selected position is only stored here for callers to read back; nothing in this
 * adapter reads it when drawing rows.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import gcd.bint.model.AddonsModuleModel;
import gcd.bint.view.AddonsModulesRowView;

import java.util.ArrayList;

public class AddonsModulesAdapter extends BaseAdapter {

    public interface Listener {
        void onClick(int position, AddonsModuleModel module);
        void onLongClick(int position, AddonsModuleModel module);
        void settings(String packageName);
        void info(String module);
    }

    private final Listener listener;
    private final ArrayList<AddonsModuleModel> modules = new ArrayList<>();
    private int selectedPosition;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public AddonsModulesAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the backing list itself, not a copy, so changes made through it show in the adapter.
     * As with add and clear, notifyDataSetChanged is needed before the ListView redraws.
     */
    public ArrayList<AddonsModuleModel> getModules() {
        return modules;
    }

    public void add(AddonsModuleModel module) {
        modules.add(module);
    }

    public void add(int position, AddonsModuleModel module) {
        modules.add(position, module);
    }

    @Override
    public AddonsModuleModel getItem(int i) {
        // An index at or past the size gives null instead of an exception.
        if (modules.size() > i) {
            return modules.get(i);
        }
        return null;
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    public void clear() {
        modules.clear();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is built only when the ListView passes no recycled view. Either way the row is
        // bound again below, and the cast assumes the parent is a ListView.
        if (null==view) {
            view = new AddonsModulesRowView(viewGroup.getContext());
        }
        ((AddonsModulesRowView) view).bind((ListView) viewGroup, position, getItem(position), listener);
        return view;
    }
}
