package de.syreren.views.layer.form;

/**
 * Told by a form layer after it has written a changed value into the form data.
 */
public interface DataChangedListener {
    void dataChanged();
}
