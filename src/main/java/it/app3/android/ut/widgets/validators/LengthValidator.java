/*
 * Requires non-empty text to have exactly the configured length; null or empty text passes, which
 * leaves emptiness to other validators.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;

public class LengthValidator extends AbstractValidator {

    protected int length;

    public int getLength() {
        return length;
    }
    public LengthValidator(Context context, int length) {
        super(context);
        this.length = length;
    }

    @Override
    public void validate(String string) throws ValidatorException {
        if(string != null && string.length() > 0) {
            if(string != null && string.length() != this.length) {
                // The message is a format string that gets the required length filled in, e.g.
                // length 5 and text abc give a message containing 5.
                String error = String.format(errorMessage, this.length);
                throw new ValidatorException(error);
            }
        }

    }
}
