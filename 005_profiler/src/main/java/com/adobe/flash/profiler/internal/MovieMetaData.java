package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;

import flash.swf.Movie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The definitions of a movie that a session proposes for filters and uses to find sources: its
 * classes, their functions and the source file of each class. The byte code is walked by the code
 * coverage part's MovieMetaData; this takes its results over with the profiler's names.
 */
class MovieMetaData {

	/** A function of the movie, named with the package of its class. */
	static class Function {
		public final QName name;

		Function(QName name) {
			this.name = name;
		}
	}

	private final List<QName> classNames = new ArrayList<QName>();
	private final List<Function> functionNames = new ArrayList<Function>();
	private final Map<QName, String> locations = new HashMap<QName, String>();

	void process(Movie movie) throws IOException {
		// The byte code is walked by the code coverage part; this only turns its names into the
		// profiler's pooled QNames.
		com.adobe.flash.codecoverage.MovieMetaData abc = new com.adobe.flash.codecoverage.MovieMetaData();
		abc.process(movie);
		for (com.adobe.flash.codecoverage.QName c : abc.getClassNames()) {
			QName className = QNamePool.getQName(c.getNamespaceURI(), c.getLocalPart());
			classNames.add(className);
			String file = abc.getLocations().get(c);
			// A class without a debug file string gets no entry, so getLocations can lack classes
			// that getClassNames lists.
			if (file != null) {
				locations.put(className, file);
			}
			for (com.adobe.flash.codecoverage.QName f : abc.getFunctionNames(c)) {
				// The function takes its class's namespace URI and its own local part. The
				// function's own namespace is dropped.
				functionNames.add(new Function(QNamePool.getQName(c.getNamespaceURI(), f.getLocalPart())));
			}
		}
	}

	/**
	 * These answer the fields themselves, not copies. A second process call appends to them.
	 */
	Collection<QName> getClassNames() {
		return classNames;
	}

	Collection<Function> getFunctionNames() {
		return functionNames;
	}

	/** Class to the source file its byte code names (the debug file string). */
	Map<QName, String> getLocations() {
		return locations;
	}
}
