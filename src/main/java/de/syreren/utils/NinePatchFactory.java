package de.syreren.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import de.syreren.BaseActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a NinePatchDrawable from a loaded image. A bitmap that already carries a nine-patch chunk
 * uses it. Otherwise the image is read as a raw .9.png: its one-pixel frame marks the stretchable
 * areas in black on the top and left edges and the content area on the bottom and right edges,
 * and the frame is cut off.
 */
public class NinePatchFactory {

    /**
     * Colour value of a chunk region that is neither transparent nor a single colour.
     */
    private static final int NO_COLOR = 0x00000001;

    public static NinePatchDrawable createFromBitmap(Bitmap bitmap, BaseActivity ctx) {
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatchDrawable(ctx.getResources(), bitmap, chunk, new Rect(), null);
        }

        int width = bitmap.getWidth() - 2;
        int height = bitmap.getHeight() - 2;

        // Stretch regions from the top row and left column, content area from the bottom row and
        // right column, all in coordinates of the image without its frame.
        List<Integer> xDivs = getMarkedRanges(bitmap, true, 0, width);
        List<Integer> yDivs = getMarkedRanges(bitmap, false, 0, height);
        List<Integer> xPadding = getMarkedRanges(bitmap, true, bitmap.getHeight() - 1, width);
        List<Integer> yPadding = getMarkedRanges(bitmap, false, bitmap.getWidth() - 1, height);

        // Without marks the whole image stretches.
        if (xDivs.isEmpty()) {
            xDivs.add(0);
            xDivs.add(width);
        }
        if (yDivs.isEmpty()) {
            yDivs.add(0);
            yDivs.add(height);
        }
        Rect padding = new Rect();
        if (!xPadding.isEmpty()) {
            padding.left = xPadding.get(0);
            padding.right = width - xPadding.get(xPadding.size() - 1);
        }
        if (!yPadding.isEmpty()) {
            padding.top = yPadding.get(0);
            padding.bottom = height - yPadding.get(yPadding.size() - 1);
        }

        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width, height);
        return new NinePatchDrawable(ctx.getResources(), content, buildChunk(xDivs, yDivs, padding), padding, null);
    }

    /**
     * Start and end (exclusive) of each run of black pixels along one frame edge, shifted to
     * coordinates inside the frame. The edge is a row when horizontal is true, else a column.
     */
    private static List<Integer> getMarkedRanges(Bitmap bitmap, boolean horizontal, int edge, int length) {
        List<Integer> ranges = new ArrayList<>();
        boolean inRange = false;
        for (int i = 0; i < length; i++) {
            int pixel = horizontal ? bitmap.getPixel(i + 1, edge) : bitmap.getPixel(edge, i + 1);
            boolean marked = Color.alpha(pixel) == 255 && (pixel & 0xFFFFFF) == 0;
            if (marked != inRange) {
                ranges.add(i);
                inRange = marked;
            }
        }
        if (inRange) {
            ranges.add(length);
        }
        return ranges;
    }

    /**
     * Serialises the chunk in the layout the framework reads (Res_png_9patch): a header of
     * wasDeserialized, the three counts, two unused offsets, the padding and one more unused
     * offset, followed by the x divs, the y divs and one colour per region.
     */
    private static byte[] buildChunk(List<Integer> xDivs, List<Integer> yDivs, Rect padding) {
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors)).order(ByteOrder.nativeOrder());
        buffer.put((byte) 0);
        buffer.put((byte) xDivs.size());
        buffer.put((byte) yDivs.size());
        buffer.put((byte) colors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (int x : xDivs) {
            buffer.putInt(x);
        }
        for (int y : yDivs) {
            buffer.putInt(y);
        }
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
