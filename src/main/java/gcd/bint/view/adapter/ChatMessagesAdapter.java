/*
 * Feeds a RecyclerView of chat messages and drives paging. The constructor hooks a scroll listener
 * onto the given RecyclerView; it calls listener.loadMore when the user scrolls down near the end,
 * then blocks further requests until loadMoreIsFinished is called. Messages live in one list
 * changed by add, addAll, remove and clear, none of which notify the RecyclerView, so the caller
 * must send the change notifications. Each ViewHolder fills a row from the message's user agent,
 * stats, roles, background and time, and routes nickname, message and delete taps to the listener.
 */
package gcd.bint.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gcd.bint.R;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.DateFormat;
import gcd.bint.model.Role;
import gcd.bint.model.User;
import gcd.bint.model.UserAgent;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.Fonts;
import gcd.bint.widget.AppTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {

    public interface Listener {
        void loadMore();
        void nickname(String nickname);
        void message(ChatMessage message);
        void delete(ChatMessage message);
    }

    private final Context context;
    private final Listener listener;
    private final ArrayList<ChatMessage> list = new ArrayList<>();
    /**
     * How close the last visible row may come to the end before a page is requested; the
     * constructor sets it to 5.
     */
    private int visibleThreshold;
    private int selectedPosition;
    private int lastVisibleItem;
    /**
     * Keeps one scroll burst to one page request. Only the scroll listener sets it, and only
     * loadMoreIsFinished clears it.
     */
    private boolean IS_LOAD_MORE_IN_PROCESS;

    public ChatMessagesAdapter(Context context, RecyclerView recyclerView, final Listener listener) {
        visibleThreshold = 5;
        selectedPosition = -1;
        this.context = context;
        this.listener = listener;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // Before a layout manager is attached there is nothing to measure, so the scroll
                // event is ignored.
                if (null!=layoutManager) {
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Only the user's scroll towards the end asks: a layout pass (dy 0) while a
                    // page arrives row by row would fetch the next page before any scroll.
                    if (!IS_LOAD_MORE_IN_PROCESS && dy > 0 && getItemCount() <= lastVisibleItem + visibleThreshold) {
                        // Example: with 40 items and the last visible position at 35, 40 <= 35 + 5
                        // holds and a page is requested. The flag is set before the call, so
                        // further scroll events while the page loads do not ask again.
                        IS_LOAD_MORE_IN_PROCESS = true;
                        listener.loadMore();
                    }
                }
            }
        });

    }

    public boolean isLoadMoreInProcess() {
        return IS_LOAD_MORE_IN_PROCESS;
    }

    /**
     * Must be called once a page request ends, whether it succeeded or failed, or the scroll
     * listener never asks for another page.
     */
    public void loadMoreIsFinished() {
        IS_LOAD_MORE_IN_PROCESS = false;
    }

    public void add(ChatMessage message) {
        list.add(message);
    }

    public void add(int position, ChatMessage message) {
        list.add(position, message);
    }

    public void addAll(Collection<ChatMessage> collection) {
        list.addAll(collection);
    }

    /**
     * Unlike the ListView adapters in this package, an index out of range throws here instead of
     * returning null.
     */
    public ChatMessage getItem(int position) {
        return list.get(position);
    }

    /**
     * Drops every message whose id matches, not just the first. Removing through the iterator
     * keeps the walk from throwing, and no change notification is sent.
     */
    public void remove(long id) {
        Iterator<ChatMessage> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId()==id) {
                iterator.remove();
            }
        }
    }

    public void clear() {
        list.clear();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.chat_message_row, viewGroup, false), viewType);
    }

    /**
     * Payloads are ignored, because the base method forwards to the two-argument bind below.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The holder reads its message from the adapter list at this position, so the list must
        // already hold the item the RecyclerView was told about.
        viewHolder.bind(position, listener);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final int position;
        private ChatMessage message;

        private final AppCompatImageView mUserAgent;
        private final AppTextView mNickname;
        private final AppTextView mClanTag;
        private final AppTextView mWinrate;
        private final AppTextView mSelectedRating;
        private final AppTextView mBattles;
        private final AppTextView mMessage;
        private final AppTextView mTime;
        private final AppCompatImageView mDelete;
        private final Typeface mNicknameTypeface;
        private final ColorStateList mNicknameColors;

        private ViewHolder(@NonNull View itemView, int position) {
            super(itemView);
            this.position = position;
            mUserAgent = itemView.findViewById(R.id.user_agent);
            mNickname = itemView.findViewById(R.id.nickname);
            mClanTag = itemView.findViewById(R.id.clan_tag);
            mWinrate = itemView.findViewById(R.id.winrate);
            mSelectedRating = itemView.findViewById(R.id.selected_rating);
            mBattles = itemView.findViewById(R.id.battles);
            mMessage = itemView.findViewById(R.id.message);
            mTime = itemView.findViewById(R.id.time);
            mDelete = itemView.findViewById(R.id.delete);
            // Read here, before any bind changes them, so these hold the layout's own font and
            // colours.
            mNicknameTypeface = mNickname.getTypeface();
            mNicknameColors = mNickname.getTextColors();
        }

        private void bind(final int position, final Listener listener) {
            message = getItem(position);
            mUserAgent.setVisibility(View.INVISIBLE);
            // UserAgent.valueOf throws for a string that names no constant after upper-casing, so
            // every message must carry a known agent name.
            UserAgent userAgent = UserAgent.valueOf(message.getUserAgent().toUpperCase());
            mUserAgent.setVisibility(View.VISIBLE);
            // Any agent other than ANDROID gets the desktop icon.
            mUserAgent.setImageResource(userAgent==UserAgent.ANDROID
                    ? R.drawable.user_agent_android
                    : R.drawable.user_agent_desktop);
            String winrate = message.getStats().optString("bint_winrate");
            // shown text is cut to two digits, the color uses the full value
            String shortWinrate = winrate;
            // A blank winrate leaves only the percent sign. For "53.7" the text shows "53", while
            // colorWinrate still receives "53.7".
            if (winrate.trim().equals("")) {
                shortWinrate = "";
            }
            else if (winrate.length() > 2) {
                shortWinrate = winrate.substring(0, 2);
            }
            // %% in the format string is a literal percent sign, wrapped in small tags for
            // fromHtml.
            mWinrate.setText(Converter.fromHtml(String.format("%s<small>%%</small>", shortWinrate)));
            mWinrate.setTextColor(Colors.colorWinrate(context, winrate));
            String selectedRating = Converter.getSelectedRating(message.getStats());
            // An empty rating shows 0, and anything after a dot is dropped, so "1234.56" shows
            // "1234". Unlike the winrate, the colour is taken from this cut value.
            if (selectedRating.equals("")) {
                selectedRating = "0";
            }
            else if (selectedRating.contains(".")) {
                selectedRating = selectedRating.split("\\.")[0];
            }
            mSelectedRating.setText(String.format("%s", selectedRating));

            mSelectedRating.setTextColor(Colors.colorDamage(context, selectedRating));
            String battles = message.getStats().optString("battles");
            // Battles are shown divided by 1000 with a small k suffix, but colorBattles gets the
            // raw count.
            mBattles.setText(Converter.fromHtml(String.format("%s<small>k</small>", Converter.stringNumberDivision(battles, 1000))));
            mBattles.setTextColor(Colors.colorBattles(context, battles));

            // Reset on every bind, because the branch below may have turned a recycled row's tag
            // orange.
            mClanTag.setTextColor(Color.parseColor("#EEDCDCDC"));

            String clanTag = message.getStats().optString("clan_tag");
            if (clanTag.equals("")) {
                mClanTag.setVisibility(View.GONE);
            }
            else {
                mClanTag.setVisibility(View.VISIBLE);
                mClanTag.setText(String.format("[%s]", clanTag));
                // WG is highlighted for every user, BINT only when the current user's region is
                // eu, and B-INT only when it is ru.
                if (clanTag.equals("WG")
                        || (clanTag.equals("BINT") && User.instance().getRegion().equals("eu"))
                        || (clanTag.equals("B-INT") && User.instance().getRegion().equals("ru"))) {
                    mClanTag.setTextColor(Color.parseColor("#FFB000"));
                }
            }

            //@nickname
            mNickname.setText(message.getNickname());
            // A recycled row starts from the inflated font and colour, not another sender's.
            mNickname.setTypeface(mNicknameTypeface);
            mNickname.setTextColor(mNicknameColors);

            // One orange shared by the Moderator, Administrator, WarGaming and Developer cases.
            final int color = Color.parseColor("#F98900");
            // the Developer role ends the role scan
            roles:
            for (String role : message.getRoles()) {
                // Each role, in list order, overwrites the colour, so the last one seen wins
                // unless Developer stops the scan. Roles [User, Tester] end light blue, while
                // [Developer, User] end orange and bold. Role.valueOf throws for a name with no
                // matching constant.
                switch (Role.valueOf(role)) {
                    case User:
                        mNickname.setTextColor(Color.WHITE);
                        break;
                    case Tester:
                        mNickname.setTextColor(Color.parseColor("#6EAFFF"));
                        break;
                    case ModMaker:
                        mNickname.setTextColor(Colors.COLOR_BLUE);
                        break;
                    case Moderator:
                        mNickname.setTextColor(color);
                        break;
                    case Administrator:
                        mNickname.setTextColor(color);
                        break;
                    case WarGaming:
                        mNickname.setTextColor(color);
                        break;
                    case Developer:
                        mNickname.setTextColor(color);
                        mNickname.setTypeface(Fonts.get(context, R.string.font_roboto_condensed_bold));
                        break roles;
                    default:
                        mNickname.setTextColor(Color.parseColor("#99cecece"));
                }
            }
            // Passes the nickname text shown on the row, which is the message's nickname set
            // above.
            mNickname.setOnClickListener(view -> listener.nickname(mNickname.getText().toString()));

            //@message
            mMessage.setText(message.getMessage());
            // The role check runs at tap time, not bind time, so it follows the user's roles when
            // the tap happens.
            mMessage.setOnClickListener(view -> {
                if (User.instance().isDeveloper() 
                        || User.instance().isAdministrator() 
                        || User.instance().isModerator()) {
                    listener.message(message);
                }
            });
            // Set before the background switch so that background 2 can override it with white.
            // Values outside 0 to 2 set no background here.
            mMessage.setTextColor(Color.parseColor("#FF99CCCC"));


            //@background
            switch (message.getBackground()) {
                case 0:
                    itemView.setBackgroundResource(R.drawable.bg_chat_message_0);
                    break;
                case 1:
                    itemView.setBackgroundResource(R.drawable.bg_chat_message_1);
                    break;
                case 2:
                    itemView.setBackgroundResource(R.drawable.bg_chat_message_2);
                    mMessage.setTextColor(Color.WHITE);
                    break;
            }

            //@time
            mTime.setText(Common.date(message.getCreatedAt() * 1000L, DateFormat.HH_MM_SS));
            // Delete is offered to moderating roles, which here also include mod makers. For other
            // users the icon keeps whatever visibility the layout gives it.
            if (    User.instance().isDeveloper()
                    || User.instance().isAdministrator()
                    || User.instance().isModerator()
                    || User.instance().isModMaker()) {
                mDelete.setVisibility(View.VISIBLE);
                mDelete.setOnClickListener(view -> listener.delete(message));
            }

        }
    }

}
