package com.googlecode.transloader.clone.reflect;

/**
 * Defines methods which clients should not call.
 */
interface InnerCloner {
	
	/**
	 * Callers create the clone first and fill it with cloneContent afterwards.
	 */
	public Object instantiateClone(Object original, ClassLoader targetClassLoader)
		throws Exception;
	
	public void cloneContent(Object original, Object clone, ClassLoader targetClassLoader)
		throws Exception;
	
}
