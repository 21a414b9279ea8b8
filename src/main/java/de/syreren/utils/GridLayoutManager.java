/*
 * Computes GridLayout.LayoutParams for tiles placed left to right, top to bottom. Columns, rows,
 * spacing, margins and optional column weights come from the style for the current orientation.
 * Each getParameters call advances a shared cursor (x column, y row, z page) through getNext and
 * sizes the tile from the available width through getSize. revert steps the cursor back and reset
 * returns it to the start, so tiles are requested in display order. In landscape, when the rows
 * fill up, tiles continue on a new page of columns to the right.
 */
package de.syreren.utils;

import android.graphics.Point;
import android.support.v7.widget.GridLayout;

import com.orhanobut.logger.Logger;

import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BaseActivity;

public class GridLayoutManager {

    private BaseActivity mContext;
    private int mColumns = 1;
    private int mRows = 1;
    private int spacing = 0;
    private int maxWeight = 0;
    private boolean isLandscape;
    private int screenWidth;
    private int x = 0;
    private int y = 0;
    private int z = 0;
    /**
     * One weight per column, set only when the style lists at least mColumns values; null means
     * equal columns.
     */
    private int weightings[];

    public GridLayoutManager(final BaseActivity ctx, final GridLayout grid, AFStyle style, boolean isLandscape, int contentMarginLeft, int contentMarginRight, boolean isMenu) {
        try {
            mContext = ctx;
            this.isLandscape = isLandscape;
            screenWidth = Application.getDisplaySize(ctx).x;

            SystemHelper systemHelper = ctx.getSystemHelper();
            if (isMenu) {
                screenWidth = systemHelper.getMenuWidth();
            }
            mColumns = SystemHelper.getNullable(StyleHelper.getContentColumns(ctx, style, isLandscape), 1);
            mRows = SystemHelper.getNullable(StyleHelper.getContentRows(ctx, style, isLandscape), 1);
            grid.setColumnCount(mColumns);

            spacing = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentTileSpacing(ctx, style, isLandscape), 0.0d));

