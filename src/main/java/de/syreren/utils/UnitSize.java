/*
 * Parses a size string once and resolves it to pixels on demand. A trailing "%" gives a fraction
 * of the size passed to getSize, "dp" gives a value scaled through SystemHelper.toScaledPx, and
 * "px" gives a fixed value. For example, "25%" with a view size of 400 gives 100.
 */
package de.syreren.utils;

public class UnitSize {

    private static final int RELATIVE = 0;
    private static final int DEVICE_WIDTH_DEPENDENT = 1;
    private static final int ABSOLUTE = 2;
    private final SystemHelper systemHelper;
    private int type;
    private double size;


    public UnitSize(final String size, final SystemHelper systemHelper) {
        this.systemHelper = systemHelper;
        // Null, or a number that fails to parse, gives 0. A string with none of the three
        // suffixes, such as "12", keeps type at its default 0 (RELATIVE) with size 0, so getSize
        // returns 0.
        if (size == null) {
            type = ABSOLUTE;
            this.size = 0.0;

        } else if (size.endsWith("%")) {
            type = RELATIVE;
            try {
                this.size = Double.parseDouble(size.substring(0, size.length() - 1)) / 100.0;
            } catch (final NumberFormatException ex) {
                this.size = 0.0;
            }

        } else if (size.endsWith("dp")) {
            type = DEVICE_WIDTH_DEPENDENT;
            try {
                this.size = Double.parseDouble(size.substring(0, size.length() - 2));
            } catch (final NumberFormatException ex) {
                this.size = 0.0;
            }

        } else if (size.endsWith("px")) {
            type = ABSOLUTE;
            try {
                this.size = Double.parseDouble(size.substring(0, size.length() - 2));
            } catch (final NumberFormatException ex) {
                this.size = 0.0;
            }

        }
    }

    public double getSize(final double viewSize) {
        switch (type) {
            case RELATIVE:
                return size * viewSize;
            case DEVICE_WIDTH_DEPENDENT:
                return systemHelper.toScaledPx(size);
            case ABSOLUTE:
                return size;
            default:
                return 0;
        }
    }
}
