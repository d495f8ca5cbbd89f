/*
 * Builds a throwaway copy of the assembled workbench in a temporary folder under target, packs the
 * probe into it as a fragment of the profiler plug-in, and prepares the application folder, its
 * SWF and a shell script that starts the player. It then runs the workbench under xvfb-run until
 * the probe's output file contains "done", or for at most ten minutes, and kills the workbench and
 * every process it started. The result lines are read once into a map in the @BeforeAll step, and
 * each test only looks up the lines of its own jobs.
 */
package profilerui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import player.Player;

/**
 * The profiler plug-in's jobs in the assembled workbench, started with run.sh under xvfb-run as the
 * README says. The probe (com.adobe.flash.profiler.ui.Probe, packed here as a fragment of the
 * plug-in) drives the plug-in's own views, actions and dialogs and writes one line a job; the
 * player stand-in, launched by the Monitor through the player preference, is the profiled
 * application.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProfilerWorkbenchTest {
    private final Map<String, String> results = new HashMap<String, String>();

    @BeforeAll
    void runTheProbeInTheWorkbench() throws Exception {
        // Everything this run writes goes into one fresh folder under target. That folder holds
        // the workbench copy, the application, the player script and log, the workspace, the user
        // home and the probe's output.
        Path tmp = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "workbench");
        Path eclipse = tmp.resolve("eclipse");
        // The relative source paths assume the working directory is this module's folder. An exit
        // code other than 0 from cp stops the whole class here.
        assertEquals(0, new ProcessBuilder("cp", "-r", "../../workbench/target/eclipse", eclipse.toString()).start().waitFor());
        addProbe(eclipse);

        // the application: the example sources, its description and its debug SWF
        Path app = Files.createDirectories(tmp.resolve("app/bin")).getParent();
        // The application's sources are copied next to bin, and the probe later opens them as the
        // workspace project "app".
        assertEquals(0, new ProcessBuilder("cp", "-r", "../../stubs/player/examples/src", app.toString()).start().waitFor());
        Path description = app.resolve("app.txt");
        // Every occurrence of APP in the template description becomes this run's application
        // folder, so that the paths in the SWF match this folder.
        Files.writeString(description, Files.readString(Path.of("target/test-classes/app.txt")).replace("APP", app.toString()));
        Player.main(new String[] {"swf", description.toString(), "-swf=" + app.resolve("bin/Main.swf")});
        // Binding port 0 lets the system pick a free port, and closing the socket frees it again.
        // The same number goes to the player script and, through probe.port, to the plug-in's port
        // preference.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path script = tmp.resolve("player.sh"); // the standalone player the Monitor launches
        // The player runs in its profiler mode against the description and connects to the chosen
        // port. Its output goes to player.txt so that a failed connection can be read afterwards.
        Files.writeString(script, "#!/bin/sh\nexec java -jar " + Path.of("../../stubs/player/target/player.jar").toAbsolutePath()
                + " profiler " + description + " -port=" + port + " > " + tmp.resolve("player.txt") + " 2>&1\n");
        assertTrue(script.toFile().setExecutable(true));

        Path out = tmp.resolve("probe.txt");
        // With -a, xvfb-run picks a free display number, so parallel runs do not collide.
        // -perspective opens the profiling perspective that the probe's views job checks for.
        ProcessBuilder start = new ProcessBuilder("xvfb-run", "-a", "-s", "-screen 0 1400x1000x24", eclipse.resolve("run.sh").toString(),
                "-data", tmp.resolve("ws").toString(), "-consoleLog", "-perspective", "com.adobe.flash.profiler.ui.ProfilingPerspective");
        // These are the system properties the probe reads. Pointing user.home at the temporary
        // folder keeps the run from reading or writing the real home folder.
        start.environment().put("JAVA_OPTS", "-Duser.home=" + tmp + " -Dprobe.out=" + out + " -Dprobe.app=" + app
                + " -Dprobe.player=" + script + " -Dprobe.port=" + port);
        start.redirectErrorStream(true).redirectOutput(tmp.resolve("console.txt").toFile());
        Process workbench = start.start();
        try {
            // 6000 polls of 100 ms give the probe ten minutes to write "done". The file is checked
            // for existence first because the probe creates it only with its first line.
            for (int i = 0; i < 6000 && !(Files.exists(out) && Files.readString(out).contains("done")); i++) {
                Thread.sleep(100);
            }
        } finally {
            // The descendants are killed first, and these include the player and the JVM under
            // xvfb-run. Killing only the direct process could leave them running after a timeout.
            workbench.descendants().forEach(ProcessHandle::destroyForcibly);
            workbench.destroyForcibly().waitFor();
        }
        // Without an output file there are no results, and every test then fails with "never ran".
        for (String line : Files.exists(out) ? Files.readAllLines(out) : List.<String>of()) {
            // The key is the text before the first space, which is the job name. The value keeps
            // the whole line, so a failure shows its reason.
            results.put(line.split(" ", 2)[0], line);
        }
    }

    /** Packs the probe from the test classes into a fragment of the plug-in and installs it with the others. */
    private static void addProbe(Path eclipse) throws Exception {
        // As a fragment hosted by the profiler plug-in, the probe classes load with the plug-in's
        // classes. This lets them use members of the com.adobe.flash.profiler.ui package that are
        // not public. The e4 model bundle is required for MPart, which the probe uses to reach
        // each view's widget.
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.putValue("Manifest-Version", "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "com.adobe.flash.profiler.probe;singleton:=true");
        main.putValue("Bundle-Version", "1.0.0");
        main.putValue("Fragment-Host", "com.adobe.flash.profiler");
        main.putValue("Require-Bundle", "org.eclipse.e4.ui.model.workbench");
        Path classes = Path.of("target/test-classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(eclipse.resolve("plugins/probe.jar")), manifest);
             var files = Files.walk(classes.resolve("com"))) {
            // fragment.xml registers Probe at the workbench's startup extension point. This is
            // what makes the workbench call earlyStartup.
            jar.putNextEntry(new JarEntry("fragment.xml"));
            jar.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><?eclipse version=\"3.4\"?><fragment>"
                    + "<extension point=\"org.eclipse.ui.startup\"><startup class=\"com.adobe.flash.profiler.ui.Probe\"/></extension>"
                    + "</fragment>").getBytes());
            // Only the classes under com are packed, that is the probe and its helpers. The
            // classes of this test and of the player stay out of the workbench.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                jar.write(Files.readAllBytes(file));
            }
        }
        Path config = eclipse.resolve("configuration/config.ini");
        // Putting probe.jar at the front of osgi.bundles makes the framework install the fragment
        // together with the other bundles at startup.
        Files.writeString(config, Files.readString(config).replace("osgi.bundles=", "osgi.bundles=reference:file:probe.jar,"));
    }

    private void assertJob(String job) {
        // A job with no line fails as "<job> never ran". A job that wrote FAIL shows its recorded
        // reason in the assertion message.
        assertEquals(job + " ok", results.getOrDefault(job, job + " never ran"));
    }

    @Test
    void theProfilingPerspectiveItsMonitorsAndThePreferencePagesOpen() {
        assertJob("views");
        assertJob("preferences");
    }

    @Test
    void launchOpenAndProfileAreRefusedAtTheLicenceGate() {
        assertJob("gate");
    }

    @Test
    void theMonitorTakesThePlayersConnectionWithTheAgentDialogsOptions() {
        assertJob("launch");
    }

    @Test
    void liveObjectsShowTheApplicationsObjects() {
        assertJob("liveObjects");
    }

    @Test
    void theMemoryGraphDrawsTheApplicationsMemory() {
        assertJob("memoryGraph");
    }

    @Test
    void aMemorySnapshotListsTheObjectsLiveAtIt() {
        assertJob("memorySnapshot");
    }

    @Test
    void loiteringObjectsAreThoseMadeBetweenTwoSnapshots() {
        assertJob("loiteringObjects");
    }

    @Test
    void objectReferencesShowWhatHoldsAnObject() {
        assertJob("objectReferences");
    }

    @Test
    void anAllocationTraceNamesTheAllocatingMethods() {
        assertJob("allocationTrace");
    }

    @Test
    void objectStatisticsShowWhatAMethodAllocated() {
        assertJob("objectStats");
    }

    @Test
    void aPerformanceProfileListsTheSampledMethods() {
        assertJob("performanceProfile");
    }

    @Test
    void methodStatisticsShowTheCallers() {
        assertJob("methodStatistics");
    }

    @Test
    void aDefinitionFilterHidesAPackage() {
        assertJob("filter");
    }

    @Test
    void aRefreshedTableRowWithoutDataKeepsNoneOfTheRowBefore() {
        assertJob("tableRows");
    }

    @Test
    void openSourceShowsTheClassInTheTextEditor() {
        assertJob("openSource");
    }

    @Test
    void suspendResumeGcAndTerminateReachThePlayer() {
        assertJob("control");
    }

    @Test
    void aSavedSessionLoadsWithItsSnapshots() {
        assertJob("saveAndLoad");
    }
}
