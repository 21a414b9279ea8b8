/*
 * Horizontal tab bar that fills its inflated container with TabItems, sizes them equally and
 * highlights one at a time. setup must run after the bar has RelativeLayout params and before
 * addTab, because it supplies the activity each TabItem is built with. Each tab gets its node's
 * style merged over the parent style, and its node's data content merged over the parent data.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AFTabbar extends RelativeLayout
{
	private NodeActivity mActivity;
	private List<TabItem> mTabs = new ArrayList<TabItem>();

	public AFTabbar(Context context)
	{
		super(context);
		init(context);
	}

	public AFTabbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public AFTabbar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Every constructor inflates the tabbar layout into this view, which provides the
	 * tabbarContainer row that the tab methods look up.
	 */
	private void init(Context ctx)
	{
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbar, this, true);
	}

	/**
	 * The height is given in dp and converted to pixels. This needs layout params already
	 * assigned, as the existing params are cast and edited. The background falls back to a fixed
	 * color when the style has none.
	 */
	public void setup(NodeActivity activity, AFStyle style, int height) {
		mActivity = activity;

		RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
		params.height = SystemHelper.DpToPx(mActivity, height);

		setBackgroundColor(SystemHelper.parseColor(style.getContentTabbarBackgroundColor(Application.isLandscape(mActivity)), "#343434"));
		setLayoutParams(params);
	}

	public AFItem addTab(AFNode node, AFView view, AFNode parentNode, AFStyle parentStyle, JSONObject parentData)
	{
		LinearLayout tabbarContainer = findViewById(R.id.tabbarContainer);
		AFStyle mergedStyle = AFView.mergeStyles(parentStyle, node.getStyle());
		JSON dataContent = node.getExtras().getDataContent();
		// Without data content the parent data object is passed on as is; otherwise a merged
		// object is used.
		JSONObject mergedData = parentData;
		if(dataContent != null) {
			mergedData = SystemHelper.mergeJSONObject(parentData, dataContent.toJSONObject(), 1);
		}
		TabItem tab = new TabItem(mActivity, view, node, parentNode, mergedStyle, mergedData);
		// The tab is marked loaded before it is added.
		tab.load();
		mTabs.add(tab);

		tabbarContainer.addView(tab);

		// equal weight so all tabs share the width evenly
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
		if(params != null)
		{
			params.weight = 1;
			tab.setLayoutParams(params);
		}

		tabbarContainer.requestLayout();
		return tab;
	}

	public void clearTabs()
	{
		mTabs.clear();
		LinearLayout tabbarContainer = findViewById(R.id.tabbarContainer);
		tabbarContainer.removeAllViews();
	}

	/**
	 * Activates only the tab at pos and deactivates every other; a pos outside the list leaves all
	 * tabs inactive.
	 */
	public void setActiveTab(int pos)
	{
		TabItem tab;
		for(int i = 0; i < mTabs.size(); i++)
		{
			tab = mTabs.get(i);
			tab.setActive(pos == i);
		}
	}
}
