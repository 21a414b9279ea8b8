/*
 * Names the scopes an event can belong to: app, node or preview.
 */
package de.syreren.enums;

public enum AFEventScope {
    app, node, preview
}
