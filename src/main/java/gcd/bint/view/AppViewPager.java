/*
 * ViewPager whose page switching calls into private superclass members through reflection.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppViewPager extends ViewPager {
    
    
    public AppViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Clears the private mPopulatePending flag, then calls the private setCurrentItemInternal with
     * always set to false and velocity 1; if reflection fails the stack trace is printed and the
     * page stays unchanged.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            Field f = ViewPager.class.getDeclaredField("mPopulatePending");
            f.setAccessible(true);
            f.set(this, false);
            Method m = ViewPager.class.getDeclaredMethod("setCurrentItemInternal", int.class, boolean.class, boolean.class, int.class);
            m.setAccessible(true);
            m.invoke(this, item, smoothScroll, false, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
