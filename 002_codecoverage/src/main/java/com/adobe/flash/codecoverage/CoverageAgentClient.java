package com.adobe.flash.codecoverage;

import com.adobe.flash.codecoverage.util.Messages;

import java.io.File;
import java.util.HashSet;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Client application to control a code coverage agent server: start and stop
 * coverage, save or export the coverage report, query status or shut it down.
 * <p><b>Properties</b>: 
 * <ul>
 * <li>
 * <code>command</code> Command needed to perform by server, possible values:
 * <code>start</code>, <code>stop</code>, <code>save</code>, <code>export</code>,
 * <code>status</code> and <code>shutdown</code>.
 * </li>
 * <li><code>append-data</code> Used only with <code>start</code> command.
 * If <code>true</code> than server will keep previous coverage data and continue recording,
 * if <code>false</code> than it will reset all data before start.
 * </li>
 * <li><code>report-file</code> Required with <code>save</code> command.
 * File the coverage report is saved to.
 * <li><code>export-summary</code> Required with <code>export</code> command.
 * File the coverage summary is exported to.
 * <li><code>agent-server-port</code> Existing JMXMP server port.
 * </ul>
 */

public class CoverageAgentClient
{
    /* Supported commands */
    private static String START = "start";
    private static String STOP = "stop";
    private static String EXPORT = "export";
    private static String SAVE = "save";
    private static String SHUTDOWN = "shutdown";
    private static String STATUS = "status";
    
    /* Port JMXMP server is running on. Default value is 5555 */
    private int serverPort = 5555;
    
    /* When 'append-data' is set to 'true' than server will keep previous coverage data and continue recording.
     * If 'false' than it will reset all data before start
     */
    private boolean appendData = true;
    
    /* File the coverage report is saved to. */
    private File reportFile;
    /* File the coverage summary is exported to. */
    private File exportFile;
    
    /* Command needed to perform by server */
    private String command;
    
    /**
     * Process command.
     */
    public static void main(String[] args) throws Exception
    {
        // processArgs ends the process through System.exit on any bad argument, so processCommand
        // only runs with a valid command and its required file set.
        CoverageAgentClient client = new CoverageAgentClient();
        client.processArgs(args);
        client.processCommand();        
    }
    
    /**
     * Extract arguments from command string. At most 3 arguments are accepted.
     * Possible format is:
     * <br>
     * <code>command [-append-data=[true|false]] [-report-file=&lt;path&gt;] [-export-summary=&lt;path&gt;] [-agent-server-port=&lt;port&gt;]</code>
     * @param args Arguments
     */
    private void processArgs(String[] args)
    {
        // Every error branch calls printUsage or System.exit, so the JVM stops there and no later
        // checks run.
        if (args.length == 0)
        {
            System.err.println(Messages.get("agent.client.no.command"));
            printUsage();
        }
        else if (args.length > 3)
        {
            System.err.println(Messages.get("agent.client.too.many.command"));
            printUsage();
        }
        else
        {
            command = args[0];
            // A command outside the supported list exits here, which is why processCommand needs
            // no final else branch.
            if (!command.equals(START) && !command.equals(STOP) && !command.equals(SAVE) && !command.equals(EXPORT) && !command.equals(SHUTDOWN) && !command.equals(STATUS))
            {
                System.err.println(Messages.format("agent.client.unexpected.command", new Object[] {command}));
                printUsage();
            }
            
            String value = "";
            // Holds the option prefixes already seen. A repeated option exits and reports the
            // value taken from its first occurrence.
            HashSet<String> params = new HashSet<String>();
            
            for(int ix = 1; ix < args.length; ix++)
            {
                // Options start at index 1 because index 0 is the command. Their order does not
                // matter.
                if (args[ix].startsWith("-report-file="))
                {
                    if (params.contains("-report-file="))
                    {
                        System.err.println(Messages.format("agent.duplicate.param", new Object[] {"-report-file", reportFile.getAbsolutePath()}));
                        System.exit(-1);
                    }
                    value = args[ix].substring("-report-file=".length());
                    reportFile = new File(value);
                    params.add("-report-file=");
                } 
                else if (args[ix].startsWith("-export-summary="))
                {
                    if (params.contains("-export-summary="))
                    {
                        System.err.println(Messages.format("agent.duplicate.param", new Object[] {"-export-summary", exportFile.getAbsolutePath()}));
                        System.exit(-1);
                    }
                    value = args[ix].substring("-export-summary=".length());
                    exportFile = new File(value);
                    params.add("-export-summary=");
                }
                else if (args[ix].startsWith("-agent-server-port="))
                {
                    if (params.contains("-agent-server-port="))
                    {
                        System.err.println(Messages.format("agent.duplicate.param", new Object[] {"-agent-server-port", serverPort}));
                        System.exit(-1);
                    }
                    
                    // A non-numeric port exits. Any int is accepted here, and the connect in
                    // processCommand is what fails on an unusable port.
                    value = args[ix].substring("-agent-server-port=".length());
                    try
                    {
                        serverPort = Integer.parseInt(value);
                    }
                    catch (NumberFormatException ex)
                    {
                        System.err.println(Messages.format("agent.non.numeric.param", new Object[] {"-agent-server-port"}) + value);
                        System.exit(-1);
                    }
                    params.add("-agent-server-port=");
                }
                else if (args[ix].startsWith("-append-data="))
                {
                    if (params.contains("-append-data="))
                    {
                        System.err.println(Messages.format("agent.duplicate.param", new Object[] {"-append-data", appendData}));
                        System.exit(-1);
                    }
                    
                    value = args[ix].substring("-append-data=".length());
                    // Boolean.parseBoolean returns false for any text other than "true" in any
                    // letter case, so a misspelled value turns appending off.
                    appendData = Boolean.parseBoolean(value);
                    params.add("-append-data=");
                }
                else
                {
                    // An unrecognised option reuses the too-many message and exits.
                    System.err.println(Messages.get("agent.client.too.many.command"));
                    printUsage();                    
                }
            }
            
            // Only save and export need a file. The other commands ignore both file options.
            if (command.equals(SAVE) && (reportFile == null))
            {
                System.err.println(Messages.format("agent.client.command.required.param", new Object[] {command, "-report-file"}));
                System.exit(-1);
                return;
            }
            
            if (command.equals(EXPORT) && (exportFile == null))
            {
                System.err.println(Messages.format("agent.client.command.required.param", new Object[] {command, "-export-summary"}));
                System.exit(-1);
                return;
            }
        }
    }
    
