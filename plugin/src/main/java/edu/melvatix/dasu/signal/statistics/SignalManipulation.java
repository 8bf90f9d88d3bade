package edu.melvatix.dasu.signal.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.math.stat.univariate.rank.Percentile;

/**
 * Various algebraic and other manipulation of signals. Signals are either passed
 * set of parameters, or collection of signal voltage values.<br><br>
 * <i>Class Modifiers:</i> public <br>
 * <i>Superclass:</i> none <br>
 * <i>Subclasses:</i> none <br>
 * <i>Interfaces:</i> none <br>
 *
 */
public class SignalManipulation {
	
	/**
	   * <p>Calculates the Pearson Product-Moment
	   * Correlation Coefficient (r) for a set of ordered pairs ( {X,Y} ) where,
	   * <code>r = Sxy/(sqrt(Sxx)*sqrt(Syy))</code> which is equivalent to the
	   * covariance of X, and Y divided by the product of the standard deviation of X
	   * and the standard deviation of Y.</p>
	   * <p>This is a measure of the linear correlation of two variables X and Y. It
	   * has a value between +1 and -1, where 1 is total positive linear correlation,
	   * 0 is no linear correlation, and -1 is total negative linear correlation.</p>
	   * 
	   * @param scores1
	   *            is a Float array of 1st value in pair
	   * @param scores2
	   *            is a Float array of 2nd value in pair
	   * @return A Pearson Product-Moment Correlation Coefficient (r)
	   */
	public static Float getPearsonCorrelation(Float[] scores1, Float[] scores2) {

		Double result = 0.0;
		Float sum_sq_x = 0.0F;
		Float sum_sq_y = 0.0F;
		Float sum_coproduct = 0.0F;
		// An empty scores1 throws ArrayIndexOutOfBoundsException here, and scores2 must be at
		// least as long as scores1.
		Float mean_x = scores1[0];
		Float mean_y = scores2[0];
		// Single pass: each step adds the squared deviation from the running mean, scaled by (i -
		// 1) / i, which is exactly how much the total sum of squared deviations grows. The means
		// are updated only afterwards. For x = {1, 2, 3} and y = {2, 4, 6} this ends with sum_sq_x
		// 2, sum_sq_y 8 and sum_coproduct 4, so r = (4/3) / sqrt(2/3 * 8/3) = 1.
		for (int i = 2; i < scores1.length + 1; i++) {
			Float sweep = Float.valueOf(i - 1) / i;
			Float delta_x = scores1[i - 1] - mean_x;
			Float delta_y = scores2[i - 1] - mean_y;
			sum_sq_x += delta_x * delta_x * sweep;
			sum_sq_y += delta_y * delta_y * sweep;
			sum_coproduct += delta_x * delta_y * sweep;
			mean_x += delta_x / i;
			mean_y += delta_y / i;
		}
		// With a single pair, or when either series is constant, both the covariance and a
		// deviation are 0, so the result is NaN.
		Double pop_sd_x = Math.sqrt(sum_sq_x / scores1.length);
		Double pop_sd_y = Math.sqrt(sum_sq_y / scores1.length);
		Float cov_x_y = sum_coproduct / scores1.length;
		result = cov_x_y / (pop_sd_x * pop_sd_y);
		return result.floatValue();
	}

	/**
	 * The arrays are built with exact sizes, so toArray fills them in place. The two collections
	 * are not checked for equal size here.
	 */
	public static Float getPearsonCorrelation (Collection<Float> s1, Collection<Float> s2) {
		Float[] scores1 = new Float [s1.size()];
		scores1 = s1.toArray (scores1);
		Float[] scores2 = new Float [s2.size()];
		scores2 = s2.toArray (scores2);
		return getPearsonCorrelation (scores1, scores2);		
	}
	
