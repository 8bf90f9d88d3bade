/*
 * Wraps objects for cloning into another class loader, or wraps classes; DEFAULT clones with
 * CloningStrategy.MAXIMAL.
 */
package com.googlecode.transloader;

import com.googlecode.transloader.clone.CloningStrategy;

public interface Transloader {
	
	public static final Transloader DEFAULT = new DefaultTransloader(CloningStrategy.MAXIMAL);
	
	public ObjectWrapper wrap(Object objectToWrap);
	
	public ClassWrapper wrap(Class classToWrap);
	
}
