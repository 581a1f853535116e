/*
 * Fails with the error message passed to the constructor when the text does not fully match the
 * stored regex; null text or a null regex passes.
 */
package it.app3.android.ut.widgets.validators;

import android.content.Context;

import java.util.regex.Pattern;

public class RegexValidator extends AbstractValidator {
    String regex;
    public RegexValidator(Context context, String errorMessage, String regex) {
        super(context, errorMessage);
        this.regex = regex;
    }

    @Override
    public void validate(String string) throws ValidatorException {
        if (string != null && regex != null) {
            Pattern pattern;
            // The pattern is compiled on each call, so an invalid regex raises
            // PatternSyntaxException from validate, not from the constructor.
            pattern = Pattern.compile(regex);
            if (!pattern.matcher(string).matches()) {
                throw new ValidatorException(errorMessage);
            }
        }
    }
}
