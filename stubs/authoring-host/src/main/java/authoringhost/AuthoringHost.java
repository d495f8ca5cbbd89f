/*
 * Stand-in for the authoring program that loads the project's bundles. That program embeds an
 * OSGi framework and can't be had; this main does its part and no more: it starts an Equinox
 * framework, installs and starts the bundles found beside its jar (target/bundles), and stops it
 * at the end. Without arguments it prints each bundle's state and the StAX factory services with
 * the bundle that registered them. Given a project folder, a file and an offset, it calls the
 * code-hinting service as the program does while the file is edited, and prints each answer.
 */
package authoringhost;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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
            if (args.length >= 3) {
                hint(context.getService(context.getServiceReference("com.adobe.flash.services.IRegistrarService")), args);
                return;
            }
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

    /**
     * Loads the project (its "src" folder, or the folder itself, as the source path), opens the
     * file, asks for the completions at the offset, inserts proposal number index (default 0) as
     * the editor does, and asks what follows. Then it adds a class file beside the file, named for
     * the typed prefix, and waits for the directory watcher to have it read; it removes it again
     * at the end. The file cap is the system property filecap (default 1000).
     */
    static void hint(Object service, String[] args) throws Exception {
        File project = new File(args[0]).getAbsoluteFile();
        File src = new File(project, "src").isDirectory() ? new File(project, "src") : project;
        String file = new File(args[1]).getAbsolutePath();
        int offset = Integer.parseInt(args[2]);
        int index = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        String buffer = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        System.out.println("editing " + file + " at " + offset + ": "
                + show(buffer.substring(Math.max(buffer.lastIndexOf('\n', offset - 1) + 1, 0), offset)) + "|");

        call(service, "initWorkspaceLocation", Files.createTempDirectory("authoring-workspace").toString());
        call(service, "initFileCap", Integer.getInteger("filecap", 1000));
        call(service, "loadProject", project.getPath(), "src:" + src.getPath(), true);
        call(service, "isProjectRegistered", project.getPath());
        boolean open = (Boolean)call(service, "openFile", file);
        String proposals = (String)call(service, "getCompletionProposals", file, buffer, offset, true);

        // the editor inserts the chosen proposal's name, "(" or "()" for a function, less what was typed
        String[] entries = proposals.split("\\|");
        String inserted = "";
        if (index < entries.length && entries[index].indexOf('[') > 0) {
            String entry = entries[index];
            String display = entry.substring(entry.indexOf('[') + 1, entry.lastIndexOf(']'));
            String name = display.split("[ (]")[0];
            String typed = entry.matches(".*#\\d+$") ? entry.substring(entry.lastIndexOf('#') + 1) : "0";
            inserted = (name + (display.contains("()") ? "()" : display.contains("(") ? "(" : "")).substring(Integer.parseInt(typed));
        }
        String edited = buffer.substring(0, offset) + inserted + buffer.substring(offset);
        int caret = offset + inserted.length();
        System.out.println("inserted \"" + inserted + "\"");
        call(service, "proposalInserted", file, edited, caret, index);
        call(service, "getAutoImportProposal", file, edited, caret, index);
        call(service, "getContextInformation", file, edited, caret, true);
        call(service, "areBracesBalancedOrOverbalanced", edited);

        if (open) {
            int start = offset;
            while (start > 0 && Character.isJavaIdentifierPart(buffer.charAt(start - 1)))
                start--;
            String typed = buffer.substring(start, offset);
            String name = (typed.isEmpty() ? "A" : Character.toUpperCase(typed.charAt(0)) + typed.substring(1)) + "Added";
            File added = new File(new File(file).getParentFile(), name + ".as");
            String pkg = (String)call(service, "getCompletionProposals", file, buffer, offset, true);
            try {
                Files.write(added.toPath(), ("package " + packageOf(buffer) + "\r\n{\r\n\tpublic class " + name
                        + "\r\n\t{\r\n\t}\r\n}\r\n").getBytes(StandardCharsets.UTF_8));
                System.out.println("added " + added);
                waitForWatcher(service, file, buffer, offset, pkg);
                call(service, "diskFileChanged", added.getPath());
            } finally {
                added.delete();
            }
            System.out.println("removed " + added);
            waitForWatcher(service, file, buffer, offset, (String)call(service, "getCompletionProposals", file, buffer, offset, true));
        }
        call(service, "closeFile", file);
        call(service, "unloadProject", project.getPath());
    }

    /** Asks for the completions again each second until they differ from before, at most 15 times. */
    static void waitForWatcher(Object service, String file, String buffer, int offset, String before) throws Exception {
        for (int second = 1; second <= 15; second++) {
            Thread.sleep(1000);
            Method method = method(service, "getCompletionProposals", 4);
            String now = (String)method.invoke(service, file, buffer, offset, true);
            if (!now.equals(before) || second == 15) {
                System.out.println("after the directory watcher's poll (" + second + " s): getCompletionProposals -> " + show(now));
                return;
            }
        }
    }

    static String packageOf(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package\\s+([\\w.]*)").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /** Calls the service's method of that name and number of arguments, and prints the answer. */
    static Object call(Object service, String name, Object... args) throws Exception {
        Method method = method(service, name, args.length);
        Object result = method.invoke(service, args);
        System.out.println(name + (method.getReturnType() == void.class ? "" : " -> " + (result instanceof String ? show((String)result) : result)));
        return result;
    }

    static Method method(Object service, String name, int arguments) throws NoSuchMethodException {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments)
                return method;
        }
        throw new NoSuchMethodException(name);
    }

    /** The text with its line breaks and tabs made visible. */
    static String show(String text) {
        return "\"" + text.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"";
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
