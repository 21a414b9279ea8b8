/*
 * Keeps a stack of AFView screens and shows only the top one as its single child, swapping
 * children on the activity's UI thread whenever push, pop or goToRoot changes the top. Views taken
 * off the stack are unloaded, paused and destroyed on a background thread through discard, and the
 * view under a newly pushed one is paused the same way. Lifecycle calls, back presses, activity
 * results and node, style and data lookups go to the top view, while orientation changes reach
 * every stacked view. The loaded flag, set by onResume and cleared by onPause, decides whether a
 * newly pushed view is resumed at once.
 */
package de.syreren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.JSON;
import de.syreren.utils.SystemHelper;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewStack extends AFView {

    /**
     * Index 0 is the root view and peek() returns the one on screen; pop and goToRoot never take
     * the stack below one entry.
     */
    Stack<AFView> stack = new Stack<>();
    /**
     * Null when the context is not an Activity; then push, pop and goToRoot still change the stack
     * but never swap the displayed child.
     */
    Activity mActivity;
    /**
     * True between this container's onResume and onPause, so a view pushed while it is on screen
     * gets onResume straight away.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    public ViewStack(Context context) {
        super(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public ViewStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public ViewStack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public int getSize() {
        return this.stack.size();
    }
    /**
     * Asks the top view's node extras whether another view may be shown over it, passing true as
     * the fallback to SystemHelper.getNullable; an empty stack always allows a push.
     */
    public boolean canPush() {
        if(this.stack.size()>0) {
            return SystemHelper.getNullable(
                    this.stack.peek().getNode().getExtras().getAllowShowNode(),
                    true
            );
        } else {
            return true;
        }
    }

    /**
     * The old top's hideLoading and onPause run on a background thread, so they are not ordered
     * against the UI-thread child swap. Without an activity the new view is stacked but never
     * attached.
     */
    public void push(final AFView view) {
        if(this.stack.size()>0){
            AFView current = this.stack.peek();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    current.hideLoading();
                    current.onPause();
                }
            });
        }
        this.stack.push(view);
        view.setViewStack(this);
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeAllViews();
                    addView(view);
                }
            });
        }
        if(loaded.get()) {
            view.onResume();
        }
    }

    /**
     * Refuses to remove the root: with one or no entries it returns false, which lets
     * onBackPressed report the press as unhandled. The removed view is discarded asynchronously,
     * and the new top is attached and resumed on the UI thread.
     */
    public boolean pop() {
        if (this.stack.size()>1) {
            discard(this.stack.pop());
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAllViews();
                        addView(stack.peek());
                        if (stack.size() > 0) {
                            stack.peek().onResume();
                        }
                    }
                });
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unloads, pauses and destroys a view taken off the stack, off the UI thread.
     */
    private static void discard(final AFView view) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                view.unload();
                view.onPause();
                view.onDestroy();
            }
        });
    }

    /**
     * Returns the displayed view, or null for an empty stack.
     */
    public AFView get() {
        if (this.stack.size()>0) {
            return this.stack.peek();
        } else {
            return null;
        }
    }

    /**
     * Pops every view above the root, discarding each, then shows and resumes the root; with one
     * entry or none nothing happens.
     */
    public void goToRoot() {
        if (this.stack.size()>1) {
            while (this.stack.size() > 1) {
                discard(this.stack.pop());
            }
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAllViews();
                        addView(stack.peek());
                        if (stack.size() > 0) {
                            stack.peek().onResume();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loaded.set(true);
        if(this.stack.size()>0) {
            this.stack.peek().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.loaded.set(false);
        if(this.stack.size()>0) {
            this.stack.peek().onPause();
        }
    }

    /**
     * Only the top view is passed onDestroy here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.stack.size()>0) {
            this.stack.peek().onDestroy();
        }
    }

    @Override
    protected String getNodeTitle() {
        if(this.stack.size()>0) {
              return this.stack.peek().getNodeTitle();
        } else {
            return super.getNodeTitle();
        }
    }

    /**
     * The top view gets the first chance; if it does not consume the press, pop removes it.
     * Returns false only when the top declines and the stack holds at most one entry.
     */
    @Override
    public boolean onBackPressed() {
        return (this.stack.size()>0 && this.stack.peek().onBackPressed()) || this.pop();
    }

    @Override
    public void orientationChanged(boolean landscape) {
        super.orientationChanged(landscape);
        // Every stacked view is told, not only the visible top.
        for(AFView view : this.stack) {
            view.orientationChanged(landscape);
        }
    }

    @Override
    public synchronized void updateNode() {
        if(this.stack.size()>0) {
            this.stack.peek().updateNode();
        }
    }

    /**
     * Refreshes the view at the given depth counted from the root, where 0 is the root, and
     * returns 0. If the stack is too shallow it returns how far past the top the depth lies: depth
     * 5 on a 3-view stack returns 2.
     */
    public int reloadNode(int depth) {
        if(this.stack.size()>depth) {
            this.stack.get(depth).startRefresh();
            return 0;
        } else {
            return depth - this.stack.size();
        }
    }

    /**
     * Style, node and data here all come from the top view and are null for an empty stack.
     */
    @Override
    public AFStyle getStyle() {
        if(this.stack.size()>0) {
            return this.stack.peek().getStyle();
        } else {
            return null;
        }
    }

    @Override
    public AFNode getNode() {
        if(this.stack.size()>0) {
            return this.stack.peek().getNode();
        } else {
            return null;
        }
    }

    @Override
    public JSON getData() {
        if(this.stack.size()>0) {
            return this.stack.peek().getData();
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(this.stack.size()>0) {
            this.stack.peek().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void hideDisableOverlay() {
        super.hideDisableOverlay();
        if(this.stack.size()>0) {
            this.stack.peek().hideDisableOverlay();
        }
    }
}
