/*
 * Stand-in for the code model's reference to a SWC library (the code model can't be had), with
 * the path of its resource bundle SWC.
 */
package com.adobe.flexbuilder.codemodel.internal.project;

public class SWCFileSpecification extends FileSpecification
{
    private String fResourceBundlePath;

    public SWCFileSpecification(String path)
    {
        super(path);
    }

    public void setResourceBundlePath(String path) { fResourceBundlePath = path; }

}
