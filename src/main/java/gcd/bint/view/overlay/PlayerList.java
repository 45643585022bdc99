/*
 * Shows one team's players as a vertical list in its own overlay window, pinned to the top at the
 * start side for allies and the end side for enemies. Callers change the in-memory player list
 * through add, set or clear. Each change posts notifyDataSetChanged to the main thread, which
 * reuses, creates, rebinds and trims PlayerListRow children to match the list. Nickname lookups
 * find rows for the chat voice indicator. scale resizes both the window and the list's drawn
 * scale, and stores a cap the first time the list would exceed half the screen width. The show and
 * hide animations slide the whole view sideways, making it VISIBLE before sliding in and GONE
 * after sliding out.
 */
package gcd.bint.view.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import gcd.bint.StaticVars;
import gcd.bint.model.PlayerModel;
import gcd.bint.model.TankModel;
import gcd.bint.util.Bitmaps;
import gcd.bint.util.Common;
import gcd.bint.util.OverlayTools;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import timber.log.Timber;

public class PlayerList extends FrameLayout {

    /**
     * Chooses the anchored side, the row layout, the scaling pivot and the slide-out direction.
     */
    private final boolean isAllies;

    /**
     * Runs posted row updates on the main thread; it handles no message codes of its own.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Model list that the rows mirror; the public methods change it directly, and a posted refresh
     * reads it when it runs.
     */
    private final ArrayList<PlayerModel> players = new ArrayList<>();

    private final FrameLayout box;
    private final LinearLayout list;
    /**
     * Last measured size of the list, written from its onMeasure.
     */
    private int newWidth, newHeight;
    /**
     * Both stay zero until scale first caps the list at half the screen width; from then on they
     * are set together and never reset, and scale switches to a linear mapping.
     */
    private int MAX_PROGRESS;
    private float MAX_SCALE;
    private final WindowManager.LayoutParams mWindowParams;

    public PlayerList(Context context, boolean isAllies) {
        this(context, null, isAllies);
    }

    public PlayerList(Context context, AttributeSet attrs, boolean isAllies) {
        this(context, attrs, 0, isAllies);
    }

    public PlayerList(Context context, AttributeSet attrs, int defStyleAttr, boolean isAllies) {
        super(context, attrs, defStyleAttr, 0);
        this.isAllies = isAllies;

        // The box is half the display in each dimension and pinned to the top on the team's side;
        // the list inside it wraps its content.
        Point displaySize = Common.getDisplaySize(false);

        box = new FrameLayout(context);
        LayoutParams boxParams = new LayoutParams(displaySize.x / 2, displaySize.y / 2);
        boxParams.gravity = Gravity.TOP | (isAllies ? Gravity.START : Gravity.END);
        box.setLayoutParams(boxParams);
        addView(box);

        list = new LinearLayout(context) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                newWidth = MeasureSpec.getSize(widthMeasureSpec);
                newHeight = MeasureSpec.getSize(heightMeasureSpec);

                Timber.d("test: newWidth = %d, newHeight = %d", newWidth, newHeight);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        list.setOrientation(LinearLayout.VERTICAL);

        LayoutParams listParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        listParams.gravity = Gravity.TOP | (isAllies ? Gravity.START : Gravity.END);
        list.setLayoutParams(listParams);
        box.addView(list);

        // Tank type bitmaps live in a shared static and are built by whichever list is constructed
        // first.
        if (StaticVars.TANK_TYPES == null) {
            StaticVars.TANK_TYPES = Bitmaps.initTankTypes(getContext());
        }

        setLayerType(LAYER_TYPE_HARDWARE, null);
        mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, StaticVars.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
        // With START or END gravity, mWindowParams.x is an offset from the team's edge, and the
        // hide animation builds on that value.
        mWindowParams.gravity = Gravity.TOP | (isAllies ? Gravity.START : Gravity.END);
    }

    public void add(PlayerModel player) {
        players.add(player);
        notifyDataSetChanged();
    }

    public void set(int position, PlayerModel player) {
        // ArrayList.set throws IndexOutOfBoundsException for a position outside the current list.
        players.set(position, player);
        notifyDataSetChanged();
    }

