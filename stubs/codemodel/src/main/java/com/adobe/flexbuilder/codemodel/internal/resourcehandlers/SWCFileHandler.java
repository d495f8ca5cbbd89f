/*
 * Stand-in for the code model's SWC reader (the code model can't be had): a SWC is a zip whose
 * catalog.xml lists the definitions the library holds; their names become the library's types.
 */
package com.adobe.flexbuilder.codemodel.internal.resourcehandlers;

import com.adobe.flexbuilder.codemodel.common.ASModifier;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.internal.project.Project;
import com.adobe.flexbuilder.codemodel.internal.tree.FileNode;
import com.adobe.flexbuilder.codemodel.internal.tree.PackageNode;
import com.adobe.flexbuilder.codemodel.internal.tree.ScopeNode;
import com.adobe.flexbuilder.codemodel.internal.tree.TypeNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;

public class SWCFileHandler
{
    private static final SWCFileHandler fHandler = new SWCFileHandler();
    private static final Pattern DEF = Pattern.compile("<def\\s+id=\"(?:([\\w.$]+):)?([\\w$]+)\"");

    private IPath fCacheLocation;

    public static SWCFileHandler getHandler()
    {
        return fHandler;
    }

    /** Where the product keeps what is extracted from libraries. */
    public void setSWCCacheLocation(IPath location)
    {
        fCacheLocation = location;
    }

    /** The library as a file node: a package per package of its catalog, a public class per definition. */
    public FileNode read(String path, Project project)
    {
        FileNode file = new FileNode(path, "", project);
        Map<String, ScopeNode> packages = new HashMap<String, ScopeNode>();
        try (ZipFile zip = new ZipFile(path))
        {
            ZipEntry catalog = zip.getEntry("catalog.xml");
            if (catalog == null)
                return file;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(catalog))
            {
                in.transferTo(bytes);
            }
            Matcher def = DEF.matcher(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            while (def.find())
            {
                String pkgName = def.group(1) == null ? "" : def.group(1);
                ScopeNode body = packages.get(pkgName);
                if (body == null)
                {
                    PackageNode pkg = file.add(new PackageNode(pkgName, 0, 0, 0));
                    pkg.setBody(body = new ScopeNode(0, 0));
                    packages.put(pkgName, body);
                }
                body.add(new TypeNode.ClassNode(def.group(2), 0, "public", EnumSet.noneOf(ASModifier.class),
                        new ArrayList<String>(), 0, 0));
            }
        }
        catch (IOException e)
        {
            if (CMFactoryInternal.getWorkspace() != null)
                CMFactoryInternal.getWorkspace().log("Could not read " + path, e);
        }
        return file;
    }
}
