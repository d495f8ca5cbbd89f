/*
 * Starts an OSGi framework in a temporary directory, installs the code-model bundles and the
 * bundle that registers the code-hinting service, and calls that service by reflection. Each test
 * writes a small ActionScript project with CRLF line ends, loads it, opens files, and compares the
 * service's encoded answers. A proposal is encoded as a letter (a for variables, b for functions,
 * c for types), the decorated display string in brackets, optional marks, then a bar. The last
 * tests use the file cap and a named pipe to reach the "*_2" and "*_1" answers.
 */
package com.adobe.flash.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The code-hinting service as its bundle registers it, in a framework with the code model, called
 * the way the authoring program calls it, on small projects written here.
 */
class RegistrarServiceTest
{
	@TempDir
	Path dir;

	private Framework framework;
	private Object service;
	private String project;

	private static String location(Class<?> c) throws Exception
	{
		// Builds a "reference:" location from the jar or class folder the class was loaded from,
		// so the framework installs the bundle from there.
		return "reference:" + new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI();
	}

	@BeforeEach
	void start() throws Exception
	{
		// Takes the first framework factory on the class path, with its storage under the test
		// directory, cleaned on first init.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", dir.resolve("osgi").toString(), "org.osgi.framework.storage.clean", "onFirstInit"));
		framework.start();
		BundleContext context = framework.getBundleContext();
		// Installed but not started, so its classes are there for the bundles started next to
		// resolve against.
		context.installBundle(location(org.eclipse.core.runtime.IPath.class));
		for (Class<?> c : new Class<?>[] { com.adobe.flexbuilder.codemodel.common.CMFactory.class, IRegistrarService.class })
		{
			Bundle bundle = context.installBundle(location(c));
			bundle.start();
		}
		// all references: the test's own copy of the service type is not the bundle's
		service = context.getService(context.getAllServiceReferences(IRegistrarService.class.getName(), null)[0]);
		project = dir.resolve("project").toString();
		// The workspace and a file cap of 100 are set before any load. The two tests that need a
		// load to fail lower the cap to 0.
		call("initWorkspaceLocation", dir.resolve("workspace").toString());
		call("initFileCap", 100);
	}

	@AfterEach
	void stop() throws Exception
	{
		framework.stop();
		framework.waitForStop(10000);
	}

	private Object call(String name, Object... args) throws Exception
	{
		// Picks the method by name and argument count only, because the service's types come from
		// the bundle's class loader. The overloads with and without a buffer differ in count, so
		// the count selects the right one.
		for (Method method : service.getClass().getMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				return method.invoke(service, args);
		}
		throw new NoSuchMethodException(name);
	}

	/** Writes a source file of the project, with the line ends the authoring program's buffers have. */
	private String write(String file, String text) throws Exception
	{
		Path path = dir.resolve("project/src/" + file);
		Files.createDirectories(path.getParent());
		Files.write(path, text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
		return path.toString();
	}

	private static String buffer(String file) throws Exception
	{
		return new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8);
	}

	/** The offset just after the marker in the file. */
	private static int after(String file, String marker) throws Exception
	{
		String text = buffer(file);
		// The offset counts the CR of each CRLF, as the buffer sent to the service does.
		return text.indexOf(marker) + marker.length();
	}

	private boolean load() throws Exception
	{
		// Registers one source path, written as "src:" and the directory, and forces the load.
		return (Boolean) call("loadProject", project, "src:" + project + "/src", true);
	}

	private String complete(String file, String marker) throws Exception
	{
		// Sends the file's current text as the buffer, with the caret just after the marker, as an
		// explicit request.
		return (String) call("getCompletionProposals", file, buffer(file), after(file, marker), true);
	}

	private String shape() throws Exception
	{
		// Besides color and moveTo, the class has a static const and a private var, which the
		// member tests expect not to be offered after an instance's dot.
		return write("a/Shape.as", "package a\n{\n\tpublic class Shape\n\t{\n\t\tpublic static const ORIGIN:Number = 0;\n"
				+ "\t\tpublic var color:uint;\n\t\tprivate var hidden:int;\n"
				+ "\t\tpublic function moveTo(x:Number, y:Number = 0):void\n\t\t{\n\t\t}\n\t}\n}\n");
	}

