/*
 * Holds a pagination layer's three optional strings on top of Layer's state: a colour, an active
 * colour and a gallery value. The JSON constructor fills them. The Parcel constructor and
 * writeToParcel must keep the same field order, with a presence byte before each string. merge
 * overlays another PaginationLayer's non-null values onto a fresh copy. equals and hashCode
 * combine Layer's result with the three fields, and Lombok supplies the getters.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import lombok.Getter;

@Getter
public class PaginationLayer extends Layer {

	private String color = null;

	private String activeColor = null;

	private String gallery = null;

	private PaginationLayer() {
	}

	/**
	 * A zero presence byte leaves the field null, and a one is followed by the string. Writing and
	 * reading must therefore keep the order color, activeColor, gallery.
	 */
	private PaginationLayer(Parcel in) {
		super(in);
		byte tmpColor = in.readByte();
		if(tmpColor > 0) {
			color = in.readString();
		}
		byte tmpActiveColor = in.readByte();
		if(tmpActiveColor > 0) {
			activeColor = in.readString();
		}
		byte tmpGallery = in.readByte();
		if(tmpGallery > 0) {
			gallery = in.readString();
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public PaginationLayer createFromParcel(Parcel in) {
			return new PaginationLayer(in);
		}

		@Override
		public PaginationLayer[] newArray(int size) {
			return new PaginationLayer[size];
		}
	};

	public PaginationLayer(AFJSONObject json) {
		super(json);
		color = json.getString("color");
		activeColor = json.getString("activeColor");
		gallery = json.getString("gallery");
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);

		parcel.writeByte((byte) ((color != null) ? 1 : 0));
		if(color != null) {
			parcel.writeString(color);
		}
		parcel.writeByte((byte) ((activeColor != null) ? 1 : 0));
		if(activeColor != null) {
			parcel.writeString(activeColor);
		}
		parcel.writeByte((byte) ((gallery != null) ? 1 : 0));
		if(gallery != null) {
			parcel.writeString(gallery);
		}
	}

	@Override
	public PaginationLayer copy() {
		// The private no-argument constructor is used here only; copy then sets each field itself.
		PaginationLayer copy = new PaginationLayer();
		super.copy(copy);
		copy.color = this.color;
		copy.activeColor = this.activeColor;
		copy.gallery = this.gallery;
		return copy;
	}

	@Override
	public PaginationLayer merge(Layer other) {
		PaginationLayer copy = copy();
		// Layer's part is merged into the copy before the pagination fields, and the original
		// keeps its values.
		super.merge(copy, other);
		if(other instanceof PaginationLayer) {
			PaginationLayer o = (PaginationLayer) other;
			// Only non-null values from other win: if other has only gallery set, the result
			// changes just gallery.
			if(o.color != null) {
				copy.color = o.color;
			}
			if(o.activeColor != null) {
				copy.activeColor = o.activeColor;
			}
			if(o.gallery != null) {
				copy.gallery = o.gallery;
			}
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if(this==o) return true;
		if(o==null||getClass()!=o.getClass()) return false;
		if(!super.equals(o)) return false;

		PaginationLayer that = (PaginationLayer) o;

		if(color!=null?!color.equals(that.color):that.color!=null) return false;
		if(activeColor!=null?!activeColor.equals(that.activeColor):that.activeColor!=null) return false;
		return gallery!=null?gallery.equals(that.gallery):that.gallery==null;
	}

	@Override
	public int hashCode() {
		// Starts from Layer's hash so the result stays consistent with equals, which also checks
		// Layer.
		int result = super.hashCode();
		result=31*result+(color!=null?color.hashCode():0);
		result=31*result+(activeColor!=null?activeColor.hashCode():0);
		result=31*result+(gallery!=null?gallery.hashCode():0);
		return result;
	}
}
