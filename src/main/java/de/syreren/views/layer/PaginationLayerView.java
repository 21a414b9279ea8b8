/*
 * Shows a circle page indicator, with snapping and centering on, that loops with a gallery's
 * pages. Its colors and the gallery name come from the layer in init, which runs from the
 * constructor and again on each update. After layout, the indicator is attached to the ViewPager
 * of the named gallery view.
 */
package de.syreren.views.layer;

import android.support.v4.view.ViewPager;

import de.syreren.custom.LoopingCirclePageIndicator;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.PaginationLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import rx.Observable;
import rx.functions.Action1;

class PaginationLayerView extends LayerView {

    /**
     * Name of the layer view whose ViewPager the indicator follows; container looks it up in
     * layoutFinished.
     */
    private String gallery;

	PaginationLayerView(final LayerContext context, final PaginationLayer layer) {
		super(context, layer);
		
		view = new LoopingCirclePageIndicator(activity);
		((LoopingCirclePageIndicator) view).setSnap(true);
		((LoopingCirclePageIndicator) view).setCentered(true);
		
		init(layer);
		
		setVisibility();
	}

    @Override
    public void update(final LayerContext context, final Layer layer) {
        super.update(context, layer);

        if (layer instanceof PaginationLayer) {
            init((PaginationLayer) layer);
        }

        setVisibility();
    }

    private void init(final PaginationLayer layer) {
		// A null color leaves the indicator's current color; otherwise it is set on the UI thread,
		// with white and black passed to parseColor as fallbacks.
		final String color       = layer.getColor();
		final String activeColor = layer.getActiveColor();
		if (color != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						((LoopingCirclePageIndicator) view)
								.setPageColor(SystemHelper.parseColor(color, "#ffffff"));
					}
				}
			});
		}

		if (activeColor != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						((LoopingCirclePageIndicator) view)
								.setFillColor(SystemHelper.parseColor(activeColor, "#000000"));
					}
				}
			});
		}

		gallery = layer.getGallery();
	}

    @Override
    public void layoutFinished() {
        super.layoutFinished();

        if (container != null) {
            // Each view found under the gallery name is attached in turn. A null view or a view
            // that is not a gallery attaches a null pager.
            Observable.from(container.getViewByName(gallery)).subscribe(new Action1<LayerView>() {
                @Override
                public void call(final LayerView layerView) {
                    ViewPager viewPager = null;
                    if (layerView != null && layerView instanceof GalleryLayerView) {
                        viewPager = ((GalleryLayerView) layerView).getViewPager();
                    }

                    ((LoopingCirclePageIndicator) view).setViewPager(viewPager);
                }
            });
        }
    }
}
