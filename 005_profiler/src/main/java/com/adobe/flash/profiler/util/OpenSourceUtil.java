/*
 * Maps a profiled class, and optionally one of its functions, to a source file, and either opens
 * an editor on it or returns its path. Each lookup first finds the Eclipse project from the
 * profiling info, then the matching codemodel project, loading it once if absent. Class lookup by
 * qualified name runs under the shared codemodel lock. When the codemodel yields nothing, the file
 * location reported by the profiler or the stack trace is used instead.
 */
package com.adobe.flash.profiler.util;

import com.adobe.flash.compiler.definitions.IClassDefinition;
import com.adobe.flash.compiler.definitions.IDefinition;
import com.adobe.flash.compiler.definitions.INamespaceDefinition;
import com.adobe.flash.compiler.projects.ICompilerProject;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flexbuilder.codemodel.CodeModelSupport;
import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.MemberedDefinitionUtils;
import com.adobe.flexbuilder.codemodel.definitions.filters.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.indices.INamespaceNameIndex;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.editorcore.loadservice.CMLoadServiceProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IWorkbenchPage;

public class OpenSourceUtil
{
    /**
     * Returns true only when an editor was opened; a null class, no Eclipse project or no usable
     * file gives false.
     */
    public static boolean openEditor(QName className, QName functionName, Info info, IWorkbenchPage page){
        
        if( className == null )
            return false;
                
        IProject eclProject = getEclipseProject(info);
        
        if( eclProject != null )
        {
            // A null sourceFile means "not found yet"; offset and length stay 0 when the fallback
            // file is used, so nothing is selected there.
            String sourceFile = null;
            int offset = 0;
            int length = 0; 
            
            // Look for codemodel project 
            com.adobe.flexbuilder.codemodel.project.IProject cmProject = getCodemodelProject(eclProject);
            if( cmProject == null )
            {
                // Load project and try again
                IStatus sResult = CMLoadServiceProvider.getLoadService().loadProject(eclProject);
                
                // A load error is only logged; the second lookup below may still return null, and
                // that case falls through to the profiler location.
                if( sResult.getSeverity() == IStatus.ERROR )
                {
                    // TODO: Need an error handler
                    GlobalLog.log(sResult.getMessage(), sResult.getException());
                }
                
                cmProject = getCodemodelProject(eclProject);
            }

            // Index reads are done under the same lock that getCodemodelProject takes, so
            // codemodel data is not read while it is held elsewhere.
            synchronized ( CMFactory.getLockObject() ) 
            {
                if( cmProject != null )
                {           
                    // Get codemodel object for the specified class.
                    String qualifiedClassName = getQualifiedClassName(className);
                    IClassNameIndex classIndex = (IClassNameIndex)cmProject.getIndex("className");
                    IClassDefinition theClass = classIndex.getByQualifiedName(qualifiedClassName);
                    
                    if (theClass != null)
                    {
                        // Get the source file and position of the class.
                        ICompilerProject compilerProject = cmProject.getCompilerProject();
                        sourceFile = theClass.getContainingSourceFilePath(compilerProject);
                        offset = theClass.getNameStart();
                        // Selects just the class name, e.g. a name starting at 120 and ending at
                        // 127 gives length 7.
                        length = theClass.getNameEnd() - offset;
                        
                        // Get the specific function from the class
                        if( functionName != null )
                        {
                            // If the function is not found, the selection stays on the class name.
                            IDefinition function = getFunctionMember( cmProject, theClass, functionName );
                            if( function != null )
                            {
                                 offset = function.getNameStart();
                                 length = function.getNameEnd() - offset;                            
                            }
                        }
                    }
                }
            }
            
            // Codemodel code above failed for some reason, use the
            // file that the profiler agent reported instead.
            if( sourceFile == null )
            {
                // Used only if the converted path is non-null and exists on disk; otherwise
                // sourceFile stays null and false is returned.
                String location = ViewFactory.convertDebugFilePath(
                        info.getDefinitionLocation(className));
                
                if( location != null )
                {
                    File f = new File(location);
                    if( f.exists() )
                    {
                        sourceFile = location;
                    }
                }
            }
            
            // If we have a source file, open the editor.
            if( sourceFile != null )
            {
                ViewFactory.openEditor(
                    page, 
                    sourceFile, 
                    offset,
                    length);      

                return true;
            }
        }
        
        return false;
    }

    /**
     * Looks up a function among the class's immediate members. A namespaced function is searched
     * with the access rule of the matching namespace definition, or ALL if none matches; a
     * function with an empty namespace is searched as PRIVATE first. If that finds nothing, the
     * search is repeated with ALL access. The namespace URI must be non-null, since its length is
     * read.
     */
    private static IDefinition getFunctionMember( com.adobe.flexbuilder.codemodel.project.IProject project, 
            IClassDefinition theClass, QName functionName )
    {
        ASDefinitionFilter.AccessValue accessRule;
        String namespace = functionName.getNamespaceURI();
        if (namespace.length() > 0)
        {
            accessRule = ASDefinitionFilter.AccessValue.ALL;
            
            // Namespace definitions may store the URI wrapped in double quotes, so both forms are
            // compared; e.g. ns matches either ns or "ns".
            String namespaceQuoted = new StringBuilder().append('"').append(namespace).append('"').toString();
            INamespaceNameIndex namespaceIndex = 
                (INamespaceNameIndex)project.getIndex("namespaceIndex");

            INamespaceDefinition[] allNamespaces = namespaceIndex.getAllNamespaces();
            for (int i = 0; i < allNamespaces.length; i++)
            {
                String uri = allNamespaces[i].getURI();
                if (uri != null && (uri.equals(namespace) || uri.equals(namespaceQuoted)))
                {
                    // The first matching namespace wins and ends the scan.
                    accessRule = ASDefinitionFilter.AccessValue.createAccessRule(allNamespaces[i]);
                    break;
                }
            }                        
        }
        else
        {
            accessRule = ASDefinitionFilter.AccessValue.PRIVATE;
        }
        ICompilerProject compilerProject = CodeModelSupport.findCompilerProjectForDefinition(theClass);
        ASDefinitionFilter filter = new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.FUNCTIONS, 
                                                   ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, 
                                                   accessRule, 
                                                   theClass);
        IDefinition def = MemberedDefinitionUtils.getMemberByName(theClass, compilerProject, 
                                             functionName.getLocalPart(), 
                                             filter);
        if (def == null)
        {
            // Widening to ALL lets a member whose access did not match the narrower rule still be
            // found by name.
            filter.setPrimaryAccessRule(ASDefinitionFilter.AccessValue.ALL);
            def = MemberedDefinitionUtils.getMemberByName(theClass, compilerProject, 
                                              functionName.getLocalPart(), 
                                              filter);
        }
        
