/*
 * Typed lookup of named values in which each getter takes a fallback default, plus a listing of
 * every key.
 */
package com.zenrivio.android.attributes;

public interface Attributes2 {

	int getInt(final String name, final int defaultValue);

	long getLong(final String name, final long defaultValue);

	String getString(final String name, final String defaultValue);

	boolean getBoolean(final String name, final boolean defaultValue);

	String[] getKeys();
}
