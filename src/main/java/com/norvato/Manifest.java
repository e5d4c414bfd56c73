/*
 * Declares the app's custom permission name as a string constant.
 */
package com.norvato;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.norvato.permission.JPUSH_MESSAGE";
	}
}
