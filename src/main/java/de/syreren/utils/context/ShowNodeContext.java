/*
 * Mutable holder of nine values: node and parent node, callback, merge container with a merged
 * flag, show type, target, fallback target and a navigation depth limit. Lombok's @Builder adds
 * ShowNodeContext.builder(), where any subset of the fields can be set before build(). The setters
 * change them afterwards. Fields left unset in the builder are null, or false for merged.
 */
package de.syreren.utils.context;

import de.syreren.AFNode;
import de.syreren.ShowNodeType;
import de.syreren.enums.AFTarget;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.MergeContainer;

import lombok.Builder;

@Builder
public class ShowNodeContext {

    private AFNode node;
    private AFNode parentNode;
    private NodeTaskHandler callback;
    private MergeContainer container;
    /**
     * build() does not apply this initializer, but an unset boolean is false anyway, so both ways
     * of creating the object start at false.
     */
    private boolean merged = false;
    private ShowNodeType showType;
    private AFTarget target;
    /**
     * An Integer rather than an int, so it can be null, which is what the builder leaves it as
     * when it is not set.
     */
    private Integer navigationDepthLimit;
    private AFTarget fallbackTarget;

    public AFNode getNode() {
        return node;
    }

    public void setNode(final AFNode node) {
        this.node = node;
    }

    public AFNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(final AFNode parentNode) {
        this.parentNode = parentNode;
    }

    public NodeTaskHandler getCallback() {
        return callback;
    }

    public void setCallback(final NodeTaskHandler callback) {
        this.callback = callback;
    }

    public MergeContainer getContainer() {
        return container;
    }

    public void setContainer(final MergeContainer container) {
        this.container = container;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(final boolean merged) {
        this.merged = merged;
    }

    public ShowNodeType getShowType() {
        return showType;
    }

    public void setShowType(final ShowNodeType showType) {
        this.showType = showType;
    }

    public AFTarget getTarget() {
        return target;
    }

    public void setTarget(final AFTarget target) {
        this.target = target;
    }

    public Integer getNavigationDepthLimit() {
        return navigationDepthLimit;
    }

    public void setNavigationDepthLimit(final Integer navigationDepthLimit) {
        this.navigationDepthLimit = navigationDepthLimit;
    }

    public AFTarget getFallbackTarget() {
        return fallbackTarget;
    }

    public void setFallbackTarget(final AFTarget fallbackTarget) {
        this.fallbackTarget = fallbackTarget;
    }

}
