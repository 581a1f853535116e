/*
 * Fails with the inherited error message when the text is null or empty; any other text passes,
 * including text of only spaces.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;

public class EmptyValidator extends AbstractValidator {

    public EmptyValidator(Context context) {
        super(context);
    }

    @Override
    public void validate(String string) throws ValidatorException {
        if(string == null || string.equals(""))
            throw new ValidatorException(errorMessage);
    }
}
