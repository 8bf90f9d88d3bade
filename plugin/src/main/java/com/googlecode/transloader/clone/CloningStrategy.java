package com.googlecode.transloader.clone;

import com.googlecode.transloader.clone.reflect.MaximalCloningDecisionStrategy;
import com.googlecode.transloader.clone.reflect.ObjenesisInstantiationStrategy;
import com.googlecode.transloader.clone.reflect.ReflectionCloningStrategy;

/**
 * Makes a deep clone of an object graph whose classes come from a target class loader.
 */
public interface CloningStrategy {
	
	/**
	 * One instance serves every caller, including Transloader.DEFAULT; its per-thread identity map
	 * keeps concurrent calls apart.
	 */
	public static final CloningStrategy MAXIMAL = new ReflectionCloningStrategy(
			new MaximalCloningDecisionStrategy(), new ObjenesisInstantiationStrategy());
	
	public Object cloneObjectUsingClassLoader(Object original, ClassLoader targetClassLoader)
		throws Exception;
	
}
