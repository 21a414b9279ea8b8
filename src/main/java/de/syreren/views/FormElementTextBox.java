/*
 * A form field for typed text, styled from the node's style and set up from its form extras:
 * multiline, read-only, keyboard layout, return key, placeholder, initial text and password. Every
 * text change is passed to putData, so stored data follows what is typed; update and setData copy
 * stored data back into the box on the UI thread. Validation requires the base check and a
 * whole-string regex match of the current text. In single-line mode any editor action calls the
 * element's return action.
 */
package de.syreren.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFKeyboardLayout;
import de.syreren.enums.AFReturnKeyType;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class FormElementTextBox extends FormElement {
    private EditText textBox;

    public FormElementTextBox(Context context) {
        super(context);
    }

    public FormElementTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementTextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FormElementTextBox(NodeActivity ctx, AFView view, AFNode node, AFNode parentNode, AFStyle style, JSONObject storedData) {
        super(ctx, view, node, parentNode, style, storedData);
        init(ctx, node, style);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(NodeActivity ctx, AFNode node, AFStyle style){
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation must come before findViewById; the box goes into parentView when one is set,
        // otherwise into this view.
        if (parentView == null) inflater.inflate(R.layout.item_form_textbox, this, true);
        else inflater.inflate(R.layout.item_form_textbox, parentView, true);
        textBox = (EditText) findViewById(R.id.textBox);
        textBox.setSelectAllOnFocus(true);
        // Orientation selects whether the landscape or portrait style values are used for gravity,
        // font, size and colours.
        boolean isLandscape = Application.isLandscape(ctx);
        boolean isMultiline = SystemHelper.getNullable(node.getExtras().getFormMultiline(), false);

        textBox.setGravity(EnumConverter.getGravity(style.getPreviewScaleType(isLandscape)));
        TypefaceManager.setTypeface(textBox, style.getPreviewFont(isLandscape));
        mActivity.getSystemHelper().setFontSize(textBox, StyleHelper.getPreviewFontSize(mActivity, style, isLandscape));
        textBox.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(isLandscape), "#FFFFFFFF"));
        textBox.setHintTextColor(SystemHelper.parseColor(style.getPreviewSubtitleForegroundColor(isLandscape), "#000000"));
        // A fully transparent background lets whatever lies behind the box show through.
        textBox.setBackgroundColor(Color.parseColor("#00000000"));

        // A read-only field is disabled, so the user cannot type and no typing reaches the text
        // watcher.
        textBox.setEnabled(!SystemHelper.getNullable(node.getExtras().getFormReadOnly(), false));
        textBox.setSingleLine(!isMultiline);

        if (isMultiline) {
            textBox.setScroller(new Scroller(ctx));
            textBox.setVerticalScrollBarEnabled(true);
            textBox.setMovementMethod(new ScrollingMovementMethod());
            // Keep the parent from stealing the scroll gesture while the text box is touched
            textBox.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.textBox) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // On lift, the parent may intercept touches again; returning false
                                // below keeps the box's own scrolling and cursor handling.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });
        }

        textBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box rather than s; this fires for programmatic setText too, so init,
                // update and setData also pass their text to putData.
                Editable txt = textBox.getText();
                if(txt != null) {
                    putData(txt.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Must come before the password variation below, which is built from this type; setting
        // it afterwards would drop the variation.
        textBox.setInputType(EnumConverter.getKeyboardType(SystemHelper.getNullable(node.getExtras().getFormKeyboardLayout(), AFKeyboardLayout.Default), isMultiline));

        if (!isMultiline) {

            // Return-key options and the editor action listener apply to single-line boxes only;
            // in multiline mode the return key inserts a line break.
            textBox.setImeOptions(EnumConverter.getReturnKeyType(SystemHelper.getNullable(node.getExtras().getFormReturnKeyType(), AFReturnKeyType.Default)));

            textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning true consumes the action, so the keyboard's default behaviour for
                    // that key does not also run.
                    returnActionPerformed();
                    return true;
                }
            });
        }
        textBox.setHint(SystemHelper.getNullable(node.getExtras().getFormPlaceholder(), ""));
        // The watcher is already registered, so this initial text is stored through putData at
        // once.
        textBox.setText(SystemHelper.getNullable(node.getExtras().getFormText(), ""));

        boolean isPassWord = SystemHelper.getNullable(node.getExtras().getFormIsPassword(), false);
        if (isPassWord) {
            // The password variation is derived from the keyboard type set above, keeping that
            // class of keyboard.
            textBox.setInputType(EnumConverter.getPasswordType(textBox.getInputType()));
        }

        init();
    }

    @Override
    public boolean focusable() {
        return true;
    }

    @Override
    public boolean hasData() {
        // Reads the widget, not stored data: true when at least one character is in the box.
        Editable data = textBox.getText();
        return (data != null && data.length() > 0);
    }

    @Override
    public void focus() {
        Logger.d("focused");
        textBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the soft keyboard as an implicit request, which the system may
        // decline.
        imm.showSoftInput(textBox, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean validateData() {
        boolean result = super.validateData();
        if(formValidationExpression != null && !formValidationExpression.isEmpty()) {
            String txt = textBox.getText().toString();
            // The whole text must match: with "\d+", "123" passes and "12a" fails; without an
            // expression only the base result counts.
            result = (result && Pattern.matches(formValidationExpression, txt));
        }
        return result;
    }

    @Override
    public void update() {
        super.update();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String value = getStringData();
                // A null stored value clears the box; the watcher then stores the same text again
                // through putData.
                if (value != null) textBox.setText(value);
                else textBox.setText("");
            }
        });
    }

    @Override
    public void setData(JSONObject newData) {
        super.setData(newData);
        final String value = getStringData();
        // Unlike update, a null stored value leaves the box's text as it is.
        if (value != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textBox.setText(value);
                }
            });
        }
    }
}
