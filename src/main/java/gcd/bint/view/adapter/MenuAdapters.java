/*
 * Groups two list adapters, for settings and for instruction menus, that work the same way. Each
 * keeps its models in its own list filled by add, returns null for a position past the end, and in
 * getView reuses or creates the matching MenuRows view. It then binds that view with the parent
 * ListView, the position, the model and its listener. getItems returns the backing list itself, so
 * callers can read or change it directly.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import gcd.bint.model.MenuModels;
import gcd.bint.view.MenuRows;

import java.util.ArrayList;

public class MenuAdapters {

    public static class Setting extends BaseAdapter {

        public interface Listener {
            void onClick(int position, MenuModels.Setting model);
        }

        private final Listener listener;
        private final ArrayList<MenuModels.Setting> items = new ArrayList<>();

        public Setting(Listener listener) {
            this.listener = listener;
        }

        /**
         * The live list, not a copy; changes through it need notifyDataSetChanged before the
         * ListView shows them.
         */
        public ArrayList<MenuModels.Setting> getItems() {
            return items;
        }

        public void add(MenuModels.Setting model) {
            items.add(model);
        }

        @Override
        public MenuModels.Setting getItem(int i) {
            // An index at or past the size yields null rather than an exception.
            if (items.size() > i) {
                return items.get(i);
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
        public View getView(int position, View view, ViewGroup parent) {
            // The bind below casts the parent to ListView, so this adapter works only inside a
            // ListView.
            if (null==view) {
                view = new MenuRows.Setting(parent.getContext());
            }
            ((MenuRows.Setting) view).bind((ListView) parent, position, getItem(position), listener);
            return view;
        }
    }

    public static class Instruction extends BaseAdapter {

        public interface Listener {
            void onClick(int position, MenuModels.Instruction model);
        }

        private final Listener listener;
        private final ArrayList<MenuModels.Instruction> items = new ArrayList<>();

        public Instruction(Listener listener) {
            this.listener = listener;
        }

        /**
         * Same live list as in Setting, so edits made through it show in this adapter.
         */
        public ArrayList<MenuModels.Instruction> getItems() {
            return items;
        }

        public void add(MenuModels.Instruction menu) {
            items.add(menu);
        }

        @Override
        public MenuModels.Instruction getItem(int i) {
            if (items.size() > i) {
                return items.get(i);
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
        public View getView(int position, View view, ViewGroup parent) {
            // As in Setting, a recycled row is reused, and the parent must be a ListView for the
            // cast in the bind below.
            if (null==view) {
                view = new MenuRows.Instruction(parent.getContext());
            }
            ((MenuRows.Instruction) view).bind((ListView) parent, position, getItem(position), listener);
            return view;
        }
    }
}