	/**
	   * <p>Returns Collection of Pearson
	   * Product-Moment Correlation Coefficients (r) for a set of ordered pairs ( {X,Y} ).</p>
	   * <p>This is a measure of the linear correlation of two variables X and Y. It
	   * has a value between +1 and -1, where 1 is total positive linear correlation,
	   * 0 is no linear correlation, and -1 is total negative linear correlation.</p>
	   * <p>Each calculation is made for a sub-region of signals, starting at
	   * position (index 0 is the first element of each signal), making sure to 
	   * cover each element of each signal.
	   * <p>Example: 100 element signals are passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Values of an array corresponding to the Pearson correlation
	   * for region at Signal1[i : i+wz] and Signal2[i : i+wz], where i ranges
	   * from 0 to Signal1.length-wz (exclusive), and wz is the window size. In this example,
	   * 90 correlation values would be returned.
	   * 
	   * @param signal1
	   *            is a Float array of 1st signal
	   * @param signal2
	   *            is a Float array of 2nd signal
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of Pearson
	   *         Product-Moment Correlation Coefficients (r) whose size
	   *         corresponds to (signal1.length - wz), or null if the arguments are invalid
	   */
	public static Collection<Float> getCorrelationCollection(Float[] signal1, Float[] signal2, int wz) {
		
		LinkedList<Float> detected = new LinkedList<Float> ();
		
		// Bad input returns null, not an empty collection. Signals exactly wz long pass the check
		// but yield an empty list.
		if (signal1.length!=signal2.length || signal1.length < wz || wz < 1) {
			System.out.println ("ERROR: signals are of different length or specified window size is invalid!");
			return null;
		}
			
		Object[] o1;
		Object[] o2;
		// Each window spans pos to pos + wz inclusive, so it holds wz + 1 samples, and the buffers
		// are reused because every window has that length. For 100 samples and wz 10 this gives 90
		// windows, the last covering indices 89 to 99.
		Float[] s1 = new Float [wz+1];
		Float[] s2 = new Float [wz+1];
		
		for (int pos=0; pos<signal1.length-wz; pos++) {
			o1 = getSubSignalWindow (signal1, pos, pos+wz);
			for (int i=0; i<o1.length; i++) {
				s1[i] = (Float)o1[i];
			}
			o2 = getSubSignalWindow (signal2, pos, pos+wz);
			for (int i=0; i<o2.length; i++) {
				s2[i] = (Float)o2[i];
			}
			// getPearsonCorrelation reads the buffers before the next iteration overwrites them,
			// so reuse does not mix windows.
			detected.add (getPearsonCorrelation (s1, s2));
		}
		return detected;
	}

	/**
	   * <p>Returns Collection of Pearson
	   * Product-Moment Correlation Coefficients (r) for a set of ordered pairs ( {X,Y} ).</p>
	   * <p>This is a measure of the linear correlation of two variables X and Y. It
	   * has a value between +1 and -1, where 1 is total positive linear correlation,
	   * 0 is no linear correlation, and -1 is total negative linear correlation.</p>
	   * <p>Each calculation is made for a sub-region of signals, starting at
	   * position (index 0 is the first element of each signal), making sure to 
	   * cover each element of each signal.
	   * <p>Example: 100 element signals are passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Values of an array corresponding to the Pearson correlation
	   * for region at Signal1[i : i+wz] and Signal2[i : i+wz], where i ranges
	   * from 0 to Signal1.length-wz (exclusive), and wz is the window size. In this example,
	   * 90 correlation values would be returned.
	   * 
	   * @param signal1
	   *            is a collection of 1st signal
	   * @param signal2
	   *            is a collection of 2nd signal
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of Pearson
	   *         Product-Moment Correlation Coefficients (r) whose size
	   *         corresponds to (signal1.length - wz)
	   */
	public static Collection<Float> getCorrelationCollection (Collection<Float> signal1,
			Collection<Float> signal2, int wz) {
		// The arrays are sized to the collections, so their lengths are what is checked
		// downstream.
		Float[] s1 = new Float [signal1.size()];
		Float[] s2 = new Float [signal2.size()];
		s1 = signal1.toArray (s1);
		s2 = signal2.toArray (s2);

		return getCorrelationCollection (s1, s2, wz);		
	}

	/**
	   * Calculates the cumulative (progression following a time axis)
	   * for a given set of countable elements.<br><br>
	   * <u>Example:</u><br>
	   * Given:<br>
	   * values = {1, 2, 3, 4, 5};<br>
	   * Output:<br>
	   * totals = { 1, 3, 6, 10, 15};
	   * 
	   * @param values indicates a Collection containing Float values or Long values.
	   * @return either a Collection of Float values, or Collection of Long values,
	   * which correspond to the size and content of the input set <i>values</i>.
	   */
		public static Collection getCumulative (Collection values) {
			// The element type is taken from the first element. An empty collection throws
			// NoSuchElementException, and later elements of a different type throw
			// ClassCastException. A first element that is neither Float nor Long gives an empty
			// list.
			LinkedList ret = new LinkedList();
			Iterator iter = values.iterator ();
			Object obj = iter.next ();
			if (obj instanceof Float) {
				Float prev = (Float) obj;
				ret.add (prev);
				while (iter.hasNext()) {
					Float val = (Float)iter.next ();
					ret.add (prev + val);
					// prev carries the running total, so each output is the sum of all inputs so
					// far. Float sums can reach Infinity, and Long sums wrap on overflow.
					prev += val;
				}
			}

			if (obj instanceof Long) {
				Long prev = (Long) obj;
				ret.add (prev);
				while (iter.hasNext()) {
					Long val = (Long)iter.next ();
					ret.add (prev + val);
					prev += val;
				}
				return ret;
			}
			return ret;
		}
		

