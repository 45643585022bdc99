/*
 * Builds the floating windows an overlay service lays over other apps: draggable round buttons, a
 * no-premium banner, an info banner, two player-stat lists, a small loading indicator, and a text
 * and voice battle chat. Each view inflates its layout, builds its own WindowManager.LayoutParams,
 * and adds, moves or removes itself through OverlayTools. ButtonTouch turns raw touches on the
 * buttons into drags, clicks, long presses and vertical swipes. The buttons map these to scans,
 * list toggling, chat input and voice recording. Socket events for ping and chat text arrive
 * through SocketService.Control listeners that are registered on init or attach and removed on
 * detach, and UI work is posted to main-looper handlers. Several views cast their context to
 * BINTService, so they must be built with that service as context.
 */
package gcd.bint.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.activity.ShopActivity;
import gcd.bint.model.JModel;
import gcd.bint.model.OverlayModels;
import gcd.bint.model.PlayerModel;
import gcd.bint.model.TankModel;
import gcd.bint.model.User;
import gcd.bint.service.BINTService;
import gcd.bint.service.SocketService;
import gcd.bint.util.Bitmaps;
import gcd.bint.util.Colors;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.Keyboard;
import gcd.bint.util.OverlayTools;
import gcd.bint.util.Sound;
import gcd.bint.util.audio.VoiceRecorder;
import gcd.bint.view.adapter.OverlayAdapters;
import gcd.bint.view.overlay.PlayerList;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppKeyboardEditText;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Overlay {

    /**
     * Shared main-looper handler. Nested views that declare no handler of their own post through
     * it, so work started from socket callbacks runs on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    private static final WindowManager WM = App.getInstance().WINDOW_MANAGER;

    /**
     * Touch handler for the draggable overlay buttons. It covers dragging, clamped to the screen;
     * a 200 ms long press, which a drag or a cancel drops; a swipe up or down; a click of at most
     * 300 ms; a double tap; and snap-back when dropped on the screen center. The position is saved
     * under positionDBKey after each release.
     */
    public static class ButtonTouch implements View.OnTouchListener {

        /**
         * A handler private to this listener, so removeCallbacks(down) only cancels this button's
         * pending long press and never touches other posts.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The long-press action. It sets downPressed before calling onDown, and that flag is what
         * later tells the release or cancel path to close the press with onUp.
         */
        private final Runnable down;

        // Up time
        private long upTime;
        // Down duration
        private int DOWN_DURATION = 200;
        // Click duration
        private int CLICK_DURATION = 300;

        /**
         * True only after the long-press runnable has run. Release and cancel clear it, so each
         * onDown gets exactly one matching onUp.
         */
        private boolean downPressed;

        /**
         * Window position and raw touch point captured on ACTION_DOWN. Every move sets the
         * position to start plus offset rather than adding deltas, so small rounding errors don't
         * build up during a drag.
         */
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        private View view;
        private WindowManager.LayoutParams params;
        private final String positionDBKey;
        private final Listener listener;
        /**
         * System distance in pixels a finger may wander before the touch counts as a drag; a drag
         * cancels the pending long press.
         */
        private final int touchSlop;

        /**
         * Registers itself as the view's touch listener, so building the object is all the wiring
         * a button needs. params is the same object the button attaches with, so the position
         * changes made here move that window.
         */
        public ButtonTouch(
                final View view,
                final WindowManager.LayoutParams params,
                final String positionDBKey,
                final AbstractListener listener
        ) {
            this.view = view;
            this.params = params;
            this.positionDBKey = positionDBKey;

            this.listener = listener;
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

            down = () -> {
                downPressed = true;
                listener.onDown();
            };

            view.setOnTouchListener(this);

            // Only double taps are handled here. The detector sees both taps of a double tap, and
            // each tap also ends as a normal click in onTouch, so a double tap gives two onClick
            // calls as well as one onDoubleTap.
            mGestureDetector = new GestureDetector(view.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        public boolean onDoubleTap(MotionEvent e) {
                            listener.onDoubleTap();
                            return true;
                        }
                    });
        }


        private final GestureDetector mGestureDetector;

        private boolean swipe;

        private int LONG_CLICK_DURATION = 1500;
        /**
         * Latch the first vertical swipe of a touch, so it fires once and the rest of the stroke
         * is ignored; ACTION_DOWN clears them.
         */
        private boolean isSwipeTop, isSwipeBottom, isSwipeLeft, isSwipeRight;
        // Down time
        private long downTime;


        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Fed before the switch so the detector sees every event, including those whose cases
            // return early.
            mGestureDetector.onTouchEvent(event);

            // Masking strips the pointer index bits, so multi-touch actions match the plain
            // constants below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_HOVER_ENTER:
                    return true;

                case MotionEvent.ACTION_DOWN: {
                    // elapsedRealtime is monotonic, so durations are not thrown off by wall-clock
                    // changes.
                    downTime = SystemClock.elapsedRealtime();
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    swipe = true;
                    isSwipeTop = isSwipeBottom = false;

                    // The long press fires after DOWN_DURATION, 200 ms, unless a release, a drag
                    // or a cancel removes the runnable first.
                    handler.postDelayed(down, DOWN_DURATION);
                    return true;
                }

                case MotionEvent.ACTION_UP:
                    upTime = SystemClock.elapsedRealtime();
                    // Releasing before 200 ms removes the runnable, so a quick tap never fires
                    // onDown.
                    handler.removeCallbacks(down);


                    // Each swipe flag must be false for the click branch. A press lasting 200 to
                    // 300 ms has already fired onDown through the delayed runnable: it is ended
                    // with onUp and still counts as a click here.
                    if (!isSwipeTop
                            && !isSwipeBottom
                            && upTime - downTime <= CLICK_DURATION) {
                        // A fast drag released within 300 ms also lands here and counts as a
                        // click, and the moved position is still saved below.
                        downTime = upTime;
                        if (downPressed) {
                            downPressed = false;
                            listener.onUp();
                        }
                        listener.onClick();

                    } else if (!downPressed
                            && !isSwipeTop
                            && !isSwipeBottom) {

                        // Dropped onto the screen center: move back to the start position and scan
                        if ((params.x >= -view.getWidth() && params.x <= 0
                                || params.x >= 0 && params.x <= view.getWidth())
                                && (params.y >= -view.getHeight() && params.y <= 0
                                || params.y >= 0 && params.y <= view.getHeight())) {
                            params.x = initialX;
                            params.y = initialY;
                            OverlayTools.updateViewLayout(view, params);
                            Common.vibrate(50L);
                            ((BINTService) view.getContext()).scan();
                            // Returning here skips savePosition, so the stored position stays the
                            // one from before this drag.
                            return false;
                        }

                        // Each call checks one axis. If the button's span on that axis contains 0,
                        // it goes back to its start. Example: x = 10 with width 96 gives the span
                        // -38..58, which contains 0, so the button can't rest straddling a center
                        // line.
                        centerLinesCrossing(params.x - view.getWidth() / 2, params.x + view.getWidth() / 2);
                        centerLinesCrossing(params.y - view.getHeight() / 2, params.y + view.getHeight() / 2);

                    } else {

                        // Long-press or swipe release: flags are reset so the next touch starts
                        // fresh, then the listener is told.
                        swipe = false;
                        downPressed = false;
                        listener.onUp();
                    }

                    // Saves after click, drag and long-press or swipe releases alike, but not
                    // after a drop on the screen center, which returned above.
                    OverlayTools.savePosition(params, positionDBKey);

                    return true;

                case MotionEvent.ACTION_CANCEL:
                    // The system took the touch: a pending long press is dropped, and one that
                    // fired, or a swipe, is ended with onUp.
                    handler.removeCallbacks(down);
                    if (downPressed || isSwipeTop || isSwipeBottom) {
                        downPressed = false;
                        listener.onUp();
                    }
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_POINTER_UP: {
                    // The returned count is not used; this case only consumes the event.
                    event.getPointerCount();
                    break;
                }

                case MotionEvent.ACTION_MOVE:

                    // Raw screen coordinates are used because the view itself moves during the
                    // drag. Coordinates relative to the view would shift under the finger and feed
                    // back into the offset.
                    int offsetX = (int) (event.getRawX() - initialTouchX);
                    int offsetY = (int) (event.getRawY() - initialTouchY);

                    // A stroke up or down longer than the button's height, before the long press
                    // fires, is a swipe: it fires once, the button stays where it was, and the
                    // release ends it with onUp.
                    if (isSwipeTop || isSwipeBottom)
                        return true;
                    // Example with a 96 px button: at 120 ms, moving 130 px up and 20 px sideways
                    // gives |offsetY| = 130, which exceeds max(96, 20). That is a swipe up. The
                    // same stroke at 250 ms is a drag instead.
                    if (SystemClock.elapsedRealtime() - downTime < DOWN_DURATION
                            && Math.abs(offsetY) > Math.max(view.getHeight(), Math.abs(offsetX))) {
                        handler.removeCallbacks(down);
                        // The swipe restores the start position, undoing any small drag that
                        // happened before the swipe was recognised.
                        params.x = initialX;
                        params.y = initialY;
                        OverlayTools.updateViewLayout(view, params);
                        if (offsetY < 0) {
                            isSwipeTop = true;
                            listener.onSwipeTop();
                        } else {
                            isSwipeBottom = true;
                            listener.onSwipeBottom();
                        }
                        return true;
                    }

                    // Moving past the touch slop makes the touch a drag: the long press no longer
                    // fires.
                    if (Math.abs(offsetX) > touchSlop || Math.abs(offsetY) > touchSlop)
                        handler.removeCallbacks(down);

                    // The button always follows the finger from where it started, even while still
                    // within the touch slop.
                    int newX = initialX + offsetX;
                    int newY = initialY + offsetY;

                    params.x = newX;
                    params.y = newY;

                    // Keep the button inside the screen
                    Point size = Common.getDisplaySize(true);
                    int width = view.getWidth();
                    int height = view.getHeight();
                    // The bounds treat x and y as offsets of the button's center from the screen
                    // center. Example: a 1080 px wide display and a 96 px button give maxX = 540 -
                    // 48 = 492, so x is clamped to -492..492.
                    int maxX = size.x / 2 - width / 2;
                    int maxY = size.y / 2 - height / 2;

                    if (params.x < -maxX) {
                        params.x = -maxX;
                    } else if (params.x > maxX) {
                        params.x = maxX;
                    }

                    if (params.y < -maxY) {
                        params.y = -maxY;
                    } else if (params.y > maxY) {
                        params.y = maxY;
                    }

                    OverlayTools.updateViewLayout(view, params);

                    return true;

                default:
                    return false;
            }

            return true;
        }


        // Moves the button back to its start position if its span crosses the center line
        private void centerLinesCrossing(final int objectLeftSide, final int objectRightSide) {

            // Walks every integer from left to right inclusive and resets when it meets 0, which
            // gives the same result as left <= 0 <= right. A 96 px span takes 97 steps.
            for (int centerX = objectLeftSide; centerX < objectRightSide + 1; centerX++) {
                if (centerX == 0) {
                    params.x = initialX;
                    params.y = initialY;
                    OverlayTools.updateViewLayout(view, params);
                }
            }
        }

        /**
         * onUp ends whichever of onDown, onSwipeTop or onSwipeBottom began the gesture. A click
         * that follows a fired onDown gets onUp just before onClick.
         */
        public interface Listener {
            void onDown();

            void onUp();

            void onClick();

            void onDoubleTap();

            void onSwipeTop();

            void onSwipeBottom();

            void onSwipeLeft();

            void onSwipeRight();

            void onLongClick();
        }

        /**
         * Empty defaults, so each button overrides only the callbacks it reacts to.
         */
        public static abstract class AbstractListener implements Listener {
            public AbstractListener() {
            }


            public void onDown() {
            }

            public void onUp() {
            }

            public void onClick() {
            }

            public void onDoubleTap() {
            }

            public void onSwipeTop() {
            }

            public void onSwipeBottom() {
            }

            public void onSwipeLeft() {
            }

            public void onSwipeRight() {
            }

            public void onLongClick() {
            }
        }
    }


    public static final class Dev {
        /**
         * A 40 dp square window anchored at the bottom center of the screen. It holds only its
         * inflated layout.
         */
        public static final class BattleLoadingScreenProgress extends FrameLayout {

            private WindowManager.LayoutParams mWMLayoutParams;

            /**
             * Prevent executing init() more than once.
             */
            private boolean initialized;

            public BattleLoadingScreenProgress(@NonNull Context context) {
                this(context, null);
            }

            public BattleLoadingScreenProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
                this(context, attrs, 0);
            }

            public BattleLoadingScreenProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                init();
            }


            private void init() {
                // The guard keeps a second call from inflating the layout twice.
                if (initialized) return;
                initialized = true;



                LayoutInflater.from(getContext()).inflate(R.layout.overlay_dev_battle_loading_screen_progress, this, true);

                // The same pixel value is used for width and height, so the window is square on
                // any density.
                int height = Converter.dpToPx(getContext(), 40f);
                // Uses the same window type and flag value as the other banners in this file.
                mWMLayoutParams = new WindowManager.LayoutParams(height, height, StaticVars.TYPE_PRIORITY_PHONE, 25428488, PixelFormat.TRANSLUCENT);
                mWMLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            }


            /**
             * Adds the view to the window with the parameters built in init; init runs from the
             * constructor, so they are always set.
             */
            public void attachToWindow() {
                OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
            }

            public void detachFromWindow() {
                OverlayTools.detachFromWindow(this);
            }
        }
    }


    /**
     * A full-width banner at the top of the screen that offers a premium purchase or can be
     * dismissed; either button removes it.
     */
    public static final class NoPremium extends RelativeLayout implements View.OnClickListener {

        private WindowManager.LayoutParams mWMLayoutParams;
        private AppButton mBuyPremium;
        private AppCompatImageView mClose;

        private BINTService service;

        /**
         * Prevent executing init() more than once.
         */
        private boolean initialized;

        public NoPremium(@NonNull Context context) {
            this(context, null);
        }

        public NoPremium(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public NoPremium(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }


        private void init() {
            if (initialized) return;
            initialized = true;

            // The cast fails if the view is built with any context other than BINTService.
            service = (BINTService) getContext();

            LayoutInflater.from(getContext()).inflate(R.layout.overlay_no_premium, this, true);

            mBuyPremium = findViewById(R.id.buy_premium);
            mClose = findViewById(R.id.close);

            setLayerType(View.LAYER_TYPE_HARDWARE, null);

            mWMLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, StaticVars.TYPE_PRIORITY_PHONE, 25428488, PixelFormat.TRANSLUCENT);
            mWMLayoutParams.gravity = Gravity.TOP;

            mBuyPremium.setOnClickListener(this);
            mClose.setOnClickListener(this);
        }


        /**
         * The buy button opens ShopActivity with buy_premium set and then detaches. Close only
         * detaches, and any other id leaves the banner in place. FLAG_ACTIVITY_NEW_TASK is
         * required because the activity is started from a service rather than an activity.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.buy_premium) {
                service.startActivity(new Intent(getContext(), ShopActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("buy_premium", true)
                );
            } else if (id != R.id.close) {
                return;
            }
            detachFromWindow();
        }


        public void attachToWindow() {
            OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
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


        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
    }

    /**
     * A full-width top banner that shows HTML text with a close button that removes it.
     */
    public static final class Info extends RelativeLayout {

        private WindowManager.LayoutParams mWMLayoutParams;
        private AppTextView mText;

        /**
         * Prevent executing init() more than once.
         */
        private boolean initialized;

        public Info(@NonNull Context context) {
            this(context, null);
        }

        public Info(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Info(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }


        private void init() {
            if (initialized) return;
            initialized = true;

            LayoutInflater.from(getContext()).inflate(R.layout.overlay_info, this, true);

            mText = findViewById(R.id.text);

            setLayerType(View.LAYER_TYPE_HARDWARE, null);

            mWMLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, StaticVars.TYPE_PRIORITY_PHONE, 25428488, PixelFormat.TRANSLUCENT);
            mWMLayoutParams.gravity = Gravity.TOP;


            // The close button removes the whole banner window, not just hides it, so showing it
            // again needs attachToWindow.
            findViewById(R.id.close).setOnClickListener(v -> detachFromWindow());
        }


        /**
         * The text is parsed as HTML, so tags such as <b> format it, and literal angle brackets
         * have to be escaped by the caller.
         */
        public void setText(final String text) {
            mText.setText(Converter.fromHtml(text));
        }


        public void attachToWindow() {
            OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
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
    }


    /**
     * ViewId
     */

    private static final int VIEW_ID_PLAYER_STATS_BUTTON = 1;
    /**
     * Tags exposed through the ID fields of the overlay classes below.
     */
    private static final int VIEW_ID_PLAYER_STATS_LIST_ALLIES = 2;
    private static final int VIEW_ID_PLAYER_STATS_LIST_ENEMIES = 3;
    private static final int VIEW_ID_CHAT_TEXT_BUTTON = 4;
    private static final int VIEW_ID_CHAT_TEXT_INPUT = 5;
    private static final int VIEW_ID_CHAT_TEXT_LIST = 6;
    private static final int VIEW_ID_CHAT_VOICE_BUTTON = 7;
    private static final int VIEW_ID_VIDEO_RECORD_BUTTON = 7;


    public static final class PlayerStats {

        /**
         * A side panel of player rows, built once for allies, anchored top-left, and once for
         * enemies, anchored top-right. Player data is held in items and mirrored into Item
         * children of an inner vertical list by a posted rebuild. scale() resizes the window and
         * scales the list to a progress value, capped so the list never grows wider than half the
         * display.
         */
        public static final class List extends FrameLayout {


            /**
             * Static, so it holds the id of whichever list was constructed last.
             */
            public static int ID;

            /**
             * Both stay 0 until scale() first finds the list too wide. After that they hold the
             * largest fitting scale and the progress that produced it.
             */
            private float MAX_SCALE;
            private int MAX_PROGRESS;

            private final boolean isAllies;
            /**
             * The number of Item rows currently attached, kept by the rows' own attach and detach
             * callbacks.
             */
            private int attachedCount;

            /**
             * The sizes from the list's most recent measure specs, written during each measure
             * pass.
             */
            private int newWidth, newHeight;

            private final FrameLayout box;
            private final LinearLayout list;
            /**
             * This list posts through its own main-looper handler, which hides the shared static
             * one inside this class.
             */
            private final Handler handler = new Handler(Looper.getMainLooper());

            public List(@NonNull Context context, boolean isAllies) {
                this(context, null, isAllies);
            }

            public List(@NonNull Context context, @Nullable AttributeSet attrs, boolean isAllies) {
                this(context, attrs, 0, isAllies);
            }

            public List(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, boolean isAllies) {
                super(context, attrs, defStyleAttr, 0);

                Timber.d("test: List: %b", isAllies);

                this.isAllies = isAllies;

                // Container view

                Point display = Common.getDisplaySize(true);

                box = new FrameLayout(context);

                // The container is half the display wide and half as tall, and sits at the top
                // corner of this list's side.
                FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(display.x / 2, display.y / 2);
                listLayoutParams.gravity = isAllies ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.END;

                box.setLayoutParams(listLayoutParams);

                addView(box);

                // List

                list = new LinearLayout(context) {

                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                        // Records the sizes offered before measuring, not the list's final
                        // measured size.
                        newWidth = MeasureSpec.getSize(widthMeasureSpec);
                        newHeight = MeasureSpec.getSize(heightMeasureSpec);

                        Timber.d("test: newWidth = %d, newHeight = %d", newWidth, newHeight);
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                };

                list.setOrientation(LinearLayout.VERTICAL);

                FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                listParams.gravity = isAllies ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.END;

                list.setLayoutParams(listParams);

                box.addView(list);


                ID = isAllies
                        ? VIEW_ID_PLAYER_STATS_LIST_ALLIES
                        : VIEW_ID_PLAYER_STATS_LIST_ENEMIES;

                // The tank type bitmaps are shared statically and built once by whichever list is
                // created first.
                if (StaticVars.TANK_TYPES == null)
                    StaticVars.TANK_TYPES = Bitmaps.initTankTypes(getContext());

                setLayerType(View.LAYER_TYPE_HARDWARE, null);


                // Starts with a wrap-content width; scale() later sets exact pixel sizes on the
                // same parameters object.
                initLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            }



            private WindowManager.LayoutParams mWMLayoutParams;

            /**
             * The data source. Child i of list always shows items.get(i) once a rebuild has run.
             */
            private final ArrayList<PlayerModel> items = new ArrayList<>();

            public void add(PlayerModel item) {
                items.add(item);
                notifyDataSetChanged();
            }

            public void set(final int position, final PlayerModel item) {
                items.set(position, item);
                notifyDataSetChanged();
            }

            public void clear() {
                items.clear();
                notifyDataSetChanged();
            }

            /**
             * Rows are reused by index: existing Items are rebound, missing ones are created, and
             * extra ones are removed. Each posted pass reads items as they are when it runs.
             * Example: 7 items over 9 children rebinds children 0–6, then removes children 8 and
             * 7.
             */
            public void notifyDataSetChanged() {


                handler.post(() -> {
                    if (items.size() == 0)
                        list.removeAllViews();
                    else {
                        for (int i = 0; i < items.size(); i++) {
                            PlayerModel player = items.get(i);
                            // The cast holds because this list only ever receives Item children.
                            Item item = (Item) list.getChildAt(i);
                            if (item == null) {
                                item = new Item(getContext(), player);
                                list.addView(item, i);
                            }
                            item.bind(player);
                        }

                        // From the last child down, so removals don't shift the children still
                        // to be checked.
                        for (int i = list.getChildCount() - 1; i >= items.size(); i--) {
                            View v = list.getChildAt(i);
                            if (v != null) {
                                list.removeView(v);
                            }
                        }
                    }
                });
            }

            /**
             * Case-insensitive match on nickname that skips entries with a null name. Returns the
             * first match, or -1 when none matches.
             */
            public int getPosition(final String nickName) {
                for (int i = 0; i < items.size(); i++) {
                    String name = items.get(i).getNickName();
                    if (name != null && name.equalsIgnoreCase(nickName))
                        return i;
                }

                return -1;
            }

            public boolean hasName(final String nickName) {
                for (int i = 0; i < items.size(); i++) {
                    String name = items.get(i).getNickName();
                    if (name != null && name.equalsIgnoreCase(nickName))
                        return true;
                }

                return false;
            }

            /**
             * An unknown name gives position -1, and getChildAt(-1) returns null, so nothing
             * happens. The name is checked again because the children are rebuilt on a posted pass
             * and may lag behind items.
             */
            public void setVisibilityChatVoiceIndicator(final String nickName, final boolean visible) {
                final Item item = (Item) list.getChildAt(getPosition(nickName));
                if (item != null && item.player.getNickName().equalsIgnoreCase(nickName))
                    handler.post(() -> item.setVisibilityChatVoiceIndicator(visible));
            }



            /**
             * Always returns 1 after applying a scale, or 0 when it changes nothing.
             */
            public int scale(final int progress) {
                // Progress 0 is ignored. Once a cap exists, progress above MAX_PROGRESS is ignored
                // too, so the list never grows past the first size that fitted.
                if (progress == 0 || MAX_PROGRESS > 0 && progress > MAX_PROGRESS)
                    return 0;

                String p = String.valueOf(progress);

                // One-digit progress is zero-padded, so 5 becomes "05" and then "0.05", not "0.5".
                String num = p.length() == 1 ? "0" + progress : String.valueOf(progress);
                String fs = "0." + num;

                // With no cap recorded yet, progress is read as hundredths by string splicing: 5
                // becomes "0.05", 45 becomes "0.45", 150 becomes "1.50". This matches progress /
                // 100 for 1 to 999; a four-digit value like 1234 gives 1.234. Once a cap exists,
                // the scale is progress * MAX_SCALE / MAX_PROGRESS, so 50 with a cap of 0.9 at 90
                // gives 0.5.
                float scale = MAX_SCALE == 0 ? progress >= 100 ? Float.valueOf(p.substring(0, 1) + "." + p.substring(1)) : Float.valueOf(fs) : progress * (MAX_SCALE / MAX_PROGRESS);

                Timber.d("scale: %f", scale);

                // Half the display width is the largest width the list may reach on its side.
                float displayWidth = Common.getDisplaySize(true).x / 2f;
                float scaledWidth = list.getWidth() * scale;
                float scaledHeight = list.getHeight() * scale;

                Timber.d("[Scale] :: [1] list(width = %f, height = %f)", scaledWidth, scaledHeight);

                Timber.d("test: width = %f > maxWidth = %f", scaledWidth, displayWidth);

                // Example: the list is 600 px wide, half the display is 540, and progress is 100,
                // so scale 1.00 gives 600 > 540. The height becomes 540 × height / 600. On this
                // first overflow only, scale steps down by 0.0001 to about 0.9, and the cap is
                // recorded as 0.9 at 100. Later progress 50 gives 0.45.
                if (scaledWidth > displayWidth) {
                    scaledHeight = displayWidth * list.getHeight() / list.getWidth();
                    if (MAX_SCALE == 0) {
                        do {
                            scale -= 0.0001F;
                        } while (!(list.getWidth() * scale <= displayWidth));
                        MAX_PROGRESS = progress;
                        MAX_SCALE = scale;
                        Timber.i("MAX_SCALE: %f", MAX_SCALE);
                    }
                    scaledWidth = displayWidth;
                }

                // The window is resized to the scaled size, while the list is scaled visually
                // around a pivot. The pivot is the top-left corner for allies and the top-right
                // corner for enemies, so the list stays against its own screen edge.
                mWMLayoutParams.width = (int) scaledWidth;
                mWMLayoutParams.height = (int) scaledHeight;


                // List
                updateViewLayout();
                list.setPivotX(isAllies ? 0 : list.getWidth());
                list.setPivotY(0);
                list.setScaleX(scale);
                list.setScaleY(scale);



                return 1;

            }

            /**
             * Only fills an empty list: it adds seven players named Player_0 to Player_6 with
             * random statistics and random tanks, then rebuilds.
             */
            public void initDemo() {
                if (items.size() == 0) {

                    final ThreadLocalRandom random = ThreadLocalRandom.current();


                    for (int i = 0; i < 7; i++) {
                        // The random tank id is in 100–199, and the tank's winrate is in 0–99.
                        TankModel tank = new TankModel(random.nextInt(100, 200));
                        tank.setWinrate(random.nextInt(100));

                        PlayerModel player = new PlayerModel(
                                2,
                                "Player_" + i,
                                random.nextInt(1, 3),
                                "CLAN" + random.nextInt(1, 10),
                                String.valueOf(random.nextInt(100000)),
                                String.valueOf(random.nextDouble(100)),
                                String.valueOf(random.nextInt(5000)),
                                String.valueOf(random.nextDouble(3000)),
                                String.valueOf(random.nextDouble(3000)),
                                String.valueOf(random.nextDouble(3000)),
                                String.valueOf(random.nextDouble(3000)),
                                String.valueOf(random.nextDouble(5000)),
                                tank
                        );

                        items.add(player);
                    }


                    notifyDataSetChanged();
                }
            }


            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
            }


            /**
             * Replaces the parameters object outright. Only attachToWindow and later calls use the
             * new object, so call this before attaching.
             */
            public void initLayoutParams(final int width) {
                mWMLayoutParams = new WindowManager.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, StaticVars.TYPE_PRIORITY_PHONE, 25428488, PixelFormat.TRANSLUCENT);
                mWMLayoutParams.gravity = Gravity.TOP | (isAllies ? Gravity.START : Gravity.END);
            }


            /**
             * Changes the secure flag on this list's own parameters through OverlayTools.
             */
            public void secureFlag(final boolean enabled) {
                OverlayTools.secureFlag(this, mWMLayoutParams, enabled);
            }

            public boolean isSecureFlagEnable() {
                return OverlayTools.isSecureFlagEnable(mWMLayoutParams);
            }


            public void updateViewLayout() {
                OverlayTools.updateViewLayout(this, mWMLayoutParams);
            }

            public void attachToWindow() {
                OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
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

            /**
             * Slides the whole panel horizontally by its own width, allies to the left and enemies
             * to the right, over 250 ms. Example: x = 0 and width 500 gives -500 for allies and
             * 500 for enemies. Showing makes the view visible first and slides back to 0. Hiding
             * sets GONE only after the slide ends.
             */
            private void animation(final boolean show) {

                if (show)
                    show();

                int translationX = show ? 0 : isAllies ? mWMLayoutParams.x - getWidth() : mWMLayoutParams.x + getWidth();

                animate().withLayer().translationX(translationX).setDuration(250).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The view's property animator is shared, so the listener is cleared to
                        // keep it from firing, and possibly hiding the panel, at the end of a
                        // later animation.
                        animate().setListener(null);

                        if (!show)
                            hide();
                    }
                });
            }


            /**
             * One player row. The context must be the BINTService, and the ally or enemy layout is
             * chosen by the outer list's side.
             */
            private class Item extends LinearLayout {

                private PlayerModel player;

                private final BINTService context;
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


                public Item(Context context, PlayerModel player) {
                    this(context, null, player);
                }

                public Item(Context context, AttributeSet attrs, PlayerModel player) {
                    this(context, attrs, 0, player);
                }

                public Item(Context context, AttributeSet attrs, int defStyleAttr, PlayerModel player) {
                    super(context, attrs, defStyleAttr, 0);

                    this.context = (BINTService) context;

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

                    // Single-line nickname and tank name keep every row the same height.
                    mNickname.setSingleLine(true);
                    mTankName.setSingleLine(true);

                    bind(player);
                }


                /**
                 * Rows are reused for different players, so every field, including the visibility
                 * and background of the platoon badge, is reset on each bind. The click listener
                 * is also rebuilt to capture the current player.
                 */
                public void bind(final PlayerModel player) {

                    this.player = player;

                    mRow.setOnClickListener(view -> {
                        // Keeps at most the first two characters of the winrate: "56.7" becomes
                        // "56", and a null or blank value becomes "".
                        String tankWinrate = player.getWinrate() != null && !player.getWinrate().trim().equalsIgnoreCase("") ? player.getWinrate().length() > 2 ? player.getWinrate().substring(0, 2) : player.getWinrate() : "";
                        // Keeps the integer part of the rating: "1234.5" becomes "1234", and ""
                        // becomes "0".
                        String selectedRating = player.getSelectedRating().equals("") ? "0" : player.getSelectedRating().contains(".") ? player.getSelectedRating().split("\\.")[0] : player.getSelectedRating();
                        // Without a tank the summary starts at the winrate.
                        String currTankName = player.getTank() == null ? "" : (player.getTank().getName().length() > 8 ? player.getTank().getName().substring(0, 8) + ".." : player.getTank().getName()) + ": ";
                        // Example: the tank "Object 260", with winrate 56.7 and rating 1234.5,
                        // gives "Object 2..: 56%, " followed by the lowercase rating name,
                        // "-1234". This text is copied to the clipboard and shown in a toast.
                        String arg = currTankName + tankWinrate + "%, " + Converter.getSelectedRatingName(getContext()).toLowerCase() + "-" + selectedRating;
                        Common.clipboard(null, arg);
                        new AppToast(getContext(), String.format(getContext().getString(R.string.copy_to_clipboard), arg));
                    });

                    mNickname.setText(player.getNickName());

                    // The badge starts invisible rather than gone, so it still takes up space and
                    // rows stay aligned.
                    mPlatoonLayout.setVisibility(View.INVISIBLE);
                    mPlatoonLayout.setBackgroundColor(Color.TRANSPARENT);
                    if (player.getPlatoonNumber() != 0) {
                        mPlatoonLayout.setVisibility(View.VISIBLE);
                        // Platoon icon 3 marks the current user or the player stored as
                        // CURRENT_SECOND_PLATOON; any other platoon member gets icon 1.
                        mPlatoonImage.setBackgroundResource((player.getNickName().equalsIgnoreCase(User.instance().getNickName()) || player.getNickName().equalsIgnoreCase(StaticVars.CURRENT_SECOND_PLATOON)) ? R.drawable.ic_platoon_3 : R.drawable.ic_platoon_1);
                        mPlatoonNumber.setText(String.valueOf(player.getPlatoonNumber()));
                    }
                    // Background priority: the current user's own row first, then a not-found
                    // player coloured by side, then the normal ally or enemy background.
                    mRow.setBackgroundResource(
                            player.getNickName().equalsIgnoreCase(User.instance().getNickName()) ? R.drawable.background_player_list_row_is_current_user :
                                    player.getEnumStatus() == PlayerModel.Status.USER_NOT_FOUND ?
                                            isAllies ? R.drawable.background_player_list_row_allies_not_found :
                                                    R.drawable.background_player_list_row_enemies_not_found
                                            :
                                            isAllies ? R.drawable.background_player_list_row_allies :
                                                    R.drawable.background_player_list_row_enemies
                    );

                    if (player.getClanTag().equals("")) {
                        mClanTag.setVisibility(View.GONE);
                    } else {
                        mClanTag.setVisibility(View.VISIBLE);
                        mClanTag.setText(String.format("[%s]", player.getClanTag()));
                    }

                    // Battles are shown in thousands with a small "k" suffix, and their colour
                    // comes from the raw battle count.
                    mBattles.setText(Converter.fromHtml(String.format("%s<small>k</small>", Converter.stringNumberDivision(player.getBattles(), 1000))));
                    mBattles.setTextColor(Colors.colorBattles(getContext(), player.getBattles()));

                    String winrate = player.getWinrate() != null && !player.getWinrate().trim().equals("") ? player.getWinrate().length() > 2 ? player.getWinrate().substring(0, 2) : player.getWinrate() : "";

                    mWinrate.setText(Converter.fromHtml(String.format("%s<small>%%</small>", winrate)));
                    mWinrate.setTextColor(Colors.colorWinrate(getContext(), player.getWinrate()));


                    String selectedRating = player.getSelectedRating().equals("") ? "0" : player.getSelectedRating().contains(".") ? player.getSelectedRating().split("\\.")[0] : player.getSelectedRating();
                    mSelectedRating.setText(String.format("%s", selectedRating));
                    // Colour is chosen from the truncated integer rating, the same string that is
                    // displayed.
                    mSelectedRating.setTextColor(Colors.colorSelectedRating(getContext(), selectedRating));

                    if (player.getTank() != null) {
                        mTankName.setText(player.getTank().getName());
                        mTankTier.setText(Converter.getLatinNumber(player.getTank().getTier()));
                        // Premium tanks get a gold tier numeral, and all others get light grey.
                        mTankTier.setTextColor(Color.parseColor(player.getTank().isPremium() ? "#F4C153" : "#DCDCDC"));
                        mTankTypeImage.setImageBitmap(Converter.getTankTypeBitmap(player.getTank().getType(), player.getTank().getWinrate()));
                    }
                }

                /**
                 * The indicator image's background must be an AnimationDrawable. It starts when
                 * shown and is stopped only if it is running, so hiding an idle indicator does
                 * nothing.
                 */
                public void setVisibilityChatVoiceIndicator(final boolean visible) {
                    mChatVoiceIndicator.setVisibility(visible ? VISIBLE : INVISIBLE);
                    AnimationDrawable indicator = (AnimationDrawable) mChatVoiceIndicatorImage.getBackground();
                    if (visible)
                        indicator.start();
                    else if (indicator.isRunning())
                        indicator.stop();
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    // Keeps the outer list's count of attached rows.
                    attachedCount++;
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    attachedCount--;
                }
            }

        }

        /**
         * The draggable button that controls player stats. A tap toggles both player lists
         * provided by the service, and a swipe up starts a manual scan. It also shows a ping
         * indicator coloured from a get_ping round trip.
         */
        public static final class Button extends RelativeLayout {

            private WindowManager.LayoutParams mWMLayoutParams;
            private Button mPlayerStatsButton;

            /**
             * Prevent executing init() more than once.
             */
            private boolean initialized;

            /**
             * ViewID (Class tag)
             */
            public static final int ID = VIEW_ID_PLAYER_STATS_BUTTON;

            private boolean WAS_HIDDEN;
            private int PREVIOS_POSITION_X;
            /**
             * The ping layout and dot are looked up once; the dot's background colour shows the
             * latest round trip.
             */
            private RelativeLayout PING_LAYOUT;
            private View PING_INDICATOR;
            private Ping ping;

            private BINTService service;
            private ButtonTouch mButtonTouch;

            public View getPingIndicator() {
                return PING_INDICATOR;
            }

            public Button(@NonNull Context context) {
                this(context, null);
            }

            public Button(@NonNull Context context, @Nullable AttributeSet attrs) {
                this(context, attrs, 0);
            }

            public Button(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                init();
            }


            private void init() {
                if (initialized) return;
                initialized = true;

                service = (BINTService) getContext();

                // The touch handler is given this same view, so dragging moves this button's
                // window.
                mPlayerStatsButton = this;

                LayoutInflater.from(getContext()).inflate(R.layout.overlay_player_stats_button, this, true);


                PING_LAYOUT = findViewById(R.id.ping_layout);
                PING_INDICATOR = findViewById(R.id.ping_indicator);

                setLayerType(View.LAYER_TYPE_HARDWARE, null);

                final int dp = getContext().getResources().getDimensionPixelSize(R.dimen.overlay_default_buttons_width_and_height);

                // A square window whose side comes from the shared button dimension resource.
                mWMLayoutParams = OverlayTools.initDefaultWMLP(dp, dp);

                // The saved position is restored before ButtonTouch is built, so the first drag
                // starts from the stored spot.
                OverlayTools.restorePosition(mWMLayoutParams, "position_player_stats_button");

                mButtonTouch = new ButtonTouch(mPlayerStatsButton, mWMLayoutParams, "position_player_stats_button", new ButtonTouch.AbstractListener() {
                    @Override
                    public void onSwipeTop() {
                        // With auto scan enabled, a swipe up does nothing, not even vibrate.
                        if (DB.main().getBoolean("enable_auto_scan", false))
                            return;
                        Common.vibrate(10L);
                        service.scan();
                    }

                    @Override
                    public void onClick() {
                        PlayerList playerListAllies = service.getPlayerListAllies();
                        PlayerList playerListEnemies = service.getPlayerListEnemies();
                        // If either list is shown, both slide out; otherwise both slide in.
                        // isVisible records which way the last tap went.
                        if (playerListAllies.isShown() || playerListEnemies.isShown()) {
                            playerListAllies.hideWithAnimation();
                            playerListEnemies.hideWithAnimation();
                            isVisible = false;
                        } else {
                            playerListAllies.showWithAnimation();
                            playerListEnemies.showWithAnimation();
                            isVisible = true;
                        }
                    }
                });
            }


            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();

                onPingListener();

                // (0, 0) means no saved position, or a drop exactly at the center. The button then
                // moves two widths along x, for example 96 px gives x = 192. The voice button
                // moves two heights along y, and the text button two widths the other way, so the
                // three default positions don't overlap.
                if (mWMLayoutParams.x == 0 && mWMLayoutParams.y == 0) {
                    mWMLayoutParams.x = mWMLayoutParams.width * 2;
                    // Posted so the layout update runs after attachment has finished.
                    handler.post(this::updateViewLayout);
                }
            }

            @Override
            protected void onDetachedFromWindow() {
                // Unregisters the ping listener and drops the pending Ping, so no indicator update
                // runs on a detached view.
                SocketService.Control.instance().off("get_ping");
                if (ping != null) {
                    handler.removeCallbacks(ping);
                    ping = null;
                }
                super.onDetachedFromWindow();
            }


            private void onPingListener() {
                SocketService.Control.instance().on("get_ping", new SocketService.EmitterListener() {
                    @Override
                    public void call(byte[] bytes) {
                        // Each get_ping message schedules a Ping one second later. Only the latest
                        // one is kept in ping, and that is the one detach cancels.
                        handler.postDelayed(ping = new Ping(bytes), 1000);
                    }
                });
            }

            /**
             * The payload is the decimal text of a millisecond timestamp. run() subtracts the
             * one-second scheduling delay, so diff approximates the round trip. It then emits the
             * current time back on get_ping, and the cycle continues while replies keep arriving.
             */
            private final class Ping implements Runnable {
                private final byte[] bytes;

                private Ping(byte[] bytes) {
                    this.bytes = bytes;
                }

                @Override
                public void run() {

                    long diff = (System.currentTimeMillis() - 1000) - Long.parseLong(new String(bytes));

                    // Example: sent at T and run at T + 1000 + 150 gives diff = 150, which is
                    // green. Up to 200 ms is green, 201–500 ms is orange, and anything above is
                    // red.
                    if (diff < 201) {
                        PING_INDICATOR.setBackgroundResource(R.drawable.oval_green);
                    } else if (diff < 501) {
                        PING_INDICATOR.setBackgroundResource(R.drawable.oval_orange);
                    } else {
                        PING_INDICATOR.setBackgroundResource(R.drawable.oval_red);
                    }

                    SocketService.Control.instance().emit("get_ping", String.valueOf(System.currentTimeMillis()).getBytes());
                }
            }

            public void updateViewLayout() {
                OverlayTools.updateViewLayout(this, mWMLayoutParams);
            }

            public void attachToWindow() {
                OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
            }

            public void detachFromWindow() {
                OverlayTools.detachFromWindow(this);
            }


            /**
             * Returns the live parameters object, so changes made to it take effect on the next
             * updateViewLayout.
             */
            public WindowManager.LayoutParams getWindowManagerLayoutParams() {
                return mWMLayoutParams;
            }

            public void secureFlag(final boolean enabled) {
                OverlayTools.secureFlag(this, mWMLayoutParams, enabled);
            }

            public boolean isSecureFlagEnable() {
                return OverlayTools.isSecureFlagEnable(mWMLayoutParams);
            }


            /**
             * Set only by the tap toggle, not by show or hide.
             */
            public boolean isVisible;

            public void show() {
                setVisibility(VISIBLE);
            }

            public void hide() {
                setVisibility(GONE);
            }

            /**
             * Uses the same key ButtonTouch saves under after each release, so both writes land in
             * one stored position.
             */
            public void savePosition() {
                OverlayTools.savePosition(mWMLayoutParams, "position_player_stats_button");
            }

            private void restorePosition() {
                OverlayTools.restorePosition(mWMLayoutParams, "position_player_stats_button");
            }


        }
    }


    public static final class Chat {

        public static final class Voice {

            /**
             * A push-to-talk button. A long press talks to the platoon, a swipe up to everyone,
             * and a swipe down to the team. The start event goes out at once, and recording begins
             * 250 ms later. The matching onUp sends stop for the same room and cancels the
             * recorder. A plain tap does nothing.
             */
            public static final class Button extends RelativeLayout {

                private WindowManager.LayoutParams mWMLayoutParams;
                private Button mChatVoiceButton;
                private ButtonTouch mButtonTouch;
                private VoiceRecorder mVoiceRecorder;

                private BINTService service;

                /**
                 * Prevent executing init() more than once.
                 */
                private boolean initialized;

                /**
                 * ViewID (Class tag)
                 */
                public static final int ID = VIEW_ID_CHAT_VOICE_BUTTON;


                public Button(@NonNull Context context) {
                    this(context, null);
                }

                public Button(@NonNull Context context, @Nullable AttributeSet attrs) {
                    this(context, attrs, 0);
                }

                public Button(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
                    super(context, attrs, defStyleAttr);
                    init();
                }


                private void init() {
                    if (initialized) return;
                    initialized = true;

                    service = (BINTService) getContext();

                    mChatVoiceButton = this;

                    LayoutInflater.from(getContext()).inflate(R.layout.overlay_chat_voice_button, this, true);

                    setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    final int dp = getContext().getResources().getDimensionPixelSize(R.dimen.overlay_default_buttons_width_and_height);

                    mWMLayoutParams = OverlayTools.initDefaultWMLP(dp, dp);

                    OverlayTools.restorePosition(mWMLayoutParams, "position_chat_voice_button");


                    mButtonTouch = new ButtonTouch(mChatVoiceButton, mWMLayoutParams, "position_chat_voice_button", new ButtonTouch.AbstractListener() {



                        // The room of the current gesture, kept so onUp sends stop to the room
                        // that start was sent to.
                        private String room;

                        public void onDown() {
                            Common.vibrate(10L);
                            event("start", room = "platoon");
                            // Example: press at 0 ms, onDown at 200 ms, recorder at 450 ms. A
                            // release at 300 ms removes startRecord before it runs, so no recorder
                            // is created.
                            handler.postDelayed(startRecord, 250);
                        }

                        public void onSwipeTop() {
                            Common.vibrate(10L);
                            event("start", room = "all");
                            handler.postDelayed(startRecord, 250);
                        }

                        public void onSwipeBottom() {
                            Common.vibrate(10L);
                            event("start", room = "team");
                            handler.postDelayed(startRecord, 250);
                        }

                        public void onUp() {
                            Common.vibrate(10L);
                            event("stop", room);
                            stopRecord();
                        }

                        // Sends {"action": ..., "room": ...} as UTF-8 bytes of JSON text on
                        // chat_voice. A JSON build error is only logged, and nothing is sent.
                        private void event(final String action, final String room) {
                            try {
                                JSONObject json = new JSONObject()
                                        .put("action", action)
                                        .put("room", room);
                                SocketService.Control.instance().emit("chat_voice", json.toString().getBytes());
                            } catch (JSONException e) {
                                Timber.e(e);
                            }
                        }
                    });
                }



                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();

                    if (mWMLayoutParams.x == 0 && mWMLayoutParams.y == 0) {
                        // With no saved position, the button is offset two heights along y so it
                        // sits apart from the other two buttons.
                        mWMLayoutParams.y = mWMLayoutParams.height * 2;
                        handler.post(this::updateViewLayout);
                    }
                }

                /**
                 * Each press creates a new recorder, which is run with the service as its
                 * argument.
                 */
                private final Runnable startRecord = () -> {
                    Timber.d("[INFO] START RECORD");
                    mVoiceRecorder = new VoiceRecorder();
                    mVoiceRecorder.execute(service);
                };

                /**
                 * Cancels the pending or running recorder, if any, and drops it so the next press
                 * creates a new one.
                 */
                public void stopRecord() {
                    handler.removeCallbacks(startRecord);
                    if (mVoiceRecorder != null) {
                        Timber.d("[INFO] STOP RECORD");
                        mVoiceRecorder.cancel(true);
                        mVoiceRecorder = null;
                    }
                }

                public void attachToWindow() {
                    OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
                }

                public void detachFromWindow() {
                    OverlayTools.detachFromWindow(this);
                }


                public void updateViewLayout() {
                    OverlayTools.updateViewLayout(this, mWMLayoutParams);
                }

                public void secureFlag(final boolean enabled) {
                    OverlayTools.secureFlag(this, mWMLayoutParams, enabled);
                }

                public void show() {
                    setVisibility(VISIBLE);
                }

                public void hide() {
                    setVisibility(GONE);
                }

                public WindowManager.LayoutParams getWindowManagerLayoutParams() {
                    return mWMLayoutParams;
                }

                public boolean isSecureFlagEnable() {
                    return OverlayTools.isSecureFlagEnable(mWMLayoutParams);
                }
            }
        }

        public static final class Text {

            /**
             * A draggable button that opens the chat text input. A tap picks the platoon channel,
             * a swipe up picks all, and a swipe down picks team. The same Input instance is reused
             * for every opening.
             */
            public static final class Button extends RelativeLayout {

                private WindowManager.LayoutParams mWMLayoutParams;
                private Button mChatTextButton;
                private ButtonTouch mButtonTouch;
                private Input mInput;

                private BINTService service;

                /**
                 * Prevent executing init() more than once.
                 */
                private boolean initialized;

                /**
                 * ViewID (Class tag)
                 */
                public static final int ID = VIEW_ID_CHAT_TEXT_BUTTON;


                public Button(@NonNull Context context) {
                    this(context, null);
                }

                public Button(@NonNull Context context, @Nullable AttributeSet attrs) {
                    this(context, attrs, 0);
                }

                public Button(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
                    super(context, attrs, defStyleAttr);
                    init();
                }


                private void init() {
                    if (initialized) return;
                    initialized = true;

                    service = (BINTService) getContext();

                    mChatTextButton = this;

                    LayoutInflater.from(getContext()).inflate(R.layout.overlay_chat_text_button, this, true);

                    setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    final int dp = getContext().getResources().getDimensionPixelSize(R.dimen.overlay_default_buttons_width_and_height);

                    mWMLayoutParams = OverlayTools.initDefaultWMLP(dp, dp);

                    OverlayTools.restorePosition(mWMLayoutParams, "position_chat_text_button");

                    // Built once here; each gesture only changes its channel and attaches it
                    // again.
                    mInput = new Input(getContext());


                    mButtonTouch = new ButtonTouch(mChatTextButton, mWMLayoutParams, "position_chat_text_button", new ButtonTouch.AbstractListener() {


                        @Override
                        public void onClick() {
                            showInput(Channel.PLATOON);
                        }

                        @Override
                        public void onSwipeTop() {
                            showInput(Channel.ALL);
                        }

                        @Override
                        public void onSwipeBottom() {
                            showInput(Channel.TEAM);
                        }

                        private void showInput(final Channel channel) {
                            Common.vibrate(10L);
                            // The channel is set before attaching, because a send reads channel
                            // and would fail if it were still null.
                            mInput.setChannel(channel);
                            handler.post(mInput::attachToWindow);
                        }

                    });
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();

                    if (mWMLayoutParams.x == 0 && mWMLayoutParams.y == 0) {
                        // With no saved position, the button moves two widths in the negative x
                        // direction, the mirror of the stats button.
                        mWMLayoutParams.x -= mWMLayoutParams.width * 2;
                        handler.post(this::updateViewLayout);
                    }
                }

                public void attachToWindow() {
                    OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
                }

                public void detachFromWindow() {
                    OverlayTools.detachFromWindow(this);
                }


                public void updateViewLayout() {
                    OverlayTools.updateViewLayout(this, mWMLayoutParams);
                }


                public void secureFlag(final boolean enabled) {
                    OverlayTools.secureFlag(this, mWMLayoutParams, enabled);
                }

                public void show() {
                    setVisibility(VISIBLE);
                }

                public void hide() {
                    setVisibility(GONE);
                }

                public WindowManager.LayoutParams getWindowManagerLayoutParams() {
                    return mWMLayoutParams;
                }

                public boolean isSecureFlagEnable() {
                    return OverlayTools.isSecureFlagEnable(mWMLayoutParams);
                }
            }

            /**
             * A full-width input bar at the bottom of the screen for sending a battle chat message
             * to the chosen channel. Focus drives its lifetime: gaining focus hides all buttons
             * and switches the window flags, and losing focus detaches the bar and brings the
             * buttons back.
             */
            public static final class Input extends LinearLayout implements android.view.View.OnClickListener {

                private WindowManager.LayoutParams mWMLayoutParams;
                private Input mChatTextInput;

                private FrameLayout hide;

                private AppTextView channelName;

                private AppKeyboardEditText et;
                private AppButton clear;

                private final BINTService service;

                private Channel channel;

                /**
                 * ViewID (Class tag)
                 */
                public static final int ID = VIEW_ID_CHAT_TEXT_INPUT;


                public Input(Context context) {
                    this(context, null);
                }

                public Input(Context context, AttributeSet attrs) {
                    this(context, attrs, 0);
                }

                public Input(Context context, AttributeSet attrs, int defStyle) {
                    super(context, attrs, defStyle);

                    service = (BINTService) context;

                    mChatTextInput = this;

                    LayoutInflater.from(getContext()).inflate(R.layout.overlay_chat_text_input, this, true);

                    hide = findViewById(R.id.hide);

                    channelName = findViewById(R.id.channel_name);
                    et = findViewById(R.id.edittext);
                    clear = findViewById(R.id.clear);

                    hide.setOnClickListener(this);
                    clear.setOnClickListener(this);


                    setLayerType(View.LAYER_TYPE_HARDWARE, null);


                    // Starts with the flag value used while the field has no focus; focus changes
                    // swap between the two values.
                    layoutParams(25428488);

                    // Any way of losing focus, such as the hide button, a sent message or
                    // clearFocus, removes the bar and restores the buttons.
                    et.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            service.hideAllButtons();
                            layoutParams(25166368);
                        } else {
                            detachFromWindow();
                            service.showAllButtons();
                        }
                    });

                    // Keeps the keyboard from opening a fullscreen extract editor, so the overlay
                    // stays visible while typing.
                    et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                    // Messages are limited to 50 characters.
                    et.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(50)
                    });

                    et.setOnEditorActionListener((v, actionId, event) -> {

                        boolean handled = false;

                        // Done, a null action, or a hardware Enter all send. Blank text is cleared
                        // and focus is kept, so the bar stays open. Otherwise the message is sent
                        // to the room for the user's region and channel, the field is cleared, and
                        // focus is dropped, which closes the bar.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_NULL
                                || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            Editable editable = et.getText();
                            if (editable != null && editable.toString().trim().equals("")) {
                                et.setText("");
                                v.setFocusable(true);
                                v.requestFocus();
                            } else {
                                JModel j = new JModel()
                                        .putRoom(User.instance().getRegion(), channel.getName())
                                        .putChatMessage(v.getText().toString());
                                SocketService.Control.instance().emit("chat_battle_text", Converter.toBytes(j));
                                v.setText("");
                                v.clearFocus();
                            }
                            handled = true;
                        }

                        return handled;
                    });

                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The clear button appears only while there is text.
                            Editable editable = et.getText();
                            if (editable != null)
                                clear.setVisibility(editable.length() == 0 ? GONE : VISIBLE);
                        }
                    });
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    // Drops any stale focus before the keyboard is requested for the field.
                    clearFocus();
                    Keyboard.show(et, 500);
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    clearFocus();
                    Keyboard.hide(et);
                }

                @Override
                public void onClick(final View v) {
                    int id = v.getId();
                    if (id == R.id.clear) {
                        et.setText("");
                    } else if (id == R.id.hide) {
                        clearFocus();
                    }
                }

                /**
                 * Turning focusable off drops the field's focus, which triggers the detach path.
                 * Turning it back on lets the next tap focus it again.
                 */
                @Override
                public void clearFocus() {
                    et.setFocusable(false);
                    et.setFocusable(true);
                    et.setFocusableInTouchMode(true);
                }

                public void setChannel(final Channel channel) {
                    this.channel = channel;
                    switch (channel) {
                        case ALL:
                            channelName.setText(R.string.overlay_chat_text_channel_name_all);
                            break;
                        case PLATOON:
                            channelName.setText(R.string.overlay_chat_text_channel_name_platoon);
                            break;
                        case TEAM:
                            channelName.setText(R.string.overlay_chat_text_channel_name_team);
                            break;
                    }
                }

                /**
                 * Builds a fresh parameters object, bottom-anchored with toast-style window
                 * animations, and pushes it to the window at once.
                 */
                private void layoutParams(final int flags) {
                    mWMLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, StaticVars.TYPE_PRIORITY_PHONE, flags, PixelFormat.TRANSLUCENT);
                    mWMLayoutParams.gravity = Gravity.BOTTOM;
                    mWMLayoutParams.windowAnimations = android.R.style.Animation_Toast;
                    OverlayTools.updateViewLayout(this, mWMLayoutParams);
                }

                public void attachToWindow() {
                    OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
                }

                public void detachFromWindow() {
                    // Resets to the unfocused flags before removal, so the next attach starts
                    // unfocused.
                    layoutParams(25428488);
                    OverlayTools.detachFromWindow(this);
                }
            }

            /**
             * A floating chat log two-thirds of the display wide. It can be dragged by touching
             * the list itself, and its position is saved. Incoming chat_battle_text messages are
             * appended with a sound. Four seconds after the latest message, messages begin fading
             * and being removed from the end, one at a time.
             */
            public static final class List extends RelativeLayout implements View.OnTouchListener {

                private WindowManager.LayoutParams mWMLayoutParams;
                private WindowManager.LayoutParams mmWMLayoutParamsSave;

                private List mChatTextList;

                private ListView mListView;
                private OverlayAdapters.Chat.Text.Row mChatTextRowAdapter;

                /**
                 * Prevent executing init() more than once.
                 */
                private boolean initialized;

                /**
                 * ViewID (Class tag)
                 */
                public static final int ID = VIEW_ID_CHAT_TEXT_LIST;

                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private BINTService service;

                public List(@NonNull Context context) {
                    this(context, null);
                }

                public List(@NonNull Context context, @Nullable AttributeSet attrs) {
                    this(context, attrs, 0);
                }

                public List(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
                    super(context, attrs, defStyleAttr);
                    init();
                }


                private void init() {
                    if (initialized) return;
                    initialized = true;

                    service = (BINTService) getContext();

                    mChatTextList = this;

                    LayoutInflater.from(getContext()).inflate(R.layout.overlay_chat_text_list, this, true);

                    mListView = findViewById(R.id.listview);

                    mChatTextRowAdapter = new OverlayAdapters.Chat.Text.Row();
                    mListView.setAdapter(mChatTextRowAdapter);

                    setListViewOnTouchListener();

                    setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    mWMLayoutParams = layoutParams();


                    // Registered once here and removed in onDetachedFromWindow. Handling is posted
                    // to the main looper because it touches the adapter and the views.
                    SocketService.Control.instance().on("chat_battle_text", new SocketService.EmitterListener() {
                        @Override
                        public void call(byte[] bytes) {
                            handler.post(() -> {
                                JSONObject json = Converter.newJSONObject(bytes);
                                if (json != null) {
                                    try {
                                        Sound.getInstance().playSound(Sound.CHAT_MESSAGE_1);
                                        mChatTextRowAdapter.add(new OverlayModels.Chat.Text(json));
                                        // A new message cancels the pending fade and removal and
                                        // restarts the four-second timer, so a burst stays on
                                        // screen until four seconds after its last message.
                                        handler.removeCallbacks(hideMessage);
                                        handler.removeCallbacks(deleteMessage);
                                        hideMessageLater();
                                    } catch (JSONException e) {
                                        Timber.e(e);
                                    }
                                }
                            });
                        }
                    });
                }

                private void setListViewOnTouchListener() {
                    mListView.setOnTouchListener(this);
                }


                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    SocketService.Control.instance().off("chat_battle_text");
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {

                    // Dragging uses raw screen coordinates relative to the window's position at
                    // ACTION_DOWN. Down and up are consumed, and up saves the position. Move
                    // returns false, so the ListView's own touch handling also receives the move.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            initialX = mWMLayoutParams.x;
                            initialY = mWMLayoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                            OverlayTools.savePosition(mWMLayoutParams, "position_chat_text_list");
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            mWMLayoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            mWMLayoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                            OverlayTools.updateViewLayout(this, mWMLayoutParams);

                            return false;
                    }

                    return false;
                }

                /**
                 * Example on a 2340 × 1080 display: width = 1560. With no saved position, x = 1170
                 * − 780 = 390 and y = 270, which centres the list horizontally a quarter of the
                 * way down. That spot is saved at once, so later runs restore it.
                 */
                private WindowManager.LayoutParams layoutParams() {
                    final Point displaySize = Common.getDisplaySize(true);
                    final int width = (int) (displaySize.x / 1.5);
                    WindowManager.LayoutParams wmlp = OverlayTools.initDefaultWMLP(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    wmlp.gravity = Gravity.TOP | Gravity.START;
                    if (DB.main().containsKey("position_chat_text_list"))
                        OverlayTools.restorePosition(wmlp, "position_chat_text_list");
                    else {
                        wmlp.x = (displaySize.x / 2) - (width / 2);
                        wmlp.y = displaySize.y / 4;
                        OverlayTools.savePosition(wmlp, "position_chat_text_list");
                    }
                    return wmlp;
                }

                /**
                 * Held as fields so the same instances can be removed with removeCallbacks.
                 */
                private final Runnable hideMessage = this::hideMessage;
                private final Runnable deleteMessage = this::deleteMessage;

                private void hideMessage() {
                    // The last item's row is faded from full opacity to transparent over 1 s, and
                    // its removal is scheduled for when the fade ends. Children are counted from
                    // the first visible item.
                    final View view = mListView.getChildAt(mListView.getCount() - 1 - mListView.getFirstVisiblePosition());
                    // If that row isn't on screen, nothing fades and no removal is scheduled.
                    if (view == null)
                        return;
                    view.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alphaBy(1).alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            super.onAnimationEnd(animation);
                            view.animate().setListener(null);
                        }
                    });
                    // The removal is timed to the end of the one-second fade.
                    handler.postDelayed(deleteMessage, 1000);
                }

                /**
                 * Removes the last adapter item. If more remain, the next fade is scheduled four
                 * seconds later, so a backlog drains one item every five seconds. Example: three
                 * messages are gone 5, 10 and 15 seconds after the last one arrived.
                 */
                private void deleteMessage() {
                    int size = mChatTextRowAdapter.getCount();
                    if (size == 0)
                        return;
                    mChatTextRowAdapter.remove(size - 1);
                    if (size - 1 > 0)
                        hideMessageLater();
                }

                private void hideMessageLater() {
                    handler.postDelayed(hideMessage, 4000);
                }

                public void attachToWindow() {
                    OverlayTools.attachToWindow(getContext(), this, mWMLayoutParams);
                }

                public void detachFromWindow() {
                    OverlayTools.detachFromWindow(this);
                }

                public void secureFlag(final boolean enabled) {
                    OverlayTools.secureFlag(this, mWMLayoutParams, enabled);
                }

                public void show() {
                    setVisibility(VISIBLE);
                }

                public void hide() {
                    setVisibility(GONE);
                }

                public boolean isSecureFlagEnable() {
                    return OverlayTools.isSecureFlagEnable(mWMLayoutParams);
                }

                /**
                 * One chat row showing nickname, clan tag and message. An empty clan tag hides its
                 * view, and otherwise the tag is shown in brackets using the app locale.
                 */
                public static final class Row extends LinearLayout {

                    private final AppTextView mNickName;
                    private final AppTextView mClanTag;
                    private final AppTextView mMessage;

                    public Row(Context context) {
                        this(context, null);
                    }

                    public Row(final Context context, final AttributeSet attrs) {
                        this(context, attrs, 0);
                    }

                    public Row(final Context context, final AttributeSet attrs, final int defStyleAttr) {
                        super(context, attrs, defStyleAttr);

                        LayoutInflater.from(context).inflate(R.layout.overlay_chat_text_list_row, this, true);

                        mNickName = findViewById(R.id.nickname);
                        mClanTag = findViewById(R.id.clan_tag);
                        mMessage = findViewById(R.id.message);
                    }

                    public void bind(final OverlayModels.Chat.Text model) {
                        mNickName.setText(model.getNickName());
                        if (model.getClanTag().equals(""))
                            mClanTag.setVisibility(View.GONE);
                        else {
                            mClanTag.setVisibility(View.VISIBLE);
                            mClanTag.setText(String.format(StaticVars.LOCALE, "[%s]", model.getClanTag()));
                        }
                        mMessage.setText(model.getChatMessage());
                    }
                }
            }

            /**
             * Each constant carries the lowercase room name that getName returns and the input
             * sends with every message.
             */
            public enum Channel {
                ALL("all"), TEAM("team"), PLATOON("platoon");

                private String channel;

                Channel(final String channel) {
                    this.channel = channel;
                }

                public String getName() {
                    return channel;
                }
            }
        }

        public enum Type {
            TEXT, VOICE
        }

    }


}
