/*
 * Image placement options: alignment to edges, corners or inline, or scaling to fit, fill or
 * nine-patch.
 */
package de.syreren.enums;

public enum AFScaleType {
    alignBottom, alignBottomLeft, alignBottomRight, alignCenter, alignInlineAfter, alignInlineBefore, alignLeft, alignRight, alignTop,
    alignTopLeft, alignTopRight, scaleAspectFill, scaleAspectFit, scaleNinePatch, scaleToFill
}
