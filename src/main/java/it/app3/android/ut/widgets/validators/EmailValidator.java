/*
 * Rejects text shorter than four characters or not matching Android's email address pattern,
 * throwing the inherited error message; null text passes unchecked.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;
import android.util.Patterns;

import java.util.regex.Pattern;

public class EmailValidator extends AbstractValidator {

    public EmailValidator(Context context) {
        super(context);
    }

    @Override
    public void validate(String string) throws ValidatorException {
        if(string != null) {
            if(string.length() < 4)
                throw new ValidatorException(errorMessage);

            Pattern pattern = Patterns.EMAIL_ADDRESS;
            // matches() requires the whole string to fit the pattern, not just a part of it.
            if (!pattern.matcher(string).matches())
                throw new ValidatorException(errorMessage);
        }
    }
}
