package de.syreren.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.syreren.views.AFView;

import java.util.List;

/**
 * Pages over a list of views. The list is read directly, so a caller that changes it must call
 * notifyDataSetChanged. Pages taken out of the pager are only detached, not destroyed, because the
 * list keeps them for when they are shown again.
 */
public class PageAdapter extends PagerAdapter {

    private List<AFView> mPages;

    public PageAdapter(List<AFView> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = mPages.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        AFView page = mPages.get(position);
        collection.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }
}
