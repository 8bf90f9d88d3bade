/*
 * Stores several named signals on one shared grid of time slots that covers a span, such as a year
 * or a day, split into intervals of a chosen type and length. The constructor checks the span and
 * interval against each other and against the configured maximum, then fills timeStamps with one
 * zero per slot, and size holds that slot count. Every read and write turns a millisecond time
 * into a slot index through toInterval, so times from different periods of the span land in the
 * same slot and overwrite it. set creates a signal's value list when it first sees that signal,
 * and all signals share timeStamps.
 */
package edu.melvatix.dasu.signal.holders;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.measurement.types.TimeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class HistoricSignalHolder implements Serializable
{
	private static final long serialVersionUID = 1221642255540144145L;
	private String name; 
	private TimeType timeSpanType;
	private TimeType intervalType;
	private int intervalLength;
	private int size;
	/**
	 * Keyed by signal name; each list has exactly size entries, one per slot, and insertion order
	 * sets the order toString prints.
	 */
	private LinkedHashMap<String,ArrayList<Float>> signalsValues;
	/**
	 * One timestamp per slot, shared by every signal; 0 means no signal has written that slot yet.
	 */
	private ArrayList<Long> timeStamps;
	/**
	 * Holds the unit most recently passed to set for each signal.
	 */
	private HashMap<String,String> units;
	private static boolean DEBUG=false;
	
	public HistoricSignalHolder(String name, TimeType timeSpanType, TimeType intervalType, int intervalLength) throws Exception
	{
		if (DEBUG)
		{
			System.out.println("DEBUG: New SignalSample(): ");
			System.out.println("timeSpanType: " + timeSpanType);
			System.out.println("intervalType: " + intervalType);
			System.out.println("intervalLength: " + intervalLength);
		}
		this.name = name;
		
		// Rejects an interval type whose getVal is not strictly below the span's, so using the
		// same type for both is refused.
		if (timeSpanType.getVal() <= intervalType.getVal())
		{
			throw new Exception ("Interval length must be great than intervalType");
		}
		
		if (intervalType.getVal() * 	intervalLength > timeSpanType.getVal())
		{
			throw new Exception ("The number of intervals of the " +
					"specified type exceed the specified time span");
		}
		
		// The slot count (the span divided by one interval's width, using integer division) must
		// not exceed the configured maximum per historic signal.
		if ((timeSpanType.getVal()) / (intervalType.getVal() * intervalLength) > DasuConfiguration.getInstance().getMaxNumEntriesPerHistoricSignal())
			throw new Exception ("The number of samples per timeSpan is too large");
		
		this.timeSpanType = timeSpanType;
		this.intervalType = intervalType;
		this.intervalLength = intervalLength;
		
		units=new HashMap<String,String>();
		
		signalsValues = new LinkedHashMap<String,ArrayList<Float>>();
		timeStamps= new ArrayList<Long>();
		
		// Year spans are laid out by calendar field rather than by getVal; each branch makes one
		// slot per intervalLength step, up to the field's maximum.
		if (timeSpanType.equals(TimeType.YEAR))
		{
			if (intervalType.equals(TimeType.MONTH))
			{
				// For the Gregorian calendar the MONTH maximum is 11, since months are zero-based,
				// so intervalLength 3 gives i = 0, 3, 6, 9 and four slots at indexes 0 to 3.
				for (int i = 0; i <= Calendar.getInstance().getMaximum(Calendar.MONTH); i+= intervalLength)
				{
					timeStamps.add(i/intervalLength, (long) 0);
				}
			}
			else if (intervalType.equals(TimeType.WEEK))
			{
				for (int i = 0; i <= Calendar.getInstance().getMaximum(Calendar.WEEK_OF_YEAR); i+= intervalLength)
				{
					timeStamps.add(i/intervalLength, (long) 0);
				}
			}
			else if (intervalType.equals(TimeType.DAY))
			{
				for (int i = 0; i <= Calendar.getInstance().getMaximum(Calendar.DAY_OF_YEAR); i+= intervalLength)
				{
					timeStamps.add(i/intervalLength, (long) 0);
				}
			}
			else
			{
				// Any other interval type in a year span is refused, so the year branch of
				// toInterval only needs these three cases.
				throw new Exception ("The number of samples per timeSpan is too large");
			}
		}
		else
		{
			// Makes one slot per width of intervalLength * intervalType.getVal(); a width that
			// does not divide the span still gets a slot for the remainder, e.g. span 10 and width
			// 4 give slots for i = 0, 4 and 8.
			for (int i = 0; i < timeSpanType.getVal(); i+= intervalLength * intervalType.getVal())
			{
				timeStamps.add(i/intervalLength/intervalType.getVal(), (long) 0);
			}
			
		}
		// size is fixed from here on: set builds every value list with this many slots, and
		// percentFull divides by it.
		size = timeStamps.size();
	}
	
	public String getName()
	{
		return name;
	}
	
	public boolean exists(String signalName)
	{
		return signalsValues.containsKey(signalName);
	}

	public String getUnits(String signalName) 
	{
		return units.get(signalName);	
	}
	
	public long getTimeStamp(long time)
	{
		// Reads the shared slot timestamp, which stays 0 until set writes that slot.
		return timeStamps.get(toInterval(time));
	}
	
	public LinkedHashMap<Integer,Long> getTimeStampsHash()
	{
		LinkedHashMap<Integer,Long> ret = new LinkedHashMap<Integer,Long>();
		for (int i =0; i<timeStamps.size(); i++)
		{
			ret.put(i,timeStamps.get(i));
		}
		return ret;
	}
	
	/**
	 * Returns an empty map for an unknown signal; keys are slot indexes in ascending order.
	 */
	public LinkedHashMap<Integer,Float> getValuesHash(String signalName)
	{
		LinkedHashMap<Integer,Float> ret = new LinkedHashMap<Integer,Float>();
		if (signalsValues.containsKey(signalName))
		{
			ArrayList<Float> signal = signalsValues.get(signalName);
			for (int i =0; i<signal.size(); i++)
			{
				ret.put(i, signal.get(i));
			}
			return ret;
		}
		return ret;
		
	}
	
	public float get(String signalName, long time) 
	{
		// An unknown signal reads as 0, which compares equal to the -0f placeholder in an
		// unwritten slot.
		if (signalsValues.containsKey(signalName))
			return signalsValues.get(signalName).get(toInterval(time));
		else
			return 0;
	}
	
	/**
	 * Returns the live value list, so changes made by the caller alter the holder; returns null
	 * for an unknown signal.
	 */
	public Collection<Float> getValues(String signalName)
	{
		if (signalsValues.containsKey(signalName))
			return signalsValues.get(signalName);
		else
			return null;
	}
	
	public Collection<Long> getTimeStamps()
	{
		// This is also the live list shared by all signals.
		return timeStamps;
	}

	@Override
	public String toString()
	{
		String ret="SingnalSample: " + name + " timeSpanType: " + timeSpanType
				+ " intervalType: " + intervalType + " invervalLength: " + intervalLength+ " units: " + units+ "\n";
		ret += "timeStamps: [";
		for (int i=0;i<timeStamps.size();i++)
		{
			ret+=i+ "="+timeStamps.get(i) +", ";
		}
		ret+= "]\n";
			
		Iterator<String> itr = signalsValues.keySet().iterator();
		String signal;
		while (itr.hasNext())
		{
			signal = itr.next();
			ret += signal + ": [";
			for (int i=0;i<signalsValues.get(signal).size();i++)
			{
				ret+=i+ "="+signalsValues.get(signal).get(i) +", ";
			}
			ret+= "]\n";
		}
		return ret;
	}

	/**
	 * Returns a copy of the slots before the one holding time, not including it; the start is
	 * index minus numIntervals/intervalLength, clamped at 0. With index 5, numIntervals 6 and
	 * intervalLength 2 the start is 2, giving slots 2, 3 and 4.
	 */
	public Collection<Float> getValuesSubsetPast(String signalName, Long time,int numIntervals) 
	{
		if (signalsValues.containsKey(signalName))
		{
			int index = toInterval(time);
			if (index - numIntervals/intervalLength < 0)
				return new ArrayList<Float>(signalsValues.get(signalName).subList(0, index));
			else
				return new ArrayList<Float>(signalsValues.get(signalName).subList(index-numIntervals/intervalLength, index));
		}
		else
			return new ArrayList<Float>();
	}
	
	/**
	 * Uses the same window as getValuesSubsetPast, taken from the shared timestamps.
	 */
	public Collection<Long> getTimeStampSubsetPast(Long time,int numIntervals) 
	{
		int index = toInterval(time);
		if (index - numIntervals/intervalLength < 0)
			return new ArrayList<Long>(timeStamps.subList(0, index));
		else
			return new ArrayList<Long>(timeStamps.subList(index-numIntervals/intervalLength, index));
	}	
		
	public boolean set(String signalName, Long time, float val, String unit) 
	{
		int key =  toInterval(time);
		// A new signal gets size placeholders of -0f; these compare equal to 0, so isSet reports
		// them as unset.
		if (!signalsValues.containsKey(signalName))
		{
			signalsValues.put(signalName, new ArrayList<Float>(size));
			for (int i=0; i<size; i++)
				signalsValues.get(signalName).add(-0f);
		}
		ArrayList<Float> values = signalsValues.get(signalName);
		// Only a slot index past the end of the list is rejected; nothing is stored and false is
		// returned.
		if (values.size()<=key)
		{
			System.out.println("There's something wrong with the timeline!!");
			return false;
		}
		else 
		{
			values.set(key, val);
			// The timestamp slot is shared, so this stamp also serves the same slot of every other
			// signal.
			timeStamps.set(key, time);
			units.put(signalName, unit);
		}
			
		return true;
	}
	
	/**
	 * Gets percent filled. Return values from 0 to 1
	 */
	public float percentFull()
	{
		// Counts the slots whose shared timestamp is still 0, so a write by any signal marks a
		// slot as filled.
		int count = 0;
		
		Iterator<Long> iter = timeStamps.iterator();
		while (iter.hasNext())
		{
			if (iter.next().equals(0L))
				count++;
		}
		
		// For example, 12 slots with 3 still at 0 give (12 - 3) / 12 = 0.75.
		return (float) (size-count)/size; 
	}

	public boolean isSet(String signalName,long time) 
	{
		if (signalsValues.containsKey(signalName))
		{
			// In Java -0f != 0 is false, so placeholder slots and a stored 0 both report as unset.
			if (signalsValues.get(signalName).get(toInterval(time)) != 0)
				return true;
			else
				return false;
		}
		else
			return false;
				
	}
	
	/**
	 * Reads calendar fields in the default time zone, so only the position within the current span
	 * counts, not which period of the span the time falls in.
	 */
	private int toInterval(long timeRecorded)
	{
		int interval = 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeRecorded);

		// Year spans divide the zero-based field directly by intervalLength; e.g. day of year 10
		// with intervalLength 7 gives floor(9 / 7) = 1.
		if (timeSpanType.equals(TimeType.YEAR))
		{
			if (intervalType.equals(TimeType.MONTH))
			{
				Double result = Math.floor((double)c.get(Calendar.MONTH) / intervalLength);
				return result.intValue();
			}
			else if (intervalType.equals(TimeType.WEEK))
			{
				Double result = Math.floor((double)(c.get(Calendar.WEEK_OF_YEAR)-1) / intervalLength);
				return result.intValue();
			}
			else if (intervalType.equals(TimeType.DAY))
			{
				Double result = Math.floor((double)(c.get(Calendar.DAY_OF_YEAR)-1) / intervalLength);
				return result.intValue();
			}
		}

		// Other spans build the offset in seconds from the start of the span, then divide by one
		// interval's width; combinations that match no branch below leave the offset at 0, which
		// maps to slot 0.
		if (timeSpanType.equals(TimeType.MONTH))
		{
			if (intervalType.equals(TimeType.WEEK))
			{
				// Weeks are 7-day blocks from the 1st, so a 31-day month has weeks 0..4, the slots
				// the constructor made.
				int week = (c.get(Calendar.DAY_OF_MONTH)-1) / 7;
				interval = week * 7 * 24 * 60 * 60;
			}
			else if (intervalType.equals(TimeType.DAY))
			{
				int day = c.get(Calendar.DAY_OF_MONTH)-1;
				interval = day * 24 * 60 * 60;
			}
			else if (intervalType.equals(TimeType.HOUR))
			{
				int day = c.get(Calendar.DAY_OF_MONTH)-1; 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = day * 24 * 60 * 60 + hour * 60 * 60;
			}
			else if (intervalType.equals(TimeType.MINUTE))
			{
				int day = c.get(Calendar.DAY_OF_MONTH)-1; 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60;
			}
			else if (intervalType.equals(TimeType.SECOND))
			{
				int day = c.get(Calendar.DAY_OF_MONTH)-1; 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				
				interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60 + 
				sec;
			}
		}
		else if (timeSpanType.equals(TimeType.WEEK))
		{
			if (intervalType.equals(TimeType.DAY))
			{
				// DAY_OF_WEEK is 1 for Sunday, so Sunday is day 0 of a week span.
				int day = c.get(Calendar.DAY_OF_WEEK)-1;
				interval = day * 24 * 60 * 60;
			}
			else if (intervalType.equals(TimeType.HOUR))
			{
				int day = c.get(Calendar.DAY_OF_WEEK)-1; 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = day * 24 * 60 * 60 + hour * 60 * 60;
			}
			else if (intervalType.equals(TimeType.MINUTE))
			{
				int day = c.get(Calendar.DAY_OF_WEEK)-1; 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60;
			}
			else if (intervalType.equals(TimeType.SECOND))
			{
				int day = c.get(Calendar.DAY_OF_WEEK)-1; 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				
				interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60 + 
				sec;
			}
		}
		else if (timeSpanType.equals(TimeType.DAY))
		{
			if (intervalType.equals(TimeType.HOUR))
			{
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = hour * 60 * 60;
			}
			else if (intervalType.equals(TimeType.MINUTE))
			{
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = hour * 60 * 60 + min * 60;
			}
			else if (intervalType.equals(TimeType.SECOND))
			{
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				
				interval = hour * 60 * 60 + min * 60 + 
				sec;
			}	
		}
		else if (timeSpanType.equals(TimeType.HOUR))
		{
			if (intervalType.equals(TimeType.MINUTE))
			{
				int min = c.get(Calendar.MINUTE);
				interval = min * 60;
			}
			else if (intervalType.equals(TimeType.SECOND))
			{
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);				
				interval =  min * 60 + 
				sec;
			}	
		}
		else if (timeSpanType.equals(TimeType.MINUTE))
		{
			if (intervalType.equals(TimeType.SECOND))
			{
				int sec = c.get(Calendar.SECOND);				
				interval = sec;
			}	
		}
		if (DEBUG)
		{
			System.out.println("interval: " + interval);
			System.out.println("divisor: " + intervalLength * intervalType.getVal());
		}
		// This is floor division by the interval width; e.g. in a DAY span with HOUR intervals,
		// 13:45 gives an offset of 46800 before the division.
		Double result = Math.floor((double) interval /(intervalLength * intervalType.getVal()));
		return result.intValue();
	}

}
