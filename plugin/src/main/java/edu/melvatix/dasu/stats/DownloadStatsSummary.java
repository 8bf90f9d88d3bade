package edu.melvatix.dasu.stats;

/**
 * Top-level name of DownloadStats.DownloadStatsSummary.
 */
public class DownloadStatsSummary extends DownloadStats.DownloadStatsSummary {
}
