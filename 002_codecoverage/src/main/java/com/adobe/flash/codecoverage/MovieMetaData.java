package com.adobe.flash.codecoverage;

import flash.swf.Movie;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a movie's ActionScript byte code tells about its classes: the class names, the methods
 * of each class, the source file of each class, and the executable lines of each source file.
 * It walks the ABC block of each DoABC tag: the constant pool, the methods, the metadata, the
 * instances and classes with their traits, the scripts and the method bodies, whose
 * <code>debugfile</code> and <code>debugline</code> ops name the files and lines. The file keys
 * are the <code>debugfile</code> strings, which are the ones the agent's traces carry.
 */
public class MovieMetaData
{
	private static final int CONSTANT_QNAME = 0x07;
	private static final int CONSTANT_QNAME_A = 0x0D;
	private static final int CONSTANT_RTQNAME = 0x0F;
	private static final int CONSTANT_RTQNAME_A = 0x10;
	private static final int CONSTANT_MULTINAME = 0x09;
	private static final int CONSTANT_MULTINAME_A = 0x0E;
	private static final int CONSTANT_MULTINAME_L = 0x1B;
	private static final int CONSTANT_MULTINAME_LA = 0x1C;
	private static final int CONSTANT_TYPENAME = 0x1D;

	private static final int METHOD_HAS_OPTIONAL = 0x08;
	private static final int METHOD_HAS_PARAM_NAMES = 0x80;
	private static final int CLASS_PROTECTED_NS = 0x08;

	private static final int TRAIT_SLOT = 0;
	private static final int TRAIT_METHOD = 1;
	private static final int TRAIT_GETTER = 2;
	private static final int TRAIT_SETTER = 3;
	private static final int TRAIT_CLASS = 4;
	private static final int TRAIT_FUNCTION = 5;
	private static final int TRAIT_CONST = 6;
	private static final int ATTR_METADATA = 0x04;

	private static final int OP_LOOKUPSWITCH = 0x1B;
	private static final int OP_DEBUG = 0xEF;
	private static final int OP_DEBUGLINE = 0xF0;
	private static final int OP_DEBUGFILE = 0xF1;

	/**
	 * Operands of each op code: 'u' a variable-length integer, 'b' a byte, 's' a 24-bit offset.
	 * Op codes not listed have none.
	 */
	private static final String[] OPERANDS = new String[256];
	static
	{
		for (int op : new int[] { 0x04, 0x05, 0x06, 0x08, 0x25, 0x2C, 0x2D, 0x2E, 0x2F, 0x31, 0x40, 0x41, 0x42, 0x49,
				0x53, 0x55, 0x56, 0x58, 0x59, 0x5A, 0x5D, 0x5E, 0x5F, 0x60, 0x61, 0x62, 0x63, 0x66, 0x68, 0x6A, 0x6C,
				0x6D, 0x6E, 0x6F, 0x80, 0x86, 0x92, 0x94, 0xB2, 0xC2, 0xC3, OP_DEBUGLINE, OP_DEBUGFILE, 0xF2 })
			OPERANDS[op] = "u";
		for (int op : new int[] { 0x32, 0x43, 0x44, 0x45, 0x46, 0x4A, 0x4C, 0x4E, 0x4F })
			OPERANDS[op] = "uu";
		for (int op = 0x0C; op <= 0x1A; op++)
			OPERANDS[op] = "s";
		OPERANDS[0x24] = "b";
		OPERANDS[0x65] = "b";
		OPERANDS[OP_DEBUG] = "bubu";
	}

	/**
	 * Insertion-ordered, so classes and files keep the order they are met in; line sets are
	 * TreeSets and so sorted.
	 */
	private final Set<QName> classNames = new LinkedHashSet<QName>();
	private final Map<QName, String> locations = new HashMap<QName, String>();
	private final Map<String, Set<Integer>> debugLineMap = new LinkedHashMap<String, Set<Integer>>();
	private final Map<QName, Set<QName>> functionNames = new HashMap<QName, Set<QName>>();

	/**
	 * Walks the ABC blocks of a decoded movie.
	 */
	public void process(Movie movie) throws IOException
	{
		// Blocks are read one after another into the same maps, so a second call adds to what is
		// there; the sets absorb repeats.
		for (byte[] abc : movie.abcBlocks)
			new Abc(abc).read();
	}

	/** The classes the movie defines. */
	public Set<QName> getClassNames()
	{
		return classNames;
	}

	/** Class to the key of its source file. */
	public Map<QName, String> getLocations()
	{
		return locations;
	}

	/** Source file key to its executable lines. */
	public Map<String, Set<Integer>> getDebugLineMap()
	{
		return debugLineMap;
	}

	/** The methods, getters and setters of a class, static ones too; the local part is the name. */
	public Set<QName> getFunctionNames(QName className)
	{
		Set<QName> names = functionNames.get(className);
		// An unknown class gives an empty set, never null.
		return names != null ? names : Collections.<QName> emptySet();
	}

	/**
	 * One ABC block being read.
	 */
	private class Abc
	{
		private final byte[] b;
		private int pos;