	@Test
	void proposesTheMembersOfAVariablesClassAfterADot() throws Exception
	{
		shape();
		String canvas = write("b/Canvas.as", "package b\n{\n\timport a.Shape;\n\n\tpublic class Canvas\n\t{\n"
				+ "\t\tpublic function paint(target:Shape):void\n\t\t{\n\t\t\ttarget.\n\t\t}\n\t}\n}\n");
		assertTrue(load());
		assertTrue((Boolean) call("openFile", canvas));
		assertEquals("a[color : uint]|b[moveTo(x:Number, y:Number=0) : void]|", complete(canvas, "target."));
	}

	@Test
	void lookupsWithoutABufferReadTheOpenFile() throws Exception
	{
		shape();
		String canvas = write("b/Canvas.as", "package b\n{\n\timport a.Shape;\n\n\tpublic class Canvas\n\t{\n"
				+ "\t\tpublic function paint(target:Shape):void\n\t\t{\n\t\t\ttarget.mo\n\t\t}\n\t}\n}\n");
		load();
		call("openFile", canvas);
		// No buffer is passed, so the service must use the text it read at openFile; the prefix mo
		// leaves only moveTo.
		assertEquals("b[moveTo(x:Number, y:Number=0) : void]#2|", call("getCompletionProposals", canvas, after(canvas, "target.mo"), true));
	}

	@Test
	void encodesEachKindOfProposal() throws Exception
	{
		write("a/Drawable.as", "package a\n{\n\tpublic interface Drawable\n\t{\n\t}\n}\n");
		write("a/Drawing.as", "package a\n{\n\tpublic class Drawing\n\t{\n\t}\n}\n");
		String user = write("b/User.as", "package b\n{\n\tpublic class User\n\t{\n\t\tprivate function drawAll(count:int):void\n"
				+ "\t\t{\n\t\t\tvar drawn:int;\n\t\t\tdr\n\t\t\t// dr\n\t\t\ttrace(\"dr\");\n\t\t}\n\t}\n}\n");
		load();
		call("openFile", user);
		// Locals, the class's own methods and the package's types all answer dr. The same letters
		// inside a comment or a string answer the empty string.
		assertEquals("a[drawn : int]#2|b[drawAll(count:int) : void]#2|c[Drawable - a]!#2|c[Drawing - a]#2|",
				complete(user, "\t\t\tdr"));
		assertEquals("", complete(user, "// dr"));
		assertEquals("", complete(user, "(\"dr"));
	}

	@Test
	void ranksCamelCaseMatchesFirst() throws Exception
	{
		String user = write("b/User.as", "package b\n{\n\tpublic class User\n\t{\n\t\tprivate function run():void\n"
				+ "\t\t{\n\t\t\tvar dcValue:int;\n\t\t\tvar drawCount:int;\n\t\t\tdC\n\t\t}\n\t}\n}\n");
		load();
		call("openFile", user);
		// drawCount matches dC by camel case and comes first; dcValue matches only by its letters
		// with case ignored.
		assertEquals("a[drawCount : int]#2|a[dcValue : int]#2|", complete(user, "\t\t\tdC"));
	}

	@Test
	void insertingAFunctionAnswersWithItsSignature() throws Exception
	{
		shape();
		String canvas = write("b/Canvas.as", "package b\n{\n\timport a.Shape;\n\n\tpublic class Canvas\n\t{\n"
				+ "\t\tpublic function paint(target:Shape):void\n\t\t{\n\t\t\ttarget.mo\n\t\t}\n\t}\n}\n");
		load();
		call("openFile", canvas);
		assertEquals("b[moveTo(x:Number, y:Number=0) : void]#2|", complete(canvas, "target.mo"));
		String edited = buffer(canvas).replace("target.mo", "target.moveTo(");
		int caret = edited.indexOf("moveTo(") + "moveTo(".length();
		// Index 0 with the caret after the inserted parenthesis answers the function's signature.
		assertEquals("moveTo(x:Number, y:Number=0) : void|", call("proposalInserted", canvas, edited, caret, 0));
	}

	@Test
	void autoImportAddsTheImportOfAClassOfAnotherPackage() throws Exception
	{
		shape();
		String canvas = write("b/Canvas.as", "package b\n{\n\timport a.Other;\n\n\tpublic class Canvas\n\t{\n\t\tprivate var s:Sha\n\t}\n}\n");
		load();
		call("openFile", canvas);
		assertEquals("c[Shape - a]#3|", complete(canvas, "s:Sha"));
		// The answer is the offset just past the existing import line, a bar, then the text to
		// insert there: a tab-indented import ending in CRLF.
		assertEquals(after(canvas, "import a.Other;\r\n") + "|\timport a.Shape;\r\n",
				call("getAutoImportProposal", canvas, buffer(canvas), after(canvas, "s:Sha"), 0));
	}

