/*
 * Translates the app's own layout enums into Android framework constants for gravity, input types,
 * editor actions, image scaling and screen orientation. Every method is static and keeps no state:
 * it starts from a default value, lets a switch overwrite it for the constants it names, and
 * returns that default for null or for any constant the switch leaves out. Callers can therefore
 * pass configuration values straight in without checking them first.
 */
package de.syreren.utils;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView.ScaleType;

import de.syreren.enums.AFKeyboardLayout;
import de.syreren.enums.AFOrientation;
import de.syreren.enums.AFReturnKeyType;
import de.syreren.enums.AFScaleType;

public class EnumConverter {

	/**
	 * The lint check for hard-coded LEFT and RIGHT is suppressed because the side and corner cases
	 * below use absolute sides rather than START and END.
	 */
	@SuppressLint("RtlHardcoded")
	public static int getGravity(AFScaleType scaleType) {

		// CENTER stays the result for null and for constants not listed. For example,
		// alignBottomLeft gives BOTTOM | LEFT, while scaleAspectFit or alignCenter fall through to
		// CENTER.
		int gravity = Gravity.CENTER;

		if (scaleType != null) {

			switch (scaleType) {
				case alignBottom:
					gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					break;
				case alignBottomLeft:
					gravity = Gravity.BOTTOM | Gravity.LEFT;
					break;
				case alignBottomRight:
					gravity = Gravity.BOTTOM | Gravity.RIGHT;
					break;
				case alignLeft:
					gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					break;
				case alignRight:
					gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					break;
				case alignTop:
					gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					break;
				case alignTopLeft:
					gravity = Gravity.TOP | Gravity.LEFT;
					break;
				case alignTopRight:
					gravity = Gravity.TOP | Gravity.RIGHT;
					break;
				default:
					break;
			}

		}

		return (gravity);

	}

	/**
	 * multiLine takes priority over the layout: when it is true the layout is ignored, even if
	 * null, and a multi-line text type is returned. So NumberPad with multiLine true still yields
	 * a text keyboard, while NumberPad alone yields TYPE_CLASS_NUMBER.
	 */
	public static int getKeyboardType(AFKeyboardLayout keyboard, boolean multiLine) {

		// Plain text is the result for a null layout and for the text-like layouts grouped in the
		// first case.
		int type = InputType.TYPE_CLASS_TEXT;

		if (keyboard != null && !multiLine) {

			switch (keyboard) {
				case ASCIICapable:
				case Default:
				case NamePhonePad:
				case NumbersAndPunctuation:
					type = InputType.TYPE_CLASS_TEXT;
					break;

				case NumberPad:
					type = InputType.TYPE_CLASS_NUMBER;
					break;
				case PhonePad:
					type = InputType.TYPE_CLASS_PHONE;
					break;
				case URL:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
					break;
				case WebSearch:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
					break;
				case Twitter:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
					break;
				case DecimalPad:
					type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case EmailAddress:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				default:
					break;
			}
		} else if(multiLine) {
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
		}

		return (type);

	}

	/**
	 * The password form of a keyboard type: a number keyboard is kept with its password
	 * variation. Any other layout becomes a text password, as a text variation can't be combined.
	 */
	public static int getPasswordType(int type) {
		// Worked example: DecimalPad gives NUMBER | NUMBER_FLAG_DECIMAL, whose class bits equal
		// TYPE_CLASS_NUMBER, so the decimal flag is kept and the number password variation is
		// added.
		if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
			return type | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		}
		// TYPE_MASK_FLAGS keeps only flag bits, such as the multi-line ones, and drops the old
		// class and variation. An EmailAddress type therefore loses its email variation and
		// becomes TEXT | TEXT_VARIATION_PASSWORD.
		return (type & InputType.TYPE_MASK_FLAGS) | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}

	public static int getReturnKeyType(AFReturnKeyType key) {

		// IME_NULL is returned for null and for constants without a case.
		int returnKeyValue = EditorInfo.IME_NULL;

		if (key != null) {

			switch (key) {
				case Done:
					returnKeyValue = EditorInfo.IME_ACTION_DONE;
					break;
				case Go:
					returnKeyValue = EditorInfo.IME_ACTION_GO;
					break;
				// Google, Search and Yahoo all yield IME_ACTION_SEARCH, so the editor action
				// cannot tell the three apart.
				case Google:
					returnKeyValue = EditorInfo.IME_ACTION_SEARCH;
					break;
				case Next:
					returnKeyValue = EditorInfo.IME_ACTION_NEXT;
					break;
				case Search:
					returnKeyValue = EditorInfo.IME_ACTION_SEARCH;
					break;
				case Send:
					returnKeyValue = EditorInfo.IME_ACTION_SEND;
					break;
				case Yahoo:
					returnKeyValue = EditorInfo.IME_ACTION_SEARCH;
					break;
				default:
					break;
			}

		}

		return returnKeyValue;

	}

	public static ScaleType getImageScaleType(AFScaleType scaleType) {

		// CENTER_CROP is the fallback for null and for unlisted constants such as the corner
		// alignments. alignLeft maps to FIT_START here but to a vertically centred left gravity in
		// getGravity.
		ScaleType st = ScaleType.CENTER_CROP;

		if (scaleType != null) {
			switch (scaleType) {
				case alignCenter:
					st = ScaleType.CENTER;
					break;
				case alignLeft:
					st = ScaleType.FIT_START;
					break;
				case alignRight:
					st = ScaleType.FIT_END;
					break;
				case scaleAspectFill:
					st = ScaleType.CENTER_CROP;
					break;
				case scaleAspectFit:
					st = ScaleType.FIT_CENTER;
					break;
				// Nine-patch and fill both use FIT_XY, which stretches the image to the full view
				// regardless of its aspect ratio.
				case scaleNinePatch:
				case scaleToFill:
					st = ScaleType.FIT_XY;
					break;

				default:
					break;
			}
		}

		return st;
	}

    public static int getOrientation(AFOrientation orientation) {

        // -1 is the value of ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED and is returned for null
        // and for unlisted constants.
        int activityOrientation = -1;

        if(orientation != null) {

            switch(orientation) {

                case portrait:
                    activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case portraitSensor:
                    activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;

                case landscape:
                    activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case landscapeSensor:
                    activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;

                case all:
                    activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                    break;

                default:
                    break;

            }

        }

        return activityOrientation;

    }


}
