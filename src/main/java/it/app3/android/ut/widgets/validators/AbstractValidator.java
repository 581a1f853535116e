package it.app3.android.ut.widgets.validators;

import android.content.Context;

/**
 * A rule on the text of a ValidatedEditText. validate throws a ValidatorException carrying
 * errorMessage (a format string with the limit for the length validators) when the text breaks it.
 */
public abstract class AbstractValidator {

	protected Context context;
	// Never null, so a failed check always shows an error.
	protected String errorMessage = "Invalid value";

	public AbstractValidator(Context context) {
		this.context = context;
	}

	public AbstractValidator(Context context, String errorMessage) {
		this(context);
		setErrorMessage(errorMessage);
	}

	public void setErrorMessage(String errorMessage) {
		if (errorMessage != null) {
			this.errorMessage = errorMessage;
		}
	}

	public abstract void validate(String text) throws ValidatorException;
}