	@Test
	void placesTheImportAndLeavesOutWhatIsVisibleAlready() throws Exception
	{
		shape();
		String none = write("b/Bare.as", "package b\n{\n\tpublic class Bare\n\t{\n\t\tprivate var s:Sha\n\t}\n}\n");
		String wildcard = write("b/Wild.as", "package b\n{\n\timport a.*;\n\tpublic class Wild\n\t{\n\t\tprivate var s:Sha\n\t}\n}\n");
		String same = write("a/Same.as", "package a\n{\n\tpublic class Same\n\t{\n\t\tprivate var s:Sha\n\t}\n}\n");
		write("a/Circle.as", "package a\n{\n\tpublic class Circle extends Shape\n\t{\n\t}\n}\n");
		String member = write("b/Member.as", "package b\n{\n\timport a.Circle;\n\tpublic class Member\n\t{\n"
				+ "\t\tpublic function f(c:Circle):void\n\t\t{\n\t\t\tc.co\n\t\t}\n\t}\n}\n");
		load();
		// Only the bare file needs the import, placed after the package's opening brace with a
		// blank line after it. The wildcard import, the same package, and a member reached through
		// a subclass all answer empty.
		String[] expected = { after(none, "{\r\n") + "|\timport a.Shape;\r\n\r\n", "", "", "" };
		String[] files = { none, wildcard, same, member };
		String[] typed = { "s:Sha", "s:Sha", "s:Sha", "c.co" };
		for (int i = 0; i < files.length; i++)
		{
			call("openFile", files[i]);
			// Loose on purpose: only the import answer is under test here, so any kind letter and
			// mark digit pass.
			assertTrue(complete(files[i], typed[i]).matches("[ac]\\[(Shape - a|color : uint)\\]#\\d\\|"));
			assertEquals(expected[i], call("getAutoImportProposal", files[i], buffer(files[i]), after(files[i], typed[i]), 0));
		}
	}

	@Test
	void contextInformationIsTheFunctionWhoseCallHoldsTheOffset() throws Exception
	{
		shape();
		String canvas = write("b/Canvas.as", "package b\n{\n\timport a.Shape;\n\n\tpublic class Canvas\n\t{\n"
				+ "\t\tpublic function paint(target:Shape):void\n\t\t{\n\t\t\ttarget.moveTo(1, size(\"(\")\n\t\t}\n"
				+ "\t\tprivate function size(name:String):Number\n\t\t{\n\t\t\treturn 0;\n\t\t}\n\t}\n}\n");
		load();
		call("openFile", canvas);
		String text = buffer(canvas);
		assertEquals("moveTo(x:Number, y:Number=0) : void|", call("getContextInformation", canvas, text, after(canvas, "moveTo(1, "), true));
		assertEquals("size(name:String) : Number|", call("getContextInformation", canvas, text, after(canvas, "size(\"(\""), true));
		// The string holding "(" does not count as a call. Once size's call closes, the enclosing
		// call is moveTo again.
		assertEquals("moveTo(x:Number, y:Number=0) : void|", call("getContextInformation", canvas, text, after(canvas, "size(\"(\")"), true));
	}

	@Test
	void weighsBracesOutsideStringsAndComments() throws Exception
	{
		assertTrue((Boolean) call("areBracesBalancedOrOverbalanced", "class A { function f() { } }"));
		// Extra closing braces count as balanced. Braces in a line comment or a string are not
		// weighed, so the last two inputs stay unbalanced.
		assertTrue((Boolean) call("areBracesBalancedOrOverbalanced", "class A { } }"));
		assertFalse((Boolean) call("areBracesBalancedOrOverbalanced", "class A { function f() { // }\n }"));
		assertFalse((Boolean) call("areBracesBalancedOrOverbalanced", "class A { var s = \"}\";"));
	}

	@Test
	void diskFileChangedReadsTheFileAgain() throws Exception
	{
		String shape = shape();
		String canvas = write("b/Canvas.as", "package b\n{\n\timport a.Shape;\n\n\tpublic class Canvas\n\t{\n"
				+ "\t\tpublic function paint(target:Shape):void\n\t\t{\n\t\t\ttarget.\n\t\t}\n\t}\n}\n");
		load();
		call("openFile", canvas);
		// The rename happens behind the service, which sees it only after diskFileChanged.
		Files.write(Path.of(shape), buffer(shape).replace("color", "tint").getBytes(StandardCharsets.UTF_8));
		assertTrue((Boolean) call("diskFileChanged", shape));
		assertEquals("a[tint : uint]|b[moveTo(x:Number, y:Number=0) : void]|", complete(canvas, "target."));
	}

