/*
 * Opens and closes the soft keyboard for a view, tracking whether text input was requested and
 * whether the keyboard currently covers part of the window. Each show or hide call re-registers a
 * layout listener that recomputes the visible state.
 */
package gcd.bint.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import gcd.bint.App;

public class Keyboard
{
    /**
     * Shared by all calls; taken from the application instance when the class is first loaded.
     */
    private static InputMethodManager imm = App.getInstance().INPUT_METHOD_MANAGER;
    
    private static boolean
        isAcceptingText,
        isShown;
    private static ViewTreeObserver.OnGlobalLayoutListener listener;
    
    /**
     * The request is posted, so the keyboard appears only after the view has been laid out and the
     * delay has elapsed.
     */
    public static void show(View view, int delay){
        isAcceptingText = true;
        // On Samsung devices the delay grows by half, for example 200 ms becomes 200 + 100 = 300
        // ms.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            delay = delay + delay / 2;
        view.postDelayed(() -> imm.showSoftInput(view, 0), delay);
        listener(view);
    }
    
    public static void hide(View view){
        isAcceptingText = false;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        listener(view);
    }
    
    public static boolean isAcceptingText(){
        return isAcceptingText;
    }
    
    public static boolean isShown(){
        return isShown;
    }
    
    /**
     * Removes the previous listener before adding a new one, so repeated calls keep only one
     * registered listener per tree.
     */
    private static void listener(View view){
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener = () -> isKeyboardShown(view.getRootView()));
    }
    
    private static void isKeyboardShown(View view){
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        // The keyboard counts as shown when the root view extends more than 128 dp below the
        // visible frame; at density 2.0 that is 256 px.
        isShown = view.getBottom() - r.bottom > 128 * view.getResources().getDisplayMetrics().density;
    }
}
