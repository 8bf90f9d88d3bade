package edu.melvatix.dasu.util.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Beans that support customized output of JSON text to a writer shall implement this interface.
 * 
 * 
 */
public interface JSONStreamAware {
	/**
	 * write JSON string to out.
	 * 
	 * @param out the writer for output
	 * @throws IOException when error occurs
	 */
	void writeJSONString(Writer out) throws IOException;
}
