/*
 * Models a map layer: how routes are travelled, which region the map zooms to, a marker colour,
 * and a list of Marker pins. Each pin has coordinates, text, colour, a selected flag and actions.
 * The JSON constructor turns the string options into the TRANSPORT_TYPE_ and ZOOMED_REGION_ int
 * codes and builds the markers one JSON object at a time. The Parcel constructor and writeToParcel
 * carry the same state across an Android Parcel in matching order, and each Marker parcels itself
 * inside the list. merge overlays another MapLayer onto a copy of this one. equals and hashCode
 * cover Layer's state plus the four map fields.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.Action;
import de.syreren.JSON;
import de.syreren.layers.Layer;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MapLayer extends Layer {

	public static final int TRANSPORT_TYPE_AUTO = 0;
	public static final int TRANSPORT_TYPE_FOOT = 1;
	public static final int TRANSPORT_TYPE_NONE = 2;

	public static final int ZOOMED_REGION_ALL = 0;
	public static final int ZOOMED_REGION_PINS = 1;
	public static final int ZOOMED_REGION_USER = 2;

	/**
	 * Holds one of the TRANSPORT_TYPE_ codes, or null when the JSON value was missing or not
	 * recognised.
	 */
	private Integer transportType;

	/**
	 * Holds one of the ZOOMED_REGION_ codes, or null in the same cases.
	 */
	private Integer zoomedRegion;

	private String markerColor;

	/**
	 * Starts as an empty list so the Parcel constructor can append into it with readList.
	 */
	private List<Marker> markers = new ArrayList<>();

	public MapLayer() {
	}

	/**
	 * Must read in the order writeToParcel writes: a presence byte and an int for each Integer, a
	 * presence byte and a string for the colour, then the marker list.
	 */
	public MapLayer(Parcel in) {
		super(in);
		if(in.readByte() > 0) {
			transportType = in.readInt();
		}
		if(in.readByte() > 0) {
			zoomedRegion = in.readInt();
		}
		if(in.readByte() > 0) {
			markerColor = in.readString();
		}
		in.readList(markers, Marker.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public MapLayer createFromParcel(Parcel in) {
			return new MapLayer(in);
		}

		@Override
		public MapLayer[] newArray(int size) {
			return new MapLayer[size];
		}
	};

	public MapLayer(AFJSONObject json) {
		super(json);
		// The match ignores case: "Foot" becomes TRANSPORT_TYPE_FOOT (1), while "bike" or a
		// missing value gives null.
		transportType = getTransportType(json.getString("transportType"));
		zoomedRegion = getZoomedRegion(json.getString("zoomedRegion"));
		markerColor = json.getString("markerColor");
		markers = getMarkers(json.getJSONArray("markers"));
	}

	public Integer getTransportType() {
		return transportType;
	}

	public Integer getZoomedRegion() {
		return zoomedRegion;
	}

	public String getMarkerColor() {
		return markerColor;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	private static Integer getTransportType(String name) {
		if(name != null) {
			switch(name.toLowerCase()) {
				case "auto":
					return TRANSPORT_TYPE_AUTO;
				case "foot":
					return TRANSPORT_TYPE_FOOT;
				case "none":
					return TRANSPORT_TYPE_NONE;
			}
		}
		// Reached both for a null name and for any name outside the three cases.
		return null;
	}

	private static Integer getZoomedRegion(String name) {
		if(name != null) {
			switch(name.toLowerCase()) {
				case "all":
					return ZOOMED_REGION_ALL;
				case "pins":
					return ZOOMED_REGION_PINS;
				case "user":
					return ZOOMED_REGION_USER;
			}
		}
		return null;
	}

	/**
	 * Always returns a list, which is empty when the array is null. An entry whose read throws
	 * JSONException is skipped rather than failing the whole layer, so three entries with one bad
	 * one yield two markers.
	 */
	private static List<Marker> getMarkers(JSONArray jsonArray) {
		List<Marker> markers = new ArrayList<>();
		if(jsonArray != null) {
			int length = jsonArray.length();
			for(int i = 0; i < length; i++) {
				try {
					JSON json = new JSON(jsonArray.getJSONObject(i));
					markers.add(new Marker(json));
				} catch(JSONException ignore) {
				}
			}
		}
		return markers;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		parcel.writeByte((byte) ((transportType != null) ? 1 : 0));
		if(transportType != null) {
			parcel.writeInt(transportType);
		}
		parcel.writeByte((byte) ((zoomedRegion != null) ? 1 : 0));
		if(zoomedRegion != null) {
			parcel.writeInt(zoomedRegion);
		}
		parcel.writeByte((byte) ((markerColor != null) ? 1 : 0));
		if(markerColor != null) {
			parcel.writeString(markerColor);
		}
		parcel.writeList(markers);
	}

	@Override
	public MapLayer copy() {
		MapLayer copy = new MapLayer();
		super.copy(copy);
		copy.transportType = this.transportType;
		copy.zoomedRegion = this.zoomedRegion;
		copy.markerColor = this.markerColor;
		// The copy shares this markers list object, so adding to one layer's markers changes the
		// other's too.
		copy.markers = this.markers;
		return copy;
	}

	@Override
	public MapLayer merge(Layer other) {
		MapLayer copy = copy();
		super.merge(copy, other);
		if(other instanceof MapLayer) {
			MapLayer o = (MapLayer) other;
			if(o.transportType != null) {
				copy.transportType = o.transportType;
			}
			if(o.zoomedRegion != null) {
				copy.zoomedRegion = o.zoomedRegion;
			}
			if(o.markerColor != null) {
				copy.markerColor = o.markerColor;
			}
			// An empty markers list in other does not clear this one. With zero markers, other
			// leaves the copy's markers in place; with two, it replaces them as a whole, not item
			// by item.
			if(o.markers != null && o.markers.size() > 0) {
				copy.markers = o.markers;
			}
		}
		return copy;
	}

	/**
	 * One map pin. It parcels itself with the same presence-byte scheme, and its equals and
	 * hashCode compare all six fields, where null equals only null.
	 */
	public static class Marker implements Parcelable {

		private Double latitude;

		private Double longitude;

		private String text;

		private String color;

		private Boolean selected;

		private List<Action> actions = new ArrayList<>();

		protected Marker(Parcel in) {
			byte tmpLatitude = in.readByte();
			if(tmpLatitude > 0) {
				latitude = in.readDouble();
			}
			if(in.readByte() > 0) {
				longitude = in.readDouble();
			}
			if(in.readByte() > 0) {
				text = in.readString();
			}
			if(in.readByte() > 0) {
				color = in.readString();
			}
			// selected takes two bytes like every Boolean here: the flag, then the value.
			byte tmpSelected = in.readByte();
			if(tmpSelected > 0) {
				selected = in.readByte() > 0;
			}
			// Appends into the initial empty actions list.
			in.readList(actions, Action.class.getClassLoader());
		}

		public Marker(JSON json) {
			this.latitude = json.getDouble("latitude");
			this.longitude = json.getDouble("longitude");
			this.text = json.getString("text");
			this.color = json.getString("color");
			this.selected = json.getBoolean("selected");
			this.actions = json.getActions("actions");
		}

		public static final Parcelable.Creator<Marker> CREATOR = new Parcelable.Creator<Marker>() {
			@Override
			public Marker createFromParcel(Parcel in) {
				return new Marker(in);
			}

			@Override
			public Marker[] newArray(int size) {
				return new Marker[size];
			}
		};

		public Double getLatitude() {
			return SystemHelper.getNullable(latitude, 0.0);
		}

		public Double getLongitude() {
			return SystemHelper.getNullable(longitude, 0.0);
		}

		public String getText() {
			return text;
		}

		public String getColor() {
			return color;
		}

		public Boolean getSelected() {
			return selected;
		}

		public List<Action> getActions() {
			return actions;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			parcel.writeByte((byte) ((latitude != null) ? 1 : 0));
			if(latitude != null) {
				parcel.writeDouble(latitude);
			}
			parcel.writeByte((byte) ((longitude != null) ? 1 : 0));
			if(longitude != null) {
				parcel.writeDouble(longitude);
			}
			parcel.writeByte((byte) ((text != null) ? 1 : 0));
			if(text != null) {
				parcel.writeString(text);
			}
			parcel.writeByte((byte) ((color != null) ? 1 : 0));
			if(color != null) {
				parcel.writeString(color);
			}
			parcel.writeByte((byte) ((selected != null) ? 1 : 0));
			if(selected != null) {
				parcel.writeByte((byte) (selected ? 1 : 0));
			}
			parcel.writeList(actions);
		}

		@Override
		public boolean equals(Object o) {
			if(this==o) return true;
			if(o==null||getClass()!=o.getClass()) return false;

			Marker marker = (Marker) o;

			if(latitude!=null?!latitude.equals(marker.latitude):marker.latitude!=null) return false;
			if(longitude!=null?!longitude.equals(marker.longitude):marker.longitude!=null) return false;
			if(text!=null?!text.equals(marker.text):marker.text!=null) return false;
			if(color!=null?!color.equals(marker.color):marker.color!=null) return false;
			if(selected!=null?!selected.equals(marker.selected):marker.selected!=null) return false;
			return actions!=null?actions.equals(marker.actions):marker.actions==null;
		}

		@Override
		public int hashCode() {
			// Folds in each field with the factor 31, using 0 for null, so markers that are equal
			// by equals get equal hashes.
			int result = latitude!=null?latitude.hashCode():0;
			result=31*result+(longitude!=null?longitude.hashCode():0);
			result=31*result+(text!=null?text.hashCode():0);
			result=31*result+(color!=null?color.hashCode():0);
			result=31*result+(selected!=null?selected.hashCode():0);
			result=31*result+(actions!=null?actions.hashCode():0);
			return result;
		}
	}

	@Override
	public boolean equals(Object o) {
		if(this==o) return true;
		if(o==null||getClass()!=o.getClass()) return false;
		// Includes Layer's equality, so two map layers with the same map settings but different
		// base state are not equal.
		if(!super.equals(o)) return false;

		MapLayer mapLayer = (MapLayer) o;

		if(transportType!=null?!transportType.equals(mapLayer.transportType):mapLayer.transportType!=null) return false;
		if(zoomedRegion!=null?!zoomedRegion.equals(mapLayer.zoomedRegion):mapLayer.zoomedRegion!=null) return false;
		if(markerColor!=null?!markerColor.equals(mapLayer.markerColor):mapLayer.markerColor!=null) return false;
		return markers!=null?markers.equals(mapLayer.markers):mapLayer.markers==null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result=31*result+(transportType!=null?transportType.hashCode():0);
		result=31*result+(zoomedRegion!=null?zoomedRegion.hashCode():0);
		result=31*result+(markerColor!=null?markerColor.hashCode():0);
		result=31*result+(markers!=null?markers.hashCode():0);
		return result;
	}
}
