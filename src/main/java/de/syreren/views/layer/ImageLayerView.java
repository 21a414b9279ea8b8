/*
 * Shows an image from an http URL in an ImageView and reports the image's intrinsic size to the
 * layouter. init reads the URL and scale type from the layer. Before the view is loaded, it only
 * queues a preload on a shared background executor; once loaded, it reloads the image or
 * re-measures it. The real fetch in loadImage needs both isLoaded and layoutFinished, because it
 * passes the layouter's width and height. load starts it if layout is already done, and
 * layoutFinished starts it if the view is loaded and no image has been set yet.
 */
package de.syreren.views.layer;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import de.syreren.BackendService;
import de.syreren.enums.AFScaleType;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.ImageLayer;
import de.syreren.net.ImageManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View for image blocks
 *
 */
class ImageLayerView extends LayerView {

    /**
     * Starts as scaleAspectFit, and init passes the same value as the fallback when the layer
     * gives no scale type.
     */
    private AFScaleType scaleType = AFScaleType.scaleAspectFit;

    private String url;
    /**
     * Set by layoutFinished and never reset here; load only fetches once this is true.
     */
    private final AtomicBoolean layoutFinished = new AtomicBoolean(false);
    /**
     * True once the image callback has run; unloadImage clears it so a later layoutFinished
     * fetches again.
     */
    private final AtomicBoolean imageSet = new AtomicBoolean(false);
    private ImageManager.ImageRequest imageRequest;
    /**
     * Shared by all instances and single-threaded, so preloads run one at a time in submit order.
     */
    private static final ExecutorService preloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Cancelled with cancel(false), so a preload that is already running finishes rather than
     * being interrupted.
     */
    private Future preload;

    ImageLayerView(LayerContext context, ImageLayer layer) {
        super(context, layer);
        view = new ImageView(activity);

        init(layer);

        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer newLayer) {
        super.update(context, newLayer);
        if (newLayer instanceof ImageLayer) {
            init((ImageLayer)newLayer);
        }

        setVisibility();
    }

    private void init(ImageLayer imageLayer) {
        // Drops any pending request and preload first, so a fetch for the previous URL does not
        // continue after the layer changes.
        if (this.imageRequest != null) {
            this.imageRequest.cancel();
            this.imageRequest = null;
        }
        if (this.preload != null) {
            this.preload.cancel(false);
            this.preload = null;
        }
        AFScaleType oldScaleType = this.scaleType;
        this.scaleType = SystemHelper.getNullable(imageLayer.getScaleType(), AFScaleType.scaleAspectFit);

        String oldUrl = this.url;
        this.url = imageLayer.getValue();
        // Only URLs starting with "http" are fetched or preloaded; any other value is stored but
        // the view is left as it is.
        if (this.url != null && this.url.startsWith("http")) {
            if (this.isLoaded.get()) {
                if (oldUrl != null) {
                    // Same URL and scale type means the picture is already right, so it is only
                    // re-measured instead of fetched again.
                    if (oldUrl.equals(this.url) &&
                            (oldScaleType == null || oldScaleType.equals(this.scaleType))) {
                        imageUpdated();
                    } else {
                        // Call unloadImage() directly without unloading layer here
                        String newUrl = this.url;
                        // unloadImage unregisters the usage under this.url, so the old URL is put
                        // back briefly to release the image that is actually shown.
                        this.url = oldUrl;
                        unloadImage();
                        this.url = newUrl;
                        loadImage();
                    }
                } else {
                    loadImage();
                }
            } else {
                // isLoaded is checked again when the task runs, because load may have happened
                // meanwhile; url is read at run time, and the request is stored so load, init and
                // onDestroy can cancel it.
                this.preload = preloadExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (!isLoaded.get()) {
                            BackendService backendService = activity.getBackendService(null);
                            if (backendService != null) {
                                imageRequest = backendService.getImageManager().preloadUrl(url);
                            }
                        }
                    }
                });
            }
        }
    }

    private void imageUpdated() {
        Layouter layouter = getLayouter();
        // Only measures when the layouter uses content size.
        if (this.view != null && layouter.isContentRelevant()) {
            ImageView imageView = (ImageView) this.view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) { // make sure the view got updated already, may sometimes be unfinished
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();

                // Drawable.getIntrinsicWidth returns -1 when there is no intrinsic size, so
                // non-positive values keep the previous content size.
                if (width > 0) {
                    layouter.setContentWidth(width);
                }
                if (height > 0) {
                    layouter.setContentHeight(height);
                }
                // Re-lays out the container so the new content size takes effect.
                if (this.container != null) {
                    this.container.layout();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // unload runs first so the drawable is cleared and the usage released before pending work
        // is cancelled.
        unload();
        if (this.imageRequest != null) {
            this.imageRequest.cancel();
            this.imageRequest = null;
        }
        if (this.preload != null) {
            this.preload.cancel(false);
            this.preload = null;
        }
        super.onDestroy();
    }

    @Override
    public void load(boolean force) {
        // force fetches again even when already loaded.
        if (force || !isLoaded.get()) {
            if (this.imageRequest != null) {
                this.imageRequest.cancel();
                this.imageRequest = null;
            }
            super.load(force);
            // Without finished layout there are no target dimensions yet; layoutFinished then
            // starts the fetch.
            if (this.activity != null && this.layoutFinished.get()) {
                loadImage();
            }
        }
    }

    @Override
    public void unload() {
        super.unload();
        unloadImage();
    }

    private void unloadImage() {
        final ImageView imageView = (ImageView) this.view;
        // The drawable is cleared on the UI thread, where views must be touched; the unregister
        // and flag reset happen at once on the calling thread.
        if (imageView != null && this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageDrawable(null);
                }
            });
            // The usage key is built from the current url, so url must still hold the loaded URL
            // when this runs.
            unregisterImageUsage(this.activity.getSystemHelper().prepareUrl(this.activity, this.url));
            this.imageSet.set(false);
        }
    }

    @Override
    public void layoutFinished() {
        this.layoutFinished.set(true);
        super.layoutFinished();
        // Covers load having run before layout finished; imageSet prevents a second fetch when an
        // image is already shown.
        if (this.isLoaded.get() && !this.imageSet.get() && this.activity != null) {
            loadImage();
        }
    }

    private void loadImage() {
        Layouter layouter = getLayouter();
        if (layouter != null && this.url != null && this.url.startsWith("http")) {
            // The callback marks the image as set and re-measures; the layouter's width and height
            // are truncated to int as the target size.
            StyleHelper.setImageWithCallback(this.activity, (ImageView)this.view, this.url, this.scaleType, new Runnable() {
                @Override
                public void run() {
                    imageSet.set(true);
                    imageUpdated();
                }
            }, (int)layouter.getWidth(), (int)layouter.getHeight());
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // A different value cancels pending work and unloads the old image while url still holds
        // the old URL.
        if (this.url != null && !this.url.equals(value)) {
            if (this.imageRequest != null) {
                this.imageRequest.cancel();
                this.imageRequest = null;
            }
            if (this.preload != null) {
                this.preload.cancel(false);
                this.preload = null;
            }
            if (this.isLoaded.get()) {
                unloadImage();
            }
        }
        this.url = value;
        // Loads again whenever loaded, even if the value is unchanged.
        if (this.isLoaded.get()) {
            loadImage();
        }
    }

}
