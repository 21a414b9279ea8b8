/*
 * Describes one layout layer as a set of optional style, data and behaviour settings that can be
 * built from JSON, copied, merged and sent through a Parcel. getLayer reads the type and hands the
 * JSON to a matching subclass, or to this class when the type is unknown. Nullable wrapper fields
 * mean "not set": merge relies on this to let another layer override only what it sets, and
 * several getters turn it into defaults. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.enums.LayerConstraintType;
import de.syreren.layers.enums.LayerType;
import de.syreren.layers.subLayer.AgendaLayer;
import de.syreren.layers.subLayer.ColorLayer;
import de.syreren.layers.subLayer.ContainerLayer;
import de.syreren.layers.subLayer.GalleryLayer;
import de.syreren.layers.subLayer.GridLayer;
import de.syreren.layers.subLayer.ImageLayer;
import de.syreren.layers.subLayer.InsertLayer;
import de.syreren.layers.subLayer.LevelLayer;
import de.syreren.layers.subLayer.MapLayer;
import de.syreren.layers.subLayer.PaginationLayer;
import de.syreren.layers.subLayer.RulerLayer;
import de.syreren.layers.subLayer.TextLayer;
import de.syreren.layers.subLayer.VideoLayer;
import de.syreren.layers.subLayer.WebLayer;
import de.syreren.layers.subLayer.form.BarcodeLayer;
import de.syreren.layers.subLayer.form.CheckBoxLayer;
import de.syreren.layers.subLayer.form.DatePickerLayer;
import de.syreren.layers.subLayer.form.FormLayer;
import de.syreren.layers.subLayer.form.PickerLayer;
import de.syreren.layers.subLayer.form.SegmentedLayer;
import de.syreren.layers.subLayer.form.SelectBoxLayer;
import de.syreren.layers.subLayer.form.SliderLayer;
import de.syreren.layers.subLayer.form.TextBoxLayer;
import de.syreren.layers.subLayer.form.TouchLayer;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Layer implements Parcelable{
	private String dataKey;
	private LayerType type;
	private String hideIfDataKeyEmpty;
	private String value = null;
	private String name;
	/**
	 * Lists start empty so that the Parcel constructor can readList into them and a no-arg Layer
	 * returns empty lists. The JSON constructor replaces them with whatever the AFJSONObject
	 * getters return.
	 */
	private List<LayerConstraint> constraints = new ArrayList<>();
	private Double opacity;
	/**
	 * Layer states keyed by their string name; parcelled with writeMap and read back into this
	 * map.
	 */
	private Map<String,LayerState> states = new HashMap<>();
	private List<LayerCondition> conditions = new ArrayList<>();
	private List<Action> action = new ArrayList<>();
	private Boolean touchFeedback;
	private String borderColor;
	private Double borderWidth;
	private Boolean hidden;
	private String state;
	private String testId;
	private List<String> classes = new ArrayList<>();
    /**
     * Not read from JSON, not parcelled and not part of equals or hashCode; it changes only
     * through setId, copy or merge.
     */
    private Integer id;

	public Layer() {

	}

	/**
	 * Mirrors writeToParcel step for step; reading even one field out of order shifts every later
	 * read.
	 */
	public Layer(Parcel in) {
		dataKey = in.readString();
        int tmpType = in.readInt();
        // -1 marks a null type, and any other value is an ordinal, so reordering the LayerType
        // constants changes what a parcelled layer reads back.
        type = tmpType == -1 ? null : LayerType.values()[tmpType];
		hideIfDataKeyEmpty = in.readString();
		value = in.readString();
		name = in.readString();
		// readList appends into the empty list created by the field initialiser.
		in.readList(constraints,LayerConstraint.class.getClassLoader());
		// A presence byte precedes each nullable Double or Boolean, and the value itself follows
		// only when that byte is 1.
		byte isOpacityNull = in.readByte();
		if(isOpacityNull > 0) {
			opacity = in.readDouble();
		}
		in.readMap(states,LayerState.class.getClassLoader());
		in.readList(conditions,LayerCondition.class.getClassLoader());
		in.readList(action,Action.class.getClassLoader());
		if(in.readByte() > 0) {
			// A Boolean travels as the presence byte followed by a 0/1 byte.
			touchFeedback = in.readByte() > 0;
		}
		borderColor = in.readString();
		if(in.readByte() > 0) {
			borderWidth = in.readDouble();
		}
		if(in.readByte() > 0) {
			hidden = in.readByte() > 0;
		}
		state = in.readString();
		testId = in.readString();
		in.readList(classes, String.class.getClassLoader());
	}


	/**
	 * A null json leaves every field at its initialiser, giving an empty layer with empty lists.
	 */
	protected Layer(AFJSONObject json) {
        if(json != null) {
		    // previewDataKey is the fallback when dataKey is absent, through the same getNullable
		    // helper the getters use for their defaults.
		    dataKey = SystemHelper.getNullable(json.getString("dataKey"),json.getString("previewDataKey"));
            type = json.getLayerType("type");
            hideIfDataKeyEmpty = json.getString("hideIfDataKeyEmpty");
            value = json.getString("value");
            name = json.getString("name");
            constraints = json.getListConstraint("constraints");
            opacity = json.getDoubleO("opacity");
            states = json.getMapStringState("states");
            conditions = json.getListCondition("conditions");
            // The plural "actions" key is preferred; the singular "action" is read only when that
            // result is null or empty.
            action = json.getListAction("actions");
            if(action == null || action.size() == 0) {
                action = json.getListAction("action");
            }
            touchFeedback = json.getBooleanO("touchFeedback");
            borderColor = json.getString("borderColor");
            borderWidth = json.getDoubleO("borderWidth");
            hidden = json.getBooleanO("hidden");
            state = json.getString("state");
            testId = json.getString("testId");
            classes = json.getListString("classes");
            // Margin keys are turned into two pos constraints, but only when no constraints were
            // given and at least one margin is present; a missing margin then counts as 0.
            Double marginLeft = json.getDoubleO("margin-left");
            Double marginRight = json.getDoubleO("margin-right");
            Double marginTop = json.getDoubleO("margin-top");
            Double marginBottom = json.getDoubleO("margin-bottom");
            if(this.constraints.size() == 0 && (marginLeft != null || marginRight != null || marginBottom != null || marginTop != null)) {
                if(marginLeft == null) {
                    marginLeft = 0.;
                }
                if(marginRight == null) {
                    marginRight = 0.;
                }
                if(marginTop == null) {
                    marginTop = 0.;
                }
                if(marginBottom == null) {
                    marginBottom = 0.;
                }
                // Places the first corner at the left/top margins as percentages; for example,
                // margin-left 0.5 with no margin-top gives "50.0%" and "0.0%".
                this.constraints.add(new LayerConstraint(LayerConstraintType.pos, null, null, null, (marginLeft * 100.) + "%", (marginTop * 100.) + "%", null, null, null, null, null));
                // Anchors "se" with the right/bottom margins negated, so margin-right 0.25 yields
                // "-25.0%" measured back from that corner.
                this.constraints.add(new LayerConstraint(LayerConstraintType.pos, "se", null, "se", (-marginRight * 100.) + "%", (-marginBottom * 100.) + "%", null, null, null, null, null));
            }
        }
	}

	/**
	 * Sets only name, constraints and type; the given list is stored as is, not copied, and the
	 * other fields keep their initialisers.
	 */
	public Layer(String name, List<LayerConstraint> constraints, LayerType type) {
		this.name = name;
		this.constraints = constraints;
		this.type = type;
	}

	/**
	 * Picks the concrete class from the "type" key. A missing type (null from getLayerType) is
	 * mapped to unknown and yields a plain Layer. Unlike the protected constructor, this needs a
	 * non-null jsonObject.
	 */
	public static Layer getLayer(AFJSONObject jsonObject) {
		LayerType type = jsonObject.getLayerType("type");
        if(type == null) {
            type = LayerType.unknown;
        }

		switch (type) {
			case color:
				return new ColorLayer(jsonObject);
			case image:
				return new ImageLayer(jsonObject);
            case checkBox:
                return new CheckBoxLayer(jsonObject);
            case segmented:
                return new SegmentedLayer(jsonObject);
			case selectBox:
				return new SelectBoxLayer(jsonObject);
			case textBox:
				return new TextBoxLayer(jsonObject);
			case text:
				return new TextLayer(jsonObject);
			case gallery:
				return new GalleryLayer(jsonObject);
			case container:
				return new ContainerLayer(jsonObject);
			case grid:
				return new GridLayer(jsonObject);
			case pagination:
				return new PaginationLayer(jsonObject);
			case slider:
				return new SliderLayer(jsonObject);
			case insert:
				return new InsertLayer(jsonObject);
			case video:
				return new VideoLayer(jsonObject);
			case picker:
				return new PickerLayer(jsonObject);
			case datePicker:
				return new DatePickerLayer(jsonObject);
			case web:
				return new WebLayer(jsonObject);
			case barcode:
				return new BarcodeLayer(jsonObject);
			case map:
				return new MapLayer(jsonObject);
			case agenda:
				return new AgendaLayer(jsonObject);
            case level:
                return new LevelLayer(jsonObject);
            case ruler:
                return new RulerLayer(jsonObject);
            // camera has no class of its own here and is built as a FormLayer.
            case camera:
                return new FormLayer(jsonObject);
            case touch:
                return new TouchLayer(jsonObject);
			case unknown:
			default:
				return new Layer(jsonObject);
		}
	}

	public String getDataKey() {
		return dataKey;
	}

	public LayerType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHideIfDataKeyEmpty() {
		return hideIfDataKeyEmpty;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, so changing it changes this layer and any copy or merge result that
	 * shares the list.
	 */
	public List<LayerConstraint> getConstraints() {
		return constraints;
	}

	/**
	 * Unset opacity reads as fully opaque 1.0; getBorderWidth defaults to 0.0 and isHidden to
	 * false in the same way.
	 */
	public double getOpacity() {
		return SystemHelper.getNullable(opacity,1.0);
	}

	public Map<String, LayerState> getStates() {
		return states;
	}

	public List<LayerCondition> getConditions() {
		return conditions;
	}

	public List<Action> getAction() {
		return action;
	}

	/**
	 * Returns the raw Boolean, so callers must handle null, which means unset.
	 */
	public Boolean isTouchFeedback() {
		return touchFeedback;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public double getBorderWidth() {
		return SystemHelper.getNullable(borderWidth,0.0);
	}

	public boolean isHidden() {
		return SystemHelper.getNullable(hidden,false);
	}

	public String getState() {
		return state;
	}

	public String getTestId() {
		return testId;
	}

	public List<String> getClasses() {
		return classes;
	}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Always creates a base Layer instance, whatever the runtime class of this object.
     */
    public Layer copy() {
		Layer l = new Layer();
		copy(l);
		return l;
	}

	/**
	 * Only constraints gets a fresh list. states, conditions, action and classes are shared with
	 * the source, so changing them in place on the copy also changes the original.
	 */
	public void copy(Layer l) {
		l.dataKey = dataKey;
		l.type = type;
		l.hideIfDataKeyEmpty = hideIfDataKeyEmpty;
		l.value = value;
		l.name = name;
		l.constraints = new ArrayList<>(constraints);
		l.opacity = opacity;
		l.states = states;
		l.conditions = conditions;
		l.action = action;
		l.touchFeedback = touchFeedback;
		l.borderColor = borderColor;
		l.borderWidth = borderWidth;
		l.hidden = hidden;
		l.state = state;
		l.testId = testId;
		l.classes = classes;
		l.id = id;
	}

	/**
	 * Returns a copy of this layer with the fields that other sets laid over it; fields of this
	 * and other are only read.
	 */
	public Layer merge(Layer other) {
		Layer result = copy();
		merge(result, other);
		return result;
	}

	/**
	 * A field of other replaces result's only when it is non-null, and a collection only when it
	 * is also non-empty, so other can never clear a value. For example, other with opacity 0.5 and
	 * an empty constraints list changes opacity and leaves constraints alone. Replaced collections
	 * are shared with other, not copied.
	 */
	public void merge(Layer result, Layer other) {
		if(other.type != null) {
			result.type = other.type;
		}
		if(other.dataKey != null) {
			result.dataKey = other.dataKey;
		}
		if(other.hideIfDataKeyEmpty != null) {
			result.hideIfDataKeyEmpty = other.hideIfDataKeyEmpty;
		}
		if(other.value != null) {
			result.value = other.value;
		}
		if(other.name != null) {
			result.name = other.name;
		}
		if(other.constraints != null && other.constraints.size() > 0) {
			result.constraints = other.constraints;
		}
		if(other.opacity != null) {
			result.opacity = other.opacity;
		}
		if(other.states != null && other.states.size() > 0) {
			result.states = other.states;
		}
		if(other.conditions != null && other.conditions.size() > 0) {
			result.conditions = other.conditions;
		}
		if(other.action != null && other.action.size() > 0) {
			result.action = other.action;
		}
		if(other.touchFeedback != null) {
			result.touchFeedback = other.touchFeedback;
		}
		if(other.borderColor != null) {
			result.borderColor = other.borderColor;
		}
		if(other.borderWidth != null) {
			result.borderWidth = other.borderWidth;
		}
		if(other.hidden != null) {
			result.hidden = other.hidden;
		}
		if(other.state != null) {
			result.state = other.state;
		}
		if(other.testId != null) {
			result.testId = other.testId;
		}
		if(other.classes != null && other.classes.size() > 0) {
			result.classes = other.classes;
		}
		if(other.id != null) {
			result.id = other.id;
		}

	}





	/**
	 * Compares every field except id, so two layers differing only in id are equal. The getClass
	 * check means a subclass instance never equals a base Layer.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Layer layer = (Layer) o;

		if (dataKey != null ? !dataKey.equals(layer.dataKey) : layer.dataKey != null) return false;
		if (type != layer.type) return false;
		if (hideIfDataKeyEmpty != null ? !hideIfDataKeyEmpty.equals(layer.hideIfDataKeyEmpty) : layer.hideIfDataKeyEmpty != null)
			return false;
		if (value != null ? !value.equals(layer.value) : layer.value != null) return false;
		if (name != null ? !name.equals(layer.name) : layer.name != null) return false;
		if (constraints != null ? !constraints.equals(layer.constraints) : layer.constraints != null) return false;
		if (opacity != null ? !opacity.equals(layer.opacity) : layer.opacity != null) return false;
		if (states != null ? !states.equals(layer.states) : layer.states != null) return false;
		if (conditions != null ? !conditions.equals(layer.conditions) : layer.conditions != null) return false;
		if (action != null ? !action.equals(layer.action) : layer.action != null) return false;
		if (touchFeedback != null ? !touchFeedback.equals(layer.touchFeedback) : layer.touchFeedback != null)
			return false;
		if (borderColor != null ? !borderColor.equals(layer.borderColor) : layer.borderColor != null) return false;
		if (borderWidth != null ? !borderWidth.equals(layer.borderWidth) : layer.borderWidth != null) return false;
		if (hidden != null ? !hidden.equals(layer.hidden) : layer.hidden != null) return false;
		if (state != null ? !state.equals(layer.state) : layer.state != null) return false;
		if (testId != null ? !testId.equals(layer.testId) : layer.testId != null) return false;
		return !(classes != null ? !classes.equals(layer.classes) : layer.classes != null);

	}

	/**
	 * Combines the same fields as equals with the usual 31 multiplier, keeping the hash consistent
	 * with equals; id is left out here too.
	 */
	@Override
	public int hashCode() {
		int result = dataKey != null ? dataKey.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (hideIfDataKeyEmpty != null ? hideIfDataKeyEmpty.hashCode() : 0);
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (constraints != null ? constraints.hashCode() : 0);
		result = 31 * result + (opacity != null ? opacity.hashCode() : 0);
		result = 31 * result + (states != null ? states.hashCode() : 0);
		result = 31 * result + (conditions != null ? conditions.hashCode() : 0);
		result = 31 * result + (action != null ? action.hashCode() : 0);
		result = 31 * result + (touchFeedback != null ? touchFeedback.hashCode() : 0);
		result = 31 * result + (borderColor != null ? borderColor.hashCode() : 0);
		result = 31 * result + (borderWidth != null ? borderWidth.hashCode() : 0);
		result = 31 * result + (hidden != null ? hidden.hashCode() : 0);
		result = 31 * result + (state != null ? state.hashCode() : 0);
		result = 31 * result + (testId != null ? testId.hashCode() : 0);
		result = 31 * result + (classes != null ? classes.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This field order is the contract the Parcel constructor reads back. id is not written, so it
	 * is null after unparcelling.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dataKey);
		dest.writeInt(type == null ? -1 : type.ordinal());
		dest.writeString(hideIfDataKeyEmpty);
		dest.writeString(value);
		dest.writeString(name);
		dest.writeList(constraints);
		// Presence byte first, so the reader knows whether a double follows.
		dest.writeByte((byte) ((opacity != null) ? 1 : 0));
		if(opacity != null) {
			dest.writeDouble(opacity);
		}
		dest.writeMap(states);
		dest.writeList(conditions);
		dest.writeList(action);
		dest.writeByte((byte) ((touchFeedback != null) ? 1 : 0));
		if(touchFeedback != null) {
			dest.writeByte((byte)(touchFeedback ? 1 : 0));
		}
		dest.writeString(borderColor);
		dest.writeByte((byte) ((borderWidth != null) ? 1 : 0));
		if(borderWidth != null) {
			dest.writeDouble(borderWidth);
		}
		dest.writeByte((byte) ((hidden != null) ? 1 : 0));
		if(hidden != null) {
			dest.writeByte((byte)(hidden ? 1 : 0));
		}
		dest.writeString(state);
		dest.writeString(testId);
		dest.writeList(classes);
	}

	/**
	 * Rebuilds a Layer through the Parcel constructor; the result is always a base Layer, not a
	 * subclass.
	 */
	public static final Parcelable.Creator<Layer> CREATOR = new Parcelable.Creator<Layer>() {
		@Override
		public Layer createFromParcel(Parcel in) {
			return new Layer(in);
		}

		@Override
		public Layer[] newArray(int size) {
			return new Layer[size];
		}
	};


}
