/*
 * Mutable holder for what a screen is opened with: either a node with its parent, parentActivity
 * int and merge container, or a beacon config alone. The fields are public; no constructor sets
 * replace, so it stays false.
 */
package de.syreren.utils;

import de.syreren.AFBeaconConfig;
import de.syreren.AFNode;

@SuppressWarnings({"WeakerAccess", "unused"})
public class IntentContainer {
    public AFNode node;
    public AFNode parentNode;
    public boolean replace;
    public int parentActivity;
    public MergeContainer container;

    public AFBeaconConfig beaconConfig;

    public IntentContainer(AFNode node, AFNode parentNode, int parentActivity, MergeContainer container) {
        this.node = node;
        this.parentNode = parentNode;
        this.parentActivity = parentActivity;
        this.container = container;
    }

    public IntentContainer(AFBeaconConfig beaconConfig) {
        this.beaconConfig = beaconConfig;
    }

    public IntentContainer() {
    }
}
