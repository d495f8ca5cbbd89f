/*
 * Part of the stand-in for the player runtime: writes the debug SWF of the described application,
 * as a compiler would: an uncompressed SWF with FileAttributes, EnableDebugger2 (unless the
 * description says nodebugger), one DoABC tag, ShowFrame and End. The ABC (46.16) holds the
 * classes with their methods as traits, and method bodies that carry debugfile and debugline ops
 * for each source line.
 */
package player;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class SwfWriter {

    private static final int PACKAGE_NS = 0x16, PRIVATE_NS = 0x05, PROTECTED_NS = 0x18;
    private static final int QNAME = 0x07;
    private static final int TRAIT_METHOD = 1, TRAIT_CLASS = 4;
    private static final int GETLOCAL0 = 0xD0, PUSHSCOPE = 0x30, RETURNVOID = 0x47;
    private static final int DEBUGLINE = 0xF0, DEBUGFILE = 0xF1;

    /** Little-endian SWF fields and the ABC's variable-length u30. */
    private static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes le(int v, int n) {
            for (int i = 0; i < n; i++) {
                write(v >>> (8 * i));
            }
            return this;
        }

        Bytes u30(int v) {
            do {
                int low = v & 0x7f;
                v >>>= 7;
                write(v == 0 ? low : low | 0x80);
            } while (v != 0);
            return this;
        }

        Bytes put(byte[] b) {
            writeBytes(b);
            return this;
        }

        Bytes put(Bytes b) {
            return put(b.toByteArray());
        }
    }

    // The constant pool, each entry kept once; index 0 is the pool's implicit entry.
    private final Map<String, Integer> strings = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> namespaces = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> multinames = new LinkedHashMap<String, Integer>();
    private final Bytes stringPool = new Bytes(), namespacePool = new Bytes(), multinamePool = new Bytes();
    private final Bytes methods = new Bytes(), bodies = new Bytes();
    private int methodCount;

    byte[] swf(Description d) {
        Bytes tags = new Bytes();
        tag(tags, 69, new Bytes().le(0x08, 4)); // FileAttributes: ActionScript 3
        if (d.debugger) {
            tag(tags, 64, new Bytes().le(0, 2).u8(0)); // EnableDebugger2: reserved, empty password
        }
        tag(tags, 82, new Bytes().le(1, 4).u8(0).put(abc(d))); // DoABC: lazy init flag, empty name
        tag(tags, 1, new Bytes()); // ShowFrame
        tag(tags, 0, new Bytes()); // End
        // Frame RECT 0,0-550,400 px in twips (15-bit fields), 24 frames a second, 1 frame
        byte[] frame = { 0x78, 0, 0x05, 0x5f, 0, 0, 0x0f, (byte) 0xa0, 0, 0, 24, 1, 0 };
        return new Bytes().put("FWS".getBytes(StandardCharsets.US_ASCII)).u8(10)
                .le(8 + frame.length + tags.size(), 4).put(frame).put(tags).toByteArray();
    }

    private static void tag(Bytes out, int code, Bytes body) {
        if (body.size() < 0x3f) {
            out.le(code << 6 | body.size(), 2);
        } else {
            out.le(code << 6 | 0x3f, 2).le(body.size(), 4);
        }
        out.put(body);
    }

    private byte[] abc(Description d) {
        Bytes instances = new Bytes(), classes = new Bytes(), scriptTraits = new Bytes();
        int index = 0;
        for (Description.Clazz c : d.classes.values()) {
            int pkg = namespace(PACKAGE_NS, c.pkg);
            String own = c.pkg.isEmpty() ? c.name : c.pkg + ":" + c.name;
            int priv = namespace(PRIVATE_NS, own);
            Bytes instanceTraits = new Bytes(), classTraits = new Bytes();
            int instanceCount = 0, classCount = 0, iinit = -1;
            for (Description.Method m : c.methods) {
                String name = m.kind().equals("constructor") ? c.wireName()
                        : c.wireName() + (m.kind().equals("static") ? "$/" : "/") + m.name();
                int method = method(name, c.file, m.lines());
                switch (m.kind()) {
                    case "constructor" -> iinit = method;
                    case "static" -> {
                        trait(classTraits, qname(pkg, m.name()), TRAIT_METHOD, 0, method);
                        classCount++;
                    }
                    default -> {
                        trait(instanceTraits, qname(m.kind().equals("private") ? priv : pkg, m.name()),
                                TRAIT_METHOD, 0, method);
                        instanceCount++;
                    }
                }
            }
            if (iinit < 0) {
                iinit = method(c.wireName(), null, new int[0]);
            }
            // instance_info: name, super name, flags sealed | protected namespace, no interfaces
            instances.u30(qname(pkg, c.name)).u30(qname(namespace(PACKAGE_NS, c.superPkg), c.superName))
                    .u8(0x09).u30(namespace(PROTECTED_NS, own)).u30(0)
                    .u30(iinit).u30(instanceCount).put(instanceTraits);
            classes.u30(method(c.wireName() + "$cinit", null, new int[0])).u30(classCount).put(classTraits);
            trait(scriptTraits, qname(pkg, c.name), TRAIT_CLASS, index + 1, index);
            index++;
        }
        // The script initializer only returns, where a compiler's script initializer creates each
        // class with newclass, so a player running this SWF never builds the classes.
        int scriptInit = method("", null, new int[0]);
        Bytes abc = new Bytes().le(16, 2).le(46, 2); // minor, major version
        abc.u30(0).u30(0).u30(0); // no ints, uints, doubles
        pool(abc, strings, stringPool);
        pool(abc, namespaces, namespacePool);
        abc.u30(0); // no namespace sets
        pool(abc, multinames, multinamePool);
        abc.u30(methodCount).put(methods);
        abc.u30(0); // no metadata
        abc.u30(index).put(instances).put(classes);
        abc.u30(1).u30(scriptInit).u30(index).put(scriptTraits);
        abc.u30(methodCount).put(bodies);
        return abc.toByteArray();
    }

    /** A method_info (no parameters, any return type) and its body; file null for no debug ops. */
    private int method(String name, String file, int[] lines) {
        methods.u30(0).u30(0).u30(string(name)).u8(0);
        // Every body only pushes its scope, names its file and lines and returns, where a compiled
        // body runs each line's statements after its debugline.
        Bytes code = new Bytes().u8(GETLOCAL0).u8(PUSHSCOPE);
        if (file != null) {
            code.u8(DEBUGFILE).u30(string(file));
            for (int line : lines) {
                code.u8(DEBUGLINE).u30(line);
            }
        }
        code.u8(RETURNVOID);
        // method, max stack, locals, init and max scope depth, code, no exceptions, no traits
        bodies.u30(methodCount).u30(1).u30(1).u30(0).u30(1).u30(code.size()).put(code).u30(0).u30(0);
        return methodCount++;
    }

    /** A trait: slot or disp id and the method or class index it holds. */
    private static void trait(Bytes out, int name, int kind, int id, int index) {
        out.u30(name).u8(kind).u30(id).u30(index);
    }

    private int string(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        return entry(strings, s, stringPool, new Bytes().u30(utf8.length).put(utf8));
    }

    private int namespace(int kind, String name) {
        int nameIndex = string(name);
        return entry(namespaces, kind + " " + nameIndex, namespacePool, new Bytes().u8(kind).u30(nameIndex));
    }

    private int qname(int namespace, String name) {
        int nameIndex = string(name);
        return entry(multinames, namespace + " " + nameIndex, multinamePool,
                new Bytes().u8(QNAME).u30(namespace).u30(nameIndex));
    }

    private static int entry(Map<String, Integer> pool, String key, Bytes bytes, Bytes entry) {
        Integer index = pool.get(key);
        if (index == null) {
            pool.put(key, index = pool.size() + 1);
            bytes.put(entry);
        }
        return index;
    }

    private static void pool(Bytes abc, Map<String, Integer> pool, Bytes bytes) {
        abc.u30(pool.isEmpty() ? 0 : pool.size() + 1).put(bytes);
    }
}