	   /**
	   * Calculates the cumulative (progression following a time axis)
	   * for a given set of countable elements.<br><br>
	   * <u>Example:</u><br>
	   * Given:<br>
	   * values = {1f, 2f, 3f, 4f, 5f};<br>
	   * Output:<br>
	   * totals = { 1f, 3f, 6f, 10f, 15f};
	   * 
	   * @param values indicates an array of Float values.
	   * @return  a Collection of Float values which corresponds to the size and content 
	   * of the input array <i>values</i>.
	   */
	public static Collection<Float> getCumulative (Float[] values) {
		// The cast is unchecked. The raw overload yields Float elements here because every input
		// is a Float.
		return (Collection<Float>) getCumulative (new ArrayList<Float>(Arrays.asList(values)));
	}
	   
	   /**
		   * Calculates the cumulative (progression following a time axis)
		   * for a given set of countable elements.<br><br>
		   * <u>Example:</u><br>
		   * Given:<br>
		   * values = {1, 2, 3, 4, 5};<br>
		   * Output:<br>
		   * totals = { 1, 3, 6, 10, 15};
		   * 
		   * @param values indicates array of Long values.
		   * @return  a Collection of Long values which corresponds to the size and content 
		   * of the input array <i>values</i>.
		   */
	public static Collection<Long> getCumulative (Long[] values) {
		return (Collection<Long>) getCumulative (new ArrayList<Long>(Arrays.asList(values)));
	}

    /**
     * Calculates the slope across first and last 
     * points of signal. The signal is composed of the voltage readings, and time
     * is composed of the time readings at the corresponding indices.
     * @param signal indicates an array of signal voltage values. 
     * @param time indicates an array of signal time values. 
     * @return slope between the first and last points, or null if their times are equal.
     */
	public static Float getSlope (Float[] signal, Long[] time) {
		// Objects.equals compares the Long values, whereas == on boxed Longs would compare
		// references. Only the first and last samples enter the slope; the interior ones are
		// ignored.
		if (Objects.equals (time [time.length-1], time [0])) //to prevent division by 0 
			return null;
		
		// The Long difference is promoted to float, so this is floating division: signal {1, ...,
		// 3} over time {10, ..., 14} gives 2 / 4 = 0.5. Empty arrays throw
		// ArrayIndexOutOfBoundsException.
		return (signal [signal.length-1] - signal [0]) / (time [time.length-1] - time [0]); 
	}
	
	public static Float getSlope (Collection<Float> signal, Collection<Long> time) {
		Float[] s1 = new Float [signal.size()];
		Long[] s2 = new Long [time.size()];
		s1 = signal.toArray (s1);
		s2 = time.toArray (s2);
		return getSlope (s1, s2);
	}
	
