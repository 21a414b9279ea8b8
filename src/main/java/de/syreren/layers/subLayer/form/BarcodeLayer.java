/*
 * Form layer that adds two action lists, one for success and one for error, on top of FormLayer's
 * state. The Parcel constructor reads the superclass data first, then the lists in the order
 * writeToParcel writes them. copy shares field values with a new instance. merge overlays another
 * layer's non-empty lists onto that copy.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

public class BarcodeLayer extends FormLayer {

    private List<Action> successActions = new ArrayList<>();

    private List<Action> errorActions = new ArrayList<>();

    public BarcodeLayer() {
    }

    public BarcodeLayer(Parcel in) {
        super(in);

        // readList appends into the lists created by the field initializers, so those must exist
        // before this point.
        in.readList(successActions, Action.class.getClassLoader());
        in.readList(errorActions, Action.class.getClassLoader());
    }

    public BarcodeLayer(AFJSONObject jsonObject) {
        super(jsonObject);

        successActions = jsonObject.getListAction("successActions");
        errorActions = jsonObject.getListAction("errorActions");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeList(successActions);
        parcel.writeList(errorActions);
    }

    public List<Action> getSuccessActions() {
        return successActions;
    }

    public List<Action> getErrorActions() {
        return errorActions;
    }

    @Override
    public BarcodeLayer copy() {
        BarcodeLayer copy = new BarcodeLayer();

        super.copy(copy);

        // The copy points at the same list objects, so a change to a list through either layer is
        // seen by both.
        copy.successActions = this.successActions;
        copy.errorActions = this.errorActions;

        return copy;
    }

    @Override
    public BarcodeLayer merge(Layer layer) {
        BarcodeLayer result = copy();
        merge(result, layer);

        if (layer instanceof BarcodeLayer) {
            BarcodeLayer likeLayer = (BarcodeLayer) layer;

            // Only a non-null, non-empty list replaces the copied one. A layer with an empty
            // successActions list leaves this layer's list in place.
            if (likeLayer.successActions != null && likeLayer.successActions.size() > 0) result.successActions = likeLayer.successActions;
            if (likeLayer.errorActions != null && likeLayer.errorActions.size() > 0) result.errorActions = likeLayer.errorActions;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass makes a BarcodeLayer unequal to a FormLayer or any other class, even when the
        // shared fields match.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BarcodeLayer that = (BarcodeLayer) o;

        if (successActions != null ? !successActions.equals(that.successActions) : that.successActions != null)
            return false;
        return !(errorActions != null ? !errorActions.equals(that.errorActions) : that.errorActions != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (successActions != null ? successActions.hashCode() : 0);
        result = 31 * result + (errorActions != null ? errorActions.hashCode() : 0);
        return result;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public BarcodeLayer createFromParcel(Parcel in) {
            return new BarcodeLayer(in);
        }

        @Override
        public BarcodeLayer[] newArray(int size) {
            return new BarcodeLayer[size];
        }
    };
}
