package com.googlecode.transloader.clone.reflect;

/**
 * Contract for creating a new instance of a given class.
 */
public interface InstantiationStrategy {
	
	public Object newInstance(Class type)
		throws Exception;
	
}
