/*
 * Keeps a sliding window of DownloadStatsSummary samples for one download and mirrors the latest
 * sample's fields (size, times, limits, byte totals, priority, piece size, name) as properties
 * rules can read. The constructor and each later addEntry call go through the parent's addEntry.
 * That method trims the window and log, appends the sample and then calls updateAll, so after each
 * add the mirrored fields match the newest entry. The setters, unlike updateAll, announce each
 * change through pcs.firePropertyChange with the old and new value.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.DownloadStatsSummary;

import org.gudy.azureus2.plugins.download.Download;

public class FactMeasurementDss extends FactMeasurement<DownloadStatsSummary> {
    private Download	download;
    private	long 		downloadingTime;
    private long		seedingTime;
    private int			maxDownloadRateLimit;
    private	int			maxUploadLimit;
    private	long		totalUploaded;
    private long		totalDownloaded;
    private long 		size;
    private int			downloadId;
    private int			priority;
    private	long		pieceSize;
    private String 		downloadName;


    /**
     * Leaves the window empty and every mirrored field at its Java default until addEntry is first
     * called.
     */
    public FactMeasurementDss() {

    }
    
    /**
     * dss must not be null, because its fields are read directly.
     */
    public FactMeasurementDss(DownloadStatsSummary dss) {
    	super();
    	
    	this.download = dss.download;
    	this.size = dss.size;
    	this.downloadId = dss.downloadId;
    	this.downloadName = dss.downloadName;
    	this.downloadingTime = dss.downloadingTime;
    	this.seedingTime = dss.seedingTime;
     	this.maxDownloadRateLimit = dss.maxDownloadRateLimit;
    	this.maxUploadLimit = dss.maxUploadLimit;
    	this.totalUploaded = dss.totalUploaded;
        this.totalDownloaded = dss.totalDownloaded;
        this.priority = dss.priority;
        this.pieceSize = dss.pieceSize;
        
        //first entry
        this.addEntry(dss);
    }
    
    /**
     * addEntry calls this after the sample has been appended to both entryList and entryLog, so
     * the debug dump below already includes it. Fields are assigned directly, so no property
     * change events fire here.
     */
    @Override
    public void updateAll(DownloadStatsSummary dss){
        //fields reflect only the latest entry
    	this.download = dss.download;
    	this.size = dss.size;
    	this.downloadId = dss.downloadId;
    	this.downloadName = dss.downloadName;
    	this.downloadingTime = dss.downloadingTime;
    	this.seedingTime = dss.seedingTime;
     	this.maxDownloadRateLimit = dss.maxDownloadRateLimit;
    	this.maxUploadLimit = dss.maxUploadLimit;
    	this.totalUploaded = dss.totalUploaded;
        this.totalDownloaded = dss.totalDownloaded;
        this.priority = dss.priority;
        this.pieceSize = dss.pieceSize;
        
        // DEBUG starts false in the parent; when true, each update logs one line per window entry
        // with its timeRecorded, size and byte totals.
        if(DEBUG){
            StringBuilder sb = new StringBuilder();
            sb.append("MEASUREMENT: FactMeasurementDss\n");
            for(int i=0;i<entryList.size();i++){
                sb.append(entryList.get(i).timeRecorded + " size " + entryList.get(i).size + 
                        " totalDownloaded " + entryList.get(i).totalDownloaded +
                        " totalUploaded " + entryList.get(i).totalUploaded + "\n");
            }
            LOGGER.info(sb.toString());
        }
    }

	public Download getDownload() {
		return download;
	}

	public long getDownloadingTime() {
		return downloadingTime;
	}

	public long getSeedingTime() {
		return seedingTime;
	}

	public int getMaxDownloadRateLimit() {
		return maxDownloadRateLimit;
	}

	public int getMaxUploadLimit() {
		return maxUploadLimit;
	}

	public long getTotalUploaded() {
		return totalUploaded;
	}

	public long getTotalDownloaded() {
		return totalDownloaded;
	}

	public long getSize() {
		return size;
	}

	public int getDownloadId() {
		return downloadId;
	}

	public int getPriority() {
		return priority;
	}

	public long getPieceSize() {
		return pieceSize;
	}

	public String getDownloadName() {
		return downloadName;
	}

	public void setDownload(Download download) {
		this.download = download;
	}

	/**
	 * Reports the change under the property name "downloadingTime"; the setters below follow the
	 * same pattern with their own names, except setDownload, which fires nothing.
	 */
	public void setDownloadingTime(long downloadingTime) {
	    Long temp = this.downloadingTime;
		this.downloadingTime = downloadingTime;
		pcs.firePropertyChange("downloadingTime", new Long(temp),
                new Long(downloadingTime));

	}

	public void setSeedingTime(long seedingTime) {
		Long temp = this.seedingTime;
		this.seedingTime = seedingTime;
		pcs.firePropertyChange("seedingTime", new Long(temp),
                new Long(seedingTime));
	}

	/**
	 * Takes a boxed Integer, so a null argument throws NullPointerException when it is unboxed
	 * into the int field; setMaxUploadLimit, setDownloadId and setPriority behave the same way.
	 */
	public void setMaxDownloadRateLimit(Integer maxDownloadRateLimit) {
		Integer temp = this.maxDownloadRateLimit;
		this.maxDownloadRateLimit = maxDownloadRateLimit;
		pcs.firePropertyChange("maxDownloadRateLimit", new Integer(temp),
                new Integer(maxDownloadRateLimit));
	}

	public void setMaxUploadLimit(Integer maxUploadLimit) {
		Integer temp = this.maxUploadLimit;
		this.maxUploadLimit = maxUploadLimit;
		pcs.firePropertyChange("maxUploadLimit", new Integer(temp),
                new Integer(maxUploadLimit));
	}

	public void setTotalUploaded(long totalUploaded) {
		 Long temp = this.totalUploaded;
		this.totalUploaded = totalUploaded;
		pcs.firePropertyChange("totalUploaded", new Long(temp),
                new Long(totalUploaded));
	}

	public void setTotalDownloaded(long totalDownloaded) {
		Long temp = this.totalDownloaded;
		this.totalDownloaded = totalDownloaded;
		pcs.firePropertyChange("totalDownloaded", new Long(temp),
                new Long(totalDownloaded));
	}

	public void setSize(long size) {
		Long temp = this.size;
		this.size = size;
		pcs.firePropertyChange("size", new Long(temp),
                new Long(size));
	}

	public void setDownloadId(Integer downloadId) {
		Integer temp = this.downloadId;
		this.downloadId = downloadId;
		pcs.firePropertyChange("downloadId", new Integer(temp),
                new Integer(downloadId));
	}

	public void setPriority(Integer priority) {
		Integer temp = this.priority;
		this.priority = priority;
		pcs.firePropertyChange("priority", new Integer(temp),
                new Integer(priority));
	}

	public void setPieceSize(long pieceSize) {
		Long temp = this.pieceSize;
		this.pieceSize = pieceSize;
		pcs.firePropertyChange("pieceSize", new Long(temp),
                new Long(pieceSize));
	}

	/**
	 * Passes the strings themselves as the old and new values, so either one may be null.
	 */
	public void setDownloadName(String downloadName) {
		String temp = this.downloadName;
		this.downloadName = downloadName;
		pcs.firePropertyChange("downloadName", temp,
                downloadName);
	}
}
