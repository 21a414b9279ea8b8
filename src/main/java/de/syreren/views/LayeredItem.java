/*
 * Hosts a layered ContainerView built from the style's preview layout name and a BackendService
 * from the activity. buildLayout creates the container view the first time and updates it on later
 * calls. Load, unload, pause and resume are forwarded to the layer. A pause only unloads it after
 * one second, and a resume within that time cancels the unload. Size changes and fade-in pass the
 * dimensions to the layer and then run its layoutFinished on a separate thread.
 */
package de.syreren.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.NodeActivity;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.form.FormLayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LayeredItem extends AFItem {

    private ContainerView layeredView;
    /**
     * Filled from the node's own preview data, not from the constructor argument, and stays null
     * when the node has none.
     */
    private JSONObject previewData;
    Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler pauseHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted with a delay by onPause and removed by onResume and onDestroy. A short pause
     * therefore leaves the layer loaded.
     */
    private final Runnable pauseRunnable = new Runnable()
    {
        public void run()
        {
           if(layeredView != null){
               layeredView.unload();
           }
        }
    };

    private boolean containerHandlesTouch;

    public LayeredItem(Context context) {
        super(context);
    }

    public LayeredItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayeredItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LayeredItem(final NodeActivity activity, AFView view, AFNode node,
                       AFNode parentNode, AFStyle style, JSONObject previewData) {
        super(activity, view, node, parentNode, style, previewData);

        if (node.getPreviewData() != null) {
            this.previewData = node.getPreviewData().toJSONObject();
        }

        this.containerHandlesTouch = SystemHelper.getNullable(node.getExtras().getContainerHandlesTouch(), false);
        
		buildLayout();
    }

	private void buildLayout() {
		// An existing layer view is destroyed before it is updated with a fresh LayerContext
		// below.
		if (layeredView != null) {
			layeredView.onDestroy();
		}
		
		Runnable reload = new Runnable()
		{
		    public void run()
		    {
		    	buildLayout();
		    }
		};
		
		// The reload runnable re-enters buildLayout. When the service comes back null, nothing is
		// built or updated here.
		BackendService backendService = mActivity.getBackendService(reload);
		
		if(backendService != null){
		    boolean isLandscape = Application.isLandscape(mActivity);
	        String layoutName = StyleHelper.getPreviewLayoutName(mActivity, mStyle, isLandscape);
	        
	        LayerContext layerContext = new LayerContext(mActivity, backendService, mNode, mParentNode, previewData, mView);

			if (layeredView == null) {
				layeredView = new ContainerView(layerContext, layoutName);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				addView(layeredView.getView(), params);
			} else {
				layeredView.update(layerContext, layoutName);
			}
		}
	}

    @Override
    public void setOnClickListener(final NodeTaskHandler l) {
        // The click listener is only registered, on this view and on the layer, when
        // containerHandlesTouch is set; otherwise the call does nothing.
        if(containerHandlesTouch){
        	super.setOnClickListener(l);
        	if(layeredView != null){
        		layeredView.containerHandlesTouch(l, this);
        	}
        }
    }

    @Override
    protected void fadeIn() {
        // Posted to the main looper, so the layout params are read on the UI thread, and the
        // fade-in is skipped while the view has no params.
        mHandler.post(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                	if (layeredView != null) {
                	// The params' width and height are passed as they are, so they can be layout
                	// constants such as MATCH_PARENT rather than pixel sizes.
                	layeredView.setWidthAndHeight(params.width,
                			params.height);
                    new Thread() {
                        @Override
                        public void run() {
                        	layeredView.layoutFinished();
                        }
                    }.start();
                	}
                    // The helper reaches the inherited fadeIn from inside the anonymous Runnable.
                    superFadeIn();
                }
            }
        });
    }
    
    private void superFadeIn(){
    	super.fadeIn();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // A resume within a second of a pause cancels the pending unload. The layer is reloaded
        // only if this item counts as loaded.
        pauseHandler.removeCallbacks(pauseRunnable);
    	if(layeredView != null && isLoaded){
    		layeredView.load();
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        if(layeredView != null){
        	// The layer is unloaded 1000 ms after the pause, unless resume or destroy removes the
        	// runnable first.
        	pauseHandler.postDelayed(pauseRunnable, 1000);
        }
    }

    @Override
    public void load() {
        // isLoaded is checked before super.load runs, so the layer is loaded only on a call made
        // while this item is unloaded.
        if(!isLoaded) {
        	if(layeredView != null){
        		layeredView.load();
        	}
        }
        super.load();
        // Runs on every call, including when already loaded.
        fadeIn();
    }

    @Override
    public void unload() {
        // The inherited unload runs first, and the layer is unloaded and faded out only if the
        // item is no longer loaded afterwards.
        super.unload();
        if(!isLoaded) {
        	if(layeredView != null){
        		layeredView.unload();
        	}
            fadeOut();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
    	if(layeredView != null){
    		// The new pixel size goes to the layer, and layoutFinished then runs off the UI
    		// thread.
    		layeredView.setWidthAndHeight(w, h);
            new Thread() {
                @Override
                public void run() {
                	layeredView.layoutFinished();
                }
            }.start();
        }
    }

    @Override
    synchronized public void onDestroy() {
        // Removing the delayed unload first keeps it from running on a destroyed layer.
        pauseHandler.removeCallbacks(pauseRunnable);
    	if(layeredView != null){
    		layeredView.onDestroy();
    	}
        super.onDestroy();
    }

	public List<FormLayerView> getFormElements() {
		if (layeredView != null) {
			return layeredView.getFormLayers();
		}
		// Returns a new empty list when there is no layer view, never null.
		return new ArrayList<FormLayerView>();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(layeredView != null) {
			// AsyncTask.execute runs the forwarding on AsyncTask's background serial executor, off
			// the UI thread.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					layeredView.onActivityResult(requestCode, resultCode, data);				
				}
			});
		}
	}
}
