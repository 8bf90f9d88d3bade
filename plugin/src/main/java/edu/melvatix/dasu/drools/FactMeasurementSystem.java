/*
 * Keeps a rolling list of system-wide netstat readings, each stored as its change from the
 * previous reading. It exposes the latest change, the spans between entries, per-field means and
 * population standard deviations, and byte rates as bean properties. addEntry keeps a clone of the
 * incoming reading as lastMeasurement, rewrites the argument in place into differences and passes
 * it to updateAll. updateAll appends it, copies its fields, measures the spans and has
 * updateDynamic recompute every mean and deviation over the list. Setters fire property change
 * events, while the update methods assign fields directly and fire none.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.NetstatSystemStats;

public class FactMeasurementSystem extends FactMeasurement<NetstatSystemStats> {


	public long timeRecorded =-1;
	private int rst=-1;
	private int numConnections=-1;
	private int passiveOpens=-1;
	private int activeOpens=-1;
	private int failedConns=-1;
	private long bytesSent=-1;
	private long bytesReceived=-1;
	/**
	 * Seconds, truncated, between the last two entries and between the first and last entries, set
	 * in updateAll.
	 */
	private long shortDeltaTime = -1;
	private long longDeltaTime = -1;
	private Float averageRst=0.0f;
	private Float averageNumConnections=0.0f;
	private Float averagePassiveOpen=0.0f;
	private Float averageActiveOpen=0.0f;
	private Float averageFailedCons=0.0f;
	private Float averageBytesSent=0.0f;
	private Float averageBytesReceived=0.0f;
	private Float stdevRst=0.0f;
	private Float stdevNumConnections=0.0f;
	private Float stdevPassiveOpen=0.0f;
	private Float stdevActiveOpen=0.0f;
	private Float stdevFailedCons=0.0f;
	private Float stdevBytesSent=0.0f;
	private Float stdevBytesReceived=0.0f;
	/**
	 * The previous reading before subtraction, replaced by each addEntry once its differences are
	 * taken. A bytesReceived of -1 here makes addEntry zero the differences instead of
	 * subtracting.
	 */
	private NetstatSystemStats lastMeasurement= new NetstatSystemStats();


	/**
	 * FactMeasurement collecting network stats from the system.
	 */
	public FactMeasurementSystem(NetstatSystemStats netstatStat){
		// These raw values are replaced with differences when addEntry reaches updateAll.
		this.timeRecorded = netstatStat.timeRecorded;
		this.rst = netstatStat.rst;
		this.numConnections = netstatStat.numConnections;
		this.passiveOpens = netstatStat.passiveOpens;
		this.activeOpens = netstatStat.activeOpens;
		this.failedConns = netstatStat.failedConns;
		this.bytesSent = netstatStat.bytesSent;
		this.bytesReceived = netstatStat.bytesReceived;
		if(DEBUG) LOGGER.info(netstatStat+"\n");
		addEntry(netstatStat);
	}

	@Override
	public void addEntry(NetstatSystemStats netstatStat) {
		//store a clone version of the stat
		NetstatSystemStats tmp=(NetstatSystemStats)netstatStat.clone();
		// For the first entry lastMeasurement becomes this reading's clone, so every stored
		// difference comes out as 0, or is zeroed by the else branch if bytesReceived is -1.
		int size = this.entryList.size();
        if (size==0) lastMeasurement=tmp;
		// Trimming at maxNumEntries before updateAll appends keeps the list at maxNumEntries after
		// the append, and marks the window full.
		if (size == maxNumEntries){
			this.entryList.removeFirst();
			windowFull = true;
		}
		//store the delta'd value only
		if (lastMeasurement.bytesReceived != -1){
			netstatStat.rst -= lastMeasurement.rst;
			netstatStat.numConnections -= lastMeasurement.numConnections;
			netstatStat.passiveOpens -= lastMeasurement.passiveOpens;
			netstatStat.activeOpens -= lastMeasurement.activeOpens;
			netstatStat.failedConns -= lastMeasurement.failedConns;
			netstatStat.bytesSent -= lastMeasurement.bytesSent;
			netstatStat.bytesReceived -= lastMeasurement.bytesReceived;
		}else{
			netstatStat.rst = 0;
			netstatStat.numConnections = 0;
			netstatStat.passiveOpens = 0;
			netstatStat.activeOpens = 0;
			netstatStat.failedConns = 0;
			netstatStat.bytesSent = 0;
			netstatStat.bytesReceived = 0;
		}
		updateAll(netstatStat);
		// Replaced only after updateAll, so the subtraction above used the prior reading and the
		// next call will subtract this one.
		lastMeasurement=tmp;
		updateTimeStamp();
	}

	@Override
	public void updateAll(NetstatSystemStats netstatStat) {
        // A looser bound than the maxNumEntries trim in addEntry, which has already run when this
        // method is reached through it.
        if (entryList.size()==maxNumEntries*3)entryList.removeFirst();
        entryList.add(netstatStat);
		this.timeRecorded = netstatStat.timeRecorded;
		this.rst = netstatStat.rst;
		this.numConnections = netstatStat.numConnections;
		this.passiveOpens = netstatStat.passiveOpens;
		this.activeOpens = netstatStat.activeOpens;
		this.failedConns = netstatStat.failedConns;
		// A negative difference, as when a counter falls, shows as 0 in these two properties.
		// entryList keeps the negative value, which still feeds the means.
		this.bytesSent = netstatStat.bytesSent >= 0 ? netstatStat.bytesSent : 0;
		this.bytesReceived = netstatStat.bytesReceived >= 0 ? netstatStat.bytesReceived : 0;
		if(entryList.size() > 0){
			// Example: entries at 10000, 12500 and 15000 ms give longDeltaTime 5 and
			// shortDeltaTime 2, since the long division truncates. A single entry gives 0 for
			// both.
			this.longDeltaTime = (entryList.get(entryList.size()-1).timeRecorded-entryList.get(0).timeRecorded)/1000;
			int lastIndex = entryList.size()-1;
			int fistIndex;
			if(entryList.size()>1)
				fistIndex = lastIndex-1;
			else fistIndex = lastIndex;
			this.shortDeltaTime = (entryList.get(lastIndex).timeRecorded-entryList.get(fistIndex).timeRecorded)/1000;
		}
		// Runs after the append, so the new entry is part of the statistics.
		updateDynamic();
		if(DEBUG){
			StringBuilder sb = new StringBuilder();
			sb.append("MEASUREMENT: FactMeasurementSystem");
			for (int i=0; i< entryList.size(); i++){
				sb.append(entryList.get(i).timeRecorded+ " RST "+ entryList.get(i).rst+" numConnections: "+entryList.get(i).numConnections+
						" passiveOpens: "+entryList.get(i).passiveOpens+" activeOpens: "+entryList.get(i).activeOpens+
						" bytesSent: "+entryList.get(i).bytesSent+" bytesReceived: "+entryList.get(i).bytesReceived+"\n");
			}
			sb.append("avgRST: "+averageRst+" avgNunConn: "+averageNumConnections+ " avgPassiveOpens: "+averagePassiveOpen+" avgActiveOpens: "+averageActiveOpen+ " averageBytesSent: "+averageBytesSent+" averageBytesRecieved "+averageBytesReceived+"\n");
			LOGGER.info(sb.toString());
		}
	}


	public long getTimeRecorded() {
		return timeRecorded;
	}


	public int getRst() {
		return rst;
	}


	public int getNumConnections() {
		return numConnections;
	}


	public int getPassiveOpens() {
		return passiveOpens;
	}


	public int getActiveOpens() {
		return activeOpens;
	}


	public int getFailedConns() {
		return failedConns;
	}


	public long getBytesSent() {
		return bytesSent;
	}


	public long getBytesReceived() {
		return bytesReceived;
	}


	/**
	 * Seconds between the last two entries. The short rate methods divide by it, using 1 when it
	 * is 0.
	 */
	public long getShortDeltaTime() {
		return shortDeltaTime;
	}

	public long getLongDeltaTime() {
		return longDeltaTime;
	}

	public Float getAverageRst() {
		return averageRst;
	}


	public Float getAverageNumConnections() {
		return averageNumConnections;
	}


	public Float getAveragePassiveOpen() {
		return averagePassiveOpen;
	}


	public Float getAverageActiveOpen() {
		return averageActiveOpen;
	}


	public Float getAverageFailedCons() {
		return averageFailedCons;
	}


	public Float getAverageBytesSent() {
		return averageBytesSent;
	}


	public Float getAverageBytesReceived() {
		return averageBytesReceived;
	}


	public Float getStdevRst() {
		return stdevRst;
	}


	public Float getStdevNumConnections() {
		return stdevNumConnections;
	}


	public Float getStdevPassiveOpen() {
		return stdevPassiveOpen;
	}


	public Float getStdevActiveOpen() {
		return stdevActiveOpen;
	}


	public Float getStdevFailedCons() {
		return stdevFailedCons;
	}


	public Float getStdevBytesSent() {
		return stdevBytesSent;
	}


	public Float getStdevBytesReceived() {
		return stdevBytesReceived;
	}

	/**
	 * Each setter fires a property change through pcs with the old and new value. A null boxed
	 * argument throws on unboxing.
	 */
	public void setTimeRecorded(Long  timeRecorded) {
		Long  temp= this.timeRecorded;
		this.timeRecorded=timeRecorded;
		pcs.firePropertyChange("timeRecorded" , new Long(temp), new Long(timeRecorded)); 
	}

	public void setRst(Integer rst) {
		Integer temp= this.rst;
		this.rst=rst;
		pcs.firePropertyChange("rst", new Integer(temp), new Integer(rst));
	}

	public void setNumConnections(Integer numConnections) {
		Integer temp= this.numConnections;
		this.numConnections=numConnections;
		pcs.firePropertyChange("numConnections", new Integer(temp), new Integer(numConnections));
	}

	public void setPassiveOpens(Integer passiveOpens) {
		Integer temp= this.passiveOpens;
		this.passiveOpens=passiveOpens;
		pcs.firePropertyChange("passiveOpens", new Integer(temp), new Integer(passiveOpens));
	}

	public void setActiveOpens(Integer activeOpens) {
		Integer temp= this.activeOpens;
		this.activeOpens=activeOpens;
		pcs.firePropertyChange("activeOpens", new Integer(temp), new Integer(activeOpens));
	}

	public void setFailedConns(Integer failedConns) {
		Integer temp= this.failedConns;
		this.failedConns=failedConns;
		pcs.firePropertyChange("failedConns", new Integer(temp), new Integer(failedConns));
	}

	public void setBytesSent(Long bytesSent) {
		Long temp= this.bytesSent;
		this.bytesSent=bytesSent;
		pcs.firePropertyChange("bytesSent" , new Long(temp), new Long(bytesSent)); 
	}

	public void setBytesReceived(Long bytesReceived) {
		Long temp= this.bytesReceived;
		this.bytesReceived=bytesReceived;
		pcs.firePropertyChange("bytesReceived" , new Long(temp), new Long(bytesReceived)); 
	}

	public void setAverageRst(float averageRst) {
		Float temp= this.averageRst;
		this.averageRst=averageRst;
		pcs.firePropertyChange("averageRst" , new Float(temp), new Float(averageRst)); 
	}

	public void setAverageNumConnections(float averageNumConnections) {
		Float temp= this.averageNumConnections;
		this.averageNumConnections=averageNumConnections;
		pcs.firePropertyChange("averageNumConnections" , new Float(temp), new Float(averageNumConnections)); 
	}

	public void setAveragePassiveOpen(float averagePassiveOpen) {
		Float temp= this.averagePassiveOpen;
		this.averagePassiveOpen=averagePassiveOpen;
		pcs.firePropertyChange("averagePassiveOpen" , new Float(temp), new Float(averagePassiveOpen)); 
	}

	public void setAverageActiveOpen(float averageActiveOpen) {
		Float temp= this.averageActiveOpen;
		this.averageActiveOpen=averageActiveOpen;
		pcs.firePropertyChange("averageActiveOpen" , new Float(temp), new Float(averageActiveOpen)); 
	}

	public void setAverageFailedCons(float averageFailedCons) {
		Float temp= this.averageFailedCons;
		this.averageFailedCons=averageFailedCons;
		pcs.firePropertyChange("averageFailedCons" , new Float(temp), new Float(averageFailedCons)); 
	}

	public void setAverageBytesSent(float averageBytesSent) {
		Float temp= this.averageBytesSent;
		this.averageBytesSent=averageBytesSent;
		pcs.firePropertyChange("averageBytesSent" , new Float(temp), new Float(averageBytesSent)); 
	}

	public void setAverageBytesReceived(float averageBytesReceived) {
		Float temp= this.averageBytesReceived;
		this.averageBytesReceived=averageBytesReceived;
		pcs.firePropertyChange("averageBytesReceived" , new Float(temp), new Float(averageBytesReceived)); 
	}

	public void setStdevRst(float stdevRst) {
		Float temp= this.stdevRst;
		this.stdevRst=stdevRst;
		pcs.firePropertyChange("stdevRst", new Float(temp), new Float(stdevRst));
	}

	public void setStdevNumConnections(float stdevNumConnections) {
		Float temp= this.stdevNumConnections;
		this.stdevNumConnections=stdevNumConnections;
		pcs.firePropertyChange("stdevNumConnections", new Float(temp), new Float(stdevNumConnections));
	}

	public void setStdevPassiveOpen(float stdevPassiveOpen) {
		Float temp= this.stdevPassiveOpen;
		this.stdevPassiveOpen=stdevPassiveOpen;
		pcs.firePropertyChange("stdevPassiveOpen", new Float(temp), new Float(stdevPassiveOpen));
	}

	public void setStdevActiveOpen(float stdevActiveOpen) {
		Float temp= this.stdevActiveOpen;
		this.stdevActiveOpen=stdevActiveOpen;
		pcs.firePropertyChange("stdevActiveOpen", new Float(temp), new Float(stdevActiveOpen));
	}

	public void setStdevFailedCons(float stdevFailedCons) {
		Float temp= this.stdevFailedCons;
		this.stdevFailedCons=stdevFailedCons;
		pcs.firePropertyChange("stdevFailedCons", new Float(temp), new Float(stdevFailedCons));
	}

	public void setStdevBytesSent(float stdevBytesSent) {
		Float temp= this.stdevBytesSent;
		this.stdevBytesSent=stdevBytesSent;
		pcs.firePropertyChange("stdevBytesSent", new Float(temp), new Float(stdevBytesSent));
	}

	public void setStdevBytesReceived(float stdevBytesReceived) {
		Float temp= this.stdevBytesReceived;
		this.stdevBytesReceived=stdevBytesReceived;
		pcs.firePropertyChange("stdevBytesReceived", new Float(temp), new Float(stdevBytesReceived));
	}

	/**
	 * Long division, so the rate is truncated before widening to float: 1501 bytes over 2 s gives
	 * 750. A zero interval is treated as 1 s, so the byte count is returned unchanged.
	 */
	public float getShortDeltaAverageUploadRate(){
		return this.getBytesSent()/(getShortDeltaTime()!=0?getShortDeltaTime():1); 
	}

	public float getLongDeltaAverageUploadRate(){
		// The bytes of every entry but the oldest, whose delta falls before the span, divided by
		// the whole span in seconds, in float arithmetic. A zero span is treated as 1 s.
		return (this.getAverageBytesSent()*entryList.size()-entryList.getFirst().bytesSent)/(getLongDeltaTime()!=0?getLongDeltaTime():1);
	}

	/**
	 * Same truncating long division and zero-interval rule as the upload rate, applied to received
	 * bytes.
	 */
	public float getShortDeltaAverageDownloadRate(){
		return this.getBytesReceived()/(getShortDeltaTime()!=0?getShortDeltaTime():1); 
	}

	/**
	 * Same formula as the long upload rate, on received bytes. Example: entries of 100, 200 and
	 * 300 bytes with a 20 s span give (200*3-100)/20 = 25 bytes per second.
	 */
	public float getLongDeltaAverageDownloadRate(){
		return (this.getAverageBytesReceived()*entryList.size()-entryList.getFirst().bytesReceived)/(getLongDeltaTime()!=0?getLongDeltaTime():1);
	}

	/**
	 * Recomputes each field's mean and population standard deviation over every stored difference,
	 * dividing by size, not by size minus one. Counts are summed as int and bytes as long. Its
	 * only caller appends first, so size is at least 1.
	 */
	private void updateDynamic(){
		int i=0;
		int size = this.entryList.size();
		int sumRst=0, sumNumConnections=0,sumPassiveOpen=0,sumActiveOpen=0,sumFailedCons=0;
        long sumBytesSent=0, sumBytesReceived=0;
		for (i=0; i<size;i++){
			NetstatSystemStats netstatStat= this.entryList.get(i);
			sumRst+=netstatStat.rst;
			sumNumConnections+=netstatStat.numConnections;
			sumPassiveOpen+=netstatStat.passiveOpens;
			sumActiveOpen+=netstatStat.activeOpens;
			sumFailedCons+=netstatStat.failedConns;
			sumBytesSent+=netstatStat.bytesSent;
			sumBytesReceived+=netstatStat.bytesReceived;
		}
		float averageRst = ((float)sumRst)/size;
		float averageNumConnections = ((float)sumNumConnections)/size;
		float averagePassiveOpen = ((float)sumPassiveOpen)/size;
		float averageActiveOpen = ((float)sumActiveOpen)/size;
		float averageFailedCons = ((float)sumFailedCons)/size;
		float averageBytesSent = ((float)sumBytesSent)/size;
		float averageBytesReceived = ((float)sumBytesReceived)/size;

		// Each squared deviation is computed as a double and narrowed into the float sum by +=.
		// Example: rst differences of 1 and 3 give mean 2, a squared sum of 2 and stdev sqrt(2/2)
		// = 1.
		float sdqDevSumRst=0, sdqDevSumNumConnections=0,sdqDevSumPassiveOpen=0,sdqDevSumActiveOpen=0,sdqDevSumFailedCons=0,sdqDevSumBytesSent=0,sdqDevSumBytesReceived=0;
		for (i=0; i<size;i++){
			NetstatSystemStats netstatStat= this.entryList.get(i);
			sdqDevSumRst+=Math.pow(averageRst-netstatStat.rst,2);
			sdqDevSumNumConnections+=Math.pow(averageNumConnections-netstatStat.numConnections,2);
			sdqDevSumPassiveOpen+=Math.pow(averagePassiveOpen-netstatStat.passiveOpens,2);
			sdqDevSumActiveOpen+=Math.pow(averageActiveOpen-netstatStat.activeOpens,2);
			sdqDevSumFailedCons+=Math.pow(averageFailedCons-netstatStat.failedConns,2);
			sdqDevSumBytesSent+=Math.pow(averageBytesSent-netstatStat.bytesSent,2);
			sdqDevSumBytesReceived+=Math.pow(averageBytesReceived-netstatStat.bytesReceived,2);
			
		}

		this.stdevRst= (float) Math.sqrt(sdqDevSumRst/size);
		this.stdevNumConnections = (float) Math.sqrt(sdqDevSumNumConnections/size);
		this.stdevPassiveOpen = (float) Math.sqrt(sdqDevSumPassiveOpen/size);
		this.stdevActiveOpen = (float) Math.sqrt(sdqDevSumActiveOpen/size);
		this.stdevFailedCons = (float) Math.sqrt(sdqDevSumFailedCons/size);
		this.stdevBytesSent= (float) Math.sqrt(sdqDevSumBytesSent/size);
		this.stdevBytesReceived = (float) Math.sqrt(sdqDevSumBytesReceived/size);
		
		// Same means as the locals above, stored directly with no property change.
		this.averageRst = ((float)sumRst)/size;
		this.averageNumConnections = ((float)sumNumConnections)/size;
		this.averagePassiveOpen = ((float)sumPassiveOpen)/size;
		this.averageActiveOpen = ((float)sumActiveOpen)/size;
		this.averageFailedCons = ((float)sumFailedCons)/size;
		this.averageBytesSent = ((float)sumBytesSent)/size;
		this.averageBytesReceived = ((float)sumBytesReceived)/size;
		
	}


}
