/*
 * Lists ModsLogModel entries in a RecyclerView using the mods_dev_log_row layout. Each ViewHolder
 * colours a side strip from the entry's decor number and shows the localized HTML message, the
 * nickname and the formatted date. Clicks on entries with a positive item id go to the Listener
 * given to the constructor. add and clear do not notify the view, so the caller must call the
 * adapter's notify methods.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.DateFormat;
import gcd.bint.model.ModsLogModel;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import timber.log.Timber;

public class ModsLogAdapter extends RecyclerView.Adapter<ModsLogAdapter.ViewHolder> {
    private final ArrayList<ModsLogModel> list = new ArrayList<>();
    private Context context;
    private Listener listener;

    public ModsLogAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void add(ModsLogModel model) {
        list.add(model);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..size-1.
     */
    public ModsLogModel getItem(int position) {
        return list.get(position);
    }

    public void clear() {
        list.clear();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mods_dev_log_row, parent, false), viewType);
    }

    /**
     * Payloads are ignored; the base implementation forwards to the two-argument version, which
     * rebinds the whole row.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, position, payloads);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Hands the adapter's listener to the row, where the click lambda captures it.
        viewHolder.bind(position, listener);
    }

    public interface Listener {
        void click(ModsLogModel model);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final int position;
        private final View decor;
        private final AppTextView message;
        private final AppTextView nickname;
        private final AppTextView created_at;
        private ModsLogModel model;
        private Call call;

        private ViewHolder(View view, int position) {
            super(view);
            this.position = position;

            decor = itemView.findViewById(R.id.decor);
            message = itemView.findViewById(R.id.message);
            nickname = itemView.findViewById(R.id.nickname);
            created_at = itemView.findViewById(R.id.created_at);
        }

        private void bind(int position, Listener listener) {
            try {
                this.model = getItem(position);

                // Colour of the side strip depends on the log entry's decor type
                int color;
                // Values 1 to 5 each pick a colour; anything else, including 0 and negatives,
                // shows gray_light.
                switch (model.getDecor()) {
                    case 1:
                        color = R.color.purple;
                        break;
                    case 2:
                        color = R.color.turquoise;
                        break;
                    case 3:
                        color = R.color.green;
                        break;
                    case 4:
                        color = R.color.accent;
                        break;
                    case 5:
                        color = R.color.red;
                        break;
                    default:
                        color = R.color.gray_light;
                        break;
                }
                // The switch picks only a resource id; getColor turns it into the colour value the
                // strip uses.
                decor.setBackgroundColor(context.getResources().getColor(color));
                // The message is picked by the current locale language and turned from HTML markup
                // into styled text.
                message.setText(Converter.fromHtml(model.getMessage(StaticVars.LOCALE.getLanguage())));
                nickname.setText(model.getNickname());
                created_at.setText(Common.date(model.getCreatedAt(), DateFormat.DD_MM_YYYY_HH_MM));

                // A click listener is attached only for entries whose item id is positive, and it
                // passes the whole model to the listener. A reused row of another entry loses it.
                if (model.getItemId() > 0) {
                    itemView.setOnClickListener(view -> {
                        // model is the holder's field, read when the click happens, so the click
                        // passes the entry the row shows at that moment.
                        listener.click(model);
                    });
                } else {
                    itemView.setOnClickListener(null);
                }
            } catch (Exception e) {
                // After a failure the row keeps what the previous bind left, including its click
                // listener.
                Timber.e(e);
            }
        }
    }
}
