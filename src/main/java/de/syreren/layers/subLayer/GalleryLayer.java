/*
 * Describes a gallery layer: a list of gallery items plus optional timer, paging, layout and path
 * settings, each a nullable value where null means not set. Instances come from JSON through the
 * AFJSONObject constructor or from an Android Parcel. writeToParcel must write the fields in
 * exactly the order the Parcel constructor reads them, after the base Layer data. merge starts
 * from copy() and lets each set field of another GalleryLayer override this one, so unset source
 * values never erase existing ones.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class GalleryLayer extends Layer {
    /**
     * Android finds this static field by the name CREATOR to rebuild a GalleryLayer from a Parcel;
     * createFromParcel hands off to the Parcel constructor, so that constructor must stay in step
     * with writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public GalleryLayer createFromParcel(Parcel in) {
            return new GalleryLayer(in);
        }

        public GalleryLayer[] newArray(int size) {
            return new GalleryLayer[size];
        }
    };

    /**
     * Boxed types let null stand for "not given", which merge and the Parcel presence bytes rely
     * on to tell an unset field from a set one.
     */
    private Double timerInterval = null;
    private String galleryPageWidth = null;
    private String galleryPageOffset = null;
    /**
     * Starts as an empty list so the Parcel constructor has a list to read into; the JSON
     * constructor replaces it with whatever getListGalleryItem returns.
     */
    private List<GalleryItem> galleryItems = new ArrayList<>();
    private Boolean scrollCircular = null;
    private String layout = null;
    private String path = null;

    public Double getTimerInterval() {
        return timerInterval;
    }

    public String getGalleryPageWidth() {
        return galleryPageWidth;
    }

    public String getGalleryPageOffset() {
        return galleryPageOffset;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it also changes any copy or
     * merge result sharing the same list.
     */
    public List<GalleryItem> getGalleryItems() {
        return galleryItems;
    }

    public Boolean getScrollCircular() {
        return scrollCircular;
    }

    public String getLayout() {
        return layout;
    }

    public String getPath() {
        return path;
    }

    /**
     * The Layer constructor reads the base fields first; each gallery field then takes the value
     * of its matching JSON key.
     */
    public GalleryLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        timerInterval = jsonObject.getDoubleO("timerInterval");
        galleryPageWidth = jsonObject.getString("galleryPageWidth");
        galleryPageOffset = jsonObject.getString("galleryPageOffset");
        galleryItems = jsonObject.getListGalleryItem("galleryItems");
        scrollCircular = jsonObject.getBooleanO("scrollCircular");
        layout = jsonObject.getString("layout");
        path = jsonObject.getString("path");
    }

    /**
     * Leaves every field unset; copy() starts from this before filling base and gallery fields.
     */
    public GalleryLayer() {
    }

    /**
     * Reads in the order writeToParcel wrote: base data, then for each nullable field a presence
     * byte followed by the value only when that byte is positive.
     */
    public GalleryLayer(final Parcel in) {
        super(in);

        byte timerRead = in.readByte();
        if (timerRead > 0) {
            timerInterval = in.readDouble();
        }
        byte galleryPageWidthRead = in.readByte();
        if (galleryPageWidthRead > 0) {
            galleryPageWidth = in.readString();
        }
        byte galleryPageOffsetRead = in.readByte();
        if (galleryPageOffsetRead > 0) {
            galleryPageOffset = in.readString();
        }
        // Field initializers run right after super returns, so by this point galleryItems is a
        // fresh empty list and the items are appended to it.
        in.readList(galleryItems, GalleryItem.class.getClassLoader());
        byte scrollCircularRead = in.readByte();
        if (scrollCircularRead > 0) {
            // scrollCircular takes two bytes: presence first, then 1 for true or 0 for false.
            scrollCircular = in.readByte() > 0;
        }
        byte layoutRead = in.readByte();
        if (layoutRead > 0) {
            layout = in.readString();
        }
        byte pathRead = in.readByte();
        if (pathRead > 0) {
            path = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        // Presence byte is 1 when set and 0 when null; the value follows only for 1, so a null
        // timerInterval costs a single byte.
        parcel.writeByte((byte) (timerInterval != null ? 1 : 0));
        if(timerInterval != null) {
            parcel.writeDouble(timerInterval);
        }
        parcel.writeByte((byte) (galleryPageWidth != null ? 1 : 0));
        if(galleryPageWidth != null) {
            parcel.writeString(galleryPageWidth);
        }
        parcel.writeByte((byte) (galleryPageOffset!= null ? 1 : 0));
        if(galleryPageOffset != null) {
            parcel.writeString(galleryPageOffset);
        }
        // The list has no presence byte, unlike the other fields, matching the plain readList in
        // the Parcel constructor.
        parcel.writeList(galleryItems);
        parcel.writeByte((byte) (scrollCircular != null ? 1 : 0));
        if(scrollCircular != null) {
            parcel.writeByte((byte) (scrollCircular ? 1 : 0));
        }
        parcel.writeByte((byte) (layout != null ? 1 : 0));
        if(layout != null) {
            parcel.writeString(layout);
        }
        parcel.writeByte((byte) (path != null ? 1 : 0));
        if(path != null) {
            parcel.writeString(path);
        }
    }

    @Override
    public GalleryLayer copy() {
        // Produces a shallow copy: the new layer gets the same field references, including the
        // same galleryItems list instance.
        GalleryLayer galleryLayer = new GalleryLayer();

        super.copy(galleryLayer);
        galleryLayer.timerInterval = this.timerInterval;
        galleryLayer.galleryPageWidth = this.galleryPageWidth;
        galleryLayer.galleryPageOffset = this.galleryPageOffset;
        galleryLayer.galleryItems = this.galleryItems;
        galleryLayer.scrollCircular = this.scrollCircular;
        galleryLayer.layout = this.layout;
        galleryLayer.path = this.path;

        return galleryLayer;
    }

    @Override
    public GalleryLayer merge(Layer layer) {
        // Works on a copy so this layer stays unchanged; the base merge then applies the base
        // fields from layer.
        GalleryLayer galleryLayer = copy();
        super.merge(galleryLayer, layer);

        // When layer is not a GalleryLayer only base fields merge. Otherwise each non-null source
        // field wins, e.g. this.timerInterval 2.0 with source 5.0 gives 5.0, while source null
        // keeps 2.0.
        if(layer instanceof GalleryLayer) {
            GalleryLayer galleryLayerSrc = (GalleryLayer) layer;
            if (galleryLayerSrc.timerInterval != null)
                galleryLayer.timerInterval = galleryLayerSrc.timerInterval;
            if (galleryLayerSrc.galleryPageWidth != null)
                galleryLayer.galleryPageWidth = galleryLayerSrc.galleryPageWidth;
            if (galleryLayerSrc.galleryPageOffset != null)
                galleryLayer.galleryPageOffset = galleryLayerSrc.galleryPageOffset;
            // An empty source list counts as unset, so a source with zero items keeps the existing
            // items.
            if (galleryLayerSrc.galleryItems != null && galleryLayerSrc.galleryItems.size() > 0)
                galleryLayer.galleryItems = galleryLayerSrc.galleryItems;
            if (galleryLayerSrc.scrollCircular != null)
                galleryLayer.scrollCircular = galleryLayerSrc.scrollCircular;
            if (galleryLayerSrc.layout != null)
                galleryLayer.layout = galleryLayerSrc.layout;
            if (galleryLayerSrc.path != null)
                galleryLayer.path = galleryLayerSrc.path;
        }

        return galleryLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a GalleryLayer never equals a subclass instance, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GalleryLayer that = (GalleryLayer) o;

        if (timerInterval != null ? !timerInterval.equals(that.timerInterval) : that.timerInterval != null)
            return false;
        if (galleryPageWidth != null ? !galleryPageWidth.equals(that.galleryPageWidth) : that.galleryPageWidth != null)
            return false;
        if (galleryPageOffset != null ? !galleryPageOffset.equals(that.galleryPageOffset) : that.galleryPageOffset != null)
            return false;
        if (galleryItems != null ? !galleryItems.equals(that.galleryItems) : that.galleryItems != null)
            return false;
        if (scrollCircular != null ? !scrollCircular.equals(that.scrollCircular) : that.scrollCircular != null)
            return false;
        if (layout != null ? !layout.equals(that.layout) : that.layout != null) return false;
        return !(path != null ? !path.equals(that.path) : that.path != null);

    }

    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, each null counting as 0, so equal layers
        // get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (timerInterval != null ? timerInterval.hashCode() : 0);
        result = 31 * result + (galleryPageWidth != null ? galleryPageWidth.hashCode() : 0);
        result = 31 * result + (galleryPageOffset != null ? galleryPageOffset.hashCode() : 0);
        result = 31 * result + (galleryItems != null ? galleryItems.hashCode() : 0);
        result = 31 * result + (scrollCircular != null ? scrollCircular.hashCode() : 0);
        result = 31 * result + (layout != null ? layout.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }
}
