/*
 * Holds a media picker's settings on top of the shared form-layer state: the media type, whether
 * capture is allowed and whether several items may be selected. An instance is built from JSON or
 * from a Parcel, and writeToParcel must emit the fields in exactly the order the Parcel
 * constructor reads them. copy fills a fresh instance made by the private no-arg constructor.
 * merge starts from that clone and lets every non-null field of another PickerLayer override it.
 */
package de.syreren.layers.subLayer.form;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.layers.enums.MediaType;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;

/**
 * Custom layer for picking media (Image, video).
 */
public class PickerLayer extends FormLayer {

	/**
	 * Boxed so that null can mean "not given"; merge and the parcel presence bytes both rely on
	 * that.
	 */
	private Boolean allowsMultipleSelection;
	private Boolean allowCapture;
	private MediaType mediaType;

	public PickerLayer(AFJSONObject json) {
		super(json);
		mediaType = json.getMediaType("mediaType");
		allowCapture = json.getBooleanO("allowCapture");
		// Both spellings of the key are read and handed to SystemHelper.getNullable, which decides
		// the value kept.
		allowsMultipleSelection = SystemHelper.getNullable(json.getBooleanO("allowMultipleSelection"), json.getBooleanO("allowsMultipleSelection"));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass rather than instanceof, so a subclass instance never equals a PickerLayer.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		PickerLayer that = (PickerLayer) o;

		if (mediaType != that.mediaType) return false;
		if (allowCapture != null ? !allowCapture.equals(that.allowCapture) : that.allowCapture != null)
			return false;
		return allowsMultipleSelection != null ? allowsMultipleSelection.equals(that.allowsMultipleSelection) : that.allowsMultipleSelection == null;
	}

	@Override
	public int hashCode() {
		// Mixes in the same three fields that equals compares, so equal objects get equal hashes.
		// With all three null the result is 29791 (31³) times the superclass hash, wrapping on
		// overflow.
		int result = super.hashCode();
		result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
		result = 31 * result + (allowCapture != null ? allowCapture.hashCode() : 0);
		result = 31 * result + (allowsMultipleSelection != null ? allowsMultipleSelection.hashCode() : 0);
		return result;
	}

	private PickerLayer(Parcel in) {
		super(in);
		// Each field is preceded by a presence byte of 1 or 0. The read order must match
		// writeToParcel, or every later field is misread.
		boolean mediaTypeNotNull = in.readByte() > 0;
		if (mediaTypeNotNull) mediaType = (MediaType) in.readSerializable();
		if (in.readByte() > 0) {
			// A Boolean travels as a second byte, so a null one takes one byte and a set one takes
			// two.
			allowCapture = in.readByte() > 0;
		}
		if (in.readByte() > 0) {
			allowsMultipleSelection = in.readByte() > 0;
		}
	}

	/**
	 * Used only by copy, which assigns every field itself.
	 */
	private PickerLayer() {
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeByte((byte) (mediaType != null ? 1 : 0));
		if (mediaType != null)
			parcel.writeSerializable(mediaType);
		parcel.writeByte((byte) (allowCapture != null ? 1 : 0));
		if (allowCapture != null) {
			parcel.writeByte((byte) (allowCapture ? 1 : 0));     //if allowCapture
		}
		parcel.writeByte((byte) (allowsMultipleSelection != null ? 1 : 0));
		if (allowsMultipleSelection != null) {
			parcel.writeByte((byte) (allowsMultipleSelection ? 1 : 0));     //if allowsMultipleSelection
		}
	}

	@Override
	public PickerLayer copy() {
		PickerLayer pickerLayer = new PickerLayer();
		super.copy(pickerLayer);
		pickerLayer.mediaType = mediaType;
		pickerLayer.allowCapture = allowCapture;
		pickerLayer.allowsMultipleSelection = allowsMultipleSelection;
		return pickerLayer;
	}

	@Override
	public PickerLayer merge(Layer layer) {
		// Works on a clone, so neither this nor the argument changes. Example: if this has
		// allowCapture true and the argument has allowCapture null with mediaType set, the result
		// keeps true and takes the argument's mediaType.
		PickerLayer pickerLayer = this.copy();
		super.merge(pickerLayer, layer);
		// For any other layer type, only the superclass merge applies.
		if (layer instanceof PickerLayer) {
			PickerLayer mLayer = (PickerLayer) layer;
			if (mLayer.mediaType != null) pickerLayer.mediaType = mLayer.mediaType;
			if (mLayer.allowCapture != null) pickerLayer.allowCapture = mLayer.allowCapture;
			if (mLayer.allowsMultipleSelection != null)
				pickerLayer.allowsMultipleSelection = mLayer.allowsMultipleSelection;
		}
		return pickerLayer;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public Boolean getAllowCapture() {
		return allowCapture;
	}

	public Boolean getAllowsMultipleSelection() {
		return allowsMultipleSelection;
	}

	/**
	 * Android looks up this static field by name to rebuild a PickerLayer from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR
			= new Parcelable.Creator() {
		public PickerLayer createFromParcel(Parcel in) {
			return new PickerLayer(in);
		}

		public PickerLayer[] newArray(int size) {
			return new PickerLayer[size];
		}
	};
}
