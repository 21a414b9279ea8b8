/*
 * Pages a fixed list of prebuilt views in a ViewPager, optionally as a circular list that reports
 * a smaller real count. notifyDataSetChanged copies the source list into the shown list, so
 * changes to the source list appear only after that call; the constructor calls it once. Drawable
 * callbacks are bound when a page is added to the pager and unbound when it is removed.
 */
package de.syreren.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import de.syreren.custom.LoopingPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class EndlessPageAdapter extends PagerAdapter implements LoopingPagerAdapter {

    private List<View> mPages = null;
    private List<View> current = null;
    private boolean circular = false;

    public EndlessPageAdapter(List<View> pages) {
        mPages=pages;

        notifyDataSetChanged();
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    public int getCount() {
        return current == null ? 0: current.size();
    }

    @Override
    public int getRealCount() {
        // When circular, four views are left out of the real count and positions shift by two: 8
        // views give a real count of 4, and pager position 2 maps to real position 0.
        return current == null ? 0: circular ? current.size()-4 : current.size();
    }

    @Override
    public int getRealPosition(int position) {
        return circular ? position-2 : position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so matching a view means
        // comparing it with that key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The modulo keeps any position inside the list: with 5 views, position 7 shows view 2.
        int idx = position % current.size();

        View v = current.get(idx);
        // Drawables get their view back as callback, since unBindDrawables cleared it when the
        // page was last removed.
        bindDrawables(v);
        collection.addView(v);
        return v;
    }

    private void bindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(view);
        if (view instanceof ViewGroup) {
            for (int i= 0; i<((ViewGroup) view).getChildCount(); i++){
                bindDrawables(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView)view;
            if (image.getDrawable() != null)
                image.getDrawable().setCallback(image);
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        Logger.d("View with index " + position + " removed");
        collection.removeView((View) view);
        unBindDrawables((View) view);
    }

    private void unBindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i= 0; i<((ViewGroup) view).getChildCount(); i++){
                View child = ((ViewGroup) view).getChildAt(i);
                unBindDrawables(child);
            }
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView)view;
            if (image.getDrawable() != null)
                image.getDrawable().setCallback(null);
        }
    }

    public void clear() {
        // Empties both the source and the shown list, so getCount drops to 0 at once, though the
        // pager is not notified here.
        if (mPages != null)
            mPages.clear();
        if (current != null)
            current.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        current = new ArrayList<>(mPages);

        super.notifyDataSetChanged();
    }
}
