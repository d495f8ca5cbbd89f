/*
 * Runs a code coverage session through a Client. Set the port, the level and the agent directory,
 * then call initialize, which creates the client and writes the agent SWF to disk if it is not
 * there. After that, startCoverage and stopCoverage bracket a run, and once it has stopped,
 * saveReport or exportSummary write out what the ConnectionListener collected. The public actions
 * check both the running flag and the client's localized status text before acting. They return
 * null on success and otherwise the error text they also logged. initialize must run first, since
 * the other actions use the client it creates.
 */
package com.adobe.flash.codecoverage;

import com.adobe.flash.codecoverage.internal.Client;
import com.adobe.flash.codecoverage.messages.GenericError;
import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;
import com.adobe.flash.codecoverage.util.CodeCoverageReport;
import com.adobe.flash.codecoverage.util.ConnectionListener;
import com.adobe.flash.codecoverage.util.Messages;
import com.adobe.flash.codecoverage.util.ReportUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

/**
 * Monitors a coverage run through a Client. Each public action decides whether it is allowed from
 * the running flag and from the status string, compared against localized status messages.
 */
public class CoverageMonitor implements CoverageMonitorMBean {

    private Client client;
    private int port = 9900;
    /**
     * Sum of the chosen coverage kinds: line coverage adds -1 and method coverage adds 1, so
     * choosing both gives 0.
     */
    private int level = 0;
    /**
     * Starts as the default level label and keeps it when the level sum is 0; setCoverageLevel
     * replaces it only for -1 or 1.
     */
    private String levelStr = null;
    private final int lineCoverage = -1;
    private final int methodCoverage = 1;
    private CoverageLogger coverageLogger = null;
    private ConnectionListener connectionListener;
    private File codeCoverageAgent;
    /**
     * Set by shutdown() and read back through shudownCalled().
     */
    private boolean shutdown = false;
    /**
     * Cleared at the start of each public action and holds that action's result text.
     */
    private String errorString = null;
    /** True from a successful start to the next stop, whatever the status text reads. */
    private boolean running = false;

    public CoverageMonitor(CoverageLogger coverageLogger) {
        this.levelStr = Messages.get("agent.monitor.level");
        this.coverageLogger = coverageLogger;
    }

    public void setCoveragePortNuber(int port) {
        this.port = port;
    }

    public boolean setCoverageLevel(boolean lineCoverageFlag, boolean methodCoverageFlag) {

        // At least one kind must be chosen; otherwise nothing changes and false is returned.
        if ((lineCoverageFlag == false) && (methodCoverageFlag == false)) {
            coverageLogger.logError(Messages.get("agent.monitor.no.level"));
            return false;
        }

        if (lineCoverageFlag) {
            level += lineCoverage;
        }

        if (methodCoverageFlag) {
            level += methodCoverage;
        }

        // Example: line only gives 0 + (-1) = -1 and picks label CoveragePage.2. Method only gives
        // 1 and picks CoveragePage.3. Both give -1 + 1 = 0 and keep the current label.
        if (level == -1) {
            levelStr = Messages.get("preferences.CoveragePage.2");
        } else if (level == 1) {
            levelStr = Messages.get("preferences.CoveragePage.3");
        }

        return true;
    }

    public void setCoverageAgentSwfLocation(File codeCoverageAgent) {
        this.codeCoverageAgent = codeCoverageAgent;
    }

    public void initialize() throws Exception {
        try {
            this.client = new Client();
            this.client.setLogger(this.coverageLogger);
            this.client.setPort(port);
            // status.1 marks "initialized but never started"; stopCoverage, saveReport and
            // exportSummary refuse to act while the status holds this text.
            this.client.status = Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.1");
            this.coverageLogger.logInfo(Messages.format("agent.monitor.initialize.port", new Object[]{port}));
            this.coverageLogger.logInfo(Messages.format("agent.monitor.initial.level", new Object[]{this.levelStr}));

            // uptake agent swf if not present
            File codeCoverageAgentSwf = new File(codeCoverageAgent, "CodeCoverageAgent.swf");
            if (!codeCoverageAgentSwf.exists()) {
                // extract the contents.
                InputStream in = new BufferedInputStream(CoverageAgentServer.class.getResourceAsStream("/CodeCoverageAgent.swf"));
                streamOutput(codeCoverageAgentSwf, in);

            }
            // The client is given the file path whether it already existed or was just extracted.
            this.client.setCodeCoverageAgent(codeCoverageAgentSwf);

        } catch (Exception ex) {
            // Rethrown unchanged, so the caller sees the original exception from any step above.
            throw (ex);
        }
    }

