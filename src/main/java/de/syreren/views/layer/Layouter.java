/*
 * Computes a layer view's size and position inside its container from the layer's constraints, and
 * writes them into the view's FrameLayout parameters. The first layout call turns the constraints
 * whose conditions pass into fields: sizes, edge margins, an aspect ratio, and references to other
 * views. Those references may arrive as FutureTasks that are resolved once, when first needed.
 * Each layout call starts from the measured content size, then applies sizes, a first aspect pass,
 * left and top edges, right and bottom edges, and a second aspect pass. Other layouters read the
 * stored results through getWidth, getHeight and the margin getters, so a reference supplies the
 * values from its own latest layout call.
 */
package de.syreren.views.layer;

import android.widget.FrameLayout;

import de.syreren.Application;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.events.EventCondition;
import de.syreren.layers.Layer;
import de.syreren.layers.LayerCondition;
import de.syreren.layers.LayerConditionParameter;
import de.syreren.layers.LayerConstraint;
import de.syreren.layers.enums.LayerConstraintType;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.UnitSize;
import de.syreren.utils.context.EventContext;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public class Layouter {
    private final LayerView view;
    private final ContainerView container;
    private final Layer layer;
    /**
     * Set by the first layout call. Until then widthDefined, heightDefined and isContentRelevant
     * report true. Constraints are never collected again afterwards, so their conditions are
     * evaluated only once.
     */
    private boolean constraintsAdded = false;

    /**
     * Results of the latest layout call in unrounded pixels. The margins are measured from the
     * container's origin and are read by the layouters of views that use this one as a reference.
     */
    private double calculatedWidth;
    private double calculatedHeight;
    private double calculatedMarginLeft;
    private double calculatedMarginTop;
    /**
     * Measured content size, -1 until reported. It is the starting size of every layout call, so a
     * dimension that no constraint sets follows the content.
     */
    private final AtomicInteger contentWidth = new AtomicInteger(-1);
    private final AtomicInteger contentHeight = new AtomicInteger(-1);
    /**
     * Raw constraint values, resolved during layout against a base size: width and height against
     * the reference view's size, and margins against the container's size.
     */
    private UnitSize width;
    private UnitSize height;
    private UnitSize leftMargin;
    private UnitSize topMargin;
    private UnitSize rightMargin;
    private UnitSize bottomMargin;
    /**
     * Width divided by height; null or 0 means no ratio. When aspectFromContent is set, the
     * content size setters recompute it.
     */
    private Double aspectRatio;
    private boolean aspectFromContent;
    /**
     * Each reference is held either as a resolved view or as a FutureTask from the container's
     * name lookup. Layout resolves a pending task once and then drops it even if it failed, so a
     * failed lookup counts as no reference from then on.
     */
    private FutureTask<LayerView> widthFromFuture;
    private LayerView widthFrom;
    private FutureTask<LayerView> heightFromFuture;
    private LayerView heightFrom;
    private FutureTask<LayerView> leftFuture;
    private LayerView left;
    private FutureTask<LayerView> topFuture;
    private LayerView top;
    private FutureTask<LayerView> rightFuture;
    private LayerView right;
    private FutureTask<LayerView> bottomFuture;
    private LayerView bottom;
    /**
     * Set for a centre anchor: the top or left margin then places the centre of this view instead
     * of its edge.
     */
    private boolean topCentered;
    private boolean leftCentered;
    /**
     * START, MIDDLE or END: the point of the reference measured from, adding 0, half or all of its
     * width or height. The value -1 from an unknown anchor matches no case and adds nothing.
     */
    private int topRelation;
    private int leftRelation;
    private int rightRelation;
    private int bottomRelation;
    private static final int START = 0;
    private static final int MIDDLE = 1;
    private static final int END = 2;

    Layouter(LayerView view, ContainerView container, Layer layer) {
        this.view = view;
        this.container = container;
        this.layer = layer;
    }

    public double getWidth() {
        return calculatedWidth;
    }

    public double getHeight() {
        return calculatedHeight;
    }

    private double getMarginLeft() {
        return calculatedMarginLeft;
    }

    private double getMarginTop() {
        return calculatedMarginTop;
    }

    /**
     * True while a new content size can change the result: before the constraints are read, when
     * the ratio comes from the content, or when a dimension is fixed neither by a size nor by two
     * opposite margins.
     */
    boolean isContentRelevant() {
        return !constraintsAdded || aspectFromContent || !widthDefined() || !heightDefined();
    }

    void setCalculatedWidth(double calculatedWidth) {
        this.calculatedWidth = calculatedWidth;
    }

    void setCalculatedHeight(double calculatedHeight) {
        this.calculatedHeight = calculatedHeight;
    }

    public boolean widthDefined() {
        return !constraintsAdded || width != null || leftMargin != null && rightMargin != null;
    }

    public boolean heightDefined() {
        return !constraintsAdded || height != null || topMargin != null && bottomMargin != null;
    }

    // call if content height has changed, the aspect ratio is only updated when it is taken from the contents
    public void setContentHeight(int contentHeight) {
        this.contentHeight.set(contentHeight);
        // The product test skips the update while either side is 0. Example: sides of 300 and 200
        // give a ratio of 1.5.
        if (aspectFromContent && contentWidth.get() * this.contentHeight.get() > 0) {
            aspectRatio = 1.0 * contentWidth.get() / this.contentHeight.get();
        }
    }

    // call if content width has changed, the aspect ratio is only updated when it is taken from the contents
    public void setContentWidth(int contentWidth) {
        this.contentWidth.set(contentWidth);
        if (aspectFromContent && this.contentWidth.get() * contentHeight.get() > 0) {
            aspectRatio = 1.0 * this.contentWidth.get() / contentHeight.get();
        }
    }

    /**
     * Returns true only when the rounded size or margins differ from those already in
     * layoutParams; only then are they written and view.sizeChanged() called.
     */
    public boolean layout(FrameLayout.LayoutParams layoutParams, SystemHelper systemHelper) {
        boolean widthSet;
        boolean heightSet;
        double width;
        double height;
        double leftMargin;
        double topMargin;

        if (!constraintsAdded) {
            // Later constraints overwrite the fields that earlier ones set for the same side, size
            // or ratio.
            for (LayerConstraint constraint : layer.getConstraints()) {
                if (checkConditions(constraint.getConditions(), view.activity, view)) {
                    LayerConstraintType type = constraint.getType();
                    if (type != null) {
                        switch (type) {
                            case pos:
                                addPosConstraint(constraint, systemHelper);
                                break;
                            case size:
                                addSizeConstraint(constraint, systemHelper);
                                break;
                            case aspectRatio:
                                addAspectRationConstraint(constraint);
                                break;
                        }
                    }
                }
            }

            constraintsAdded = true;
        }
        // Previous values, compared with the new rounded ones to detect a change.
        int oldWidth = layoutParams.width;
        int oldHeight = layoutParams.height;
        int oldLeftMargin = layoutParams.leftMargin;
        int oldTopMargin = layoutParams.topMargin;
        width = contentWidth.get();
        height = contentHeight.get();
        leftMargin = 0;
        topMargin = 0;
        widthSet = false;
        heightSet = false;
        // Base size for margins; without a container, margins are resolved against 0.
        Layouter containerLayouter = container != null ? container.getLayouter() : null;
        if (this.width != null) {
            // A failed lookup leaves widthFrom null, so the size is then resolved against 0, the
            // same as when there is no reference at all.
            if (widthFrom == null && widthFromFuture != null) {
                try {
                    widthFrom = widthFromFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
                widthFromFuture = null;

            }
            if (widthFrom != null) {
                Layouter layouter = widthFrom.getLayouter();
                // A reference without a layouter leaves the content width in place with widthSet
                // false, so the aspect ratio may still derive the width.
                if (layouter != null) {
                    width = this.width.getSize(layouter.getWidth());
                    widthSet = true;
                }
            } else {
                width = this.width.getSize(0);
                widthSet = true;
            }
        }
        if (this.height != null) {
            if (heightFrom == null && heightFromFuture != null) {
                try {
                    heightFrom = heightFromFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
                heightFromFuture = null;
            }
            if (heightFrom != null) {
                Layouter layouter = heightFrom.getLayouter();
                if (layouter != null) {
                    height = this.height.getSize(layouter.getHeight());
                    heightSet = true;
                }
            } else {
                height = this.height.getSize(0);
                heightSet = true;
            }
        }
        // First aspect pass, which fills in the one dimension the size constraints left open.
        // Example: width 200 and ratio 1.6 give height 125. Nothing changes when both dimensions
        // or neither are set.
        if (aspectRatio != null && aspectRatio != 0) {
            if (widthSet && !heightSet) {
                height = width / aspectRatio;
                heightSet = true;
            } else if (!widthSet && heightSet) {
                width = height * aspectRatio;
                widthSet = true;
            }
        }

        // Left edge is the reference's left margin, plus 0, half or all of its width by
        // leftRelation, plus the own margin. Example: a reference at 40 with width 100, relation
        // END and margin 10 gives 150.
        if (this.leftMargin != null) {
            if (left == null && leftFuture != null) {
                try {
                    left = leftFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
                leftFuture = null;
            }
            if (left != null) {
                Layouter layouter = left.getLayouter();
                if (layouter != null) {
                    // The container is the origin of these margins, so its own margin is not
                    // added.
                    leftMargin = left != container ? layouter.getMarginLeft() : 0;
                    switch (leftRelation) {
                        case START:
                            break;
                        case MIDDLE:
                            leftMargin += layouter.getWidth() / 2;
                            break;
                        case END:
                            leftMargin += layouter.getWidth();
                            break;
                    }
                }
            } else {
                // With no resolved reference, the edge is measured from the container's origin.
                leftMargin = 0;
            }
            if (containerLayouter != null) {
                leftMargin += this.leftMargin.getSize(containerLayouter.getWidth());
            } else {
                leftMargin += this.leftMargin.getSize(0);
            }
        }
        if (this.topMargin != null) {
            if (top == null && topFuture != null) {
                try {
                    top = topFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
                topFuture = null;
            }
            if (top != null) {
                Layouter layouter = top.getLayouter();
                if (layouter != null) {
                    topMargin = top != container ? layouter.getMarginTop() : 0;
                    switch (topRelation) {
                        case START:
                            break;
                        case MIDDLE:
                            topMargin += layouter.getHeight() / 2;
                            break;
                        case END:
                            topMargin += layouter.getHeight();
                            break;
                    }
                }
            } else {
                topMargin = 0;
            }
            if (containerLayouter != null) {
                topMargin += this.topMargin.getSize(containerLayouter.getHeight());
            } else {
                topMargin += this.topMargin.getSize(0);
            }
        }

        // The right edge is skipped when there is none, or when a left margin and a width already
        // fix the placement. A centred anchor then moves back by half the width: centre 150 and
        // width 60 give a margin of 120. A width of 0 or less skips the shift.
        if (rightMargin == null || (this.leftMargin != null && this.width != null)) {
            if (width > 0) {
                if (leftCentered) {
                    leftMargin -= width / 2;
                }
            }
        } else {
            if (right == null && rightFuture != null) {
                try {
                    right = rightFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
                rightFuture = null;
            }
            if (right != null) {
                Layouter layouter = right.getLayouter();
                if (layouter != null) {
                    // The right position is built like the left edge: the reference's left, the
                    // relation offset, then the own margin.
                    double rightPos = right != container ? layouter.getMarginLeft() : 0;
                    switch (rightRelation) {
                        case START:
                            break;
                        case MIDDLE:
                            rightPos += layouter.getWidth() / 2;
                            break;
                        case END:
                            rightPos += layouter.getWidth();
                            break;
                    }

                    if (containerLayouter != null) {
                        rightPos += rightMargin.getSize(containerLayouter.getWidth());
                    } else {
                        rightPos += rightMargin.getSize(0);
                    }

                    // With a left margin and no width, the width spans from left to right. For a
                    // centred anchor, the box is mirrored around that centre: centre 100 and right
                    // edge 150 give width 50, which becomes margin 50 and width 100.
                    if (this.leftMargin != null && this.width == null) {
                        width = rightPos - leftMargin;
                        widthSet = true;
                        if (leftCentered) {
                            leftMargin -= width;
                            width *= 2;
                        }
                    } else if (width > 0) {
                        leftMargin = rightPos - width;
                    }
                }
            }
        }

        // The bottom edge follows the same cases as the right edge, using top margin, height and
        // topCentered.
        if (bottomMargin != null && (this.topMargin == null || this.height == null)) {
            if (this.bottom == null && bottomFuture != null) {
                try {
                    this.bottom = bottomFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
                bottomFuture = null;
            }
            if (this.bottom != null) {
                Layouter layouter = this.bottom.getLayouter();
                if (layouter != null) {
                    double bottomPos = this.bottom != container ? layouter.getMarginTop() : 0;
                    switch (bottomRelation) {
                        case START:
                            break;
                        case MIDDLE:
                            bottomPos += layouter.getHeight() / 2;
                            break;
                        case END:
                            bottomPos += layouter.getHeight();
                            break;
                    }

                    if (containerLayouter != null) {
                        bottomPos += bottomMargin.getSize(containerLayouter.getHeight());
                    } else {
                        bottomPos += bottomMargin.getSize(0);
                    }

                    if (this.topMargin != null && this.height == null) {
                        height = bottomPos - topMargin;
                        heightSet = true;
                        if (topCentered) {
                            topMargin -= height;
                            height *= 2;
                        }
                    } else if (height > 0) {
                        topMargin = bottomPos - height;
                    }
                }
            }
        } else if (height > 0) {
            if (topCentered) {
                topMargin -= height / 2;
            }
        }
        // The second aspect pass covers a dimension derived from two opposite edges: a width of
        // 200 from the edges with ratio 2 gives height 100. The flags from the first pass keep a
        // dimension it already set from being recomputed.
        if (aspectRatio != null && aspectRatio != 0) {
            if (widthSet && !heightSet) {
                height = width / aspectRatio;
            } else if (!widthSet && heightSet) {
                width = height * aspectRatio;
            }
        }

        // Stored unrounded so that dependent views compute with full precision; only layoutParams
        // receive rounded values.
        calculatedHeight = height;
        calculatedWidth = width;
        calculatedMarginLeft = leftMargin;
        calculatedMarginTop = topMargin;

        int newTopMargin = (int) Math.round(topMargin);
        int newLeftMargin = (int) Math.round(leftMargin);
        int newWidth = (int) Math.round(width);
        int newHeight = (int) Math.round(height);

        // check if redraw is needed
        boolean hasChanged;
        if (newTopMargin != oldTopMargin || newLeftMargin != oldLeftMargin || newWidth != oldWidth || newHeight != oldHeight) {
            layoutParams.height = newHeight;
            layoutParams.width = newWidth;
            layoutParams.leftMargin = newLeftMargin;
            layoutParams.topMargin = newTopMargin;
            view.sizeChanged();
            hasChanged = true;
        } else {
            hasChanged = false;
        }
        return hasChanged;
    }

    /**
     * Maps one anchor pair onto the edge fields. anchor is the point of this view and
     * relativeAnchor the point of the reference; both are compass letters or c, defaulting to nw.
     * Example: anchor c, relativeAnchor se and x 10 put this view's centre 10 from the reference's
     * right end.
     */
    private void addPosConstraint(LayerConstraint constraint, SystemHelper systemHelper) {
        String anchor = SystemHelper.getNullable(constraint.getAnchor(), "nw");

        String relativeAnchor = SystemHelper.getNullable(constraint.getRelativeAnchor(), "nw");

        FutureTask<LayerView> relativeFuture = null;
        LayerView relative = null;
        String relativeString = constraint.getRelativeTo();
        // Without relativeTo, or without a container to look names up in, the container itself is
        // the reference, possibly null.
        if ((relativeString == null) || (container == null)) {
            relative = container;
        } else {
            relativeFuture = container.getViewByName(relativeString);
        }

        int relation;
        UnitSize size;

        String x = constraint.getX();
        if (x != null) {
            size = new UnitSize(x, systemHelper);
            // For x only the column of the relative anchor counts: west, middle or east.
            switch (relativeAnchor.toLowerCase()) {
                case "nw":
                case "w":
                case "sw":
                    relation = START;
                    break;
                case "n":
                case "c":
                case "s":
                    relation = MIDDLE;
                    break;
                case "ne":
                case "e":
                case "se":
                    relation = END;
                    break;
                default:
                    relation = -1;
                    break;
            }
            // West and centre anchors set the left edge. East anchors set the right edge and keep
            // any left edge, so the two can combine to derive a width. An unknown anchor sets
            // nothing.
            switch (anchor.toLowerCase()) {
                case "nw":
                case "w":
                case "sw":
                    leftMargin = size;
                    left = relative;
                    leftFuture = relativeFuture;
                    leftRelation = relation;
                    leftCentered = false;
                    break;
                case "n":
                case "c":
                case "s":
                    leftMargin = size;
                    left = relative;
                    leftFuture = relativeFuture;
                    leftRelation = relation;
                    leftCentered = true;
                    break;
                case "ne":
                case "e":
                case "se":
                    rightMargin = size;
                    right = relative;
                    rightFuture = relativeFuture;
                    rightRelation = relation;
                    break;
            }
        }

        String y = constraint.getY();
        if (y != null) {
            size = new UnitSize(y, systemHelper);
            // For y only the row of the relative anchor counts: north, middle or south.
            switch (relativeAnchor.toLowerCase()) {
                case "nw":
                case "n":
                case "ne":
                    relation = START;
                    break;
                case "w":
                case "c":
                case "e":
                    relation = MIDDLE;
                    break;
                case "sw":
                case "s":
                case "se":
                    relation = END;
                    break;
                default:
                    relation = -1;
                    break;
            }
            // North and middle anchors set the top edge. South anchors set the bottom edge and
            // keep any top edge.
            switch (anchor.toLowerCase()) {
                case "nw":
                case "n":
                case "ne":
                    topMargin = size;
                    top = relative;
                    topFuture = relativeFuture;
                    topRelation = relation;
                    topCentered = false;
                    break;
                case "w":
                case "c":
                case "e":
                    topMargin = size;
                    top = relative;
                    topFuture = relativeFuture;
                    topRelation = relation;
                    topCentered = true;
                    break;
                case "sw":
                case "s":
                case "se":
                    bottomMargin = size;
                    bottom = relative;
                    bottomFuture = relativeFuture;
                    bottomRelation = relation;
                    break;
            }
        }
    }

    /**
     * Width and height share one reference, which is the named view, or the container when no name
     * is given. Layout resolves each value against that reference's computed width or height.
     */
    private void addSizeConstraint(LayerConstraint constraint, SystemHelper systemHelper) {
        LayerView relative = null;
        FutureTask<LayerView> relativeFuture = null;

        String relativeString = constraint.getRelativeTo();
        if ((relativeString == null) || (container == null)) {
            relative = container;
        } else {
            relativeFuture = container.getViewByName(relativeString);
        }

        String width = constraint.getWidth();
        if (width != null) {
            this.width = new UnitSize(width, systemHelper);
            widthFrom = relative;
            widthFromFuture = relativeFuture;
        }
        String height = constraint.getHeight();
        if (height != null) {
            this.height = new UnitSize(height, systemHelper);
            heightFrom = relative;
            heightFromFuture = relativeFuture;
        }
    }

    /**
     * "content" takes the ratio from the measured content, at once when both sides are already
     * measured and otherwise through setContentWidth and setContentHeight. A number is read as
     * width divided by height. Text that cannot be parsed removes the ratio.
     */
    private void addAspectRationConstraint(LayerConstraint constraint) {
        String ratio = constraint.getRatio();

        if (ratio != null) {
            if (ratio.equalsIgnoreCase("content")) {
                if (contentWidth.get() > 0 && contentHeight.get() > 0) {
                    aspectRatio = 1.0 * contentWidth.get() / contentHeight.get();
                } else {
                    aspectRatio = null;
                }
                aspectFromContent = true;
            } else {
                aspectFromContent = false;
                try {
                    // Example: 2 makes the width twice the height. A ratio of 0 is stored, but
                    // layout treats it like no ratio.
                    double xbyy = Double.parseDouble(ratio);
                    aspectRatio = xbyy;
                } catch (NumberFormatException e) {
                    aspectRatio = null;
                }
            }

        }
    }

    /**
     * Returns true for null or empty conditions. Otherwise the first entry that has a conditions
     * string, or is of type screenSize, decides alone. If no entry decides, a non-empty list gives
     * false.
     */
    static boolean checkConditions(List<LayerCondition> conditions, BaseActivity activity, LayerView view) {
        boolean showLayer = true;

        if (conditions != null) {
            // is there a more complex condition?
            EventContext context = new EventContext(null, null, activity, view.parentView, view.node, view);
            for (LayerCondition condition : conditions) {
                String conditionsString = condition.getConditions();
                if (conditionsString != null) {
                    // The condition is parsed from JSON text and evaluated against the activity,
                    // the parent view, the node and this view.
                    EventCondition conditionsObject = new EventCondition(new JSON(conditionsString));
                    return conditionsObject.evaluate(context);
                }

                LayerConditionParameter params = condition.getParams();

                switch (condition.getType()) {
                    case screenSize:
                        // Compares the screen limits from the parameters with the current screen
                        // and orientation.
                        return activity.getSystemHelper().checkSizeCondition(params.getMaxHeight(), params.getMinHeight(), params.getMaxWidth(), params.getMinWidth(), params.getIsLandscape(), Application.isLandscape(activity));
                    default:
                        break;
                }
            }
            showLayer = conditions.size() == 0;
        }
        return showLayer;
    }
}
