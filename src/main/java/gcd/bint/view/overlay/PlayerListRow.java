/*
 * Displays one player as a row, inflating the allies or enemies layout and filling its views in
 * bind. The constructor looks up every child view and binds the first player. PlayerList calls
 * bind again when it reuses the row for another player, so each bind first resets the state it
 * sets conditionally. Tapping the row copies a short summary of tank, winrate and rating to the
 * clipboard and shows it in a toast. The voice indicator is toggled separately, starting or
 * stopping the animation in its image background.
 */
package gcd.bint.view.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.PlayerModel;
import gcd.bint.model.User;
import gcd.bint.service.BINTService;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

public class PlayerListRow extends LinearLayout {

    /**
     * The context cast to the service; construction throws ClassCastException for any other
     * context.
     */
    private final BINTService context;
    private final boolean isAllies;
    /**
     * The player from the current bind; PlayerList reads it to check a row before changing its
     * indicator.
     */
    private PlayerModel player;

    private final LinearLayout mRow;

    private final FrameLayout mPlatoonLayout;
    private final ImageView mPlatoonImage;
    private final AppTextView mPlatoonNumber;
    private final AppTextView mNickname;
    private final AppTextView mClanTag;
    private final AppTextView mWinrate;
    private final AppTextView mSelectedRating;
    private final AppTextView mBattles;
    private final AppTextView mTankName;
    private final AppTextView mTankTier;
    private final ImageView mTankTypeImage;

    private final FrameLayout mChatVoiceIndicator;
    private final ImageView mChatVoiceIndicatorImage;

    public PlayerListRow(Context context, boolean isAllies, PlayerModel player) {
        this(context, null, isAllies, player);
    }

    public PlayerListRow(Context context, AttributeSet attrs, boolean isAllies, PlayerModel player) {
        this(context, attrs, 0, isAllies, player);
    }

    public PlayerListRow(Context context, AttributeSet attrs, int defStyleAttr, boolean isAllies, PlayerModel player) {
        super(context, attrs, defStyleAttr, 0);
        this.context = (BINTService) context;
        this.isAllies = isAllies;

        LayoutInflater.from(getContext()).inflate(isAllies ? R.layout.overlay_player_list_row_allies : R.layout.overlay_player_list_row_enemies, this, true);

        mRow = findViewById(R.id.row);
        mPlatoonLayout = findViewById(R.id.platoon_layout);
        mPlatoonImage = findViewById(R.id.platoon_image);
        mPlatoonNumber = findViewById(R.id.platoon_number);
        mNickname = findViewById(R.id.nickname);
        mClanTag = findViewById(R.id.clan_tag);
        mWinrate = findViewById(R.id.winrate);
        mSelectedRating = findViewById(R.id.selected_rating);
        mBattles = findViewById(R.id.battles);
        mTankName = findViewById(R.id.tank_name);
        mTankTier = findViewById(R.id.tank_tier);
        mTankTypeImage = findViewById(R.id.tank_type_image);

        mChatVoiceIndicator = findViewById(R.id.chat_voice_indicator);
        mChatVoiceIndicatorImage = findViewById(R.id.chat_voice_indicator_image);

        // Keeps long nicknames and tank names on one line.
        mNickname.setSingleLine(true);
        mTankName.setSingleLine(true);

        bind(player);
    }

    public PlayerModel getPlayer() {
        return player;
    }

