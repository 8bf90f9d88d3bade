/*
 * Builds a fact for one remote peer of a download from a RemotePeerStatStatic. Static details are
 * copied from the stat object, the ping comes from its newest dynamic sample, and the interest
 * flags, byte counts, rates and seed flag are read from the live peer. The constructor adds
 * nothing to the inherited entryList or entryLog, and the setters only assign fields, firing no
 * property change events.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.stats.RemotePeerStatStatic;

import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.peers.Peer;

/**
 * Fact that contains RemotePeerStats objects. Used to handle peer
 * statistics
 *
 * FactMeasurement<RemotePeerStatStatic>
 *
 */
public class FactMeasurementRpss extends FactMeasurement<RemotePeerStatStatic> {

    /**
     * Leaves ping at -2, type at -1, isSeed false and every other field at its Java default.
     */
    public FactMeasurementRpss() {
    }
    
    //basic info
    private String peerIp;
    private long downloadId;
    private long currentLifetime;
    private int tcpPort;
    private int udpPort;
    private long firstSeen;
    private String encryption;
    /**
     * The stat-based constructor overwrites this with rpss.type, so -1 survives only with the
     * no-argument constructor.
     */
    private int type =-1;
    private long pieceSize;
    private boolean isInteresting;
    private boolean isInterested;
    
    //ping
    private double ping = -2;
    //MoreStats dynamic
    private long bytesSentToPeer;
    private long bytesReceivedFromPeer;
    private int sendRate;
    private int receiveRate;
    private boolean isSeed = false;

    /**
     * rpss and its peer must not be null, since both are read without checks.
     */
    public FactMeasurementRpss(RemotePeerStatStatic rpss) {
        super();
        try {
            // A DownloadException is swallowed, leaving downloadId at 0 while the rest of the fact
            // is still filled in.
            this.downloadId = Main.getId(rpss.getPeer().getManager().getDownload());
        } catch (DownloadException e) {
        }
        this.peerIp = rpss.getPeer().getIp();
        this.currentLifetime = rpss.currentLifetime;
        this.tcpPort = rpss.tcpPort;
        this.udpPort = rpss.udpPort;
        this.firstSeen = rpss.firstSeen;
        this.encryption = rpss.encryption;
        this.type = rpss.type;
        this.pieceSize = rpss.pieceSize;


        // Reads the last element of getDynamicStats(); with three samples, index 2 is used, and
        // with an empty list ping keeps its -2 default.
        if (rpss.getDynamicStats().size() > 0) {
            this.ping = rpss.getDynamicStats().get(rpss.getDynamicStats().size() - 1).ping;
        }
        // Runs after the copied fields are set and overwrites isSeed, which otherwise defaults to
        // false.
        readPeer(rpss.getPeer());

    }

    /**
     * Reads the interest flags, byte counts, rates and the seed flag live from the peer, not from
     * fields of rpss (at construction, and again on each later sample).
     */
    public void readPeer(Peer peer) {
        this.isInteresting = peer.isInteresting();
        this.isInterested = peer.isInterested();
        // Byte totals are cumulative counts from peer.getStats(). sendRate and receiveRate take
        // its upload and download averages, so sendRate runs in the same direction as
        // bytesSentToPeer.
        this.bytesSentToPeer = peer.getStats().getTotalSent();
        this.bytesReceivedFromPeer = peer.getStats().getTotalReceived();
        this.sendRate = peer.getStats().getUploadAverage();
        this.receiveRate = peer.getStats().getDownloadAverage();
        this.isSeed = peer.isSeed();
    }

    

    public String getPeerIp() {
        return peerIp;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getCurrentLifetime() {
        return currentLifetime;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public String getEncryption() {
        return encryption;
    }

    public int getType() {
        return type;
    }

    public long getPieceSize() {
        return pieceSize;
    }

    public boolean isInteresting() {
        return isInteresting;
    }

    public boolean isInterested() {
        return isInterested;
    }

    public double getPing() {
        return ping;
    }

    public long getBytesSentToPeer() {
        return bytesSentToPeer;
    }

    public long getBytesReceivedFromPeer() {
        return bytesReceivedFromPeer;
    }

    public int getSendRate() {
        return sendRate;
    }

    public int getReceiveRate() {
        return receiveRate;
    }

    public boolean isSeed() {
        return isSeed;
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setCurrentLifetime(long currentLifetime) {
        this.currentLifetime = currentLifetime;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public void setFirstSeen(long firstSeen) {
        this.firstSeen = firstSeen;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPieceSize(long pieceSize) {
        this.pieceSize = pieceSize;
    }

    public void setInteresting(boolean isInteresting) {
        this.isInteresting = isInteresting;
    }

    public void setInterested(boolean isInterested) {
        this.isInterested = isInterested;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public void setBytesSentToPeer(long bytesSentToPeer) {
        this.bytesSentToPeer = bytesSentToPeer;
    }

    public void setBytesReceivedFromPeer(long bytesReceivedFromPeer) {
        this.bytesReceivedFromPeer = bytesReceivedFromPeer;
    }

    public void setSendRate(int sendRate) {
        this.sendRate = sendRate;
    }

    public void setReceiveRate(int receiveRate) {
        this.receiveRate = receiveRate;
    }

    public void setSeed(boolean isSeed) {
        this.isSeed = isSeed;
    }

    
}
