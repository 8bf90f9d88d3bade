/*
 * Holds a test request made of a test type, a source type that defaults to RE, and an optional
 * parameter list copied from an array. The first constructor leaves params null, and the second
 * keeps the RE default.
 */
package edu.melvatix.dasu.measurement.tasks;

import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TestType;

import java.util.Arrays;
import java.util.LinkedList;

public class TestTask {
	public LinkedList<Object> 	params 		= null;
	public TestType				testType 	= null;
	public SourceType sourceType 			= SourceType.RE;

	public TestTask(TestType t, SourceType sourceType) {
		testType = t;
		this.sourceType = sourceType;
	}
	
	public TestTask(TestType t, Object[] params) {
		// Wrapping Arrays.asList in a LinkedList gives a list that can be resized; a null array
		// throws.
		this.params = new LinkedList<Object>(Arrays.asList(params));
		testType = t;
	}

	public TestTask(TestType t, Object[] params, SourceType sourceType) {
		this.params = new LinkedList<Object>(Arrays.asList(params));
		testType = t;
		this.sourceType = sourceType;
	}

	
	public String toString() {
		return new String("tesType: "	+ testType 		+
				"\nsourceType: " 		+ sourceType 	+ 
				"\nparams: " 	+ params 	);
	}
}