    public void bind(PlayerModel player) {
        // The click handler reads the bind parameter, so each bind replaces it with a handler for
        // the new player.
        this.player = player;

        mRow.setOnClickListener(v -> {
            // Winrate keeps its first two characters, so 53.27 gives 53; null or blank gives an
            // empty string.
            String winrate = player.getWinrate() != null && !player.getWinrate().trim().equalsIgnoreCase("") ? (player.getWinrate().length() > 2 ? player.getWinrate().substring(0, 2) : player.getWinrate()) : "";
            // Rating drops its fraction, so 1234.5 gives 1234; empty gives 0.
            String selectedRating = player.getSelectedRating().equals("") ? "0" : player.getSelectedRating().contains(".") ? player.getSelectedRating().split("\\.")[0] : player.getSelectedRating();

            // Without a tank the summary starts at the winrate.
            String clipboard = (player.getTank() == null ? "" : (player.getTank().getName().length() > 8 ? player.getTank().getName().substring(0, 8) + ".." : player.getTank().getName()) + ": ")
                    + winrate + "%" + ", " + Converter.getSelectedRatingName(getContext()).toLowerCase() + "-" + selectedRating;

            // Tank ABCDEFGHIJ, winrate 53.27 and rating 1234.5 copy ABCDEFGH..: 53%, then the
            // lowercased rating name, a hyphen and 1234.
            Common.clipboard(null, clipboard);

            new AppToast(getContext(), String.format(getContext().getString(R.string.copy_to_clipboard), clipboard));
        });

        mNickname.setText(player.getNickName());

        // The platoon badge is reset on every bind because the row may be reused; INVISIBLE keeps
        // its space in the layout.
        mPlatoonLayout.setVisibility(INVISIBLE);
        mPlatoonLayout.setBackgroundColor(0);

        if (player.getPlatoonNumber() != 0) {
            mPlatoonLayout.setVisibility(VISIBLE);

            // The current user and the player named in StaticVars.CURRENT_SECOND_PLATOON get
            // ic_platoon_3; everyone else gets ic_platoon_1.
            mPlatoonImage.setBackgroundResource(player.getNickName().equalsIgnoreCase(User.instance().getNickName()) || player.getNickName().equalsIgnoreCase(StaticVars.CURRENT_SECOND_PLATOON) ? R.drawable.ic_platoon_3 : R.drawable.ic_platoon_1);
            mPlatoonNumber.setText(String.valueOf(player.getPlatoonNumber()));
        }

        // Background priority: the current user first, then a not-found status in its side's
        // style, otherwise the side's default.
        mRow.setBackgroundResource(player.getNickName().equalsIgnoreCase(User.instance().getNickName()) ?
                R.drawable.background_player_list_row_is_current_user
                : player.getEnumStatus() == PlayerModel.Status.USER_NOT_FOUND ?
                (isAllies ?
                        R.drawable.background_player_list_row_allies_not_found
                        : R.drawable.background_player_list_row_enemies_not_found
                )
                : (isAllies ? R.drawable.background_player_list_row_allies : R.drawable.background_player_list_row_enemies));

        // An empty tag is hidden with GONE so it takes no space; any other tag is shown in
        // brackets.
        if (player.getClanTag().equals("")) {
            mClanTag.setVisibility(GONE);
        } else {
            mClanTag.setVisibility(VISIBLE);
            mClanTag.setText(String.format("[%s]", player.getClanTag()));
        }

        // Passes the battle count and 1000 to Converter and appends a small k; the colour comes
        // from the raw count.
        mBattles.setText(Converter.fromHtml(String.format("%s<small>k</small>", Converter.stringNumberDivision(player.getBattles(), 1000))));
        mBattles.setTextColor(Colors.colorBattles(getContext(), player.getBattles()));

        String winrate = player.getWinrate() != null && !player.getWinrate().trim().equals("") ? (player.getWinrate().length() > 2 ? player.getWinrate().substring(0, 2) : player.getWinrate()) : "";
        mWinrate.setText(Converter.fromHtml(String.format("%s<small>%%</small>", winrate)));
        // The colour uses the full winrate string, not the two-character text.
        mWinrate.setTextColor(Colors.colorWinrate(getContext(), player.getWinrate()));

        String selectedRating = player.getSelectedRating().equals("") ? "0" : player.getSelectedRating().contains(".") ? player.getSelectedRating().split("\\.")[0] : player.getSelectedRating();

        mSelectedRating.setText(String.format("%s", selectedRating));
        mSelectedRating.setTextColor(Colors.colorSelectedRating(getContext(), selectedRating));

        // Without a tank, the tank views are left as they are in this bind.
        if (player.getTank() != null) {
            mTankName.setText(player.getTank().getName());
            mTankTier.setText(Converter.getLatinNumber(player.getTank().getTier()));
            // Premium tanks get a different tier colour from the rest.
            mTankTier.setTextColor(Color.parseColor(player.getTank().isPremium() ? "#F4C153" : "#DCDCDC"));
            mTankTypeImage.setImageBitmap(Converter.getTankTypeBitmap(player.getTank().getType(), player.getTank().getWinrate()));
        }
    }

    public void setVisibilityChatVoiceIndicator(boolean visible) {
        mChatVoiceIndicator.setVisibility(visible ? VISIBLE : INVISIBLE);

        // The indicator image background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable mAnimation = (AnimationDrawable) mChatVoiceIndicatorImage.getBackground();

        // Hiding uses INVISIBLE, which keeps the space; the animation is stopped only if it is
        // running.
        if (visible) {
            mAnimation.start();
        } else if (mAnimation.isRunning()) {
            mAnimation.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
