package edu.melvatix.dasu.util.json;

/**
 * Beans that support customized output of JSON text shall implement this interface.
 * 
 * 
 */
public interface JSONAware {
	/**
	 * Convert to JSON text that can be parsed by any JSON parser
	 * 
	 * @return the json representation of the object
	 */
	String toJSONString();
}
