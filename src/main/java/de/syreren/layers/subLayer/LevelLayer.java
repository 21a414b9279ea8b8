/*
 * Carries a level layer's six settings on top of Layer's state: two axis switches, three colours
 * and a bubble image. These move between three forms: a JSON object read at construction, an
 * Android Parcel, and in-memory copies. writeToParcel and the Parcel constructor must keep the
 * same field order, with a presence byte before each field. merge builds a fresh copy and then
 * overlays every non-null field of another LevelLayer, so null means unset. Lombok generates the
 * getters and the equals and hashCode, which also include Layer's state.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class LevelLayer extends Layer {

	private Boolean xEnabled;

	private Boolean yEnabled;

	private String backgroundColor;

	private String axisColor;

	private String bubbleColor;

	private String bubbleImage;

	/**
	 * Reads in exactly the order writeToParcel writes, after super consumes Layer's part; a zero
	 * presence byte leaves the field null.
	 */
	private LevelLayer(Parcel in) {
		super(in);
		// A Boolean takes two bytes, the flag and then 1 or 0 for the value: true arrives as 1,1,
		// false as 1,0 and null as a single 0.
		byte tmpXEnabled = in.readByte();
		if(tmpXEnabled > 0) {
			xEnabled = in.readByte() > 0;
		}
		if(in.readByte() > 0) {
			yEnabled = in.readByte() > 0;
		}
		if(in.readByte() > 0) {
			backgroundColor = in.readString();
		}
		if(in.readByte() > 0) {
			axisColor = in.readString();
		}
		if(in.readByte() > 0) {
			bubbleColor = in.readString();
		}
		if(in.readByte() > 0) {
			bubbleImage = in.readString();
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public LevelLayer createFromParcel(Parcel in) {
			return new LevelLayer(in);
		}

		@Override
		public LevelLayer[] newArray(int size) {
			return new LevelLayer[size];
		}
	};

	public LevelLayer(AFJSONObject json) {
		super(json);
		xEnabled = json.getBooleanO("xEnabled");
		yEnabled = json.getBooleanO("yEnabled");
		backgroundColor = json.getString("backgroundColor");
		axisColor = json.getString("axisColor");
		bubbleColor = json.getString("bubbleColor");
		bubbleImage = json.getString("bubbleImage");
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeByte((byte) ((xEnabled != null) ? 1 : 0));
		if(xEnabled != null) {
			parcel.writeByte((byte) (xEnabled ? 1 : 0));
		}
		parcel.writeByte((byte) ((yEnabled != null) ? 1 : 0));
		if(yEnabled != null) {
			parcel.writeByte((byte) (yEnabled ? 1 : 0));
		}
		parcel.writeByte((byte) ((backgroundColor != null) ? 1 : 0));
		if(backgroundColor != null) {
			parcel.writeString(backgroundColor);
		}
		parcel.writeByte((byte) ((axisColor != null) ? 1 : 0));
		if(axisColor != null) {
			parcel.writeString(axisColor);
		}
		parcel.writeByte((byte) ((bubbleColor != null) ? 1 : 0));
		if(bubbleColor != null) {
			parcel.writeString(bubbleColor);
		}
		parcel.writeByte((byte) ((bubbleImage != null) ? 1 : 0));
		if(bubbleImage != null) {
			parcel.writeString(bubbleImage);
		}
	}

	/**
	 * Called only by copy, which fills every field itself.
	 */
	private LevelLayer() {
	}

	@Override
	public LevelLayer copy() {
		LevelLayer copy = new LevelLayer();
		super.copy(copy);
		copy.xEnabled = this.xEnabled;
		copy.yEnabled = this.yEnabled;
		copy.backgroundColor = this.backgroundColor;
		copy.axisColor = this.axisColor;
		copy.bubbleColor = this.bubbleColor;
		copy.bubbleImage = this.bubbleImage;
		return copy;
	}

	@Override
	public LevelLayer merge(Layer other) {
		// Changes are made on a new copy, so this layer's own fields stay as they are.
		LevelLayer copy = copy();
		super.merge(copy, other);
		if(other instanceof LevelLayer) {
			LevelLayer o = (LevelLayer) other;
			// Only non-null values from other win: if other has axisColor null and bubbleColor
			// set, the result keeps this axisColor and takes other's bubbleColor.
			if(o.xEnabled != null) {
				copy.xEnabled = o.xEnabled;
			}
			if(o.yEnabled != null) {
				copy.yEnabled = o.yEnabled;
			}
			if(o.backgroundColor != null) {
				copy.backgroundColor = o.backgroundColor;
			}
			if(o.axisColor != null) {
				copy.axisColor = o.axisColor;
			}
			if(o.bubbleColor != null) {
				copy.bubbleColor = o.bubbleColor;
			}
			if(o.bubbleImage != null) {
				copy.bubbleImage = o.bubbleImage;
			}
		}
		return copy;
	}
}
