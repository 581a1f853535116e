/*
 * A text field that runs a list of validators on its current text and shows the first failure as
 * the field's error. addValidator stores validators and also caps typing length for the
 * length-based kinds. validate runs every validator in order, collects the failure messages, sets
 * the valid flag and updates the error display. Losing focus calls validate, so isValid reflects
 * the last check, not live edits.
 */
package it.app3.android.ut.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import it.app3.android.ut.widgets.validators.AbstractValidator;
import it.app3.android.ut.widgets.validators.LengthValidator;
import it.app3.android.ut.widgets.validators.MaxLengthValidator;
import it.app3.android.ut.widgets.validators.ValidatorException;

import java.util.ArrayList;
import java.util.List;

public class ValidatedEditText extends EditText {

    protected static final String TAG = "ValidatedEditText";
    protected boolean valid;
    protected List<AbstractValidator> validators = new ArrayList<>();
    protected List<String> errorsMessages = new ArrayList<>();

    public ValidatedEditText(Context context) {
        super(context);
    }

    public ValidatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setFilters replaces the whole filter array, so the typing cap comes from the most recently
     * added max-length or exact-length validator; adding MaxLength 10 and then Length 5 leaves a
     * 5-character cap.
     */
    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
        if(validator instanceof MaxLengthValidator) {
            InputFilter.LengthFilter[] filtersArray = new InputFilter.LengthFilter[1];
            filtersArray[0] = new InputFilter.LengthFilter(((MaxLengthValidator) validator).getMaxLength());
            setFilters(filtersArray);
        } else if(validator instanceof LengthValidator) {
            InputFilter.LengthFilter[] filtersArray = new InputFilter.LengthFilter[1];
            filtersArray[0] = new InputFilter.LengthFilter(((LengthValidator) validator).getLength());
            setFilters(filtersArray);
        }
    }

    public boolean validate() {
        //reset
        errorsMessages = new ArrayList<>();
        setValid(true);

        // Every validator runs even after a failure, so errorsMessages gets one message per
        // failing validator, in the order they were added; with no validators the field stays
        // valid.
        for (int i = 0; i < validators.size(); i++) {
            try {
                validators.get(i).validate(getText().toString());
            } catch(ValidatorException e) {
                errorsMessages.add(e.getMessage());
                setValid(false);
            }
        }
        updateErrorMessage();
        return isValid();
    }
    private void updateErrorMessage() {
        if(isValid()) {
            setError(null);
        } else {
            // valid is false only after a caught exception added a message, so index 0 exists and
            // the first failure's message is shown.
            setError(errorsMessages.get(0));
        }
    }

    public boolean isValid() {
        return valid;
    }
    protected void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(!focused) {
            validate();
        }
    }
}