    /** Run the requested command against the code coverage agent on server.
     * @throws Exception
     */
    public void processCommand() throws Exception
    {
        // The host is always localhost, so the client must run on the same machine as the server,
        // which binds to localhost only.
        JMXServiceURL url = new JMXServiceURL("jmxmp", "localhost", serverPort);
        JMXConnector jmxc = null;
        String retVal = null;
        
        try
        {
            jmxc = JMXConnectorFactory.connect(url, null);
            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
            
            // This name must match the one the server registers, or every invoke fails with an
            // instance-not-found error.
            ObjectName mbeanName = new ObjectName(":type=CoverageMonitor");
            
            System.out.println(Messages.format("agent.client.invoke", new Object[] {command}));
            
            if (command.equals(START))
            {
                /* Pause for 2 sec before starting coverage */
                try
                {
                    // An interrupt is swallowed here and startCoverage is still invoked.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                }

                // The signature "boolean" names the primitive parameter type, so it must match the
                // MBean operation exactly, not "java.lang.Boolean".
                retVal = (String)mbsc.invoke(mbeanName, "startCoverage", new Object[] {new Boolean(appendData)}, 
                                             new String[] {"boolean"} );
                // A non-null result is a message from the server and is printed instead of the
                // status. A null result counts as success.
                if (retVal != null)
                    System.out.println(retVal);
                else
                    /* Status is OK */
                    printStatus(mbsc, mbeanName);
                
            }
            else if (command.equals(STOP))
            {
                retVal = (String)mbsc.invoke(mbeanName, "stopCoverage", null, null);
                if (retVal != null)
                    System.out.println(retVal);
                else
                    /* Status is OK */
                    printStatus(mbsc, mbeanName);
                
            }
            else if (command.equals(SAVE))
            {
                // The File is serialized and carries its path string as given, so the server
                // process resolves a relative path against its own working directory.
                retVal = (String)mbsc.invoke(mbeanName, "saveReport", new Object[] {reportFile}, 
                                             new String[] {"java.io.File"} );
                if (retVal != null)
                    System.out.println(retVal);
            }
            else if (command.equals(EXPORT))
            {
                retVal = (String)mbsc.invoke(mbeanName, "exportSummary", new Object[] {exportFile}, 
                                             new String[] {"java.io.File"} );
                if (retVal != null)
                    System.out.println(retVal);
            }
            else if (command.equals(STATUS))
            {
                printStatus(mbsc, mbeanName);
            }
            else if (command.equals(SHUTDOWN))
            {
                // The server leaves its wait loop after this, so the connection may drop and the
                // close below may fail.
                mbsc.invoke(mbeanName, "shutdown", null, null);
            }
        }
        catch (Exception ex)
        {
            // Printing in case of error
            ex.printStackTrace(System.out);
        }
        finally 
        {
            // The connector is closed even when an invoke threw.
            if (jmxc != null)
                jmxc.close();            
        }
    }
    
    /**
     * Print status
     * @param mbsc
     * @param mbeanName monitor bean
     * @throws Exception
     */
    private void printStatus(MBeanServerConnection mbsc, ObjectName mbeanName) throws Exception
    {
        // A null status is printed as "null".
        String retVal = (String)mbsc.invoke(mbeanName, "currentStatus", null, null);
        System.out.println(retVal);
    }
    
    private void printUsage()
    {
        System.err.println(Messages.get("agent.client.usage"));
        System.exit(-1);
    }
}
