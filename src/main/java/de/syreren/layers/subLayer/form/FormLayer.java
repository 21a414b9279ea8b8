/*
 * Base form layer that extends Layer with a form data key, a list of return actions, a list of
 * action lists, and a validation expression with its error message. The form subclasses build on
 * it. Their Parcel constructors and writeToParcel run this class's part right after Layer's. Their
 * copy methods fill a new instance through copy(FormLayer), and their merge methods call
 * merge(Layer, Layer) before overlaying their own fields. Parcel order is therefore Layer data,
 * then this class's fields, then the subclass's fields.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

public class FormLayer extends Layer {

    private String formDataKey = null;

    private List<Action> returnAction = new ArrayList<>();

    private List<List<Action>> valueActions = new ArrayList<>();

    private String validationExpression;

    private String validationErrorMessage;

    public FormLayer() {
    }

    public FormLayer(Parcel in) {
        super(in);

        // formDataKey and the two validation strings are optional and read behind flag bytes. The
        // action lists carry no flag and are appended into the lists built by the field
        // initializers.
        if (in.readByte() > 0) {
            formDataKey = in.readString();
        }

        in.readList(returnAction, Action.class.getClassLoader());
        // Each element of valueActions is itself a list, read as a nested value. The class loader
        // is passed down so the Action items inside can be rebuilt.
        in.readList(valueActions, Action.class.getClassLoader());

        if (in.readByte() > 0) {
            validationExpression = in.readString();
        }

        if (in.readByte() > 0) {
            validationErrorMessage = in.readString();
        }
    }

    public FormLayer(AFJSONObject json) {
        super(json);

        this.formDataKey = json.getString("formDataKey");
        // The JSON key is returnActions, while the field is returnAction.
        this.returnAction = json.getListAction("returnActions");
        this.valueActions = json.getListListAction("valueActions");
        this.validationExpression = json.getString("validationExpression");
        this.validationErrorMessage = json.getString("validationErrorMessage");
    }

    public String getFormDataKey() {
        return formDataKey;
    }

    public List<Action> getReturnAction() {
        return returnAction;
    }

    public List<List<Action>> getValueActions() {
        return valueActions;
    }

    public String getValidationExpression() {
        return validationExpression;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeByte((byte) (formDataKey != null ? 1 : 0));

        if (formDataKey != null) {
            parcel.writeString(formDataKey);
        }

        // Unlike the strings around them, the lists have no presence flag. They must keep this
        // position to match the reader.
        parcel.writeList(returnAction);
        parcel.writeList(valueActions);

        parcel.writeByte((byte) (validationExpression != null ? 1 : 0));

        if (validationExpression != null) {
            parcel.writeString(validationExpression);
        }

        parcel.writeByte((byte) (validationErrorMessage != null ? 1 : 0));

        if (validationErrorMessage != null) {
            parcel.writeString(validationErrorMessage);
        }
    }

    @Override
    public FormLayer copy() {
        FormLayer copy = new FormLayer();

        // Delegates to copy(FormLayer), so the base fields are filled the same way subclasses fill
        // theirs.
        this.copy(copy);

        return copy;
    }

    /**
     * Fills Layer's fields through super.copy, then this class's fields, on an instance the caller
     * created. This lets a subclass copy keep its own type. References are shared, so the copy and
     * the original use the same action lists.
     */
    public void copy(FormLayer copy) {
        super.copy(copy);

        copy.formDataKey = formDataKey;
        copy.returnAction = returnAction;
        copy.valueActions = valueActions;
        copy.validationExpression = validationExpression;
        copy.validationErrorMessage = validationErrorMessage;
    }

    @Override
    public void merge(Layer result, Layer layer) {
        super.merge(result, layer);

        // The FormLayer fields are overlaid only when both layers are FormLayers; otherwise only
        // Layer's merge applies. Strings override when non-null and lists only when non-empty, so
        // a layer cannot clear a value by sending null or an empty list.
        if (result instanceof FormLayer && layer instanceof FormLayer) {
            FormLayer formLayerResult = (FormLayer) result;
            FormLayer likeLayer = (FormLayer) layer;

            if (likeLayer.formDataKey != null) formLayerResult.formDataKey = likeLayer.formDataKey;
            if (likeLayer.returnAction != null && likeLayer.returnAction.size() > 0) formLayerResult.returnAction = likeLayer.returnAction;
            if (likeLayer.valueActions != null && likeLayer.valueActions.size() > 0) formLayerResult.valueActions = likeLayer.valueActions;
            if (likeLayer.validationExpression != null) formLayerResult.validationExpression = likeLayer.validationExpression;
            if (likeLayer.validationErrorMessage != null) formLayerResult.validationErrorMessage = likeLayer.validationErrorMessage;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass keeps a FormLayer from equalling any subclass instance.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FormLayer formLayer = (FormLayer) o;

        if (formDataKey != null ? !formDataKey.equals(formLayer.formDataKey) : formLayer.formDataKey != null)
            return false;
        if (returnAction != null ? !returnAction.equals(formLayer.returnAction) : formLayer.returnAction != null)
            return false;
        if (valueActions != null ? !valueActions.equals(formLayer.valueActions) : formLayer.valueActions != null)
            return false;
        if (validationExpression != null ? !validationExpression.equals(formLayer.validationExpression) : formLayer.validationExpression != null)
            return false;
        return !(validationErrorMessage != null ? !validationErrorMessage.equals(formLayer.validationErrorMessage) : formLayer.validationErrorMessage != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (formDataKey != null ? formDataKey.hashCode() : 0);
        result = 31 * result + (returnAction != null ? returnAction.hashCode() : 0);
        result = 31 * result + (valueActions != null ? valueActions.hashCode() : 0);
        result = 31 * result + (validationExpression != null ? validationExpression.hashCode() : 0);
        result = 31 * result + (validationErrorMessage != null ? validationErrorMessage.hashCode() : 0);
        return result;
    }

    @Override
    public FormLayer merge(Layer likeLayer) {
        // Works on a copy, so neither this layer nor likeLayer is changed. The copy still shares
        // its lists with this layer.
        FormLayer result = copy();
        merge(result, likeLayer);
        return result;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FormLayer createFromParcel(Parcel in) {
            return new FormLayer(in);
        }

        @Override
        public FormLayer[] newArray(int size) {
            return new FormLayer[size];
        }
    };
}
