/*
 * Base FrameLayout that supplies empty lifecycle and update hooks for subclasses to override, plus
 * helpers that run fade animations on the UI thread. The fade helpers post their work to the
 * activity returned by Application.getContext. They pass onFadeInComplete to SystemHelper.fadeIn
 * as its completion callback.
 */
package de.syreren.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.utils.SystemHelper;

public class AFAbstract extends FrameLayout
{
    protected String internalIdentifier = "";

    public AFAbstract(Context ctx)
    {
        super(ctx);
    }

    public AFAbstract(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    public AFAbstract(Context ctx, AttributeSet attrs, int defStyleAttr)
    {
        super(ctx, attrs, defStyleAttr);
    }

    /**
     * Both updateNode variants and the on... hooks below do nothing here; a subclass that does not
     * override them ignores the event.
     */
    protected void updateNode (boolean force, boolean first){};

    protected void updateNode (){};

    public void onUpdateBegin(boolean reset, AFDefaultAction action)
    {
    };

    public void onUpdateComplete(AFNode node, AFDefaultAction action)
    {
    };

    public void onUpdateFailed(AFDefaultAction action)
    {
    };

    public void onFadeInComplete() {};

    public void onPause() {};

    public void onResume() {};

    public void onDestroy() {};

    public void onActivityResult(int requestCode, int resultCode, Intent data) {};

    /**
     * When Application.getContext returns null the call is dropped and no animation runs; the same
     * holds for both fadeIn variants.
     */
    protected void fadeOut()
    {
        final BaseActivity context = Application.getContext();
        if (context != null)
            context.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    SystemHelper.fadeOut(AFAbstract.this);
                }
            });
    }

    /**
     * Same steps as fadeIn(), but the caller's duration is passed on to SystemHelper.fadeIn.
     */
    protected void fadeIn(final long duration)
    {
        final BaseActivity context = Application.getContext();
        if (context != null)
            context.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // fadeOut is called first in the same UI-thread task, so the fade-in starts
                    // from whatever state SystemHelper.fadeOut leaves the view in.
                    SystemHelper.fadeOut(AFAbstract.this);
                    SystemHelper.fadeIn( duration, AFAbstract.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs the overridable hook, so subclasses react to the finished
                            // fade-in without overriding fadeIn itself.
                            onFadeInComplete();
                        }
                    });
                }
            });
    }

    protected void fadeIn()
    {
        final BaseActivity context = Application.getContext();
        if (context != null)
            context.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    SystemHelper.fadeOut(AFAbstract.this);
                    SystemHelper.fadeIn( AFAbstract.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onFadeInComplete();
                        }
                    });
                }
            });
    }
}
