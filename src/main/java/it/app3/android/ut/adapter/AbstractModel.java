/*
 * Adds no members and only fixes the serial version, so subclasses share one serializable base
 * type for adapters and dialogs.
 */
package it.app3.android.ut.adapter;

import java.io.Serializable;

/**
 * Base class of the domain models bound to an AbstractDto / SimpleDtoAdapter; Serializable so a
 * model can travel in an Intent.
 */
public abstract class AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
