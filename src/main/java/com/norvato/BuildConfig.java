package com.norvato;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