    public void clear() {
        players.clear();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // The refresh is posted, so rows match the list only once the main thread runs it; each
        // quick change posts its own pass.
        handler.post(() -> {
            PlayerListRow row;

            if (players.size() == 0) {
                list.removeAllViews();
            } else {

                // Index i of players maps to child i: an existing row is rebound and a missing one
                // is created at that index, so row order follows the list.
                for (int i = 0; i < players.size(); i++) {
                    PlayerModel player = players.get(i);
                    row = (PlayerListRow) list.getChildAt(i);

                    if (row == null) {
                        row = new PlayerListRow(getContext(), isAllies, player);
                        list.addView(row, i);
                    }
                    row.bind(player);
                }

                // Trims surplus rows from the end backwards so the indices still to check do not
                // shift; 7 rows and 5 players remove child 6, then child 5.
                for (int i = list.getChildCount() - 1; i >= players.size(); i--) {
                    row = (PlayerListRow) list.getChildAt(i);

                    if (row != null) {
                        list.removeView(row);
                    }
                }
            }
        });
    }

    /**
     * Returns the index of the first case-insensitive nickname match, or -1; players with a null
     * nickname never match.
     */
    public int getPosition(String nickName) {
        for (int i = 0; i < players.size(); i++) {
            String name = players.get(i).getNickName();

            if (name != null && name.equalsIgnoreCase(nickName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same match rule as getPosition and reports whether any player matches.
     */
    public boolean hasName(String nickName) {

        for (int i = 0; i < players.size(); i++) {
            String name = players.get(i).getNickName();

            if (name != null && name.equalsIgnoreCase(nickName)) {
                return true;
            }
        }

        return false;
    }

    public void setVisibilityChatVoiceIndicator(String nickName, boolean visible) {
        int position = getPosition(nickName);
        // A position of -1 makes getChildAt return null, so an unknown name does nothing.
        PlayerListRow row = (PlayerListRow) list.getChildAt(position);

        if (row != null) {
            PlayerModel player = row.getPlayer();

            // Rows are rebuilt asynchronously, so the row at this index is checked to hold the
            // same player before the indicator change is posted.
            if (player.getNickName().equalsIgnoreCase(nickName)) {
                handler.post(() -> row.setVisibilityChatVoiceIndicator(visible));
            }
        }
    }

    // Scales the list by the given progress, limited to half the screen width; returns 1 if applied, 0 otherwise
    public int scale(int progress) {
        // Progress 0 is ignored, and once a cap is stored any progress above it is ignored too;
        // returning 0 leaves size and scale untouched.
        if (progress == 0 || MAX_PROGRESS > 0 && progress > MAX_PROGRESS) {
            return 0;
        }

        float screenWidthHalf = (float) Common.getDisplaySize(true).x / 2;
        String progressOriginal = String.valueOf(progress);
        int progressLength = progressOriginal.length();
        // Without a cap, progress is read as a decimal fraction, and one digit gets a leading
        // zero, so 5 gives 0.05 and 45 gives 0.45.
        String scaleString = "0." + (progressLength == 1 ? "0" + progress : progress);
        float scale;

        if (MAX_SCALE != 0) {
            // With a maximum, scaling is linear up to it: MAX_PROGRESS gives MAX_SCALE. For
            // example, MAX_PROGRESS 160, MAX_SCALE 1.6 and progress 50 give 0.5.
            scale = progress * (MAX_SCALE / MAX_PROGRESS);
        } else if (progress >= 100) {
            // Three or more digits put the point after the first digit, so 150 becomes 1.50 and
            // 1234 becomes 1.234.
            progressLength = 1;
            scale = Float.parseFloat(progressOriginal.substring(0, progressLength) + "." + progressOriginal.substring(progressLength));
        } else {
            scale = Float.parseFloat(scaleString);
        }

        Timber.d("scale: %f", scale);

        // These locals scale the list's current laid-out size and shadow the measured-size fields.
        float newWidth = (list.getWidth() * scale);
        float newHeight = (list.getHeight() * scale);

        Timber.d("[Scale] :: [1] list(width = %f, height = %f)", newWidth, newHeight);
        Timber.d("test: width = %f > maxWidth = %f", newWidth, screenWidthHalf);

        // Caps the window at half the screen width while keeping the list's aspect ratio; an
        // 800x400 list on a 2000 px screen at scale 1.5 would be 1200 px wide, so the window
        // becomes 1000x500.
        if (newWidth > screenWidthHalf) {
            newHeight = screenWidthHalf * list.getHeight() / list.getWidth();
            newWidth = screenWidthHalf;

            // Only the first overflow computes a cap; later overflows keep the scale chosen above.
            boolean isNeedRecalculateScale = MAX_SCALE == 0;

            if (isNeedRecalculateScale) {
                // Lower the scale until the list fits into half of the screen and remember it as the maximum
                do {
                    // In the example, 800 times the scale reaches 1000 at about 1.25, which is
                    // stored as the cap together with progress 150.
                    scale -= 0.0001f;
                } while (!(list.getWidth() * scale <= screenWidthHalf));

                MAX_PROGRESS = progress;
                MAX_SCALE = scale;

                Timber.i("MAX_SCALE: %f", MAX_SCALE);
            }
        }

        // The window takes the possibly capped size, truncated to whole pixels.
        mWindowParams.width = (int) newWidth;
        mWindowParams.height = (int) newHeight;

        updateViewLayout();

        // The pivot sits at the anchored top corner, so scaling grows away from the team's edge.
        list.setPivotX(isAllies ? 0 : list.getWidth());
        list.setPivotY(0);

        // The drawn scale is applied after the window resize; scale transforms leave the layout
        // size unchanged, so getWidth above still reports the unscaled width.
        list.setScaleX(scale);
        list.setScaleY(scale);

        return 1;
    }



    public void demo() {
        // Fills seven random sample players only when the list is empty, then refreshes once.
        if (players.size() == 0) {
            ThreadLocalRandom random = ThreadLocalRandom.current();

            for (int j = 0; j < 7; j++) {
                TankModel tank = new TankModel(random.nextInt(100, 200));
                tank.setWinrate(random.nextInt(100));

                PlayerModel player = new PlayerModel(2,
                        "Player_" + j,
                        random.nextInt(1, 3),
                        "CLAN" + random.nextInt(1, 10),
                        "" + random.nextInt(100000),
                        "" + random.nextDouble(100),
                        "" + random.nextInt(5000),
                        "" + random.nextDouble(3000), "" + random.nextDouble(3000), "" + random.nextDouble(3000), "" + random.nextDouble(3000), "" + random.nextDouble(5000),
                        tank);

                players.add(player);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Delegates the secure flag to OverlayTools with this list's own window parameters.
     */
    public void secureFlag(boolean enable) {
        OverlayTools.secureFlag(this, mWindowParams, enable);
    }

    public boolean isSecureFlagEnable() {
        return OverlayTools.isSecureFlagEnable(mWindowParams);
    }

    public void updateViewLayout() {
        OverlayTools.updateViewLayout(this, mWindowParams);
    }

    public void attachToWindow() {
        OverlayTools.attachToWindow(getContext(), this, mWindowParams);
    }

    public void detachFromWindow() {
        OverlayTools.detachFromWindow(this);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void showWithAnimation() {
        animation(true);
    }

    public void hideWithAnimation() {
        animation(false);
    }

    private void animation(boolean show) {

        if (show) {
            // The view is made visible before sliding so the slide-in can be seen.
            show();
        }

        // Showing slides back to translation 0, and hiding slides one view width off the anchored
        // side; with x 0 and width 600, that gives -600 for allies and 600 for enemies.
        int x = show ? 0 : (isAllies ? mWindowParams.x - getWidth() : mWindowParams.x + getWidth());

        animate().withLayer().translationX(x)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // animate returns the same animator each time for this view, so the
                        // listener is cleared to keep it from firing after later animations.
                        animate().setListener(null);

                        // Hidden lists end as GONE, which the button reads through isShown.
                        if (!show) {
                            hide();
                        }
                    }
                });
    }
}
