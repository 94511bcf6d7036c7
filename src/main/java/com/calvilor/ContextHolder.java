/*
 * Holds one Context, set at construction, in a package-visible mutable field.
 */
package com.calvilor;

import android.content.Context;

public final class ContextHolder {
	Context context = null;

	ContextHolder(Context context) {
		super();
		this.context = context;
	}
}