	/**
	   * <p>Returns Collection values of signal slope (1st derivative) for a given
	   * signal and its time readings. Each slope calculation is made within a 
	   * sub-region of the signal, starting at the position (index 0 is the first 
	   * element), making sure to cover the entire signal.</p>
	   * <p>Example: 100 element signal is passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Array of slope values at regions Signal[i : i+wz] and Time[i : i+wz],
	   * where i ranges from 0 to (Signal.length - wz) (exclusive). In this example,
	   * 90 slope values would be returned.
	   * 
	   * @param signal indicates an array of signal values
	   * @param time indicates an array of time values
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of signal slopes whose size
	   *         corresponds to (signal.length - wz), or null if the arguments are invalid
	   */
	public static Collection<Float> getSlopeCollection(Float[] signal, Long[] time, int wz) {
		
		LinkedList<Float> detected = new LinkedList<Float> ();
		
		// Windows again hold wz + 1 samples, so each slope joins samples pos and pos + wz. Bad
		// input returns null.
		if (signal.length!=time.length || signal.length < wz || wz < 2) {
			System.out.println ("ERROR: signals are of different length or specified window size is invalid!");
			return null;
		}
			
		Object[] o1;
		Object[] o2;
		Float[] s1 = new Float [wz+1];
		Long[] t1 = new Long [wz+1];
		
		for (int pos=0; pos<signal.length-wz; pos++) {
			o1 = getSubSignalWindow (signal, pos, pos+wz);
			for (int i=0; i<o1.length; i++) {
				s1[i] = (Float)o1[i];
			}
			o2 = getSubSignalWindow (time, pos, pos+wz);
			for (int i=0; i<o2.length; i++) {
				t1[i] = (Long)o2[i];
			}
			// An entry is null wherever a window's first and last times are equal, so callers must
			// handle null elements.
			detected.add (getSlope (s1, t1));
		}
		return detected;
	}
	
	/**
	   * <p>Returns Collection values of signal slope (1st derivative) for a given
	   * signal and its time readings. Each slope calculation is made within a 
	   * sub-region of the signal, starting at the position (index 0 is the first 
	   * element), making sure to cover the entire signal.</p>
	   * <p>Example: 100 element signal is passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Array of slope values at regions Signal[i : i+wz] and Time[i : i+wz],
	   * where i ranges from 0 to (Signal.length - wz) (exclusive). In this example,
	   * 90 slope values would be returned.
	   * 
	   * @param signal indicates a collection of signal values
	   * @param time indicates a collection of time values
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of signal slopes whose size
	   *         corresponds to (signal.size() - wz)
	   */
	public static Collection<Float> getSlopeCollection (Collection<Float> signal,
			Collection<Long> time, int wz) {
		// As in getCorrelationCollection, the arrays are sized to the collections.
		Float[] s1 = new Float [signal.size()];
		Long[] t1 = new Long [time.size()];
		s1 = signal.toArray (s1);
		t1 = time.toArray (t1);

		return getSlopeCollection (s1, t1, wz);		
	}
	
	/**
	 * Returns a sub window of a signal
	 * @param signal collection whose subset is returned
	 * @param pos1 start of the subset indicating index of the first element
	 * @param pos2 end of the window, the element at the specified 
	 * position is included in the returned window. 
	 * @return array of objects from <i>pos1</i> to <i>pos2</i> in the given signal.
	 */
	private static Object[] getSubSignalWindow (Object[] signal, int pos1, int pos2) {
		// Both ends are inclusive, so the result holds pos2 - pos1 + 1 elements. A pos2 beyond the
		// last index throws ArrayIndexOutOfBoundsException.
		Object[] sig = new Object [(pos2-pos1+1)]; 
		int i=0;
		for (int p=pos1; p<=pos2; p++) {
			sig[i++] = signal [p];
		}
		return sig;
	}

	/**
	   * <p>Returns Collection values of signal average values for a given
	   * set of points from the signal. Each average calculation is made within a 
	   * sub-region of the signal, starting at the position (index 0 is the first 
	   * element), making sure to cover the entire signal.</p>
	   * <p>Example: 100 element signal is passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Array of average values at regions Signal[i : i+wz-1],
	   * where i ranges from 0 to (Signal.length - wz). In this example,
	   * 91 average values would be returned.
	   * 
	   * @param signal indicates an array of signal values
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of signal averages whose size is
	   *         the signal size minus the window size plus one, or null if the window size is invalid
	   */
	public static Collection<Float> getAverageCollection(Float[] signal, int wz) {
		ArrayList<Float> detected = new ArrayList<Float> ();
		if (signal.length < wz || wz < 1) {
			System.out.println ("ERROR: specified window size is invalid!");
			return null;
		}

		Object[] o1;
		// Unlike the correlation and slope windows, these span pos to pos + wz - 1, exactly wz
		// samples, giving n - wz + 1 results. For example, 5 samples with wz 2 give 4 averages.
		Float[] s1 = new Float [wz];
		for (int pos=0; pos<=signal.length-wz; pos++) {
			o1 = getSubSignalWindow (signal, pos, pos+wz-1);
			for (int i=0; i<o1.length; i++) {
				s1[i] = (Float) o1[i];
			}
			
			// getAverage consumes s1 before it is refilled, so one shared buffer serves every
			// window.
			detected.add (getAverage (s1));
		}
		return detected;
	} 


