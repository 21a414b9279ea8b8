/*
 * Shows a node's child nodes as swipeable pages, with an optional title above and a footer overlay
 * below that holds the subtitle and left/right arrows. The constructor styles the title and
 * overlay, and onUpdateComplete builds one child item per child node on the UI thread. It then
 * refreshes the adapter, styles the overlay for page 0, starts the auto-advance timer and loads
 * every page. The `pages` list is shared with the EndlessPageAdapter. Page selection, enqueue and
 * the arrows cooperate so that each swipe, tap or timer tick moves the pager and restarts the
 * countdown.
 */
package de.syreren.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.adapter.EndlessPageAdapter;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFScaleType;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.ShowNodeContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GalleryItem extends AFItem {

	/**
	 * Handed to the adapter in the constructor and filled later by addChildToGallery. After pages
	 * are added, notifyDataSetChanged must be called, which onUpdateComplete does.
	 */
	List<View> pages = new ArrayList<>();
	EndlessPageAdapter pagerAdapter;
	CustomViewPager viewPager;
	/**
	 * Auto-advance delay in seconds; 0 (also the value when the node gives none) disables the
	 * timer in enqueue.
	 */
	private int timerInterval = 0;
	private Handler handlerTimer = new Handler();
	private View tileOverlay;
	/**
	 * When true, tapping a child opens this gallery's node, merged with that child's style and
	 * data, instead of handing the tap to this gallery as its listener.
	 */
	private boolean containerHandlesTouch = false;
	/**
	 * Node-level footer text. While it is non-empty, updateTitle leaves the overlay untouched, so
	 * the footer shows this fixed text on every page.
	 */
	private String subtitle = "";
	private TextView tileSubtitle;
	ImageView overlayLeftArrow, overlayRightArrow;

	public GalleryItem(Context context) {
		super(context);
	}

	public GalleryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GalleryItem(final NodeActivity activity, AFView view, AFNode node,
			AFNode parentNode, AFStyle style, JSONObject previewData) {
		super(activity, view, node, parentNode, style, previewData);
		final boolean isLandscape = Application.isLandscape(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_gallery, this, true);
		
		TextView tileTitle = (TextView) findViewById(R.id.container_title);

		viewPager = (CustomViewPager) findViewById(R.id.pager);
		pagerAdapter = new EndlessPageAdapter(pages);
		viewPager.setAdapter(pagerAdapter);
		// A selected page restyles the footer for that child and re-posts the timer, so a manual
		// swipe restarts the auto-advance countdown.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle(position);
				enqueue();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		
		tileOverlay = findViewById(R.id.container_overlay);		
		overlayLeftArrow = (ImageView) findViewById(R.id.subtitle_left_arrow);
		overlayRightArrow = (ImageView) findViewById(R.id.subtitle_right_arrow);
		overlayLeftArrow.setVisibility(VISIBLE);
		overlayLeftArrow.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	goBack();
		    }
		});
		overlayRightArrow.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	goForward();
		    }
		});
		
		tileSubtitle = (TextView) tileOverlay.findViewById(R.id.container_text);

		// A null interval becomes 0, which turns auto-advance off.
		timerInterval = SystemHelper.getNullable(node.getExtras()
				.getTimerInterval(), 0);

		boolean hideTitle = SystemHelper.getNullable(
				style.getPreviewHideTitle(isLandscape), false);
		if (!hideTitle) {
			tileTitle.setText(node.getTitle());
			tileTitle.setTextColor(SystemHelper.parseColor(
					style.getPreviewTitleForegroundColor(isLandscape),
					"#000000"));
			tileTitle.setBackgroundColor(SystemHelper.parseColor(
					style.getPreviewTitleBackgroundColor(isLandscape),
					"#ffffff"));
			TypefaceManager.setTypeface(tileTitle,
					style.getPreviewTitleFont(isLandscape));
			mActivity.getSystemHelper().setFontSize(tileTitle,
					StyleHelper.getPreviewTitleFontSize(mActivity, style, isLandscape));
			StyleHelper.setLineBreakMode(tileTitle,
					style.getPreviewTitleLineBreakMode(isLandscape));
			StyleHelper.setTextAlignment(tileTitle, SystemHelper.getNullable(
					style.getPreviewTitleScaleType(Application
							.isLandscape(activity)), AFScaleType.alignLeft));
			tileTitle.setVisibility(View.VISIBLE);
		} else {
			// The hidden title also gets height 0, so it takes no vertical space, and a layout
			// pass is requested to apply that.
			tileTitle.setVisibility(View.INVISIBLE);
			tileTitle.setHeight(0);
			requestLayout();
		}
		
		// With no preview background color in the style, the fallback color is parsed.
		setBackgroundColor(SystemHelper.parseColor(
				style.getPreviewBackgroundColor(isLandscape), "#00000000"));
		
		subtitle = SystemHelper.getNullable(node.getExtras().getSubTitle(), "");
		
		boolean hideFooter = SystemHelper.getNullable(
				style.getPreviewHideFooter(isLandscape), false);
		
		
		// A hidden footer removes the whole overlay. A shown footer with an empty node subtitle is
		// left for updateTitle to fill per page.
		if(!hideFooter){
			if(!subtitle.isEmpty()){
				tileSubtitle.setTextColor(SystemHelper.parseColor(
						style.getPreviewSubtitleForegroundColor(isLandscape), "#ffffff"));
				tileOverlay.setBackgroundColor(SystemHelper.parseColor(
						style.getPreviewSubtitleBackgroundColor(isLandscape), "#00000033"));
				TypefaceManager.setTypeface(tileSubtitle,
						style.getPreviewSubtitleFont(isLandscape));
				mActivity.getSystemHelper().setFontSize(tileSubtitle,
						StyleHelper.getPreviewSubTitleFontSize(mActivity, style,	isLandscape));
				StyleHelper.setLineBreakMode(tileSubtitle,
						style.getPreviewSubtitleLineBreakMode(isLandscape));
				StyleHelper.setTextAlignment(tileSubtitle, SystemHelper.getNullable(
						style.getPreviewSubtitleScaleType(Application
								.isLandscape(activity)), AFScaleType.alignLeft));
				
				tileSubtitle.setText(node.getExtras().getSubTitle());
				
				// The arrows are hidden whenever a fixed subtitle is shown, so they appear only
				// with per-page subtitles.
				overlayLeftArrow.setVisibility(View.GONE);
				overlayRightArrow.setVisibility(View.GONE);
			}
		} else {
			tileOverlay.setVisibility(View.GONE);
		}
		
		containerHandlesTouch = SystemHelper.getNullable(node.getExtras().getContainerHandlesTouch(), false);
		
		updateNode();
	}

	public Runnable autoSwitch() {
		return new Runnable() {
			public void run() {
				goForward();
			}
		};
	}

	/**
	 * removeCallbacksAndMessages(null) drops every pending runnable first, so repeated calls never
	 * stack timers; with an interval of 5, exactly one goForward runs 5000 ms later. The null
	 * check makes this a no-op once onDestroy has cleared the handler.
	 */
	private void enqueue() {
		if (timerInterval > 0 && handlerTimer != null) {
			handlerTimer.removeCallbacksAndMessages(null);
			handlerTimer.postDelayed(autoSwitch(), timerInterval*1000);
		}
	}

	/**
	 * The position is used directly as an index into mNode.getNodes(), so the text shown is that
	 * child's subtitle, and out-of-range positions do nothing.
	 */
	private void updateTitle(int new_position) {
		if(subtitle.isEmpty()){
			if (new_position >= 0 && mNode.getNodes() != null	&& new_position < mNode.getNodes().size()) {
				AFNode child = mNode.getNodes().get(new_position);
				boolean isLandscape = Application.isLandscape(mActivity);
				
				if(tileSubtitle != null){
					tileSubtitle.setTextColor(SystemHelper.parseColor(
							mStyle.getPreviewSubtitleForegroundColor(isLandscape),
							"#ffffff"));
					tileOverlay.setBackgroundColor(SystemHelper.parseColor(
							mStyle.getPreviewSubtitleBackgroundColor(isLandscape),
							"#00000033"));
					TypefaceManager.setTypeface(tileSubtitle,
							mStyle.getPreviewSubtitleFont(isLandscape));
					mActivity.getSystemHelper().setFontSize(tileSubtitle,
							StyleHelper.getPreviewSubTitleFontSize(mActivity, mStyle,
									isLandscape));
					StyleHelper.setLineBreakMode(tileSubtitle,
							mStyle.getPreviewSubtitleLineBreakMode(isLandscape));
					StyleHelper.setTextAlignment(tileSubtitle, SystemHelper.getNullable(
							mStyle.getPreviewSubtitleScaleType(Application
									.isLandscape(mActivity)), AFScaleType.alignLeft));
					tileSubtitle.setText(child.getExtras().getSubTitle());
				}
				
				// The arrow tint is the gallery style's action-label color. It falls back to the
				// child's subtitle foreground color and then to the parsed default.
				int previewActionLabelForegroundColor = SystemHelper.parseColor(
						SystemHelper.getNullable(mStyle.getPreviewActionLabelForegroundColor(isLandscape), 
								child.getStyle().getPreviewSubtitleForegroundColor(isLandscape)),
						"#ffffff");

				if(overlayLeftArrow != null){
					// Clearing first replaces the previous page's tint instead of stacking on it;
					// MULTIPLY tints the arrow drawable's pixels.
					overlayLeftArrow.getDrawable().clearColorFilter();
					overlayLeftArrow.getDrawable().setColorFilter(previewActionLabelForegroundColor, PorterDuff.Mode.MULTIPLY);
				}

				if(overlayRightArrow != null){
					overlayRightArrow.getDrawable().clearColorFilter();
					overlayRightArrow.getDrawable().setColorFilter(previewActionLabelForegroundColor, PorterDuff.Mode.MULTIPLY);
				}
			}
		}
	}

	private void goForward() {
		// Needs at least two pages and wraps to the start: with 3 pages at index 2, (2 + 1) % 3 =
		// 0.
		if (viewPager != null && viewPager.getCurrentItem() >= 0 && pages.size() > 1) {
			int next_position = (viewPager.getCurrentItem() + 1) % pages.size();
			viewPager.setCurrentItem(next_position, true);
		}
	}

	private void goBack() {
		// Wraps backward: from index 0 with 3 pages, the target becomes 2. Unlike goForward, a
		// single page is enough to pass the check.
		if (viewPager != null && viewPager.getCurrentItem() >= 0 && pages.size() > 0) {
			int next_position = viewPager.getCurrentItem() - 1;
			if(next_position < 0){
				next_position = pages.size() - 1;
			}
			viewPager.setCurrentItem(next_position, true);
		}
	}

    @Override
	public void load() {
        // Only fades the gallery in once; the child pages themselves are loaded at the end of
        // onUpdateComplete.
        if(!isLoaded){
            isLoaded = true;
            fadeIn();
        }
	}

	@Override
	public void onUpdateComplete(AFNode _node, AFDefaultAction action) {
		if (_node != null) {
			this.mNode = _node;

			// Caps the number of pages at galleryMaxItems, default 256. For example, a cap of 10
			// with 30 children builds pages for the first 10 children only.
			int maxItems = SystemHelper.getNullable(
					mNode.getExtras().getGalleryMaxItems(),
                    256);
			for (int i = 0; i < maxItems && i < mNode.getNodes().size(); i++) {
				// Each child is built by its own UI-thread runnable, and the runnable below comes
				// after them. This way the adapter is notified, and the pages loaded, only once
				// the pages exist.
				mActivity.runOnUiThread(addChildToGallery(mNode.getNodes().get(i)));
			}
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					pagerAdapter.notifyDataSetChanged();
					updateTitle(0);
					enqueue();
                    for (View item : pages) {
                        if (item instanceof AFItem) {
                            ((AFItem)item).load();
                        }
                    }
				}
			});
		}
	}

	/**
	 * Builds the child's item with the gallery style merged with the child's style. The child's
	 * dataContent is the preview data, or an empty JSONObject when it has none. The child's own
	 * footer is hidden because the gallery overlay shows the subtitle.
	 */
	private Runnable addChildToGallery(final AFNode child) {
		final GalleryItem galleryItem = this;
		return new Runnable() {
			public void run() {
				final AFStyle mergedStyle = AFView.mergeStyles(mStyle, child.getStyle());

				JSONObject previewData = new JSONObject();
				JSON dataContent = child.getExtras().getDataContent();
				if (dataContent != null) {
					previewData = dataContent.toJSONObject();
				}

				final AFItem item = AFItem.getItem(mActivity, mView,
						child, mNode, mergedStyle,
						previewData);
				if (item != null) {
					item.hideFooter(true);
					if(containerHandlesTouch){

                        final JSONObject mergedData = previewData;
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the gallery's node with this gallery as callback, passing
                                // the merged style and the child's data as a merged container.
                                mActivity.showNode(ShowNodeContext.builder()
                                        .node(mNode)
                                        .parentNode(mParentNode)
                                        .callback(galleryItem)
                                        .container(new MergeContainer(mergedStyle, mergedData))
                                        .merged(true)
                                        .build());
                            }
                        });
					} else {
						// Without containerHandlesTouch, a tap on a child goes to this gallery as
						// the click handler.
						item.setOnClickListener(galleryItem);	
					}
					Logger.d("Child footer hidden");
					// Only non-null items are appended, in child order.
					pages.add(item);
				} else {
					Logger.e("Item is null");
				}
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the pending auto-advance while paused; onResume re-posts it through enqueue.
		handlerTimer.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		enqueue();
	}

	@Override
	public void onDestroy() {
		// After this, handlerTimer is null and enqueue does nothing, so onPause must not run again.
		handlerTimer.removeCallbacksAndMessages(null);
		// Each child item is destroyed before the list is cleared. The adapter is then notified
		// and the pager's views are removed, so no destroyed page stays attached.
		if(pages != null){
            for (View item : pages) {
                if (item instanceof AFItem) {
                    ((AFItem)item).onDestroy();
                }
            }
            pages.clear();
		}
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
		if (viewPager != null) {
			viewPager.removeAllViews();
		}
		// Nulling these makes the null checks in updateTitle skip the overlay and arrows.
		tileSubtitle = null;
		tileOverlay = null;
		overlayLeftArrow = null;
		overlayRightArrow = null;
		
		handlerTimer.removeCallbacksAndMessages(null);
		handlerTimer = null;
		super.onDestroy();
	}

}
