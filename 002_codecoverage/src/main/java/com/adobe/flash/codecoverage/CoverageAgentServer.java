/*
 * Parses command-line options into fields, then starts a JMXMP connector on localhost and
 * registers a CoverageMonitor MBean under ":type=CoverageMonitor", the name the client invokes
 * operations on. The monitor gets the data port, the coverage level and the agent SWF directory
 * before its own initialize runs. The main thread then polls the monitor once per second until it
 * reports shutdown, and the finally block unconfigures the player and stops the connector. Invalid
 * options are logged and end the process with exit code -1.
 */
package com.adobe.flash.codecoverage;

import com.adobe.flash.codecoverage.internal.PlayerConfiguration;
import com.adobe.flash.codecoverage.messages.GenericError;
import com.adobe.flash.codecoverage.util.Messages;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Standalone code coverage agent server, controlled over JMXMP.
 * <p><b>Options</b>: 
 * <ul>
 * <li><code>agent-server-port</code> (optional) port JMX Server should listening on. If not defined than port 5555 will be used.</li>
 * <li><code>port</code> (optional) Defines port server will serve data on. If not defined than port 9900 will be used. </li>
 * <li><code>line-coverage</code> (optional) If <code>true</code> (default) than line coverage data will be saved.</li>
 * <li><code>method-coverage</code> (optional) If <code>true</code> (default) than method coverage data will be saved.</li>
 * <li><code>agent-swf</code> Existing directory used as the coverage agent SWF location.</li>
 * </ul>
 */
public class CoverageAgentServer
{
    /* MBean server */
    private MBeanServer server = null;
    
    /* logger for server messages */
    private CoverageLogger coverageLogger = null;
    
    /* TCP port JMXMP server is listening on. Default value is 5555 */
    private int serverPort = 5555;
    
    /* TCP port internal agent server listen on. Default value is 9900 */
    private int port = 9900;
    
    // Coverage level properties
    private boolean lineCoverage = true;
    private boolean methodCoverage = true;
    
    /* Directory used as the coverage agent SWF location */
    private File agentSwf = null;
    
    /**
     * The logger is created here because processArgs reports every error through it, so it must
     * exist before any option is parsed.
     */
    public CoverageAgentServer() throws Exception
    {
        server = MBeanServerFactory.createMBeanServer();
    	coverageLogger = new CoverageLogger();
    }
    
    /**
     * Initialize code coverage agent system.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        // processArgs must run before initialize so the fields hold parsed values; on bad input it
        // exits, so initialize is not reached.
        CoverageAgentServer agentServer = new CoverageAgentServer();
        agentServer.processArgs(args);        
        agentServer.initialize();
    }
    
    /**
     * Extracts arguments from command string.
     * @param args command line arguments
     * @throws IOException
     */
    private void processArgs(String[] args) throws IOException
    {
        // With no arguments the missing -agent-swf option is reported, and printUsage ends the
        // process.
        if (args.length == 0)
        {
        	coverageLogger.logError(Messages.format("agent.server.required.param", new Object[] {"-agent-swf"}));
            printUsage();
        }
        else if (args.length > 5)
        {
        	// Five options are recognised, so a sixth argument would have to be a duplicate or
        	// unknown.
        	coverageLogger.logError(Messages.get("agent.server.too.many.param"));
            printUsage();
        }
        else
        {
            String value = "";
            // Holds the prefix of each option already seen, so a repeated option is rejected
            // instead of silently overriding the first value.
            HashSet<String> params = new HashSet<String>();
            
            // Scanning starts at index 0 because every argument here is an option; there is no
            // leading command word.
            for(int ix = 0; ix < args.length; ix++)
            {
                if (args[ix].startsWith("-agent-swf="))
                {
                    if (params.contains("-agent-swf="))
                    {
                    	// agentSwf still holds the first occurrence's value, so that path is what
                    	// the error reports.
                    	coverageLogger.logError(Messages.format("agent.duplicate.param", new Object[] {"-agent-swf", agentSwf.getCanonicalPath()}));
                        System.exit(-1);
                    }
                    
                    value = args[ix].substring("-agent-swf=".length());
                    agentSwf = new File(value);
                    // The path must name an existing directory; for example
                    // "-agent-swf=/tmp/agent.swf" naming a regular file ends the process here.
                    if (!agentSwf.exists() || !agentSwf.isDirectory())
                    {
                    	coverageLogger.logError(Messages.format("agent.server.not.directory.param", new Object[] {"-agent-swf", agentSwf.getCanonicalPath()}));
                        System.exit(-1);
                    }
                    params.add("-agent-swf=");
                }
                else if (args[ix].startsWith("-port="))
                {
                    if (params.contains("-port="))
                    {
                    	coverageLogger.logError(Messages.format("agent.duplicate.param", new Object[] {"-port", port}));
                        System.exit(-1);
                    }
                    
                    value = args[ix].substring("-port=".length());
                    try
                    {
                        // For "-port=abc" parseInt throws, and the logged message is followed by
                        // the raw text "abc".
                        port = Integer.parseInt(value);
                    }
                    catch (NumberFormatException ex)
                    {
                        coverageLogger.logError(Messages.format("agent.non.numeric.param", new Object[] {"-port"}) + value);
                        System.exit(-1);
                    }
                    params.add("-port=");
                }
                else if (args[ix].startsWith("-agent-server-port="))
                {
                    if (params.contains("-agent-server-port="))
                    {
                    	coverageLogger.logError(Messages.format("agent.duplicate.param", new Object[] {"-agent-server-port", serverPort}));
                        System.exit(-1);
                    }
                    
                    value = args[ix].substring("-agent-server-port=".length());
                    try
                    {
                        serverPort = Integer.parseInt(value);
                    }
                    catch (NumberFormatException ex)
                    {
                        coverageLogger.logError(Messages.format("agent.non.numeric.param", new Object[] {"-agent-server-port"}) + value);
                        System.exit(-1);
                    }
                    params.add("-agent-server-port=");
                }
                else if (args[ix].startsWith("-line-coverage="))
                {
                    if (params.contains("-line-coverage="))
                    {
                    	coverageLogger.logError(Messages.format("agent.duplicate.param", new Object[] {"-line-coverage", lineCoverage}));
                        System.exit(-1);
                    }
                    
                    value = args[ix].substring("-line-coverage=".length());
                    // parseBoolean gives true only for "true" in any letter case; any other text,
                    // such as "yes", turns line coverage off.
                    lineCoverage = Boolean.parseBoolean(value);
                    params.add("-line-coverage=");
                }
                else if (args[ix].startsWith("-method-coverage="))
                {
                    if (params.contains("-method-coverage="))
                    {
                    	coverageLogger.logError(Messages.format("agent.duplicate.param", new Object[] {"-method-coverage", methodCoverage}));
                        System.exit(-1);
                    }
                    
                    value = args[ix].substring("-method-coverage=".length());
                    methodCoverage = Boolean.parseBoolean(value);
                    params.add("-method-coverage=");
                }
                else
                {
                	// Any argument matching none of the prefixes is reported and ends the process
                	// through printUsage.
                	coverageLogger.logError(Messages.format("agent.server.unknown.param", new Object[] {args[ix]}));
                    printUsage();
                }
            }
        }
    }
    