	/**
	   * <p>Returns Collection values of signal average values for a given
	   * set of points from the signal. Each average calculation is made within a 
	   * sub-region of the signal, starting at the position (index 0 is the first 
	   * element), making sure to cover the entire signal.</p>
	   * <p>Example: 100 element signal is passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Array of average values at regions Signal[i : i+wz-1],
	   * where i ranges from 0 to (Signal.length - wz). In this example,
	   * 91 average values would be returned.
	   * 
	   * @param signal indicates a collection of signal values
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of signal averages whose size is
	   *         the signal size minus the window size plus one
	   */
	public static Collection<Float> getAverageCollection (Collection<Float> signal,
			int wz) {
		Float[] s1 = new Float [signal.size()];
		s1 = signal.toArray (s1);
		return getAverageCollection (s1, wz);	
	}

	/**
	   * Computes the average of the signal, given by sum of values / signal size
	   * @param signal indicates a set of Float values.
	   * @return Float value representing the average of set of values.
	   */
	public static Float getAverage (Float[] signal) {
		// The sum accumulates in a primitive float. A null element throws NullPointerException on
		// unboxing, and an empty array gives 0/0 = NaN.
		float sum =0;
		for (int i = 0; i<signal.length; i++) {
			sum += signal [i];
		}
		return sum/signal.length;
	}

	/**
	   * Computes the average of the signal, given by sum of values / signal size
	   * @param signal indicates a set of Float values.
	   * @return Float value representing the average of set of values.
	   */
	public static Float getAverage (Collection<Float> signal) {
		Float[] s1 = new Float [signal.size()];
		s1 = signal.toArray (s1);

		return getAverage (s1);
	}


	/**
	   * <p>Returns Collection values of signal standard deviation (std dev) for a 
	   * given set of points from a signal. Each std dev calculation is made within a 
	   * sub-region of the signal, starting at the position (index 0 is the first 
	   * element), making sure to cover the entire signal.</p>
	   * <p>Example: 100 element signal is passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Array of std dev values at regions Signal[i : i+wz-1] for signal,
	   * where i ranges from 0 to (Signal.length - wz). In this example,
	   * 91 std dev values would be returned.
	   * 
	   * @param signal indicates an array of signal values
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of signal std dev whose size is
	   *         the signal size minus the window size plus one, or null if the window size is invalid
	   */
	public static Collection<Float> getStdDevCollection(Float[] signal, int wz) {
		ArrayList<Float> detected = new ArrayList<Float> ();
		if (signal.length < wz || wz < 1) {
			System.out.println ("ERROR: specified window size is invalid!");
			return null;
		}

		Object[] o1;
		// These are the same wz-sample windows as in getAverageCollection, so the two results line
		// up index by index, which varianceFromStdev relies on.
		Float[] s1 = new Float [wz];
		for (int pos=0; pos<=signal.length-wz; pos++) {
			o1 = getSubSignalWindow (signal, pos, pos+wz-1);
			for (int i=0; i<o1.length; i++) {
				s1[i] = (Float) o1[i];
			}
			
			detected.add (getStdDev (s1));
		}
		return detected;
	} 


	/**
	   * <p>Returns Collection values of signal standard deviation (std dev) for a 
	   * given set of points from a signal. Each std dev calculation is made within a 
	   * sub-region of the signal, starting at the position (index 0 is the first 
	   * element), making sure to cover the entire signal.</p>
	   * <p>Example: 100 element signal is passed in along with 
	   * window size of 10 to detect specific sub-signal signature. 
	   * Array of std dev values at regions Signal[i : i+wz-1] for signal,
	   * where i ranges from 0 to (Signal.length - wz). In this example,
	   * 91 std dev values would be returned.
	   * 
	   * @param signal indicates a collection of signal values
	   * @param wz  is a size of the window of the sub-signal to detect
	   * @return Collection of signal std dev whose size is
	   *         the signal size minus the window size plus one
	   */
	public static Collection<Float> getStdDevCollection (Collection<Float> signal,
			int wz) {
		Float[] s1 = new Float [signal.size()];
		s1 = signal.toArray (s1);
		return getStdDevCollection (s1, wz);	
	}

	/**
	   * Computes the sample standard deviation of the signal.
	   * @param signal indicates a set of Float values.
	   * @return Float value representing the standard deviation of set of values,
	   * or 0 for fewer than two values.
	   */
	public static Float getStdDev (Collection<Float> signal){
		Float[] s1 = new Float [signal.size()];
		s1 = signal.toArray (s1);
		return getStdDev (s1);
	}

