package com.googlecode.transloader;

/**
 * Holds a class handed to Transloader.wrap(Class).
 */
public final class ClassWrapper {
	
	private final Class wrappedClass;
	
	public ClassWrapper(Class classToWrap) {
		// Unlike ObjectWrapper's object, a null class is rejected here.
		Assert.isNotNull(classToWrap);
		this.wrappedClass = classToWrap;
	}
	
}
