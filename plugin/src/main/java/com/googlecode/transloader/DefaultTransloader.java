/*
 * Wraps objects together with the cloning strategy given at construction, and wraps classes
 * without any strategy.
 */
package com.googlecode.transloader;

import com.googlecode.transloader.clone.CloningStrategy;

public final class DefaultTransloader implements Transloader {
	
	private final CloningStrategy cloningStrategy;
	
	public DefaultTransloader(CloningStrategy cloningStrategy) {
		// Checks the strategy before it is stored, because every ObjectWrapper created by wrap
		// receives it.
		Assert.isNotNull(cloningStrategy);
		this.cloningStrategy = cloningStrategy;
	}
	
	public ObjectWrapper wrap(Object objectToWrap) {
		return new ObjectWrapper(objectToWrap, cloningStrategy);
	}
	
	public ClassWrapper wrap(Class classToWrap) {
		return new ClassWrapper(classToWrap);
	}
	
}