	/**
	   * Computes the sample standard deviation of the signal.
	   * @param signal indicates a set of Float values.
	   * @return Float value representing the standard deviation of set of values,
	   * or 0 for fewer than two values.
	   */
	public static Float getStdDev (Float[] signal){
		if (signal.length <= 1)
			return 0F;

		int n = signal.length;
		float sum = 0, sum2 = 0;

		for (int i=0; i<signal.length; i++) {
			sum += signal [i];
			sum2 += (signal [i]*signal[i]);
		}

		// This is the sample variance by the one-pass formula (n*sum2 - sum^2) / (n*(n-1)). For
		// {2, 4, 6}: sum is 12, sum2 is 56, (168 - 144) / 6 = 4, and the deviation is 2.
		float variance = ((n * sum2 - sum * sum)) /(float) (n * (n - 1));
		// rounding can make the variance of a constant signal slightly negative
		if (variance < 0)
			variance = 0;
		Double stddev = Math.sqrt(variance);

		return stddev.floatValue();
	}


	/**
	   * Computes the deviation from standard deviation. For each signal index i,
	   * starting at wz, given by formula:
	   * <i> (signal [i] - mean [i-wz]) / stdDev [i-wz] </i>
	   * @param signal indicates a set of Float values.
	   * @param mean indicates a set of average values for each of the subsets within the collection
	   * @param stdDev indicates a set of standard deviation values for each of the subsets within the collection
	   * @param wz indicates the length of the window from input collection
	   * @return Collection values of the difference between signal and mean normalized by the std dev.
	   *         The size of the returned collection is signal.size() - wz, or the collection is
	   *         empty if the sizes of the arguments don't match.
	   */
	public static Collection<Float>  varianceFromStdev(Collection<Float> signal, Collection<Float> mean,
			Collection<Float> stdDev, int wz) {
		ArrayList<Float> ret = new ArrayList<Float> ();

		// One mean and one deviation are required per wz-sample window, signal.size() - wz + 1 of
		// each, as getAverageCollection and getStdDevCollection produce. A mismatch returns an
		// empty list, not null.
		if (!(mean.size() == (stdDev.size()) &&
				((signal.size() - wz + 1) == mean.size()))) {
					System.out.println  ("Invalid set of arguments, sizes don't match");
					return ret;
				}

		int indexA;
		int indexSignal;
		Float curA, curB, curC;
		ArrayList<Float> sig = new ArrayList<Float> (signal);
		ArrayList<Float> avg = new ArrayList<Float> (mean);
		ArrayList<Float> stddev = new ArrayList<Float> (stdDev);

		// Sample wz + k is compared with window k, which covers samples k to k + wz - 1, the wz
		// samples just before it. The last window is never used. For signal {1, 2, 3, 10} and wz
		// 3, window 0 has mean 2 and deviation 1, giving the single value (10 - 2) / 1 = 8.
		for (indexSignal = wz; indexSignal < sig.size(); indexSignal++) {
			indexA = indexSignal - wz;
			curA = sig.get (indexSignal);
			curB = avg.get (indexA);
			curC = stddev.get (indexA);
			// A zero deviation gives Infinity or NaN through float division rather than an
			// exception.
			ret.add ((curA - curB)/curC);
		}
		return ret;
	}

	/**
	   * Computes the deviation from standard deviation. For each signal index i,
	   * starting at wz, given by formula:
	   * <i> (signal [i] - mean [i-wz]) / stdDev [i-wz] </i>
	   * @param signal indicates a set of Float values.
	   * @param mean indicates a set of average values for each of the subsets within the collection
	   * @param stdDev indicates a set of standard deviation values for each of the subsets within the collection
	   * @param wz indicates the length of the window from input collection
	   * @return Collection values of the difference between signal and mean normalized by the std dev.
	   *         The size of the returned collection is signal.length - wz, or the collection is
	   *         empty if the sizes of the arguments don't match.
	   */
	public static Collection<Float> varianceFromStdev (Float[] signal, Collection<Float> mean,
			Collection<Float> stdDev, int wz) {
		return varianceFromStdev (new ArrayList<Float>(Arrays.asList (signal)), 
				mean, stdDev, wz);
	}

