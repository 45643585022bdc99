/*
 * Pages prebuilt views in a ViewPager, storing a title list alongside the view list at the same
 * indexes. instantiateItem adds the stored view to the container and returns it as the page key,
 * destroyItem removes it, and isViewFromObject compares by identity. Changing the lists or a title
 * does not notify the pager.
 */
package gcd.bint.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private final ArrayList<String> title = new ArrayList<>();
    private final ArrayList<View> views = new ArrayList<>();

    public ViewPagerAdapter() {
    }

    public void add(View v) {
        // Adds an empty title so both lists stay the same length and getPageTitle indexes line up
        // with the views.
        title.add("");
        views.add(v);
    }

    public void add(String title, View v) {
        this.title.add(title);
        views.add(v);
    }

    public void clear() {
        title.clear();
        views.clear();
    }

    public View getItem(int position) {
        return views.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The same View instance is the page key, which is why isViewFromObject uses identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title.get(position);
    }

    public void changeTitle(int position, String to) {
        // Positions at or past the end of the title list are ignored.
        if (title.size() > position)
            title.set(position, to);
    }
}
