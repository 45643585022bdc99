/*
 * Backs a RecyclerView list of mods with an in-memory list and rows inflated from mod_row. A
 * scroll listener added in the constructor asks the Listener for more items once the last row is
 * visible. A flag then blocks further requests until loadMoreIsFinished is called. Each ViewHolder
 * binds one ModModel into its views and keeps a reference to it, so like, dislike, first-view and
 * counter-refresh calls can change the model and update that same row in place. Changes made
 * through add, addAll and clear do not notify the RecyclerView; the caller has to do that.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.imageloader.ImageLoader;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.activity.Base;
import gcd.bint.model.ModModel;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.util.ModManager;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

public class ModsDevLogAdapter extends RecyclerView.Adapter<ModsDevLogAdapter.ViewHolder> {
    private final Listener listener;
    private final ArrayList<ModModel> list = new ArrayList<>();
    /**
     * Set by the scroll listener when it requests more items and cleared only by
     * loadMoreIsFinished; while it is true, no further loadMore request is made.
     */
    private boolean IS_LOAD_MORE_IN_PROCESS;
    private int lastVisibleItem, visibleThreshold = 5, selectedPosition = -1;
    private Context context;

    public ModsDevLogAdapter(Context context, RecyclerView recyclerView, final Listener listener) {
        this.context = context;
        this.listener = listener;

        // onScrolled also runs after layout passes that change the visible range, with dx and dy
        // at 0, so the check can fire without a user scroll. Example: with 20 items and row 19 as
        // the last visible one, 20 == 19 + 1 holds and loadMore(20) is requested once. If it runs
        // with an empty list, findLastVisibleItemPosition returns NO_POSITION (-1), so 0 == 0 and
        // loadMore(0) is requested.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast needs a LinearLayoutManager or a subclass such as GridLayoutManager;
                // any other manager throws ClassCastException here. A null manager just skips the
                // check.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = getItemCount();
                    if (!IS_LOAD_MORE_IN_PROCESS && totalItemCount == lastVisibleItem + 1) {
                        // The flag is set before the listener is called, so scroll events that
                        // arrive while the request runs don't issue a second request for the same
                        // count.
                        IS_LOAD_MORE_IN_PROCESS = true;
                        listener.loadMore(totalItemCount);
                    }
                }
            }
        });
    }

    public boolean isLoadMoreInProcess() {
        return IS_LOAD_MORE_IN_PROCESS;
    }

    /**
     * The owner must call this when each loadMore request ends, even one that added nothing; until
     * then no further page is requested.
     */
    public void loadMoreIsFinished() {
        IS_LOAD_MORE_IN_PROCESS = false;
    }

    /**
     * Changes only the backing list; a notify method on the adapter must follow for the
     * RecyclerView to show the change.
     */
    public void add(ModModel model) {
        list.add(model);
    }

    /**
     * ArrayList throws IndexOutOfBoundsException for a position below 0 or above the current size.
     */
    public void add(int position, ModModel model) {
        list.add(position, model);
    }

    public void addAll(Collection<ModModel> models) {
        list.addAll(models);
    }

    /**
     * The position must be in 0..size-1, otherwise ArrayList throws IndexOutOfBoundsException.
     */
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
     * Payloads are ignored: the base implementation forwards to the two-argument onBindViewHolder,
     * so a partial update rebinds the whole row.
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
        private final int POSITION;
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
         * The model last bound to this row. The public methods below read and change it, so they
         * must only run after bind.
         */
        private ModModel mod;

        private ViewHolder(View view, int position) {
            super(view);

            POSITION = position;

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

        /**
         * An exception from the model, the favourites lookup or the image loader is logged and
         * ends binding. The views after the failing step keep what they showed for the previous
         * model.
         */
        private void bind(int position) {
            try {
                this.mod = getItem(position);

                // Viewed ids go into the static Base.ALREADY_VIEWED_MODS, where code outside this
                // adapter can read them.
                if (mod.isHasViewedByUser()) {
                    Base.ALREADY_VIEWED_MODS.add(mod.getId());
                }

                // Only the first image is shown. A mod without images shows none.
                if (mod.getImages().length() > 0) ImageLoader.with(context).from(mod.getImages().get(0)).load(image);
                else image.setImageDrawable(null);

                favorites();
                name.setText(mod.getName(StaticVars.LOCALE.getLanguage()));
                // White for a reused row that showed a premium mod, as in ModsListAdapter.
                name.setTextColor(mod.isPremium() ? context.getResources().getColor(R.color.accent) : Color.WHITE);

                desc_small.setText(String.valueOf(mod.getDesc(ModModel.Desc.SMALL, StaticVars.LOCALE.getLanguage())));

                // Each icon is first reset to its plain drawable and only then tinted, because a
                // recycled row may still carry the tint of the mod it showed before.
                counter_of_views_image.setImageResource(R.drawable.ic_eye_outline);
                if (mod.isHasViewedByUser()) {
                    counter_of_views_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_eye_outline, Colors.COLOR_BLUE));
                }
                counter_of_views.setText(String.valueOf(mod.getCounterOfViews()));

                counter_of_likes_image.setImageResource(R.drawable.ic_like);
                counter_of_likes.setText(String.valueOf(mod.getCounterOfLikes()));

                counter_of_dislikes_image.setImageResource(R.drawable.ic_dislike);
                counter_of_dislikes.setText(String.valueOf(mod.getCounterOfDislikes()));

                // A negative user-like value leaves both icons plain, 1 tints the like icon, and
                // any other non-negative value tints the dislike icon. For example, -1 tints
                // neither, 1 tints like and 0 tints dislike.
                if (mod.getUserLike() >= 0) {
                    if (mod.getUserLike() == 1) {
                        counter_of_likes_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_like, Colors.COLOR_BLUE));
                    } else {
                        counter_of_dislikes_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_dislike, Colors.COLOR_BLUE));
                    }
                }

                counter_of_comments.setText(String.valueOf(mod.getCounterOfComments()));

                counter_of_installation.setText(String.valueOf(mod.getCounterOfInstallations()));
                // The installed tint comes from ModManager.Check, while
                // upgradeCounterOfInstallation decides from mod.isUserInstalled(). The plain icon
                // first, as above, for a reused row.
                counter_of_installation_image.setImageResource(R.drawable.ic_arrow_no_body);
                if ((new ModManager.Check(mod)).installed()) {
                    counter_of_installation_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_arrow_no_body, Colors.COLOR_BLUE));
                }

                counter_of_deletion.setText(String.valueOf(mod.getCounterOfDeletions()));
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        /**
         * Shows the orange star when the favourites map holds the mod id as a string key, for
         * example "42" for id 42. Calling it again after the favourites change refreshes only the
         * star; mod must already be set by bind.
         */
        public void favorites() {
            favorites.setImageResource(DB.favorites().containsKey(String.valueOf(mod.getId())) ? R.drawable.ic_star_orange : R.drawable.ic_star);
        }

        /**
         * The user's first view raises the view counter by one.
         */
        public void isFirstViewed() {
            // Nothing checks whether the mod was viewed before, so each call adds one more view;
            // it should run once per first view.
            mod.setIsViewedByUser();
            mod.setCounterOfViews(mod.getCounterOfViews() + 1);
            counter_of_views.setText(String.valueOf(mod.getCounterOfViews()));
            counter_of_views_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_eye_outline, Colors.COLOR_BLUE));
        }

        /**
         * If the mod is already liked, this clears the like and lowers the like count by one.
         * Otherwise it sets LIKE, raises the like count, and, when the mod was disliked, runs
         * _dislikes, which lowers the dislike count and clears its tint. Only the model and these
         * views change here.
         */
        public void like() {
            if (mod.getUserLike() == ModModel.Types.LIKE.getNumVal()) {
                mod.setUserLike(ModModel.Types.WITHOUT_LIKE.getNumVal());
                _likes();
            } else {
                // The old state must be read before setUserLike overwrites it. Example: likes 10,
                // dislikes 3, state DISLIKE. like() gives 11 likes with a tinted icon, then
                // _dislikes gives 2 dislikes with a plain icon.
                boolean disliked = mod.getUserLike() == ModModel.Types.DISLIKE.getNumVal();
                mod.setUserLike(ModModel.Types.LIKE.getNumVal());
                long counterOfLikes = mod.getCounterOfLikes() + 1;
                mod.setCounterOfLikes(counterOfLikes);
                counter_of_likes.setText(String.valueOf(counterOfLikes));
                counter_of_likes_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_like, Colors.COLOR_BLUE));
                if (disliked) _dislikes();
            }
        }

        private void _likes() {
            // The clamp keeps the count from going below zero: from 0 the result -1 is stored as
            // 0.
            long counterOfLikes = mod.getCounterOfLikes() - 1;
            if (counterOfLikes < 0) {
                counterOfLikes = 0;
            }
            mod.setCounterOfLikes(counterOfLikes);
            counter_of_likes.setText(String.valueOf(counterOfLikes));
            // Going back to the plain drawable drops the blue tint that like() or bind set.
            counter_of_likes_image.setImageResource(R.drawable.ic_like);
        }

        /**
         * This mirrors like(): setting DISLIKE raises the dislike count and, when the mod was
         * liked, runs _likes.
         */
        public void dislike() {
            if (mod.getUserLike() == ModModel.Types.DISLIKE.getNumVal()) {
                mod.setUserLike(ModModel.Types.WITHOUT_LIKE.getNumVal());
                _dislikes();
            } else {
                // The old state is read before the overwrite, as in like(). Example: likes 5,
                // dislikes 1, state LIKE. dislike() gives 2 dislikes, then _likes gives 4 likes.
                boolean liked = mod.getUserLike() == ModModel.Types.LIKE.getNumVal();
                mod.setUserLike(ModModel.Types.DISLIKE.getNumVal());
                long counterOfDislikes = mod.getCounterOfDislikes() + 1;
                mod.setCounterOfDislikes(counterOfDislikes);
                counter_of_dislikes.setText(String.valueOf(counterOfDislikes));
                counter_of_dislikes_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_dislike, Colors.COLOR_BLUE));
                if (liked) _likes();
            }
        }

        private void _dislikes() {
            long counterOfDislikes = mod.getCounterOfDislikes() - 1;
            if (counterOfDislikes < 0) {
                counterOfDislikes = 0;
            }
            mod.setCounterOfDislikes(counterOfDislikes);
            counter_of_dislikes.setText(String.valueOf(counterOfDislikes));
            counter_of_dislikes_image.setImageResource(R.drawable.ic_dislike);
        }

        /**
         * Only re-reads the model, so the caller must change the comment count on mod first.
         */
        public void upgradeCounterOfComments() {
            counter_of_comments.setText(String.valueOf(mod.getCounterOfComments()));
        }

        /**
         * Both branches set the icon, so after this call the tint matches mod.isUserInstalled()
         * whatever bind showed before.
         */
        public void upgradeCounterOfInstallation() {
            counter_of_installation.setText(String.valueOf(mod.getCounterOfInstallations()));
            if (mod.isUserInstalled()) {
                counter_of_installation_image.setImageDrawable(Common.newImageWithColorFilter(context, R.drawable.ic_arrow_no_body, Colors.COLOR_BLUE));
            } else {
                counter_of_installation_image.setImageResource(R.drawable.ic_arrow_no_body);
            }
        }
    }
}
