// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu library), which no registry here
// serves. A small working replacement: a layout that takes the place of the activity's content and
// holds it above one menu view on the left or the right. Showing the menu makes the menu visible
// and moves the content aside by the menu's width, with a shadow at the content's edge; showing the
// content moves it back and hides the menu. The menu opens and closes only through calls: there is
// no swiping and no fading.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout menuFrame;
    private final View shadowView;
    private final FrameLayout contentFrame;

    private int mode = LEFT;
    /** The menu is behindWidth wide when that is set (above 0), else the layout's width less behindOffset. */
    private int behindWidth;
    private int behindOffset;
    private int shadowWidth;
    private boolean menuShowing;

    private OnCloseListener onCloseListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadowView = new View(context);
        shadowView.setVisibility(GONE);
        addView(shadowView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        // Nothing here reacts to touches; the menu moves only through calls.
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behindWidth = 0;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowView.setBackgroundResource(resId);
    }

    public void setFadeDegree(float degree) {
        // The menu is not faded while it moves.
    }

    /**
     * Only SLIDING_CONTENT is used: the views in the activity's content frame move into this
     * layout, which takes their place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            contentFrame.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int resId) {
        setMenu(LayoutInflater.from(getContext()).inflate(resId, menuFrame, false));
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public void showMenu(boolean animate) {
        int width = behindWidth > 0 ? behindWidth : getWidth() - behindOffset;
        int side = mode == LEFT ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT;
        LayoutParams menuParams = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        menuParams.addRule(side);
        menuFrame.setLayoutParams(menuParams);
        LayoutParams shadowParams = new LayoutParams(shadowWidth, LayoutParams.MATCH_PARENT);
        shadowParams.addRule(side);
        shadowView.setLayoutParams(shadowParams);
        menuFrame.setVisibility(VISIBLE);
        shadowView.setVisibility(VISIBLE);
        menuShowing = true;
        slide(mode == LEFT ? width : -width, animate, null);
    }

    /**
     * The close listener hears when the menu starts to close, the closed listener when it is
     * hidden.
     */
    public void showContent(boolean animate) {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
        slide(0, animate, new Runnable() {
            @Override
            public void run() {
                menuFrame.setVisibility(GONE);
                shadowView.setVisibility(GONE);
                if (onClosedListener != null) {
                    onClosedListener.onClosed();
                }
            }
        });
    }

    /**
     * Moves the content to x, the shadow with it just outside its edge on the menu's side. A
     * movement that is cut short by the next one does not run its end action.
     */
    private void slide(float x, boolean animate, Runnable endAction) {
        float shadowX = x + (mode == LEFT ? -shadowWidth : shadowWidth);
        contentFrame.animate().cancel();
        shadowView.animate().cancel();
        if (animate) {
            shadowView.animate().translationX(shadowX);
            ViewPropertyAnimator animator = contentFrame.animate().translationX(x);
            if (endAction != null) {
                animator.withEndAction(endAction);
            }
        } else {
            shadowView.setTranslationX(shadowX);
            contentFrame.setTranslationX(x);
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }
}
