/*
 * Describes a grid of child layers with optional column count, paging, scroll direction and
 * scroll-on-appear settings, where null means not set. It is built from JSON or from an Android
 * Parcel. writeToParcel writes the base Layer data, then the children list, then a presence byte
 * and value for each optional field, in the order the Parcel constructor reads them. merge copies
 * this layer and overrides it only with set fields of another GridLayer.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.LayerScroll;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class GridLayer extends Layer {
    /**
     * Android locates this field by name to recreate a GridLayer; createFromParcel hands off to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GridLayer createFromParcel(Parcel in) {
            return new GridLayer(in);
        }

        public GridLayer[] newArray(int size) {
            return new GridLayer[size];
        }
    };

    /**
     * Initialized empty so readList in the Parcel constructor appends children into a new list.
     */
    private List<Layer> children = new ArrayList<>();
    private Integer columns = null;
    private Boolean pagingEnabled = null;
    private LayerScroll scrollDirection = null;
    private Integer scrollOnAppear = null;

    public List<Layer> getChildren() {
        return this.children;
    }

    public Integer getColumns() {
        return this.columns;
    }

    /**
     * May return null when paging was never set, so unboxing the result directly can throw.
     */
    public Boolean isPagingEnabled() {
        return this.pagingEnabled;
    }

    public LayerScroll getScrollDirection() {
        return this.scrollDirection;
    }

    public Integer getScrollOnAppear() {
        return this.scrollOnAppear;
    }

    public GridLayer() {
    }

    /**
     * Children come first with no presence byte; each later field is read only if its presence
     * byte is positive.
     */
    public GridLayer(final Parcel in) {
        super(in);

        in.readList(children, Layer.class.getClassLoader());

        boolean columnsIsRead = in.readByte() > 0;
        if (columnsIsRead) {
            columns = in.readInt();
        }

        boolean pagingEnabledIsRead = in.readByte() > 0;
        if (pagingEnabledIsRead) {
            // Only 1 means true; writeToParcel writes exactly 1 or 0 here.
            pagingEnabled = in.readByte() == 1;
        }

        boolean scrollDirectionIsRead = in.readByte() > 0;
        if (scrollDirectionIsRead) {
            // Written with writeSerializable, so it is read back the same way and cast to
            // LayerScroll.
            scrollDirection = (LayerScroll) in.readSerializable();
        }

        boolean scrollOnAppearIsRead = in.readByte() > 0;
        if (scrollOnAppearIsRead) {
            scrollOnAppear = in.readInt();
        }
    }

    /**
     * After the base constructor reads the shared Layer fields, each setting takes its matching
     * JSON key, with scrollOnAppear going through its own accessor.
     */
    public GridLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        children = jsonObject.getListLayer("children");
        columns = jsonObject.getIntO("columns");
        pagingEnabled = jsonObject.getBooleanO("pagingEnabled");
        scrollDirection = jsonObject.getScroll("scrollDirection");
        scrollOnAppear = jsonObject.getScrollOnAppear("scrollOnAppear");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeList(children);
        parcel.writeByte((byte) (columns != null ? 1 : 0));
        if (columns != null)
            parcel.writeInt(columns);

        parcel.writeByte((byte) (pagingEnabled != null ? 1 : 0));
        if (pagingEnabled != null)
            parcel.writeByte((byte) (pagingEnabled ? 1 : 0));

        parcel.writeByte((byte) (scrollDirection != null ? 1 : 0));
        if (scrollDirection != null) {
            parcel.writeSerializable(scrollDirection);
        }

        parcel.writeByte((byte) (scrollOnAppear != null ? 1 : 0));
        if (scrollOnAppear != null) {
            parcel.writeInt(scrollOnAppear);
        }
    }

    @Override
    public GridLayer copy() {
        // The copy shares the children list and every other reference with this layer.
        GridLayer gridLayer = new GridLayer();

        super.copy(gridLayer);
        gridLayer.children = this.children;
        gridLayer.columns = this.columns;
        gridLayer.pagingEnabled = this.pagingEnabled;
        gridLayer.scrollDirection = this.scrollDirection;
        gridLayer.scrollOnAppear = this.scrollOnAppear;

        return gridLayer;
    }

    @Override
    public GridLayer merge(Layer layer) {
        // Starting from copy() leaves this layer unchanged and keeps its values for anything the
        // source leaves unset.
        GridLayer target = copy();

        super.merge(target, layer);

        if (layer instanceof GridLayer) {
            GridLayer src = (GridLayer) layer;
            // Children replace the current ones only when the source has at least one; an empty
            // list leaves them as they are.
            if (src.children != null && src.children.size() > 0)
                target.children = src.children;
            if (src.columns != null)
                target.columns = src.columns;
            if (src.pagingEnabled != null)
                target.pagingEnabled = src.pagingEnabled;
            if (src.scrollDirection != null)
                target.scrollDirection = src.scrollDirection;
            if (src.scrollOnAppear != null)
                target.scrollOnAppear = src.scrollOnAppear;
        }

        return target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GridLayer gridLayer = (GridLayer) o;

        if (children != null ? !children.equals(gridLayer.children) : gridLayer.children != null)
            return false;
        if (columns != null ? !columns.equals(gridLayer.columns) : gridLayer.columns != null)
            return false;
        if (pagingEnabled != null ? !pagingEnabled.equals(gridLayer.pagingEnabled) : gridLayer.pagingEnabled != null)
            return false;
        // Compares scrollDirection by reference, so two null directions count as equal.
        if (scrollDirection != gridLayer.scrollDirection) return false;
        return !(scrollOnAppear != null ? !scrollOnAppear.equals(gridLayer.scrollOnAppear) : gridLayer.scrollOnAppear != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + (columns != null ? columns.hashCode() : 0);
        result = 31 * result + (pagingEnabled != null ? pagingEnabled.hashCode() : 0);
        result = 31 * result + (scrollDirection != null ? scrollDirection.hashCode() : 0);
        result = 31 * result + (scrollOnAppear != null ? scrollOnAppear.hashCode() : 0);
        return result;
    }
}
