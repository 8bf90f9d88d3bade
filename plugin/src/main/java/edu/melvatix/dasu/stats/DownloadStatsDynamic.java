package edu.melvatix.dasu.stats;

/**
 * Top-level name of DownloadStats.DownloadStatsDynamic.
 */
public class DownloadStatsDynamic extends DownloadStats.DownloadStatsDynamic {
}
