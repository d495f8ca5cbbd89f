/*
 * Stand-in for the code model's file reference (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.project;

public interface IFileSpecification
{
    String getPath();
}
