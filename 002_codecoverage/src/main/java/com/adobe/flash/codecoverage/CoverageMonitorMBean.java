package com.adobe.flash.codecoverage;

import java.io.File;

/**
 * Management operations; the String-returning methods give null on success or an error message
 * otherwise.
 */
public interface CoverageMonitorMBean {

    /**
     * Starts collecting coverage locally.
     *
     * @param appendData - collect data from prior run,
     */
    public String startCoverage(boolean appendData);

    /**
     * Stops collecting coverage locally.
     */
    public String stopCoverage();

    /**
     * - Save report in a zip.
     */
    public String saveReport(File reportFile);

    /**
     * - exportSummary CSV
     */
    public String exportSummary(File exportFile);

    /**
     * - shutdown
     */
    public void shutdown();

    /**
     * - current status
     */
    public String currentStatus();
}
