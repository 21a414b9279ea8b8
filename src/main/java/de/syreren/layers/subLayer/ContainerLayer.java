/*
 * Extends Layer with a list of child layers and optional scale, double-tap, scroll and
 * pull-to-reload settings, loaded from an AFJSONObject or a Parcel. Each optional field is
 * parcelled as a presence byte followed by its value only when set, so null stays null after a
 * round trip. The Parcel constructor reads the fields in the exact order writeToParcel writes
 * them. merge builds on copy() and overrides only the settings the other container actually has,
 * so a container with few settings can be laid over a fuller one.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.LayerScroll;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

public class ContainerLayer extends Layer {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ContainerLayer>() {
        public ContainerLayer createFromParcel(Parcel source) {
            return new ContainerLayer(source);
        }

        public ContainerLayer[] newArray(int size) {
            return new ContainerLayer[size];
        }
    };
    /**
     * Child layers in stored order; the list starts empty so the Parcel constructor can append
     * into it.
     */
    private List<Layer> children = new ArrayList<>();
    /**
     * The scale values are boxed Doubles so that null can mean not set, which the presence bytes
     * and merge both rely on.
     */
    private Double minScale = null;
    private Double maxScale = null;
    private Double initialScale = null;
    private String doubleTapScale = null;
    private LayerScroll scroll = null;
    private String pullToReload = null;

    public ContainerLayer() {
    }


    /**
     * Reads the base fields through super(in), then the children, then six optional values each
     * behind a presence byte. For instance, a container written with minScale 0.5 and no maxScale
     * is read as byte 1, double 0.5, byte 0, which leaves maxScale null.
     */
    public ContainerLayer(Parcel in) {
        super(in);
        // The Layer class loader is used to resolve the concrete child layer classes that
        // writeList recorded.
        in.readList(children, Layer.class.getClassLoader());

        byte minScaleSet = in.readByte();
        if (minScaleSet > 0) {
            this.minScale = in.readDouble();
        }

        byte maxScaleSet = in.readByte();
        if (maxScaleSet > 0) {
            this.maxScale = in.readDouble();
        }

        byte initialScaleSet = in.readByte();
        if (initialScaleSet > 0) {
            this.initialScale = in.readDouble();
        }

        byte scaleSet = in.readByte();
        if (scaleSet > 0) {
            this.doubleTapScale = in.readString();
        }

        byte scrollSet = in.readByte();
        if (scrollSet > 0) {
            // The scroll value travels as a Serializable, so this cast must match what
            // writeToParcel wrote.
            this.scroll = (LayerScroll) in.readSerializable();
        }

        byte pullToReloadSet = in.readByte();
        if (pullToReloadSet > 0) {
            this.pullToReload = in.readString();
        }
    }

    /**
     * Takes every container field from the JSON object after Layer has read its own.
     */
    public ContainerLayer(AFJSONObject json) {
        super(json);
        this.children = json.getListLayer("children");
        this.minScale = json.getDoubleO("minScale");
        this.minScale = json.getDoubleO("minScale");
        this.maxScale = json.getDoubleO("maxScale");
        this.initialScale = json.getDoubleO("initialScale");
        this.doubleTapScale = json.getString("doubleTapScale");
        this.scroll = json.getScroll("scroll");
        this.pullToReload = json.getString("pullToReload");
    }

    public List<Layer> getChildren() {
        return children;
    }

    public Double getMinScale() {
        return minScale;
    }

    public Double getMaxScale() {
        return maxScale;
    }

    public Double getInitialScale() {
        return initialScale;
    }

    public String getDoubleTapScale() {
        return doubleTapScale;
    }

    public LayerScroll getScroll() {
        return scroll;
    }

    public String getPullToReload() {
        return pullToReload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Children go right after the base fields, matching the reader, and each child is written
        // with its own class so mixed layer types come back as the same types.
        dest.writeList(this.children);

        // writeDouble unboxes the value, so it runs only after the null check has set the presence
        // byte to 1.
        byte minScaleSet;
        if (this.minScale != null) {
            minScaleSet = 1;
        } else {
            minScaleSet = 0;
        }
        dest.writeByte(minScaleSet);
        if (minScaleSet > 0) {
            dest.writeDouble(this.minScale);
        }

        byte maxScaleSet;
        if (this.maxScale != null) {
            maxScaleSet = 1;
        } else {
            maxScaleSet = 0;
        }
        dest.writeByte(maxScaleSet);
        if (maxScaleSet > 0) {
            dest.writeDouble(this.maxScale);
        }

        byte initialScaleSet;
        if (this.initialScale != null) {
            initialScaleSet = 1;
        } else {
            initialScaleSet = 0;
        }
        dest.writeByte(initialScaleSet);
        if (initialScaleSet > 0) {
            dest.writeDouble(this.initialScale);
        }

        byte scaleSet;
        if (this.doubleTapScale != null) {
            scaleSet = 1;
        } else {
            scaleSet = 0;
        }
        dest.writeByte(scaleSet);
        if (scaleSet > 0) {
            dest.writeString(this.doubleTapScale);
        }

        byte scrollSet;
        if (this.scroll != null) {
            scrollSet = 1;
        } else {
            scrollSet = 0;
        }
        dest.writeByte(scrollSet);
        if (scrollSet > 0) {
            dest.writeSerializable(this.scroll);
        }

        byte pullToReloadSet;
        if (this.pullToReload != null) {
            pullToReloadSet = 1;
        } else {
            pullToReloadSet = 0;
        }
        dest.writeByte(pullToReloadSet);
        if (pullToReloadSet > 0) {
            dest.writeString(this.pullToReload);
        }
    }


    @Override
    public ContainerLayer copy() {
        // The new container shares this container's children list object, so adding or removing
        // children through either one affects both.
        ContainerLayer container = new ContainerLayer();
        super.copy(container);
        container.children = this.children;
        container.minScale = this.minScale;
        container.maxScale = this.maxScale;
        container.initialScale = this.initialScale;
        container.doubleTapScale = this.doubleTapScale;
        container.scroll = this.scroll;
        container.pullToReload = this.pullToReload;
        return container;
    }

    @Override
    public ContainerLayer merge(Layer layer) {
        ContainerLayer mergedLayer = this.copy();
        super.merge(mergedLayer, layer);

        // An argument that is not a ContainerLayer changes only the base fields.
        if (layer instanceof ContainerLayer) {
            ContainerLayer containerLayer = (ContainerLayer) layer;
            if (containerLayer.children != null && containerLayer.children.size() > 0) {
                mergedLayer.children = containerLayer.children;
            }

            if (containerLayer.minScale != null) {
                mergedLayer.minScale = containerLayer.minScale;
            }

            if (containerLayer.maxScale != null) {
                mergedLayer.maxScale = containerLayer.maxScale;
            }

            if (containerLayer.initialScale != null) {
                mergedLayer.initialScale = containerLayer.initialScale;
            }

            if (containerLayer.doubleTapScale != null) {
                mergedLayer.doubleTapScale = containerLayer.doubleTapScale;
            }

            if (containerLayer.scroll != null) {
                mergedLayer.scroll = containerLayer.scroll;
            }

            if (containerLayer.pullToReload != null) {
                mergedLayer.pullToReload = containerLayer.pullToReload;
            }
        }
        return mergedLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        ContainerLayer that = (ContainerLayer) o;

        if (children != null ? !children.equals(that.children) : that.children != null) {
            return false;
        }
        if (minScale != null ? !minScale.equals(that.minScale) : that.minScale != null) {
            return false;
        }
        if (maxScale != null ? !maxScale.equals(that.maxScale) : that.maxScale != null) {
            return false;
        }
        if (initialScale != null ? !initialScale.equals(that.initialScale) : that.initialScale != null) {
            return false;
        }
        if (doubleTapScale != null ? !doubleTapScale.equals(that.doubleTapScale) : that.doubleTapScale != null) {
            return false;
        }
        // scroll is compared by identity rather than with equals.
        if (scroll != that.scroll) {
            return false;
        }
        return pullToReload != null ? pullToReload.equals(that.pullToReload) : that.pullToReload == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same seven fields as equals on top of the base hash, so equal containers hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + (minScale != null ? minScale.hashCode() : 0);
        result = 31 * result + (maxScale != null ? maxScale.hashCode() : 0);
        result = 31 * result + (initialScale != null ? initialScale.hashCode() : 0);
        result = 31 * result + (doubleTapScale != null ? doubleTapScale.hashCode() : 0);
        result = 31 * result + (scroll != null ? scroll.hashCode() : 0);
        result = 31 * result + (pullToReload != null ? pullToReload.hashCode() : 0);
        return result;
    }
}
