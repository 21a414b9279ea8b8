/*
 * Holds one action enum value and its string parameter, built from JSON, from a Parcel or
 * directly. The Parcel constructor and writeToParcel must keep the same field order: the enum
 * first as a Serializable, then the parameter string. equals and hashCode both use just these two
 * fields, and the enum is compared by identity.
 */
package de.syreren.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.orhanobut.logger.Logger;

import de.syreren.enums.AFDefaultAction;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements Parcelable {
	private AFDefaultAction action;
	private String param;

	public Action() {
	}

	public Action(AFDefaultAction action, String param) {
		this.action = action;
		this.param = param;
	}

	/**
	 * Accepts both key spellings. When both "action" and "type" are present, "type" wins because
	 * it is read last, and "params" likewise overrides "param". An unknown enum name is swallowed,
	 * leaving action as it was (null if nothing valid was read).
	 */
	public Action(JSONObject jsonObject) {
		if(jsonObject.has("action")) {
			try {
			this.action = AFDefaultAction.valueOf(jsonObject.getString("action"));
			} catch(JSONException | IllegalArgumentException e) {
			}
		}
		if(jsonObject.has("type")) {
			try {
				this.action = AFDefaultAction.valueOf(jsonObject.getString("type"));
			} catch(JSONException | IllegalArgumentException e) {
			}
		}
		if(jsonObject.has("param")) {
            try {
                this.param = jsonObject.getString("param");
            } catch (JSONException e) {
                Logger.e(e, "Error loading param");
            }
        }
        if(jsonObject.has("params")) {
            try {
                this.param = jsonObject.getString("params");
            } catch (JSONException e) {
                Logger.e(e, "Error loading param");
            }
        }
	}

	public Action(Parcel parcel) {
		this.action = (AFDefaultAction) parcel.readSerializable();
		this.param = parcel.readString();
	}

	public AFDefaultAction getAction() {
		return action;
	}

	public String getParam() {
		return param;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(action);
		dest.writeString(param);
	}

	/**
	 * Lets Android rebuild an Action from a Parcel through the Parcel constructor, in the order
	 * writeToParcel wrote it.
	 */
	public static final Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Action createFromParcel(Parcel parcel) {
			return new Action(parcel);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Action action1 = (Action) o;

		if (action != action1.action) return false;
		return !(param != null ? !param.equals(action1.param) : action1.param != null);

	}

	@Override
	public int hashCode() {
		int result = action != null ? action.hashCode() : 0;
		result = 31 * result + (param != null ? param.hashCode() : 0);
		return result;
	}
}