    /**
     * Returns null on success, otherwise the error text that was also logged. Refuses to start
     * while coverage is running.
     */
    public String startCoverage(boolean appendData) {
        this.errorString = null;
        try {
            // This uses the running flag rather than the status text, so a second start is refused
            // until stopCoverage clears it.
            if (this.running) {
                this.errorString = Messages.get("agent.monitor.already.running");
                this.coverageLogger.logError(this.errorString);
                return this.errorString;
            }

            // the connection listener will be reset if append data is false or first start
            if ((this.connectionListener == null) || appendData == false) {
                this.connectionListener = new ConnectionListener(this.client);
            }
            // The listener and the client both get the current level before the client starts, so
            // that a later setCoverageLevel call can take effect on the next start.
            connectionListener.setLevel(level);

            this.client.setLevel(level);
            // Added on every start; stopCoverage removes it again, so only one registration is
            // active per run.
            this.client.addConnectionListener(connectionListener);

            this.client.start();
            // Only reached if start() did not throw, so a failed start leaves running false.
            this.running = true;

            this.client.status = Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.2");
            this.coverageLogger.logInfo(this.client.status);

        } catch (Exception ex) {
            // On failure, the exception message becomes the return value and is also logged as a
            // GenericError.
            this.errorString = ex.getMessage();
            this.coverageLogger.log(new GenericError(ex.getMessage()));
        }
        return this.errorString;
    }

