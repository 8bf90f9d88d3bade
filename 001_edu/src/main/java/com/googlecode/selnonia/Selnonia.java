package com.googlecode.selnonia;

import com.googlecode.selnonia.clone.CloningStrategy;

public interface Selnonia {
	
	/**
	 * Shared instance that clones maximally, copying every object it reaches.
	 */
	public static final Selnonia DEFAULT = new DefaultSelnonia(CloningStrategy.MAXIMAL);
	
	public ObjectWrapper wrap(Object objectToWrap);
	
	public ClassWrapper wrap(Class classToWrap);
	
}
