/*
 * A checked exception, so every caller of validate must handle the failure; the message is its
 * only payload.
 */
package it.app3.android.ut.widgets.validators;

/**
 * A failed validation; the message is shown to the user.
 */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }
}
