/*
 * Runs a draggable floating button in its own overlay window, driven entirely by onTouch. A press
 * shorter than 300 ms toggles the allied and enemy player lists held by the service: it shows both
 * only when neither is shown, and otherwise hides both. A longer press is a drag. Each move shifts
 * the window by the finger's raw offset from the press point, clamped to the screen. On release, a
 * drop near the centre snaps the button back to its start position and asks the service to scan.
 * The context must be the service, because it is cast to it and used for both lists and the scan.
 */
package gcd.bint.view.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.service.BINTService;
import gcd.bint.util.Common;
import gcd.bint.util.OverlayTools;

import timber.log.Timber;

public class OverlayServiceButton extends ConstraintLayout implements View.OnTouchListener {

    private final BINTService service;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final WindowManager.LayoutParams params;
    private final GestureDetector gestureDetector;

    /**
     * Window position and raw touch point captured at ACTION_DOWN; every move is computed from
     * these, not from the previous move.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;

    private int DOWN_DURATION = 200;
    /**
     * Longest press in milliseconds, measured with elapsedRealtime, that still counts as a click
     * on release.
     */
    private int CLICK_DURATION = 300;
    private int LONG_CLICK_DURATION = 1500;
    private long downTime, upTime;

    /**
     * Read once in the constructor; the drag clamp in ACTION_MOVE uses it as the full screen size.
     */
    private final Point displaySize;

    public OverlayServiceButton(Context context) {
        this(context, null);
    }

    public OverlayServiceButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayServiceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        displaySize = Common.getDisplaySize(true);

        LayoutInflater.from(getContext()).inflate(R.layout.overlay_player_stats_button, this, true);

        // Throws ClassCastException unless the context is the service.
        service = (BINTService) context;
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // No gravity is set, and the clamp and centre test below treat x and y as offsets from the
        // screen centre; FLAG_NOT_FOCUSABLE leaves key input to other windows.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, StaticVars.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });

        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        gestureDetector.onTouchEvent(event);
        int action = event.getAction();

        // Masking strips the pointer index so actions compare by type; unhandled types such as
        // ACTION_CANCEL return false.
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                downTime = SystemClock.elapsedRealtime();

                initialX = params.x;
                initialY = params.y;

                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();

                break;
            }

            case MotionEvent.ACTION_UP: {
                upTime = SystemClock.elapsedRealtime();
                // For example, down at 1000 ms and up at 1250 ms gives 250, a click; up at 1400 ms
                // gives 400, which is treated as the end of a drag.
                long duration = upTime - downTime;

                if ((duration <= CLICK_DURATION)) {
                    downTime = upTime;

                    Timber.d("--- Click ---");

                    PlayerList playerListAllies = service.getPlayerListAllies();
                    PlayerList playerListEnemies = service.getPlayerListEnemies();

                    // isShown is true only when the view and all its ancestors are visible, so
                    // lists left GONE by their hide animation read as not shown.
                    if (!playerListAllies.isShown() && !playerListEnemies.isShown()) {
                        playerListAllies.showWithAnimation();
                        playerListEnemies.showWithAnimation();
                    } else {
                        playerListAllies.hideWithAnimation();
                        playerListEnemies.hideWithAnimation();
                    }
                } else {
                    Timber.d("--- Up ---");

                    // Dropped near the centre: snap back to the start position and take a screenshot
                    if ((params.x >= -getWidth() && params.x <= 0) || (params.x >= 0 && params.x <= getWidth())) {

                        // Together with the x test above, this accepts x in [-width, width] and y
                        // in [-height, height]; with a 120 px wide button, x = -80 passes and x =
                        // 130 does not. Returning false leaves the event unconsumed after the
                        // scan.
                        if ((params.y >= -getHeight() && params.y <= 0) || (params.y >= 0 && params.y <= getHeight())) {
                            params.x = initialX;
                            params.y = initialY;
                            OverlayTools.updateViewLayout(this, params);
                            screenshot();
                            return false;
                        }
                    }

                    // Each call resets both coordinates, not just the tested axis, when the span
                    // of half the size on either side of the offset contains 0.
                    centerLinesCrossing(params.x - getWidth() / 2, params.x + getWidth() / 2);
                    centerLinesCrossing(params.y - getHeight() / 2, params.y + getHeight() / 2);
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                Timber.d("x: %d, y: %d", params.x, params.y);

                // Raw screen coordinates are used so the window's own movement does not change the
                // measured finger offset.
                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                params.y = initialY + (int) (event.getRawY() - initialTouchY);

                // Largest offset that keeps the button on screen; a 2000 px wide display and a 100
                // px button give maxX 950, so a drag to x = 1200 is pulled back to 950.
                int maxX = (displaySize.x / 2) - getWidth() / 2;
                int maxY = (displaySize.y / 2) - getHeight() / 2;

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

                OverlayTools.updateViewLayout(this, params);
                break;
            }
            default:
                return false;
        }
        // Consumes down, move, and any up except a centre drop.
        return true;
    }

    // Returns the view to its start position if the range crosses the centre line (0)
    private void centerLinesCrossing(int viewStart, int viewEnd) {

        // Walks every integer from start to end inclusive, and resets at most once, because only i
        // == 0 matches.
        for (int i = viewStart; i < viewEnd + 1; i++) {
            if (i == 0) {
                params.x = initialX;
                params.y = initialY;
                OverlayTools.updateViewLayout(this, params);
            }
        }
    }

    /**
     * A 50 ms vibration gives feedback before the service is asked to scan; this is reached only
     * from a centre drop.
     */
    private void screenshot() {
        Common.vibrate(50);
        service.scan();
    }

    /**
     * Adds the window only in horizontal orientation and only while detached, when getParent is
     * null.
     */
    public void attachToWindow() {
        if (Common.isOrientationHorizontal(getContext()) && getParent() == null) {
            OverlayTools.attachToWindow(getContext(), this, params);
        }
    }

    /**
     * Does nothing when the button is not attached.
     */
    public void detachFromWindow() {
        if (getParent() != null) {
            OverlayTools.detachFromWindow(this);
        }
    }
}
