package com.googlecode.selnonia;

/**
 * Holds a class handed to Selnonia.wrap(Class).
 */
public final class ClassWrapper {
	
	private final Class wrappedClass;
	
	public ClassWrapper(Class classToWrap) {
		Assert.isNotNull(classToWrap);
		this.wrappedClass = classToWrap;
	}
	
}
