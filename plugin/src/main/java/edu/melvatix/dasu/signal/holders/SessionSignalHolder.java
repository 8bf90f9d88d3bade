/*
 * Keeps a fixed-length sliding window of session values, each paired with the
 * Util.currentTimeMillis() time at which it was added. Both lists start with size placeholders,
 * -0f and 0L, and once the window is full each set drops the oldest entry.
 */
package edu.melvatix.dasu.signal.holders;

import edu.melvatix.dasu.util.Util;

import java.util.LinkedList;

public class SessionSignalHolder {
	private LinkedList<Object> signal;
	private LinkedList<Long> time;
	private int size=-1;
	
	public SessionSignalHolder(int size)
	{
		signal = new LinkedList<Object>();
		time = new LinkedList<Long>();
		this.size = size;
		for (int i=0; i<size; i++)
		{
			signal.add(-0f);
			time.add(0L);
		}
	}
	
	public LinkedList<Object> getValues()
	{
		return signal;
	}
	
	public void set(Object value)
	{
		if (signal.size() == size)
		{
			signal.remove();
			// keep the timestamps aligned with the bounded value list
			if (!time.isEmpty())
				time.remove();
		}
		signal.add(value);
		time.add(Util.currentTimeMillis());
	}

	public LinkedList<Long> getTime() {
		return time;
	}
}