    /**
     * Copies the stream into the file in chunks of up to 8192 bytes until read returns -1 at end
     * of stream.
     */
    private void streamOutput(File codeCoverageAgent, InputStream in) throws IOException {

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(codeCoverageAgent));
            int len = 8192;//buffer size
            byte[] bytes = new byte[len];
            while ((len = in.read(bytes, 0, len)) != -1) {
                out.write(bytes, 0, len);
            }
            out.flush();
        } catch (IOException ex) {
            throw (ex);
        } finally {
            // A failure while closing is swallowed so it cannot replace an exception thrown during
            // the copy.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }
    }

    public String stopCoverage() {
        this.errorString = null;
        try {
            // Refuses when the status shows the client was never started (status.1) or already
            // stopped (status.5). The check reads the status text, not the running flag.
            if (this.client.status.equals(Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.1"))
                    || this.client.status.equals(Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.5"))) {
                this.errorString = Messages.get("agent.monitor.not.started");
                this.coverageLogger.logError(this.errorString);
                return this.errorString;
            }

            this.client.stop();
            this.running = false;
            // Only the registration is removed; the listener object and its data stay, for reports
            // and for an appended restart.
            this.client.removeConnectionListener(connectionListener);
            this.client.status = Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.5");
            this.coverageLogger.logInfo(this.client.status);

        } catch (Exception ex) {
            this.errorString = ex.getMessage();
            this.coverageLogger.log(new GenericError(ex.getMessage()));
        }
        return this.errorString;
    }

    public String saveReport(File reportFile) {
        this.errorString = null;
        try {
            // With status.1 no run ever happened, so the "not started" and "nothing to save" texts
            // are joined into one error.
            if (this.client.status.equals(Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.1"))) {
                this.errorString = Messages.get("agent.monitor.not.started") + Messages.get("agent.monitor.nothing.to.save");
                this.coverageLogger.logError(this.errorString);
                return this.errorString;
            }

            // A report is written only after stopCoverage, while the data is no longer changing.
            if (this.running) {
                this.errorString = Messages.get("agent.monitor.stop.first");
                this.coverageLogger.logError(this.errorString);
                return this.errorString;
            }

            // A listener whose maxConnectedCounter is still 0 has nothing to save, and the
            // "nothing to save" error is returned instead.
            if (connectionListener != null && connectionListener.maxConnectedCounter > 0) {
                CodeCoverageReport report = this.connectionListener.getReport();
                ReportUtil reportUtil = new ReportUtil();
                reportUtil.setLogger(this.coverageLogger);
                // The report and the listener go to ReportUtil together, which writes the
                // compressed file.
                reportUtil.saveCompressed(reportFile, report, connectionListener);
            } else { // nothing to save
                this.errorString = Messages.get("agent.monitor.nothing.to.save");
                this.coverageLogger.logError(this.errorString);
            }
        } catch (Exception ex) {
            this.errorString = ex.getMessage();
            this.coverageLogger.log(new GenericError(ex.getMessage()));
        }
        return this.errorString;
    }

    public String exportSummary(File exportFile) {
        this.errorString = null;
        try {
            if (this.client.status.equals(Messages.get("com.adobe.flash.codecoverage.ui.MonitorView.status.1"))) {
                this.errorString = Messages.get("agent.monitor.not.started") + Messages.get("agent.monitor.nothing.to.export");
                this.coverageLogger.logError(this.errorString);
                return this.errorString;
            }

            if (this.running) {
                this.errorString = Messages.get("agent.monitor.stop.first");
                this.coverageLogger.logError(this.errorString);
                return this.errorString;
            }

            if (connectionListener != null && connectionListener.maxConnectedCounter > 0) {

                // Builds one row per class across every package the listener knows, looking
                // classes up by package name.
                Set<PackageInfo> packages = connectionListener.getPackages();
                ArrayList<Object[]> dataList = new ArrayList<Object[]>();
                for (PackageInfo pkgInfo : packages) {
                    String pkgName = pkgInfo.getName();

                    Set<ClassInfo> classes = connectionListener.getClasses(pkgName);
                    for (ClassInfo classInfo : classes) {
                        // There are eight columns in the same order as the header below: package,
                        // class, line coverage %, executed lines, debug lines, method coverage %,
                        // executed methods, available methods.
                        Object[] dataArr = new Object[8];
                        dataArr[0] = pkgInfo.getDisplayName();
                        dataArr[1] = classInfo.getName();
                        // The percentages are stored as strings and the counts as the values the
                        // getters return.
                        dataArr[2] = String.valueOf(classInfo.getCodeCoveragePercentage());
                        dataArr[3] = classInfo.getTotalExecutedLines();
                        dataArr[4] = classInfo.getTotalDebugLines();
                        dataArr[5] = String.valueOf(classInfo.getMethodCoveragePercentage());
                        dataArr[6] = classInfo.getExecutedMethodsCount();
                        dataArr[7] = classInfo.getAvailableMethodsCount();
                        dataList.add(dataArr);
                    }

                }

                // The header is one comma-joined string of the localized column titles, passed as
                // a single-element array.
                StringBuilder headerTxt = new StringBuilder(Messages.get("ui.PackageView.1"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.1"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.2"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.3"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.4"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.11"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.12"));
                headerTxt.append(",");
                headerTxt.append(Messages.get("ui.ClassView.13"));

                ReportUtil reportUtil = new ReportUtil();
                reportUtil.setLogger(this.coverageLogger);

                reportUtil.exportTableDataForFileExport(exportFile, dataList, new String[]{headerTxt.toString()});

            } else { // nothing to export
                // Reached when no listener exists or it never recorded a connection.
                this.errorString = Messages.get("agent.monitor.nothing.to.export");
                this.coverageLogger.logError(this.errorString);
            }
        } catch (Exception ex) {
            this.errorString = ex.getMessage();
            this.coverageLogger.log(new GenericError(ex.getMessage()));
        }

        return this.errorString;
    }

    public boolean shudownCalled() {
        return this.shutdown;
    }

    /**
     * Stops the client, so that its accept thread ends, and lets the server's wait end.
     */
    public void shutdown() {
        try {
            // Only IOException is caught here; the flag below is set even if stopping failed and
            // was logged.
            this.client.stop();
        } catch (IOException ex) {
            this.coverageLogger.log(new GenericError(ex));
        }
        this.shutdown = true;
    }

    public String currentStatus() {
        // Returns the localized status text last set by initialize, startCoverage or stopCoverage.
        return this.client.status;
    }
}