	/**
	   * Returns a float value which represents i_th percentile in the provided set of Float values.
	   * @param signal - Collection of points over which to calculate the percentile.
	   * @param percentile - desired i_th percentile from the set of values.
	   * @return - Float value of the desired percentile from the set of provided values.
	   */
	public static Float getPercentile (Float[] signal, int percentile) {
		// Percentile works on double[], so each value is unboxed, and a null element throws
		// NullPointerException.
		double[] v = new double [signal.length]; 
		for (int i=0; i<signal.length; i++)
			v[i] = signal [i];

		Percentile pt = new Percentile ();
		pt.setPercentile (percentile);
		return (float) pt.evaluate (v);
	}

	/**
	   * Returns a float value which represents i_th percentile in the provided set of Float values.
	   * @param signal - Collection of points over which to calculate the percentile.
	   * @param percentile - desired i_th percentile from the set of values.
	   * @return - Float value of the desired percentile from the set of provided values.
	   */
	public static Float getPercentile (Collection<Float> signal, int percentile) {
		Float[] temp = new Float [signal.size()];
			return getPercentile (signal.toArray (temp), percentile);
	}

	/**
	   * Returns a float value which represents i_th percentile in the provided with only values
	   * greater than the specified value (the value is inclusive).
	   * @param signal - Collection of points over which to calculate the percentile.
	   * @param percentile - desired i_th percentile from the set of values.
	   * @param value - value against which all signal values are compared to, where if signal point 
	   * value is greater than or equal to the specified, signal point is admitted into the calculation
	   * of the result.
	   * @return - Float value of the desired i_th percentile above specified value.
	   */
	public static Float getPercentileAboveValue (Float[] signal, int percentile, float value) {
		// temp is sized for the case where every value passes. Only the first count slots are
		// filled and copied into v, so the percentile sees only the admitted values.
		double[] temp = new double [signal.length]; 
		double[] v;
		int count=0;
		for (int i=0; i<signal.length; i++) {
			if (signal[i] >= value) {
				temp[count++] = signal [i];
			}
		}
		
		v = new double [count]; 
		System.arraycopy (temp, 0, v, 0, count);
		Percentile pt = new Percentile ();
		pt.setPercentile (percentile);
		return (float) pt.evaluate (v);
	}

	/**
	   * Returns a float value which represents i_th percentile in the provided with only values
	   * greater than the specified value (the value is inclusive).
	   * @param signal - Collection of points over which to calculate the percentile.
	   * @param percentile - desired i_th percentile from the set of values.
	   * @param value - value against which all signal values are compared to, where if signal point 
	   * value is greater than or equal to the specified, signal point is admitted into the calculation
	   * of the result.
	   * @return - Float value of the desired i_th percentile above specified value.
	   */
	public static Float getPercentileAboveValue (Collection<Float> signal, int percentile, int value) {
		// The int value widens to float for the comparison.
		Float[] temp = new Float [signal.size()];
		return getPercentileAboveValue (signal.toArray (temp), percentile, value);
	}


	/**
	 * Returns the maximum element in a collection.
	   * @param signal collection of numbers whos maximum value is determined.
	   * @return maximum value from collection of numbers.
	 */
	public static Float getMax (Float[] signal) {
		return getMax (new ArrayList<Float>(Arrays.asList (signal)));
	}

	/**
	 * Returns the maximum element in a collection.
	   * @param signal collection of numbers whos maximum value is determined.
	   * @return maximum value from collection of numbers.
	 */
	//TODO: See if this method can be discarded. Functionality is a duplicate of 
	//the one defined in Collections package.
	public static Float getMax (Collection<Float> signal) {
		// Collections.max throws NoSuchElementException on an empty collection.
		return Collections.max (signal);
	}

	/**
	 * Returns median of the signal, or -1 if the signal has fewer than two values.
	   * @param signal collection of numbers whose median value is determined.
	 */
	public static Float getMedian(Collection<Float> signal) {

		// A single value also returns -1, not the value itself.
		if (signal.size() <= 1)
			return -1F;

		// Sorting a copy leaves the caller's collection in its original order. For an odd size n
		// the middle index is (n - 1) / 2, index 2 for 5 values. For an even size the two middle
		// values are averaged, indices 1 and 2 for 4 values.
		List<Float> list = new ArrayList<Float>(signal);
		Collections.sort (list);
		if (list.size() % 2 == 1) {
			return list.get((list.size() + 1) / 2 - 1);
		} else {
			float lower = list.get(list.size() / 2 - 1);
			float upper = list.get(list.size() / 2);
			return (lower + upper) / 2.0F;
		}
	}

