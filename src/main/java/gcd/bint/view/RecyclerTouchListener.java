/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. A GestureDetector
 * sees every intercepted event, and the item under the finger is resolved to its adapter position
 * before the listener is called.
 */
package gcd.bint.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
{
    public RecyclerTouchListener(Context context, RecyclerView recycleView, final GestureListener gestureListener)
    {
        this.gestureListener = gestureListener;

        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            // Returning true makes the detector report the lift after a single tap as handled,
            // which triggers onClick in onInterceptTouchEvent. onDoubleTap returning true likewise
            // fires onClick on the second tap's down.
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                View child = recycleView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && gestureListener != null)
                {
                    gestureListener.onLongClick(recycleView.getChildAdapterPosition(child), child);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {
        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // Always returns false, so the RecyclerView keeps scrolling and its children still get
        // touches. getChildAdapterPosition can give RecyclerView.NO_POSITION for a child that is
        // being removed.
        if (child != null && this.gestureListener != null && this.gestureDetector.onTouchEvent(e))
        {
            this.gestureListener.onClick(rv.getChildAdapterPosition(child), child);
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    private final GestureListener gestureListener;
    private final GestureDetector gestureDetector;

    public interface GestureListener
    {
        void onClick(int position, View view);

        void onLongClick(int position, View view);
    }
}
