/*
 * Groups overlay list adapters in nested static classes that mirror the Overlay view classes. The
 * chat text Row adapter keeps at most five messages, newest first, and notifies the list after
 * every change. Each list row is an Overlay.Chat.Text.List.Row bound to one message.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gcd.bint.model.OverlayModels;
import gcd.bint.view.Overlay;

import java.util.ArrayList;

public class OverlayAdapters {
    final public static class Chat {
        final public static class Text {
            final public static class Row extends BaseAdapter {
                private final ArrayList<OverlayModels.Chat.Text> messages = new ArrayList<>();

                public ArrayList<OverlayModels.Chat.Text> getMessages() {
                    return messages;
                }

                public void add(OverlayModels.Chat.Text message) {
                    // Caps the list at five. Example: [e, d, c, b, a] plus f drops a at index 4
                    // and gives [f, e, d, c, b].
                    if (messages.size() == 5)
                        messages.remove(4);

                    messages.add(0, message);

                    _notify();
                }

                public void remove(int index) {
                    // An index at or past the size is ignored and does not notify.
                    if (messages.size() >= index + 1) {
                        messages.remove(index);
                        _notify();
                    }
                }

                private void _notify() {
                    notifyDataSetChanged();
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public int getCount() {
                    return messages.size();
                }

                @Override
                public Object getItem(int position) {
                    return messages.get(position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the recycled row when there is one, otherwise builds a new one.
                    if (convertView == null)
                        convertView = new Overlay.Chat.Text.List.Row(parent.getContext());

                    ((Overlay.Chat.Text.List.Row) convertView).bind(messages.get(position));
                    return convertView;
                }
            }
        }
    }
}
