/*
 * Stand-in for the code model's project load progress listener (the code model can't be had).
 */
package com.adobe.flexbuilder.codemodel.project;

public interface IProjectLoadListener
{
    void phaseStart(int phase);

    void phaseEnd(int phase);

    void loading(String path);

    void progress(int percent);
}