    /**
     * Initialize coverage agent system.
     */
    private void initialize()
   {
        // Declared outside the try so the finally block can stop it whether or not startup
        // succeeded.
        JMXConnectorServer connectorServer = null;
        
        try
        {
            JMXServiceURL url = new JMXServiceURL("jmxmp", "localhost", serverPort);
            // Binds to the URL's host only, so the agent can be reached from this machine alone.
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, Collections.singletonMap("jmx.remote.server.address.wildcard", "false"), server);
            // The connector is listening before the monitor is registered below.
            connectorServer.start();
            
            ObjectName mbeanName = new ObjectName(":type=CoverageMonitor");
            CoverageMonitor monitor = new CoverageMonitor(coverageLogger);
            
            server.registerMBean(monitor, mbeanName);
            
            // The port and the agent SWF location are set before monitor.initialize, which comes
            // after all setters.
            monitor.setCoveragePortNuber( port );
            // When the monitor rejects the coverage level, the connector is stopped and the
            // process exits; System.exit does not return, so the finally block below does not run
            // on this path.
            if ( !( monitor.setCoverageLevel( lineCoverage, methodCoverage ) ) )
            {
                connectorServer.stop();
                System.exit(-1);
            }
            
            monitor.setCoverageAgentSwfLocation(agentSwf);
            monitor.initialize();

            /*
             *  Wait until shutdown has been requested
             */

            while ( !( monitor.shudownCalled() ) )
            {
                // Blocks the main thread until shudownCalled returns true, checking once per
                // second.
                Thread.sleep(1000);
            }
        }
        catch (Exception ex)
        {
            // Printing in case of error
        	ex.printStackTrace();
        	// The error is printed and also logged as a GenericError; the finally block still runs
        	// afterwards.
        	coverageLogger.log(new GenericError(ex));
        }
        finally
        {
            // Runs after a normal shutdown and after an exception alike, so player configuration
            // is undone in both cases.
            PlayerConfiguration playerConfiguration = new PlayerConfiguration(coverageLogger);
            playerConfiguration.unconfigure();
            
            if (connectorServer != null)
            {
                try
                {
                    connectorServer.stop();
                }
                catch(IOException ioEx)
                {
                	// A failure to stop is logged rather than thrown, so initialize still returns
                	// normally.
                	coverageLogger.log(new GenericError(ioEx));
                }
            }
        }
    }
    
    private void printUsage()
    {
    	// Usage goes through the info channel, then the process exits with -1.
    	this.coverageLogger.logInfo(Messages.get("agent.server.usage"));
        System.exit(-1);
    }
}
