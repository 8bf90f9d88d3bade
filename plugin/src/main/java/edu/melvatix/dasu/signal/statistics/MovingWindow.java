package edu.melvatix.dasu.signal.statistics;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds per-window statistics of a signal together with the readings they are paired with. The
 * getters hand out the internal lists, so changes made through them show up here, while the
 * setters copy their argument. No setter checks that the lists keep equal sizes.
 */
public class MovingWindow {
	ArrayList<Float> mean;
	ArrayList<Long> time;
	ArrayList<Float> stdDev;
	ArrayList<Float> signal;
	ArrayList<Float> varianceFromStdev;
	int windowSize;
	
	/**
	 * Constructs the MovingWindow object from the given set of parameters
	 * @param signal collection of signal voltage readings
	 * @param time collection of time readings
	 * @param wz size of the moving window
	 */
	public MovingWindow (Collection<Float> signal,
			Collection<Long> time, int wz) {
		this.windowSize = wz;
		// An invalid window size makes the helpers return null, and the ArrayList copy then throws
		// NullPointerException, so construction fails instead of leaving empty lists.
		this.mean = new ArrayList<Float> (SignalManipulation.getAverageCollection (signal, wz));
		this.stdDev = new ArrayList<Float> (SignalManipulation.getStdDevCollection (signal, wz));
		this.varianceFromStdev = new ArrayList<Float> (SignalManipulation.varianceFromStdev (signal, this.mean, this.stdDev, wz));
		
		this.signal = new ArrayList<Float> ();
		this.time = new ArrayList<Long> ();
		
		// The inputs are copied into lists for indexed access. The readings kept are the first
		// mean.size() of each input, n - wz + 1 in all. time must hold at least that many, or get
		// throws IndexOutOfBoundsException.
		ArrayList<Float> sig = new ArrayList<Float> (signal);
		ArrayList<Long> tim = new ArrayList<Long> (time);
		
		for (int i=0; i<this.mean.size(); i++) {
			this.signal.add (sig.get (i));
			this.time.add (tim.get (i));
		}
		
	}
	
	/**
	 * Constructs the MovingWindow object from the given set of parameters
	 * @param signal collection of signal voltage readings
	 * @param time collection of time readings
	 * @param wz size of the moving window
	 */
	public MovingWindow (Float[] signal, 
			Long[] time, int wz) {
		this.windowSize = wz;
		this.mean = new ArrayList<Float> (SignalManipulation.getAverageCollection (signal, wz));
		this.stdDev = new ArrayList<Float> (SignalManipulation.getStdDevCollection (signal, wz));
		this.varianceFromStdev = new ArrayList<Float> (SignalManipulation.varianceFromStdev (signal, this.mean, this.stdDev, wz));
		
		//remove last element for all collection except signal (if necessary at all?)
		//and also remove wz elements from the signal so that all collections are equal in size.
		this.mean.remove (this.mean.size()-1);
		this.stdDev.remove (this.stdDev.size()-1);
		this.varianceFromStdev.remove (this.varianceFromStdev.size()-1);
		
		this.signal = new ArrayList<Float> ();
		this.time = new ArrayList<Long> ();
		
		// After the trims, mean and stdDev hold n - wz values. Reading i + wz is paired with the
		// window starting at i, which covers the wz readings just before it. With n = 10 and wz =
		// 3, the 8 windows are trimmed to 7 and readings 3 to 9 are kept.
		for (int i=0; i<this.mean.size(); i++) {
			this.signal.add (signal[i+wz]);
			this.time.add (time[i+wz]);
		}
		
	}
	
	public String toString () {
		return new StringBuilder ("windowSize:  ").append (this.windowSize).append ("\n")
			.append ("time: ").append (this.time).append ("\n")
			.append ("signal: ").append (this.signal).append ("\n")
			.append ("mean: ").append (this.mean).append ("\n")
			.append ("stdev: ").append (this.stdDev).append ("\n")
			.append ("varianceFromDev: ").append (this.varianceFromStdev).toString ();
	}
	

	public Collection<Float> getMean() {
		return mean;
	}

	public Collection<Long> getTime() {
		return time;
	}

	

	public Collection<Float> getStdDev() {
		return stdDev;
	}

	public Collection<Float> getSignal() {
		return signal;
	}



	public Collection<Float> getVarianceFromStdev() {
		return varianceFromStdev;
	}



	public int getWindowSize() {
		return windowSize;
	}

	public void setMean(Collection<Float> mean) {
		this.mean = new ArrayList<Float> (mean);
	}

	public void setTime(Collection<Long> time) {
		this.time = new ArrayList<Long> (time);
	}

	public void setStdDev(Collection<Float> stdDev) {
		this.stdDev = new ArrayList<Float> (stdDev);
	}

	public void setSignal(Collection<Float> signal) {
		this.signal = new ArrayList<Float> (signal);
	}
	
	public void setVarianceFromStdev(Collection<Float> varianceFromStdev) {
		this.varianceFromStdev = new ArrayList<Float> (varianceFromStdev);
	}


	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

}
