/*
 * Tracks reset counts from RSTStat entries over a sliding time window and exposes a count, a
 * per-minute average and a standard deviation as bean properties. addEntry prunes entries at least
 * timeSpan minutes old, appends the new one, recomputes the statistics in updateDynamic and stores
 * a summary through updateAll. updateEntryList re-counts and prunes without adding. Counts cover
 * the timeWindowSize-minute window, while the average and deviation spread over all timeSpan
 * minute slots.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;
import java.util.Iterator;

public class FactMeasurementRst extends FactMeasurement<RSTStat> {

	public long timeRecorded =-1;
	public long downloadId=-1;
	public int numRst=-1;
	public Float averageRst=0.0f;
	public Float stdevRst=0.0f;
	/**
	 * Minutes, read once at construction and compared with entry ages as timeWindowSize*60*1000
	 * ms.
	 */
	int timeWindowSize = DasuConfiguration.getInstance().getRSTimeWindowSize();


	public FactMeasurementRst(){
	}

	/**
	 * The closing updateAll in addEntry replaces these three values with a summary of the entries
	 * listed before netstatStat.
	 */
	public FactMeasurementRst(RSTStat netstatStat){
		timeRecorded = netstatStat.timeRecorded;
		downloadId = netstatStat.downloadId;
		numRst = 1;
		if (DEBUG) LOGGER.info("RESET: " +netstatStat.timeRecorded +" "+ netstatStat.timeRecorded + " " + netstatStat.downloadId+ " "+netstatStat.peerIp);
		addEntry(netstatStat);
	}


	/**
	 * Sums numRst over entries at most timeWindowSize minutes old, where addEntry counts each
	 * entry as one, and takes timeRecorded from the first such entry in list order. With nothing
	 * in the window both become 0, as 0 also marks firstTime as unset. The fields are assigned
	 * directly, so no property change fires.
	 */
	public int updateEntryList(){
		int numRst = 0;
		long firstTime = 0;
		int initialSize= entryList.size();
		Iterator<RSTStat> iter = entryList.iterator();
		long time = Util.currentGMTTime();
		while(iter.hasNext()){
			RSTStat rstat =iter.next();
			if ((time- rstat.timeRecorded)<= timeWindowSize*60*1000){
				if ( firstTime == 0) firstTime = rstat.timeRecorded ;
				numRst+= rstat.numRst;
			}

			if ((time- rstat.timeRecorded)>= timeSpan*60 *1000){
				iter.remove();
			}
		}

		// Statistics are recomputed only if pruning shrank the list.
		if ((initialSize-entryList.size() )!=0){
			//reset
			updateDynamic();
		}
		this.timeRecorded = firstTime;
		this.numRst= numRst;
		return getNumRst();
	}

	@Override
	public void addEntry(RSTStat ent) {
		// nRst counts only entries listed before ent, one each regardless of their numRst.
		int nRst = 0;
		long firstTime = 0;
		Iterator < RSTStat> iter = entryList.iterator();
		long time  =  Util.currentGMTTime();
		while(iter.hasNext()){
			RSTStat rstat =iter.next();
			//count the entries within the time window
			if ((time- rstat.timeRecorded)<= timeWindowSize * 60 *1000){
				if ( firstTime == 0) firstTime = rstat.timeRecorded ;
				nRst++;
			}
			//only keep timeSpan minutes of data
			if ((time- rstat.timeRecorded)>= timeSpan * 60*1000){
				iter.remove();
			}
		}

		// entryLog drops its oldest item once it holds 3*maxNumEntries.
		if (entryLog.size() == (3* maxNumEntries )){
			entryLog.removeFirst();
		}
		entryLog.add(ent);
		entryList.add(ent);
		updateDynamic();
		//save the current info
		updateAll(new RSTStat(ent.downloadId,ent.peerIp, firstTime, nRst)); 
	}

	@Override
	public void updateAll(RSTStat netstatStat) {
		this.timeRecorded = netstatStat.timeRecorded;
		this.downloadId = netstatStat.downloadId;
		this.numRst = netstatStat.numRst;

		if(DEBUG){
			StringBuilder sb = new StringBuilder();
			sb.append("RESET: FactMeasurementRst\n");
			for (int i=0; i< entryList.size(); i++){
				sb.append(entryList.get(i).timeRecorded+ " did: "+ entryList.get(i).downloadId+ " peerIp: "+entryList.get(i).peerIp+"\n");
			}
			LOGGER.info(sb.toString());
		}
	}


	/**
	 * The average divides the numRst total by timeSpan, so it is per minute slot, not per entry.
	 * Example with timeSpan 3: numRst 2 aged 30 s and numRst 1 aged 150 s give slots 1:2, 2:0,
	 * 3:1, average 1 and stdev sqrt(2/3) ≈ 0.816.
	 */
	public void updateDynamic(){
		int rstSum=0;
		for (RSTStat r : entryList){
			rstSum+=r.numRst;
		}
		float averageRst = ((float)rstSum)/timeSpan;

		HashMap<Integer, Integer> perMinute = new  HashMap<Integer,Integer>();
		for (int i=1; i<=timeSpan;i++){
			perMinute.put(i, 0);
		}

		long time= Util.currentGMTTime();
		int index=0, maxIndex=0;
		Iterator < RSTStat> iter = entryList.iterator();
		while(iter.hasNext()){
			RSTStat rstat =iter.next();
			//round the entry's age up to whole minutes
			index= (int)Math.ceil(((time- rstat.timeRecorded)/1000f)/60);
			// An age of 0 ms, or less than a minute in the future, rounds to 0 and is counted in
			// slot 1.
			if (index == 0) index++;
			// An age beyond timeSpan minutes, or a minute or more in the future, has no slot, and
			// unboxing the null throws. The pruning before both calls in this class keeps ages
			// below timeSpan minutes.
			perMinute.put(index, perMinute.get(index)+rstat.numRst);
			if (index > maxIndex) maxIndex = index;
		}
		// the window counts as full when the oldest entry falls into the last minute slot
		if (maxIndex == timeSpan) this.setWindowFull(true);

		float sdqDevSumRst=0;
		for (int i=1; i<=timeSpan;i++){
			if (DEBUG)LOGGER.info("RESET: "+averageRst+ " "+ perMinute.get(i)  );
			sdqDevSumRst= (float) (sdqDevSumRst+Math.pow(averageRst-perMinute.get(i),2));
		}
		stdevRst= (float) Math.sqrt(sdqDevSumRst/timeSpan);
		this.averageRst=averageRst;


	}




	public long getTimeRecorded() {
		return timeRecorded;
	}


	public int getNumRst() {
		return numRst;
	}

	public long getDownloadId() {
		return downloadId;
	}
	public Float getAverageRst() {
		return averageRst;
	}
	public Float getStdevRst() {
		return stdevRst;
	}

	public void setTimeRecorded(Long  timeRecorded) {
		Long  temp= this.timeRecorded;
		this.timeRecorded=timeRecorded;
		pcs.firePropertyChange("timeRecorded" , new Long(temp), new Long(timeRecorded)); 

	}

	public void setNumRst(Integer numRst) {
		Integer temp= this.numRst;
		this.numRst=numRst;
		pcs.firePropertyChange("numRst" , new Integer(temp), new Integer(numRst)); 
	}

	public void setDownloadId(Long downloadId) {
		Long temp= this.downloadId;
		this.downloadId=downloadId;
		pcs.firePropertyChange("downloadId" , new Long(temp), new Long(downloadId)); 
	}
	public void setAverageRst(float averageRst) {
		Float temp= this.averageRst;
		this.averageRst=averageRst;
		pcs.firePropertyChange("averageRst" , new Float(temp), new Float(averageRst)); 
	}

	public void setStdevRst(float stdevRst) {
		Float temp= this.stdevRst;
		this.stdevRst=stdevRst;
		pcs.firePropertyChange("stdevRst" , new Float(temp), new Float(stdevRst)); 
	}


}
