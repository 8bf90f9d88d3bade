/*
 * Decides, for an object and a target class loader, whether to clone the object itself and whether
 * to clone its content.
 */
package com.googlecode.transloader.clone.reflect;

public interface CloningDecisionStrategy {
	
	public boolean shouldCloneObjectItself(Object original, ClassLoader targetClassLoader)
		throws ClassNotFoundException;
	
	public boolean shouldCloneObjectContent(Object original, ClassLoader targetClassLoader)
		throws ClassNotFoundException;
	
}