	/**
	 * Returns the minimum element in a collection.
	   * @param signal collection of numbers whose minimum value is determined.
	   * @return minimum value from collection of numbers.
	 */
	public static Float getMin (Float[] signal) {
		return getMin (new ArrayList<Float>(Arrays.asList (signal)));
	}

	/**
	 * Returns the minimum element in a collection.
	   * @param signal collection of numbers whos minimum value is determined.
	   * @return minimum value from collection of numbers.
	 */
	//TODO: See if this method can be discarded. Functionality is a duplicate of 
	//the one defined in Collections package.
	public static Float getMin (Collection<Float> signal) {
		// Collections.min throws NoSuchElementException on an empty collection.
		return Collections.min (signal);
	}


	/**
	 * <p>Returns index position which corresponds to the percentile specified by the parameter
	 * percentile. If multiple values correspond to the same percentile, index of the first 
	 * instance in the signal is returned. Indices are computed in the signal before 
	 * the calculations, which is why the signal is needed as the first parameter.</p>
	 * 
	 * @param signal Collection of Floating point numbers, 
	 * for which the percentile index position is calculated
	 * @param percentile specifies the percentile
	 * @return returns index position which corresponds to the percentile, or -1 for an empty signal
	 */
	public static int getPercentileIndexPosition (Collection<Float> signal, int percentile) {
		if (signal.size() == 0)
			return -1;

		float pctl = SignalManipulation.getPercentile (signal, percentile);
		ArrayList<Float> s = new ArrayList<Float> (signal);
		Collections.sort (s);
		// binarySearch returns the index of a hit, or -(insertion point) - 1 on a miss, which is
		// turned back into the insertion point, the index of the nearest higher value. The next
		// line clamps that result to the last index.
		int ret = Collections.binarySearch (s, pctl);
		if (ret < 0) ret = -ret - 1;
		int index = (ret<s.size() ? ret : ret-1);
		ArrayList<Float> sig = new ArrayList<Float> (signal);
		// The chosen value is mapped back to its first occurrence in the original order, so
		// duplicates always resolve to the lowest original index.
		return sig.indexOf (s.get (index));
	}


	/**
	 * <p>Returns index position which corresponds to the percentile specified by the parameter
	 * percentile. If multiple values correspond to the same percentile, index of the first 
	 * instance in the signal is returned. Indices are computed in the signal before 
	 * the calculations, which is why the signal is needed as the first parameter.</p>
	 * 
	 * @param signal array of Floating point numbers, 
	 * for which the percentile index position is calculated
	 * @param percentile specifies the percentile
	 * @return returns index position which corresponds to the percentile, or -1 for an empty signal
	 */
	public static int getPercentileIndexPosition (Float[] signal, int percentile) {
		return getPercentileIndexPosition (new ArrayList<Float>(Arrays.asList (signal)), percentile);
	}

	public static Collection<Float> subSignal (Collection<Float> signal, int fromIndex, int numElements) {
		// Out-of-range requests return the argument itself rather than a copy. The normal path
		// returns a new list that does not share storage with the input.
		if (fromIndex<0 || fromIndex>=signal.size() || (fromIndex+numElements) > signal.size())
			return signal;
		
		ArrayList<Float> sig = new ArrayList<Float> (signal);
		return new ArrayList<Float> (sig.subList (fromIndex, fromIndex+numElements));
	}

	public static Collection<Float> subSignal (Float[] signal, int fromIndex, int numElements) {
		return subSignal (new ArrayList<Float>(Arrays.asList (signal)), fromIndex, numElements);
	}

	public static Collection<Float> subSignal (Collection<Float> signal, int fromIndex, int numElements, 
			int intervalLength) {
		// Both positions are divided by intervalLength with integer truncation. For example,
		// fromIndex 250 and numElements 1000 with intervalLength 100 select 10 elements from index
		// 2. An intervalLength of 0 throws ArithmeticException.
		return subSignal (signal, fromIndex / intervalLength, numElements / intervalLength);
	}

	public static Collection<Float> subSignal (Float[] signal, int fromIndex, int numElements, 
			int intervalLength) {
		return subSignal (new ArrayList<Float>(Arrays.asList (signal)), 
				fromIndex / intervalLength, numElements / intervalLength);
	}
}
