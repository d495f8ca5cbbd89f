/*
 * Part of the stand-in for the player runtime: the application it plays, read from the text
 * description that Player.java documents.
 */
package player;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the whole application from a text file: its classes, their methods with source lines, and
 * a scripted list of traces, calls, allocations and samples. A real player learns these only by
 * loading the SWF and running it, so everything the agents send here is fixed in advance by this
 * description.
 */
final class Description {

    record Method(String kind, String name, int[] lines) {
    }

    record Frame(String name, int line) {
    }

    /** A statement of the run: its words (verb first), its time in microseconds and its stack. */
    record Step(String[] words, long time, List<Frame> stack) {
        String verb() {
            return words[0];
        }
    }

    record Member(String name, int type, int ref, String value) {
    }

    static final class Clazz {
        final String pkg, name, superPkg, superName, file;
        final List<Method> methods = new ArrayList<Method>();

        Clazz(String dotted, String sourceFile, String superclass, String root) {
            pkg = dotted.contains(".") ? dotted.substring(0, dotted.lastIndexOf('.')) : "";
            name = dotted.substring(dotted.lastIndexOf('.') + 1);
            superPkg = superclass.contains(".") ? superclass.substring(0, superclass.lastIndexOf('.')) : "";
            superName = superclass.substring(superclass.lastIndexOf('.') + 1);
            file = root + ";" + pkg.replace('.', File.separatorChar) + ";" + sourceFile;
        }

        /** The class as the agents name it: a.b::Main, or Main in the top-level package. */
        String wireName() {
            return pkg.isEmpty() ? name : pkg + "::" + name;
        }
    }

    String url = "file:///app.swf";
    int version = 10;
    boolean debugger = true;
    final Map<String, Clazz> classes = new LinkedHashMap<String, Clazz>();
    final List<Step> steps = new ArrayList<Step>();
    final Map<Integer, List<Member>> members = new HashMap<Integer, List<Member>>();

    static Description read(Path path) throws IOException {
        Description d = new Description();
        Path folder = path.toAbsolutePath().getParent();
        String root = folder.toString();
        Clazz clazz = null;
        Step step = null;
        int number = 0;
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            number++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            String[] w = text.split("\\s+");
            try {
                switch (w[0]) {
                    case "url" -> d.url = w[1];
                    case "version" -> d.version = Integer.parseInt(w[1]);
                    case "nodebugger" -> d.debugger = false;
                    case "root" -> root = folder.resolve(text.substring(4).trim()).normalize().toString();
                    case "class" -> {
                        clazz = new Clazz(w[1], w[2], w.length > 3 ? w[3] : "Object", root);
                        d.classes.put(w[1], clazz);
                    }
                    case "constructor" -> clazz.methods.add(new Method(w[0], clazz.name, ints(w, 1)));
                    case "method", "static", "private" -> clazz.methods.add(new Method(w[0], w[1], ints(w, 2)));
                    case "trace" -> d.steps.add(step = new Step(lines(w, d.classes.get(w[1]).file), 0, null));
                    case "call" -> d.steps.add(step = new Step(w, 0, null));
                    case "new", "delete", "sample", "calls" -> {
                        long time = Long.parseLong(w[1]);
                        if (step != null && time < step.time()) {
                            throw new IllegalArgumentException("time goes back");
                        }
                        d.steps.add(step = new Step(w, time, new ArrayList<Frame>()));
                    }
                    case "at" -> step.stack().add(new Frame(w[1], Integer.parseInt(w[2])));
                    case "member" -> {
                        int type = Integer.parseInt(w[3]), at = type == 7 ? 5 : 4;
                        String[] m = text.split("\\s+", at + 1);
                        int ref = type == 1 || type == 7 ? Integer.parseInt(m[4]) : 0;
                        String value = type == 1 ? null : m.length > at ? m[at] : "";
                        d.members.computeIfAbsent(Integer.parseInt(m[1]), k -> new ArrayList<Member>())
                                .add(new Member(m[2], type, ref, value));
                    }
                    default -> throw new IllegalArgumentException("unknown statement");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(path + ":" + number + ": " + text + ": " + e.getMessage(), e);
            }
        }
        return d;
    }

    /** The file string of the class that a frame or method name such as a.b::Main/run names, or "". */
    String fileOf(String name) {
        Clazz clazz = classes.get(name.split("[/$]")[0].replace("::", "."));
        return clazz == null ? "" : clazz.file;
    }

    /** trace CLASS 5 6*2 as trace FILE 5 6 6. */
    private static String[] lines(String[] words, String file) {
        List<String> result = new ArrayList<String>(List.of(words[0], file));
        for (int i = 2; i < words.length; i++) {
            String[] line = words[i].split("\\*");
            for (int n = line.length > 1 ? Integer.parseInt(line[1]) : 1; n > 0; n--) {
                result.add(String.valueOf(Integer.parseInt(line[0])));
            }
        }
        return result.toArray(new String[0]);
    }

    private static int[] ints(String[] words, int from) {
        int[] result = new int[words.length - from];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(words[from + i]);
        }
        return result;
    }
}
