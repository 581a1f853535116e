/*
 * Holds one mutable error message for every subclass to throw. The context-only constructor leaves
 * it null until setErrorMessage is called, and subclasses supply validate.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;

/**
 * A rule on the text of a ValidatedEditText. validate throws a ValidatorException carrying
 * errorMessage (a format string with the limit for the length validators) when the text breaks it.
 */
public abstract class AbstractValidator {

    protected String errorMessage;

    /**
     * The context argument is accepted but not stored.
     */
    public AbstractValidator(Context context) {
    }

    public AbstractValidator(Context context, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public abstract void validate(String string) throws ValidatorException;
}
