package workbench;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.flash.codecoverage.util.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import player.Player;

/**
 * The assembled workbench, started with run.sh under xvfb-run as the README says: the coverage
 * MonitorView opens in it and shows the status of a session that the player stand-in plays.
 */
class MonitorViewTest {
    private static final String STATUS = "com.adobe.flash.codecoverage.ui.MonitorView.status.";

    @Test
    void monitorViewShowsTheStatusOfAPlayersSession(@TempDir Path tmp) throws Exception {
        Path eclipse = tmp.resolve("eclipse");
        // The copy keeps the probe and the config.ini edit out of target/eclipse; the relative
        // paths here assume the workbench module as working directory.
        assertTrue(new ProcessBuilder("cp", "-r", "target/eclipse", eclipse.toString()).start().waitFor() == 0);
        addProbe(eclipse);
        Path status = tmp.resolve("status.txt");
        Path workspace = tmp.resolve("ws");
        ProcessBuilder start = new ProcessBuilder("xvfb-run", "-a", "-s", "-screen 0 1400x1000x24",
                eclipse.resolve("run.sh").toString(), "-data", workspace.toString(), "-consoleLog");
        // user.home points into the temp directory to keep the real home out of the run, and
        // probe.status tells the probe which file to append to.
        start.environment().put("JAVA_OPTS", "-Duser.home=" + tmp + " -Dprobe.status=" + status);
        start.redirectErrorStream(true).redirectOutput(tmp.resolve("console.txt").toFile());
        Process workbench = start.start();
        try {
            awaitStatus(status, Messages.get(STATUS + "2"), 60);
            Player.main(new String[] {"coverage", "../stubs/player/examples/coverage.txt", "-port=9900"});
            awaitStatus(status, Messages.get(STATUS + "4"), 30);
            // The workbench writes .metadata/.log under the workspace when it logs an error, so
            // its absence means none were logged.
            assertFalse(Files.exists(workspace.resolve(".metadata/.log")), "errors in the workbench log");
        } finally {
            // Children go first, since xvfb-run starts the X server and the script as its own
            // child processes, which killing only the top process would leave running.
            workbench.descendants().forEach(ProcessHandle::destroyForcibly);
            workbench.destroyForcibly().waitFor();
        }
    }

    /** Packs the probe from the test classes into a bundle and installs it with the others. */
    private static void addProbe(Path eclipse) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.putValue("Manifest-Version", "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        // singleton:=true is required of a bundle that contributes extensions, as this plugin.xml
        // does.
        main.putValue("Bundle-SymbolicName", "workbench.probe;singleton:=true");
        main.putValue("Bundle-Version", "1.0.0");
        main.putValue("Require-Bundle", "org.eclipse.ui,org.eclipse.e4.ui.model.workbench");
        Path classes = Path.of("target/test-classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(eclipse.resolve("plugins/probe.jar")), manifest);
             var files = Files.walk(classes.resolve("workbench/probe"))) {
            jar.putNextEntry(new JarEntry("plugin.xml"));
            // Registers StatusProbe at the startup extension point, so the workbench calls its
            // earlyStartup once it is up.
            jar.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><?eclipse version=\"3.4\"?><plugin>"
                    + "<extension point=\"org.eclipse.ui.startup\"><startup class=\"workbench.probe.StatusProbe\"/></extension>"
                    + "</plugin>").getBytes());
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                jar.write(Files.readAllBytes(file));
            }
        }
        Path config = eclipse.resolve("configuration/config.ini");
        // Prepends the probe to osgi.bundles; if config.ini lacks that text the replace changes
        // nothing and the probe never loads.
        Files.writeString(config, Files.readString(config).replace("osgi.bundles=", "osgi.bundles=reference:file:probe.jar,"));
    }

    private static void awaitStatus(Path status, String expected, int seconds) throws Exception {
        // Polls every 100 ms, seconds times ten tries: 60 seconds gives 600 checks. The expected
        // text must equal a whole line of the file.
        for (int i = 0; i < seconds * 10; i++) {
            if (Files.exists(status) && Files.readAllLines(status).contains(expected)) {
                return;
            }
            Thread.sleep(100);
        }
        List<String> shown = Files.exists(status) ? Files.readAllLines(status) : List.of();
        throw new AssertionError("the view never showed '" + expected + "', only " + shown);
    }
}
