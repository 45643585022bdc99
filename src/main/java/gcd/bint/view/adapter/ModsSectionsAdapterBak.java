/*
 * A RecyclerView adapter that shows sections as a tree. Each row is indented by its level, shows a
 * decor image for nested levels, an icon loaded through ImageLoader, a localized name and a mod
 * count. The row at selectedPosition gets a highlighted background and its decor turns another 90
 * degrees. Sections can be added singly, inserted or added in bulk, and removed by parent id
 * prefix. Only removal notifies the view, so callers must notify after add, addAll, clear and
 * setSelectedPosition.
 */
package gcd.bint.view.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.imageloader.ImageLoader;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ModsSection;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class ModsSectionsAdapterBak extends RecyclerView.Adapter<ModsSectionsAdapterBak.ViewHolder> {

    /**
     * Non-static so bind can read the adapter's list, context and selected position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout content;
        private final AppCompatImageView decor;
        private final AppCompatImageView image;
        private final AppTextView name, mods_count;

        private ViewHolder(View v) {
            super(v);
            content = itemView.findViewById(R.id.content);
            decor = itemView.findViewById(R.id.decor);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            mods_count = itemView.findViewById(R.id.mods_count);
        }

        private void bind(int position) {
            ModsSection s = getItem(position);
            // Changes the existing layout params in place, which works because onCreateViewHolder
            // inflates with the RecyclerView as parent.
            RecyclerView.LayoutParams margin = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Levels 0 and 1 get no margin. Level 3 gets (3 - 1) * 30 = 60 dp, converted to
            // pixels.
            margin.setMarginStart(s.getLevel() > 1 ? Converter.dpToPx(context, (s.getLevel() - 1) * 30) : 0);
            Timber.d("Section >>> Name: %s, level: %d", s.getName(StaticVars.LOCALE.getLanguage()), s.getLevel());
            decor.setVisibility(s.getLevel() > 0 ? View.VISIBLE : View.GONE);
            if(s.getLevel() > 0)
                decor.setImageResource(s.isLastRowOnLevel() ? R.drawable.section_decor : R.drawable.section_decor);
            ImageLoader.with(context).from(s.getIcon()).load(image);
            name.setText(s.getName(StaticVars.LOCALE.getLanguage()));
            mods_count.setText(String.valueOf(s.getModsCount()));

            // -1 means no selection, so no row matches.
            if (selectedPosition >= 0 && selectedPosition == position) {
                content.setBackgroundResource(R.drawable.mods_section_content_selected);
                int color = Color.WHITE;
                name.setTextColor(color);
                mods_count.setTextColor(color);
                float current_rotation = decor.getRotation();
                // The target is the current rotation plus 90, so every rebind of the selected row
                // turns the decor a further quarter turn over one second.
                decor.animate()
                        .rotation(current_rotation + 90f)
                        .setDuration(1000L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Snaps to the exact target, then drops the listener so later
                                // animations on this view do not run it again.
                                decor.setRotation(current_rotation + 90f);
                                decor.animate().setListener(null);
                            }
                        });

            } else {
                // Recycled holders may have been selected before, so the background and text
                // colors are reset here.
                content.setBackgroundColor(Color.TRANSPARENT);
                int color = Color.parseColor("#ECECEC");
                name.setTextColor(color);
                mods_count.setTextColor(color);
            }
        }

        public AppCompatImageView getDecor() {
            return decor;
        }
    }

    private Context context;
    private ArrayList<ModsSection> list = new ArrayList<>();
    /**
     * -1 stands for no selected row.
     */
    private int selectedPosition = -1;


    public ModsSectionsAdapterBak(Context context) {
        this.context = context;
    }

    public void add(ModsSection section) {
        list.add(section);
    }

    public void add(int position, ModsSection section) {
        list.add(position, section);
    }

    public void addAll(Collection<ModsSection> sections) {
        list.addAll(sections);
    }

    public ModsSection getItem(int position) {
        return list.get(position);
    }

    /**
     * Matches only on exact equality of the parent id string.
     */
    public boolean hasByParentSectionsIds(String parentSectionsIds) {
        for (ModsSection s : list) {
            if (s.getParentSectionIds() != null && s.getParentSectionIds().equals(parentSectionsIds))
                return true;
        }
        return false;
    }

    /**
     * Matches by prefix, so entries whose parent id string begins with the given string are also
     * removed, and the view is notified once afterwards.
     */
    public void removeAllByParentSectionsIds(String parentSectionsIds) {
        // Removing through the iterator avoids a ConcurrentModificationException during the loop.
        Iterator<ModsSection> it = list.listIterator();
        while (it.hasNext()) {
            ModsSection s = it.next();
            if (s.getParentSectionIds() != null && s.getParentSectionIds().startsWith(parentSectionsIds))
                it.remove();
        }
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ModsSectionsAdapterBak.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflates without attaching; RecyclerView adds the view itself and the parent supplies
        // RecyclerView layout params.
        return new ModsSectionsAdapterBak.ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.mods_section_row_bak, parent, false));
    }

    @Override
    public void onBindViewHolder(ModsSectionsAdapterBak.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(ModsSectionsAdapterBak.ViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Only stores the index; callers must notify the adapter for rows to redraw.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