            int marginLeft = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentTileMarginLeft(ctx, style, isLandscape), 0.0d));
            Logger.d("Left Margin: " + marginLeft);
            int marginRight = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentTileMarginRight(ctx, style, isLandscape), 0.0d));
            Logger.d("Right Margin: " + marginRight);
            int marginTop = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentTileMarginTop(ctx, style, isLandscape), 0.0d));
            Logger.d("Top Margin: " + marginTop);
            int marginBottom = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentTileMarginBottom(ctx, style, isLandscape), 0.0d));
            Logger.d("Bottom Margin: " + marginBottom);

            grid.setPadding(marginLeft, marginTop, marginRight, marginBottom);
            // Width left for tiles: a 1080 px display with tile margins of 20 and 20 and content
            // margins of 0 leaves 1040.
            screenWidth = screenWidth - marginLeft - marginRight - contentMarginLeft - contentMarginRight;


            String colmnWeightings = StyleHelper.getContentColumnWeightings(ctx, style, isLandscape);
            if (colmnWeightings != null) {
                // Values are split on "|", and values beyond mColumns are ignored. An unparseable
                // value counts as 1, so "1|x|2" gives weights 1, 1, 2 and maxWeight 4.
                String[] wtext = colmnWeightings.split("\\|");
                if (wtext.length >= mColumns) {
                    weightings = new int[mColumns];
                    for (int i = 0; i < mColumns; i++) {
                        try {
                            weightings[i] = Integer.parseInt(wtext[i]);
                        } catch (Exception e) {
                            Logger.e("Error parsing column weighting: " + wtext[i], e);
                            weightings[i] = 1;
                        }
                        maxWeight += weightings[i];
                    }
                }
            }
            if (!isLandscape) {
                // no row limit in portrait
                mRows = 99999;
            }
        } catch (Exception e) {
            // A failure is only logged, and the fields keep whatever was set before it.
            Logger.e("Failed to init GridLayoutManager", e);
        }
    }


    /**
     * Width follows the column weights for the columns starting at x, or else an equal share per
     * column. Height always comes from the unweighted width times the adjusted aspect ratio.
     */
    private Point getSize(int colspan, int rowspan, double aspectRatio, int x) {
        Point result = new Point();
        // Wide tiles divide the ratio by colspan and tall tiles multiply it by the column count;
        // equal spans keep it.
        if (colspan > rowspan) {
            aspectRatio = aspectRatio / colspan; //e.g. 0.5 aspect ratio and colspan 4 --> 0.125
        }
        if (colspan < rowspan) {
            aspectRatio = mColumns * aspectRatio;
        }
        // Weights past the array end are skipped. Example: with weights 1|2|1 and width 800, a
        // one-column tile at x 1 gets 800*2/4 = 400; without weights it gets 800/3 = 266.
        if (weightings != null) {
            int weight = 0;
            for (int i = 0; i < colspan; i++) {
                if (i + x < weightings.length) {
                    weight += weightings[x + i];
                }

            }
            result.x = (screenWidth * weight) / maxWeight;
        } else {
            result.x = (screenWidth * colspan) / mColumns;
        }

        // Integer division happens before the ratio is applied. With colspan 2 of 4 columns, width
        // 800 and ratio 0.5, the ratio becomes 0.25 and the height is 400*0.25 = 100.
        result.y = (int) (((screenWidth * colspan) / mColumns) * aspectRatio);
        return result;
    }

    /**
     * Returns the cell for the next tile, with pages laid out side by side so the column is x plus
     * z times mColumns. Example with 3 columns and 2 rows: cursor x 2, y 1 and colspan 2 wrap to
     * row 2, which overflows to page 1, giving cell (3, 0) and leaving x at 2.
     */
    private Point getNext(int colspan, int rowspan) {
        if (x + colspan > mColumns) {
            x = 0;
            y++;
        }
        if (y + rowspan > mRows) {
            y = 0;
            z++;
        }
        Point result = new Point(x + z * mColumns, y);
        x = x + colspan;
        // A two-row tile moves the row cursor down by one after it is placed.
        if (rowspan == 2) {
            y++;
        }
        return result;
    }

    /**
     * Steps the cursor back: at the start of a row it moves up by rowspan, otherwise left by
     * colspan.
     */
    private void getPrevious(int colspan, int rowspan) {
        if (x == 0) {
            y = y - rowspan;
        } else {
            x = x - colspan;
        }
    }

    public GridLayout.LayoutParams getParameters(AFStyle style, GridLayout.LayoutParams gridLayoutParam) {
        // Spans and aspect ratio are passed fallbacks of 1, and colspan is then capped at the
        // column count.
        int colspan = SystemHelper.getNullable(StyleHelper.getPreviewColSpans(mContext, style, isLandscape), 1); //get columns
        int rowspan = SystemHelper.getNullable(StyleHelper.getPreviewRowSpans(mContext, style, isLandscape), 1);
        double aspectRatio = SystemHelper.getNullable(StyleHelper.getPreviewAspectRatios(mContext, style, isLandscape), 1.0d);
        //limit to mColumns
        if (colspan > mColumns) {
            colspan = mColumns;
        }

        Point r = getNext(colspan, rowspan);
        Point s = getSize(colspan, rowspan, aspectRatio, r.x % mColumns);
        // UNDEFINED starts let GridLayout place the child itself, and only the spans are fixed
        // here. The cell from getNext is used just for margins and sizing.
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, rowspan);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, colspan);


        gridLayoutParam.rowSpec = rowSpec;
        gridLayoutParam.columnSpec = colspec;
        gridLayoutParam.width = s.x;
        gridLayoutParam.height = s.y;
        // Spacing is split: a full gap above each tile not in the first row of its page, and half
        // a gap on each inner side. Example: with spacing 10, a middle tile of width 266 gets 5
        // left and 5 right.
        gridLayoutParam.topMargin = r.y == 0 ? 0 : spacing;
        gridLayoutParam.leftMargin = 0;
        gridLayoutParam.rightMargin = 0;
        gridLayoutParam.bottomMargin = 0;
        if (r.x % mColumns != 0) {
            gridLayoutParam.leftMargin = (int) (spacing * 0.5);
        }
        if (r.x % mColumns + colspan != mColumns) {
            gridLayoutParam.rightMargin = (int) (spacing * 0.5);
        }
        // Width shrinks by the side margins so tile plus margins keep the computed share, e.g. 266
        // becomes 256.
        gridLayoutParam.width -= (gridLayoutParam.leftMargin + gridLayoutParam.rightMargin);
        return gridLayoutParam;
    }

    /**
     * The cursor persists between calls, so a new layout pass starts here.
     */
    public void reset() {
        x = 0;
        y = 0;
        z = 0;
    }

    /**
     * Rewinds the cursor by the style's colspan with rowspan 1.
     */
    public void revert(AFStyle style) {
        if (style != null) {
            int colspan = SystemHelper.getNullable(StyleHelper.getPreviewColSpans(mContext, style, isLandscape), 1); //get columns
            getPrevious(colspan, 1); //rowspan is always 1
        }
    }
}
