/*
 * Starts an OSGi framework found through the service loader, with new temporary storage that is
 * cleaned on first init. It installs the Stax2 API, Woodstox and this module's bundle, then starts
 * only this module's bundle. The test then checks that this bundle registered Stax2 input and
 * output factory providers. The factories those providers create must write an element and read it
 * back.
 */
package com.adobe.flash.codemodel.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ActivatorTest {

    private static String location(Class<?> c) throws Exception {
        // The folder or jar the class was loaded from, as a reference: location, so the framework
        // uses the bundle where it lies.
        return "reference:" + new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI();
    }

    /** The factory of the provider service that bundle registered, called as a framework client would. */
    private static Object factory(BundleContext context, Bundle bundle, String provider, String create) throws Exception {
        ServiceReference<?> ref = context.getServiceReference("org.codehaus.stax2.osgi." + provider);
        // Woodstox's bundle is installed but never started, so the service found must be the one
        // this bundle registered.
        assertEquals(bundle, ref.getBundle());
        Object service = context.getService(ref);
        // The create method is looked up on the service's own class and called with no arguments.
        return service.getClass().getMethod(create).invoke(service);
    }

    @Test
    void registersStaxFactoriesThatParseAndWrite() throws Exception {
        File storage = Files.createTempDirectory("osgi").toFile();
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of("org.osgi.framework.storage", storage.getPath(),
                        "org.osgi.framework.storage.clean", "onFirstInit"));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            // The Stax2 API and Woodstox bundles are installed first, so they are present when the
            // bundle under test resolves.
            context.installBundle(location(org.codehaus.stax2.XMLStreamReader2.class));
            context.installBundle(location(com.ctc.wstx.osgi.WstxBundleActivator.class));
            Bundle bundle = context.installBundle(location(Activator.class));
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());

            XMLInputFactory in = (XMLInputFactory) factory(context, bundle, "Stax2InputFactoryProvider", "createInputFactory");
            XMLOutputFactory out = (XMLOutputFactory) factory(context, bundle, "Stax2OutputFactoryProvider", "createOutputFactory");

            StringWriter text = new StringWriter();
            XMLStreamWriter writer = out.createXMLStreamWriter(text);
            writer.writeStartElement("project");
            writer.writeAttribute("name", "demo");
            writer.writeEndElement();
            writer.close();

            XMLStreamReader reader = in.createXMLStreamReader(new StringReader(text.toString()));
            assertTrue(reader.nextTag() == XMLStreamReader.START_ELEMENT);
            assertEquals("project", reader.getLocalName());
            assertEquals("demo", reader.getAttributeValue(null, "name"));
        } finally {
            framework.stop();
            // Waits up to 10 s for the framework to finish stopping.
            framework.waitForStop(10000);
        }
    }
}
