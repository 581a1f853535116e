/*
 * Fails when non-empty text is longer than maxLength, while null or empty text passes. The getter
 * lets the edit text install a matching input length filter.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;

public class MaxLengthValidator extends AbstractValidator {

    protected int maxLength;

    public int getMaxLength() {
        return maxLength;
    }
    public MaxLengthValidator(Context context, int maxLength) {
        super(context);
        this.maxLength = maxLength;
    }

    @Override
    public void validate(String string) throws ValidatorException {
        if(string != null && !string.equals("")) {
            if(string != null && string.length() > this.maxLength) {
                // With maxLength 10, an 11-character text fails and the message is formatted with
                // 10.
                String error = String.format(errorMessage, this.maxLength);
                throw new ValidatorException(error);
            }
        }

    }
}
