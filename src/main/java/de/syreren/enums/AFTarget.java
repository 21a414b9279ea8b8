/*
 * Targets: left or right menu, the view, tabs 0 to 4, or the active tab.
 */
package de.syreren.enums;

public enum AFTarget {
    menuLeft, menuRight, view, tab0, tab1, tab2, tab3, tab4, tabActive
}
