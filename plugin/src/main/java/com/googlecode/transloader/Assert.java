/*
 * Static null checks that throw IllegalArgumentException; areNotNull first checks the varargs
 * array itself, so a null array is rejected, then checks each element.
 */
package com.googlecode.transloader;

/**
 * Argument checks that throw IllegalArgumentException on null.
 */
public final class Assert {
	
	private Assert() {}
	
	public static void isNotNull(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("Argument must not be null");
		}
	}
	
	public static void areNotNull(Object... objects) {
		Assert.isNotNull(objects);
		for (Object object : objects) {
			isNotNull(object);
		}
	}
	
}
