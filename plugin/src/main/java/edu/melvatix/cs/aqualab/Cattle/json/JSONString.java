package edu.melvatix.cs.aqualab.Cattle.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code> 
 * method so that a class can change the behavior of 
 * <code>JSONObject.toString()</code>, and <code>JSONArray.toString()</code>
 * methods with respect to serialization of the object.
 */
public interface JSONString {
	/**
	 * The <code>toJSONString</code> method allows a class to produce a custom
	 * JSON string serialization of the object. A class implementing this
	 * method produces the native JSON serialization.
	 * @return The JSON serialization of this object as a String, or null
	 */
	String toJSONString();
}
