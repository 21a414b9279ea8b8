/*
 * Shows a list of ContainerView items in a RecyclerView, each inside a plain FrameLayout holder
 * that is refilled on every bind. Binding unloads the container the holder showed before, moves
 * the new container's view into the holder, sizes it from its layouter and then loads it.
 */
package de.syreren.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import de.syreren.BaseActivity;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.Layouter;

import java.util.List;

public class GridLayerAdapter extends RecyclerView.Adapter<GridLayerAdapter.ViewHolder> {

    private final BaseActivity activity;
    private final List<ContainerView> containerList;

    public GridLayerAdapter(BaseActivity activity, List<ContainerView> containerList) {
        this.activity = activity;
        this.containerList = containerList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout view = new FrameLayout(this.activity);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null list or a position outside it leaves the holder unchanged.
        if (this.containerList == null || position < 0 || position >= this.containerList.size())
            return;

        FrameLayout view = (FrameLayout)holder.view;
        view.removeAllViews();

        // The container last bound to this recycled holder is unloaded before it is replaced.
        if (holder.container != null) {
            holder.container.unload();
        }

        ContainerView container = this.containerList.get(position);
        holder.container = container;
        View innerView = container.getView();
        ViewParent parent = innerView.getParent();
        // A view can have only one parent, so it is detached from any earlier holder before being
        // added here.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(innerView);
        }

        Layouter layouter = container.getLayouter();
        // Width and height come from the layouter, truncated to int; layoutFinished runs before
        // load.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)layouter.getWidth(), (int)layouter.getHeight());
        view.addView(innerView, layoutParams);
        container.layoutFinished();
        container.load();
    }

    @Override
    public int getItemCount() {
        return this.containerList != null ? this.containerList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ContainerView container;
        View view;
        ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
