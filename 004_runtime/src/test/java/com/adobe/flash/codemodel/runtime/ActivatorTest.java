/*
 * Starts an OSGi framework with new temporary storage and installs this module's bundle from the
 * folder or jar its Activator was loaded from. The bundle must start to ACTIVE and stop back to
 * RESOLVED, which it reaches only if its activator's start and stop calls return without an
 * exception.
 */
package com.adobe.flash.codemodel.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ActivatorTest {

    @Test
    void startsAndStopsCleanly() throws Exception {
        File storage = Files.createTempDirectory("osgi").toFile();
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of("org.osgi.framework.storage", storage.getPath(),
                        "org.osgi.framework.storage.clean", "onFirstInit"));
        framework.start();
        try {
            File classes = new File(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Bundle bundle = framework.getBundleContext().installBundle("reference:" + classes.toURI());
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());
            bundle.stop();
            // A stopped bundle stays resolved; it is not uninstalled.
            assertEquals(Bundle.RESOLVED, bundle.getState());
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
