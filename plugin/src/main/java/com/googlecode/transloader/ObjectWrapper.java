package com.googlecode.transloader;

import com.googlecode.transloader.clone.CloningStrategy;

/**
 * Holds an object and clones it with its strategy.
 */
public final class ObjectWrapper {
	
	private final Object wrappedObject;
	private final CloningStrategy cloningStrategy;
	
	public ObjectWrapper(Object objectToWrap, CloningStrategy cloningStrategy) {
		Assert.isNotNull(cloningStrategy);
		// The wrapped object may be null; only the strategy is required.
		this.wrappedObject = objectToWrap;
		this.cloningStrategy = cloningStrategy;
	}
	
	/**
	 * Deep clone of the wrapped object whose classes are resolved through the given loader. A
	 * failure is thrown as IllegalStateException carrying its cause.
	 */
	public Object cloneWith(ClassLoader targetClassLoader) {
		Assert.isNotNull(targetClassLoader);
		try {
			return cloningStrategy.cloneObjectUsingClassLoader(wrappedObject, targetClassLoader);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cloning failed: " + e, e);
		}
	}
	
}