	@Test
	void closedFilesAndUnloadedProjectsAnswerNoMore() throws Exception
	{
		String shape = shape();
		load();
		call("openFile", shape);
		assertEquals("c[Shape - a]#2|", complete(shape, "class Sh"));
		assertTrue((Boolean) call("closeFile", shape));
		assertEquals("", complete(shape, "class Sh"));
		assertTrue((Boolean) call("unloadProject", project));
		assertFalse((Boolean) call("isProjectRegistered", project));
	}

	@Test
	void aFileOfNoRegisteredProjectIsNotOpened() throws Exception
	{
		shape();
		load();
		Path other = dir.resolve("elsewhere/Other.as");
		Files.createDirectories(other.getParent());
		// The file lies outside every registered project, so openFile refuses it and its lookups
		// answer empty.
		Files.write(other, "package\r\n{\r\n\tpublic class Other extends Sh\r\n".getBytes(StandardCharsets.UTF_8));
		assertFalse((Boolean) call("openFile", other.toString()));
		assertEquals("", complete(other.toString(), "extends Sh"));
	}

	private String completeWhenLoaded(String file, String marker) throws Exception
	{
		// Retries up to 100 times, 50 ms apart, while the answer is "*_1", and returns the first
		// other answer or the last "*_1".
		String answer = "*_1";
		for (int i = 0; i < 100 && answer.equals("*_1"); i++, Thread.sleep(50))
			answer = complete(file, marker);
		return answer;
	}

	@Test
	void aProjectOverTheFileCapAnswersStarTwo() throws Exception
	{
		String shape = shape();
		call("initFileCap", 0);
		assertFalse(load());
		call("openFile", shape);
		assertEquals("*_2", complete(shape, "class Sh"));
	}

	@Test
	void aProjectThatFailsToReloadAnswersStarTwo() throws Exception
	{
		String shape = shape();
		assertTrue(load());
		call("openFile", shape);
		call("initFileCap", 0);
		// The project path spelled with a trailing "." must still find the registered project. The
		// reload, with the cap at 0, finishes later, which is why completeWhenLoaded polls.
		String spelled = dir.resolve("project/.").toString();
		assertTrue((Boolean) call("projectChanged", spelled, "src:" + project + "/src;lib:" + project + "/lib"));
		assertEquals("*_2", completeWhenLoaded(shape, "class Sh"));
	}

	/** Starts a load in the background that waits on a source file until finishLoad writes it. */
	private File startSlowLoad() throws Exception
	{
		// A named pipe made with mkfifo serves as a source file: reading it blocks until
		// finishLoad writes, which holds the load open.
		File pipe = dir.resolve("project/src/a/Slow.as").toFile();
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		assertTrue((Boolean) call("loadProject", project, "src:" + project + "/src", false));
		return pipe;
	}

	private static void finishLoad(File pipe) throws Exception
	{
		// Opening the pipe for writing waits for the loader to open it for reading; closing it
		// ends the file and lets the load finish.
		try (FileOutputStream out = new FileOutputStream(pipe))
		{
			out.write("package a { public class Slow { } }".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	void answersStarOneWhileTheProjectLoads() throws Exception
	{
		String shape = shape();
		File pipe = startSlowLoad();
		assertFalse((Boolean) call("openFile", shape));
		assertEquals("*_1", complete(shape, "class Sh"));
		finishLoad(pipe);
		// the loading flag clears just before the queued openFile runs
		String answer = "*_1";
		// Empty answers are retried as well, since they come in that gap.
		for (int i = 0; i < 100 && (answer.equals("*_1") || answer.isEmpty()); i++, Thread.sleep(50))
			answer = complete(shape, "class Sh");
		assertEquals("c[Shape - a]#2|", answer);
	}

	@Test
	void aProjectDeletedWhileItLoadsIsUnregisteredOnceLoaded() throws Exception
	{
		String shape = shape();
		File pipe = startSlowLoad();
		// deleteProject answers false while the project loads; the polling below waits for the
		// project to be dropped once the load completes.
		assertFalse((Boolean) call("deleteProject", project));
		finishLoad(pipe);
		completeWhenLoaded(shape, "class Sh");
		boolean registered = true;
		for (int i = 0; i < 100 && registered; i++, Thread.sleep(50))
			registered = (Boolean) call("isProjectRegistered", project);
		assertFalse(registered);
	}
}