		private String[] strings;
		private String[] namespaces;
		private QName[] multinames;
		/** The first debugfile of each method's body. */
		private String[] methodFiles;

		Abc(byte[] b)
		{
			this.b = b;
		}

		void read() throws IOException
		{
			try
			{
				// Skips two 16-bit version fields.
				pos = 4; // minor and major version
				readConstantPool();

				int methodCount = u30();
				for (int i = 0; i < methodCount; i++)
				{
					int paramCount = u30();
					u30(); // return type
					// The parameter types; paramCount is used again below for the parameter names.
					skipU30(paramCount);
					u30(); // name
					int flags = u8();
					if ((flags & METHOD_HAS_OPTIONAL) != 0)
					{
						int optionCount = u30();
						for (int j = 0; j < optionCount; j++)
						{
							u30();
							u8();
						}
					}
					if ((flags & METHOD_HAS_PARAM_NAMES) != 0)
						skipU30(paramCount);
				}
				// Bodies naming a method index outside this range are read but record no file.
				methodFiles = new String[methodCount];

				int metadataCount = u30();
				for (int i = 0; i < metadataCount; i++)
				{
					u30();
					// Each metadata item holds key/value index pairs, hence twice the count.
					skipU30(2 * u30());
				}

				int classCount = u30();
				QName[] classes = new QName[classCount];
				int[] iinits = new int[classCount];
				// All instance records come before all class records, so static traits are read in
				// a second loop.
				int[][] instanceMethods = new int[classCount][];
				for (int i = 0; i < classCount; i++)
				{
					classes[i] = multiname(u30());
					u30(); // super name
					int flags = u8();
					if ((flags & CLASS_PROTECTED_NS) != 0)
						u30();
					skipU30(u30()); // interfaces
					iinits[i] = u30();
					instanceMethods[i] = readTraits(classes[i]);
				}
				int[] cinits = new int[classCount];
				int[][] staticMethods = new int[classCount][];
				for (int i = 0; i < classCount; i++)
				{
					cinits[i] = u30();
					staticMethods[i] = readTraits(classes[i]);
				}

				int scriptCount = u30();
				for (int i = 0; i < scriptCount; i++)
				{
					u30(); // init
					// Script traits have no owner, so they are read only to move past them.
					readTraits(null);
				}

				int bodyCount = u30();
				for (int i = 0; i < bodyCount; i++)
				{
					int method = u30();
					skipU30(4); // max stack, locals, scope depths
					int codeLength = u30();
					// The end is fixed before the walk, and pos is reset to it afterwards, so an
					// op misread inside the body cannot shift the rest of the block.
					int codeEnd = pos + codeLength;
					readCode(method, codeEnd);
					pos = codeEnd;
					int exceptionCount = u30();
					// Five u30 values per exception entry.
					skipU30(5 * exceptionCount);
					readTraits(null);
				}

				for (int i = 0; i < classCount; i++)
				{
					// A class whose name is not a QName is left out.
					if (classes[i] == null)
						continue;
					classNames.add(classes[i]);
					// The file is taken from the first method that has a debugfile: instance init,
					// class init, instance methods, then static ones.
					String file = firstFile(iinits[i], cinits[i], instanceMethods[i], staticMethods[i]);
					if (file != null)
						locations.put(classes[i], file);
				}
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				// Truncated data runs off the array; it is reported as an IOException with the
				// position.
				throw new IOException("ABC block ends at " + pos + " in the middle of its data");
			}
		}

		private void readConstantPool()
		{
			int count = u30();
			// Pool counts include the implicit entry 0, so reading starts at 1, and a count of 0
			// also means empty.
			for (int i = 1; i < count; i++)
				u30(); // int
			count = u30();
			for (int i = 1; i < count; i++)
				u30(); // uint
			count = u30();
			// Eight bytes per double; max keeps a count of 0 from going negative.
			pos += 8 * Math.max(count - 1, 0); // double

			count = u30();
			// Arrays have at least one slot so index 0 is valid: "" for strings and namespaces,
			// null for multinames.
			strings = new String[Math.max(count, 1)];
			strings[0] = "";
			for (int i = 1; i < count; i++)
			{
				int length = u30();
				strings[i] = new String(b, pos, length, StandardCharsets.UTF_8);
				pos += length;
			}

			count = u30();
			namespaces = new String[Math.max(count, 1)];
			namespaces[0] = "";
			for (int i = 1; i < count; i++)
			{
				u8(); // kind
				// A namespace keeps only its name string.
				namespaces[i] = strings[u30()];
			}

			count = u30();
			for (int i = 1; i < count; i++)
				skipU30(u30()); // namespace sets

			count = u30();
			multinames = new QName[Math.max(count, 1)];
			for (int i = 1; i < count; i++)
			{
				int kind = u8();
				switch (kind)
				{
					case CONSTANT_QNAME:
					case CONSTANT_QNAME_A:
						int ns = u30();
						// Only the QName kinds yield a name; every other kind leaves its slot
						// null, which multiname() returns as null.
						multinames[i] = new QName(namespaces[ns], strings[u30()]);
						break;
					case CONSTANT_RTQNAME:
					case CONSTANT_RTQNAME_A:
					case CONSTANT_MULTINAME_L:
					case CONSTANT_MULTINAME_LA:
						u30();
						break;
					case CONSTANT_MULTINAME:
					case CONSTANT_MULTINAME_A:
						skipU30(2);
						break;
					case CONSTANT_TYPENAME:
						u30();
						// A type name's base, then a count of parameters and their indices.
						skipU30(u30());
						break;
					default: // RTQNameL, RTQNameLA: no data
						break;
				}
			}
		}

