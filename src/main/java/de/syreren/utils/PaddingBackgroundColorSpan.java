package de.syreren.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import de.syreren.enums.AFTextAlign;

/**
 * Draws a background colour behind the text of each line only, widened by padding pixels on the
 * left and the right. The text is placed by textAlign (anything but center and right is shown
 * left-aligned), so the background follows it.
 */
public class PaddingBackgroundColorSpan implements LineBackgroundSpan {
    private final int backgroundColor;
    private final int padding;
    private final AFTextAlign textAlign;

    public PaddingBackgroundColorSpan(int backgroundColor, int padding, AFTextAlign textAlign) {
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.textAlign = textAlign;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        // Trailing blanks and the line break take no background.
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (end <= start) {
            return;
        }

        float width = paint.measureText(text, start, end);
        float textLeft = left;
        float textRight = left + width;
        if (textAlign != null) {
            switch (textAlign) {
                case center:
                    textLeft = (left + right - width) / 2;
                    textRight = textLeft + width;
                    break;
                case right:
                    textLeft = right - width;
                    textRight = right;
                    break;
                default:
                    break;
            }
        }

        int color = paint.getColor();
        paint.setColor(backgroundColor);
        canvas.drawRect(textLeft - padding, top, textRight + padding, bottom, paint);
        paint.setColor(color);
    }
}
