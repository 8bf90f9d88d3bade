/*
 * Creates instances through the Objenesis library's standard strategy, which builds objects
 * without running their constructors.
 */
package com.googlecode.transloader.clone.reflect;

import com.googlecode.transloader.Assert;

import org.objenesis.Objenesis;
import org.objenesis.ObjenesisStd;

public final class ObjenesisInstantiationStrategy implements InstantiationStrategy {
	
	private final Objenesis objenesis = new ObjenesisStd();
		
	public Object newInstance(Class type)
		throws Exception
	{
		Assert.isNotNull(type);
		return objenesis.newInstance(type);
	}
	
}