		/**
		 * Reads a traits list; for a class, records its methods, getters and setters and returns
		 * their method indices.
		 */
		private int[] readTraits(QName owner)
		{
			int count = u30();
			int[] methods = new int[count];
			int methodCount = 0;
			for (int i = 0; i < count; i++)
			{
				QName name = multiname(u30());
				int kindAndAttributes = u8();
				// The low 4 bits hold the kind and the high 4 bits the attributes.
				int kind = kindAndAttributes & 0x0F;
				switch (kind)
				{
					case TRAIT_SLOT:
					case TRAIT_CONST:
						u30();
						u30();
						// Slot id, type name, value index, and a kind byte present only when the
						// value index is not 0.
						if (u30() != 0)
							u8();
						break;
					case TRAIT_METHOD:
					case TRAIT_GETTER:
					case TRAIT_SETTER:
						u30(); // disp id
						int method = u30();
						// Recorded only for a class owner and a QName name.
						if (owner != null && name != null)
						{
							methods[methodCount++] = method;
							Set<QName> names = functionNames.get(owner);
							if (names == null)
							{
								names = new LinkedHashSet<QName>();
								functionNames.put(owner, names);
							}
							names.add(name);
						}
						break;
					case TRAIT_CLASS:
					case TRAIT_FUNCTION:
						skipU30(2);
						break;
					default:
						break;
				}
				// Metadata on a trait is a count followed by that many indices.
				if (((kindAndAttributes >> 4) & ATTR_METADATA) != 0)
					skipU30(u30());
			}
			// Trimmed to the method traits actually recorded.
			int[] result = new int[methodCount];
			System.arraycopy(methods, 0, result, 0, methodCount);
			return result;
		}

		/**
		 * Walks one method body's code, op by op, for its debugfile and debugline ops.
		 */
		private void readCode(int method, int codeEnd)
		{
			// Reset for every body, so debuglines before the body's first debugfile are dropped.
			String file = null;
			while (pos < codeEnd)
			{
				int op = u8();
				if (op == OP_DEBUGFILE)
				{
					file = strings[u30()];
					// Keeps only the first debugfile of each method.
					if (method < methodFiles.length && methodFiles[method] == null)
						methodFiles[method] = file;
				}
				else if (op == OP_DEBUGLINE)
				{
					int line = u30();
					if (file != null)
					{
						Set<Integer> lines = debugLineMap.get(file);
						if (lines == null)
						{
							lines = new TreeSet<Integer>();
							debugLineMap.put(file, lines);
						}
						lines.add(line);
					}
				}
				else if (op == OP_LOOKUPSWITCH)
				{
					// A 3-byte default offset, then the case count, then count+1 offsets of 3
					// bytes: a count of 2 skips 3 + 9 bytes after it.
					pos += 3;
					pos += 3 * (u30() + 1);
				}
				else if (OPERANDS[op] != null)
				{
					String operands = OPERANDS[op];
					for (int i = 0; i < operands.length(); i++)
					{
						char c = operands.charAt(i);
						if (c == 'u')
							u30();
						else
							pos += (c == 's') ? 3 : 1;
					}
				}
			}
		}

		private String firstFile(int iinit, int cinit, int[] instanceMethods, int[] staticMethods)
		{
			String file = fileOf(iinit);
			if (file == null)
				file = fileOf(cinit);
			for (int i = 0; file == null && i < instanceMethods.length; i++)
				file = fileOf(instanceMethods[i]);
			for (int i = 0; file == null && i < staticMethods.length; i++)
				file = fileOf(staticMethods[i]);
			return file;
		}

		private String fileOf(int method)
		{
			return (method >= 0 && method < methodFiles.length) ? methodFiles[method] : null;
		}

		private QName multiname(int index)
		{
			// Index 0 and indices out of range give null.
			return (index > 0 && index < multinames.length) ? multinames[index] : null;
		}

		private int u8()
		{
			return b[pos++] & 0xFF;
		}

		/** A variable-length integer of up to 5 bytes, 7 bits each. */
		private int u30()
		{
			int result = 0;
			// Low bits first: bytes 0x96 0x01 give 0x16 + (1 << 7) = 150. Reading stops after 5
			// bytes, and bits past 32 are lost.
			for (int shift = 0; shift < 35; shift += 7)
			{
				int next = u8();
				result |= (next & 0x7F) << shift;
				if ((next & 0x80) == 0)
					break;
			}
			return result;
		}

		private void skipU30(int count)
		{
			for (int i = 0; i < count; i++)
				u30();
		}
	}
}
