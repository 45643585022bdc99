/*
 * Shows mods in a RecyclerView from an in-memory list, with rows inflated from mod_row, and pages
 * by asking the Listener for more once the last row is visible. The paging flag works as in
 * ModsDevLogAdapter: it is set when a request is made and cleared by loadMoreIsFinished. Each
 * ViewHolder binds one ModModel and loads its first image asynchronously through ImageLoader. The
 * bitmap is handed to the main thread through a Handler, which checks that the row still shows the
 * same mod. The image path is resolved here, and the description falls back to a desc_small
 * object.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.imageloader.ImageLoader;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ModModel;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.util.ModManager;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class ModsListAdapter extends RecyclerView.Adapter<ModsListAdapter.ViewHolder> {
    private final ArrayList<ModModel> list = new ArrayList<>();
    private boolean IS_LOAD_MORE_IN_PROCESS;
    private int lastVisibleItem, visibleThreshold = 5, selectedPosition = -1;
    private Context context;

    public ModsListAdapter(Context context, RecyclerView recyclerView, final Listener listener) {
        this.context = context;

        // The listener parameter is not kept in a field; this anonymous scroll listener reaches it
        // through the captured final parameter. Example: with 30 items and row 29 as the last
        // visible one, 30 == 29 + 1 holds, so loadMore(30) is requested once until
        // loadMoreIsFinished.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Logs the three values of the condition below on every scroll callback, so it
                    // runs often while scrolling.
                    Timber.d("%b && %d == %d", !IS_LOAD_MORE_IN_PROCESS, getItemCount(), lastVisibleItem);
                    if (!IS_LOAD_MORE_IN_PROCESS && getItemCount() == lastVisibleItem + 1) {
                        IS_LOAD_MORE_IN_PROCESS = true;
                        listener.loadMore(getItemCount());
                    }
                }
            }
        });
    }

    public boolean isLoadMoreInProcess() {
        return IS_LOAD_MORE_IN_PROCESS;
    }

    /**
     * Must be called when each request ends, even one that added nothing, or no further page is
     * requested.
     */
    public void loadMoreIsFinished() {
        IS_LOAD_MORE_IN_PROCESS = false;
    }

    /**
     * None of the list mutators notify the RecyclerView; the caller must.
     */
    public void add(ModModel model) {
        list.add(model);
    }

    public void add(int position, ModModel model) {
        list.add(position, model);
    }

    public void addAll(Collection<ModModel> models) {
        list.addAll(models);
    }

    public ModModel getItem(int position) {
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
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mod_row, parent, false), viewType);
    }

    /**
     * Payloads are ignored; the base implementation forwards to the two-argument onBindViewHolder,
     * so a full rebind happens.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, position, payloads);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public interface Listener {
        void loadMore(int counter);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Bound to the main looper so that posted image callbacks run on the UI thread, where the
         * views can be changed.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final ProgressBar image_loading;
        private final AppCompatImageView image;
        private final AppCompatImageView favorites;
        private final AppTextView name, desc_small;
        private final AppTextView counter_of_views;
        private final AppCompatImageView counter_of_views_image;

        private final AppTextView counter_of_likes;
        private final AppCompatImageView counter_of_likes_image;

        private final AppTextView counter_of_dislikes;
        private final AppCompatImageView counter_of_dislikes_image;

        private final AppTextView counter_of_comments;
        private final AppCompatImageView counter_of_comments_image;

        private final AppTextView counter_of_installation;
        private final AppCompatImageView counter_of_installation_image;

        private final AppTextView counter_of_deletion;

        /**
         * The currently bound model; the image callback also compares against it.
         */
        private ModModel mod;

        private ViewHolder(View view, int position) {
            super(view);

            image_loading = itemView.findViewById(R.id.image_loading);
            image = itemView.findViewById(R.id.image);
            favorites = itemView.findViewById(R.id.favorites);
            name = itemView.findViewById(R.id.name);
            desc_small = itemView.findViewById(R.id.desc_small);

            counter_of_views = itemView.findViewById(R.id.counter_of_views);
            counter_of_views_image = itemView.findViewById(R.id.counter_of_views_image);

            counter_of_likes = itemView.findViewById(R.id.counter_of_likes);
            counter_of_likes_image = itemView.findViewById(R.id.counter_of_likes_image);

            counter_of_dislikes = itemView.findViewById(R.id.counter_of_dislikes);
            counter_of_dislikes_image = itemView.findViewById(R.id.counter_of_dislikes_image);

            counter_of_comments = itemView.findViewById(R.id.counter_of_comments);
            counter_of_comments_image = itemView.findViewById(R.id.counter_of_comments_image);

            counter_of_installation = itemView.findViewById(R.id.counter_of_installation);
            counter_of_installation_image = itemView.findViewById(R.id.counter_of_installation_image);

            counter_of_deletion = itemView.findViewById(R.id.counter_of_deletion);
        }

        private void bind(int position) {
            try {
                // The comparison is by reference. Rebinding the same ModModel object keeps the
                // current image and spinner, while any other object, even an equal copy, resets
                // them.
                ModModel shown = this.mod;
                this.mod = getItem(position);
                // A row reused for another mod drops the old image and spins until the new one.
                if (mod != shown) {
                    image_loading.setVisibility(View.VISIBLE);
                    image.setImageDrawable(null);
                }

                // The first image is either a JSON object with a url or a plain (possibly relative)
                // path; a mod without images has none to load.
                Object _image = mod.getImages().opt(0);
                // opt returns null for an empty array, so url stays null and no load starts.
                String url = null;
                if (_image instanceof JSONObject) {
                    // A JSON object without a "url" string throws JSONException here; the catch
                    // logs it and the rest of the row is not updated.
                    url = ((JSONObject) _image).getString("url");
                } else if (_image != null) {
                    // An entry that is neither a JSONObject nor a String fails this cast with
                    // ClassCastException and is caught the same way. A value not starting with
                    // "http" is taken as a relative path, so "a.png" gets the image host prefix.
                    url = (String) _image;
                    if (!url.startsWith("http")) {
                        url = "https://app-host.example/images/mods/" + url;
                    }
                }

                // The spinner is hidden only once a bitmap arrives, so if no bitmap arrives it
                // stays visible. A late bitmap of a mod this row no longer shows is dropped.
                final ModModel loading = mod;
                // No target view is passed; the callback places the bitmap and hides the spinner
                // itself.
                if (url != null) ImageLoader.with(context).from(url).onLoaded(bitmap -> {
                    handler.post(() -> {
                        // mod is read when the posted task runs, so a row that was rebound to
                        // another mod in the meantime ignores this bitmap.
                        if (mod != loading) return;
                        image_loading.setVisibility(View.GONE);
                        image.setImageBitmap(bitmap);
                    });
                }).load();

                favorites.setImageResource(DB.favorites().containsKey(String.valueOf(mod.getId())) ? R.drawable.ic_star_orange : R.drawable.ic_star);

                name.setText(mod.getName(StaticVars.LOCALE.getLanguage()));
                // White is set explicitly so that a reused row which showed a premium mod loses
                // the accent colour.
                name.setTextColor(mod.isPremium() ? context.getResources().getColor(R.color.accent) : Color.WHITE);

                // Without a "desc" key, the text comes from a desc_small object keyed by language,
                // with "en" as the fallback. With locale de and only en present, the en text is
                // shown. If desc_small or its en entry is missing, a JSONException ends binding.
                if (mod.getData().has("desc")) {
                    desc_small.setText(String.valueOf(mod.getDesc(ModModel.Desc.SMALL, StaticVars.LOCALE.getLanguage())));
                } else {
                    // This local name hides the field, so the view is reached as this.desc_small.
                    JSONObject desc_small = mod.getData().getJSONObject("desc_small");
                    this.desc_small.setText(desc_small.has(StaticVars.LOCALE.getLanguage()) ? desc_small.getString(StaticVars.LOCALE.getLanguage()) : desc_small.getString("en"));
                }

                // Plain drawable first, then tint, so a recycled row loses the tint of the
                // previous mod.
                counter_of_views_image.setImageResource(R.drawable.ic_eye_outline);
                if (mod.isHasViewedByUser()) {
                    counter_of_views_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_eye_outline, Colors.COLOR_BLUE));
                }
                counter_of_views.setText(String.valueOf(mod.getCounterOfViews()));

                counter_of_likes_image.setImageResource(R.drawable.ic_like);
                counter_of_likes.setText(String.valueOf(mod.getCounterOfLikes()));

                counter_of_dislikes_image.setImageResource(R.drawable.ic_dislike);
                counter_of_dislikes.setText(String.valueOf(mod.getCounterOfDislikes()));

                // A negative value leaves both icons plain, 1 tints like, and any other
                // non-negative value tints dislike.
                if (mod.getUserLike() >= 0) {
                    if (mod.getUserLike() == 1) {
                        counter_of_likes_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_like, Colors.COLOR_BLUE));
                    } else {
                        counter_of_dislikes_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_dislike, Colors.COLOR_BLUE));
                    }
                }

                counter_of_comments.setText(String.valueOf(mod.getCounterOfComments()));

                counter_of_installation.setText(String.valueOf(mod.getCounterOfInstallations()));
                counter_of_installation_image.setImageResource(R.drawable.ic_arrow_no_body);
                if ((new ModManager.Check(mod)).installed()) {
                    counter_of_installation_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_arrow_no_body, Colors.COLOR_BLUE));
                }

                counter_of_deletion.setText(String.valueOf(mod.getCounterOfDeletions()));
            } catch (Exception e) {
                // Binding stops at the failing step; the views after it keep their earlier
                // content.
                Timber.e(e);
            }
        }
    }
}
