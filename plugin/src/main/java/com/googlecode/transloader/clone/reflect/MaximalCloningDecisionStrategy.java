/*
 * Clones everything: after the argument check, both decisions answer true for any object and
 * loader.
 */
package com.googlecode.transloader.clone.reflect;

import com.googlecode.transloader.Assert;

public final class MaximalCloningDecisionStrategy implements CloningDecisionStrategy {
	
	public boolean shouldCloneObjectItself(Object original, ClassLoader targetClassLoader) {
		Assert.areNotNull(original, targetClassLoader);
		return true;
	}
	
	public boolean shouldCloneObjectContent(Object original, ClassLoader targetClassLoader) {
		// Reuses the object decision, so both decisions always check the same arguments and give
		// the same answer.
		return shouldCloneObjectItself(original, targetClassLoader);
	}
	
}
