/*
 * Stand-in for the authoring program that loads the project's bundles. That program embeds an
 * OSGi framework and can't be had; this main does its part and no more: it starts an Equinox
 * framework, installs and starts the bundles found beside its jar (target/bundles), prints each
 * bundle's state and the StAX factory services with the bundle that registered them, and stops.
 */
package authoringhost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class AuthoringHost {

    /** The project's bundles, started in this order after the libraries. */
    static final List<String> START_ORDER = List.of(
            "com.adobe.flash.codemodel.osgi",
            "com.adobe.flash.codemodel.runtime",
            "com.adobe.flexbuilder.codemodel",
            "com.adobe.flash");

    static final String[] STAX_SERVICES = {
            "org.codehaus.stax2.osgi.Stax2InputFactoryProvider",
            "org.codehaus.stax2.osgi.Stax2OutputFactoryProvider",
            "org.codehaus.stax2.osgi.Stax2ValidationSchemaFactoryProvider" };

    public static void main(String[] args) throws Exception {
        File home = new File(AuthoringHost.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile();
        Framework framework = start(new File(home, "bundles"));
        try {
            BundleContext context = framework.getBundleContext();
            for (Bundle bundle : context.getBundles()) {
                System.out.println("bundle " + bundle.getSymbolicName() + " " + state(bundle.getState()));
            }
            for (String service : STAX_SERVICES) {
                ServiceReference<?>[] refs = context.getServiceReferences(service, null);
                for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                    System.out.println("service " + service + " registered by " + ref.getBundle().getSymbolicName());
                }
            }
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /** Starts a framework with its storage in a temporary folder, then every bundle in dir. */
    static Framework start(File dir) throws Exception {
        File storage = Files.createTempDirectory("authoring-host").toFile();
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of("org.osgi.framework.storage", storage.getPath(),
                        "org.osgi.framework.storage.clean", "onFirstInit"));
        framework.start();
        BundleContext context = framework.getBundleContext();
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        List<Bundle> own = new ArrayList<>();
        List<Bundle> libraries = new ArrayList<>();
        for (File jar : jars) {
            Bundle bundle = context.installBundle(jar.toURI().toString());
            (START_ORDER.contains(bundle.getSymbolicName()) ? own : libraries).add(bundle);
        }
        own.sort((a, b) -> START_ORDER.indexOf(a.getSymbolicName()) - START_ORDER.indexOf(b.getSymbolicName()));
        libraries.addAll(own);
        for (Bundle bundle : libraries) {
            if (bundle.getHeaders().get("Fragment-Host") == null) {
                bundle.start();
            }
        }
        return framework;
    }

    static String state(int state) {
        switch (state) {
        case Bundle.ACTIVE: return "ACTIVE";
        case Bundle.RESOLVED: return "RESOLVED";
        case Bundle.INSTALLED: return "INSTALLED";
        case Bundle.STARTING: return "STARTING";
        case Bundle.STOPPING: return "STOPPING";
        default: return "UNINSTALLED";
        }
    }
}
