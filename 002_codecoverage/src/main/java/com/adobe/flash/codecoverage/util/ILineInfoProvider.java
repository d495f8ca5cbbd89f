/*
 * Declares the queries a source view asks of coverage data, most of them keyed by a QName: two
 * line collections, a map of integers, line info records, classes looked up by name, a level and a
 * player major version.
 */
package com.adobe.flash.codecoverage.util;

import com.adobe.flash.codecoverage.QName;
import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.LineInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface provides various data for source 
 * viewer in a source file
 * 
 *
 */
public interface ILineInfoProvider {
    
    Map<Integer,Integer> getExecutedLines(QName qname);
    
    Set<Integer> getExecutionLines(QName qname);
    
    int getLevel();
    
    Set<ClassInfo> getClasses(String name);
    
    int getPlayerMajorVersion();
    
    List<LineInfo> getLines(QName qname);

}
