package edu.melvatix.cs.aqualab.Cattle.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text.
 * The texts produced strictly conform to JSON syntax rules.
 * The text is built up incrementally. No whitespace is added, so the plain text
 * will be in JSON compatible.<br><br>
 * Here is an example:
 * <pre>
 *   String myString = new JSONStringer()
 *     .object()
 *       .key("JSON")
 *       .value("Hello, World!")
 *     .endObject()
 *     .toString();
 * </pre>This sets myString to the JSONString:
 * &#123&quot;JSON&quot;:&quot;Hello, World&quot&#125.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		// The StringWriter keeps the whole text in memory; toString reads it back from
		// this.writer.
		super(new StringWriter());
	}

	/**
	 * Return the JSON string.  This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if there was a
	 * problem in the construction of the JSON text (such as the calls to
	 * <code>array</code> were not properly balanced with calls to
	 * <code>endArray</code>).
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		// Mode 'd' is only reached once the outermost value is closed, so an unbalanced or
		// unfinished build returns null rather than partial text.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