        return def;
    }
    
    /**
     * Returns the codemodel source path of the frame's class, or the stack trace's own file name
     * converted by ViewFactory when the project or class cannot be resolved; an empty string when
     * the frame has no class.
     */
    public static String getPath(StackTrace stackTrace, int ItemID, Info info )
    {
        QName className = stackTrace.getClassName(ItemID);
        if( className == null )
        	return "";
        
        IProject eclProject = getEclipseProject(info);
        
        if( eclProject != null )
        {
            // Look for codemodel project 
            com.adobe.flexbuilder.codemodel.project.IProject cmProject = getCodemodelProject(eclProject);
            if( cmProject == null )
            {
                // Load project and try again
                IStatus sResult = CMLoadServiceProvider.getLoadService().loadProject(eclProject);
                
                if( sResult.getSeverity() == IStatus.ERROR )
                {
                    GlobalLog.log(sResult.getMessage(), sResult.getException());                    
                }
                
                cmProject = getCodemodelProject(eclProject);
            }

            synchronized ( CMFactory.getLockObject() ) 
            {
                if( cmProject != null )
                {           
                    // Get codemodel object for the specified class.
                    String qualifiedClassName = getQualifiedClassName(className);
                    IClassNameIndex classIndex = (IClassNameIndex)cmProject.getIndex("className");
                    IClassDefinition theClass = classIndex.getByQualifiedName(qualifiedClassName);
                    
                    if (theClass != null)
                    {
                        // Get the source file
                        ICompilerProject compilerProject = cmProject.getCompilerProject();
                        String sourceFile = theClass.getContainingSourceFilePath(compilerProject);
                        // Returning here leaves the synchronized block, which releases the
                        // codemodel lock.
                        return sourceFile;
                    }
                }
            }
        }
        
        // Fall back to the file name reported in the stack trace.
        String fileName = ViewFactory.convertDebugFilePath(stackTrace.getFileName(ItemID));
        return fileName;
    }

    /**
     * Gets the Eclipse project for the specified info. Attempts to get the
     * project by using the application path from the info. If this fails
     * it will use the Info.getProject() method.
     */
    private static IProject getEclipseProject(Info info) {

        File f = null;
        
        // Try to convert application name to a URI and get the project
        // that way.
        try
        {
            URI appURI = new URI(info.getApplication());
            // File(URI) throws IllegalArgumentException for a URI that is not an absolute,
            // hierarchical file URI, e.g. one with an http scheme; that case is retried as a URL
            // below.
            f = new File(appURI);
        }
        catch (IllegalArgumentException ex)
        {
            // Looks like the path is a valid URL. Get the file path 
            // without protocol if it is local to the file system.
            try
            {
                URL url = new URL(info.getApplication());
                // For a non-file URL only the path part (with any query) is kept and treated as a
                // local file path.
                f = new File(url.getFile());
            }
            catch (MalformedURLException mue)
            {
                // Nothing to do. Try using the project next.
            }
        }
        catch (URISyntaxException ex)
        {
            // Nothing to do. Try using the project next.
        }
        
        // File object was sucessfully created -- try to get associate
        // them to an Eclipse project.
        if (f != null)
        {
            Path path = new Path(f.getAbsolutePath());
            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().
                            findFilesForLocation(path);
            // When the location maps to several workspace files, the project of the first one is
            // used.
            if (files.length > 0)
            {
                return files[0].getProject();
            }                        
        }

        // If the info has an associated project return that.... otherwise
        // return null.
        IActionScriptProject asProject = info.getProject();
        if (asProject != null)
        {
            return asProject.getProject();
        }
        else
        {
            return null;
        }
        
    }
    
    /**
     * Gets the Codemodel project for the specified Eclipse project.
     */
    private static com.adobe.flexbuilder.codemodel.project.IProject getCodemodelProject(
            IProject eclProject){
        com.adobe.flexbuilder.codemodel.project.IProject cmProject;
        // The project manager is only queried while holding the shared codemodel lock.
        synchronized(CMFactory.getLockObject())
        {
          cmProject = CMFactory.getManager().getProjectFor(eclProject);
        }
        return cmProject;
    }
    
    /**
     * Calculcates the qualified class name based on the provided QName.
     */
    private static String getQualifiedClassName(QName className) {
        // With namespace mx.controls and local part Button the result is mx.controls.Button; an
        // empty namespace gives just Button. The namespace must be non-null.
        String namespace = className.getNamespaceURI();
        if (namespace.length() > 0)
        {
            return new StringBuilder().append(namespace).append(".").append(className.getLocalPart()).toString();
        }
        else
        {
            return className.getLocalPart();
        }
    }
}
