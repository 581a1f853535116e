/*
 * Fails when non-empty text is shorter than minLength, so empty or null text passes even with a
 * positive minimum.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;

public class MinLengthValidator extends AbstractValidator {
    protected int minLength;

    public int getMinLength() {
        return minLength;
    }
    public MinLengthValidator(Context context, int minLength) {
        super(context);
        this.minLength = minLength;
    }

    @Override
    public void validate(String string) throws ValidatorException {
        if(string != null && !string.equals("")) {
            if(string != null && string.length() < this.minLength) {
                // With minLength 3, the text ab fails with the message formatted with 3, while abc
                // passes.
                String error = String.format(errorMessage, this.minLength);
                throw new ValidatorException(error);
            }
        }

    }
}
