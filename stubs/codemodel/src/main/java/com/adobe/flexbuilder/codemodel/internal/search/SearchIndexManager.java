/*
 * Stand-in for the code model's search index manager (the code model can't be had): it indexes
 * ActionScript files for search when the product's configuration allows it.
 */
package com.adobe.flexbuilder.codemodel.internal.search;

import com.adobe.flexbuilder.codemodel.common.ICMConfiguration;
import com.adobe.flexbuilder.codemodel.internal.common.CMFactoryInternal;
import com.adobe.flexbuilder.codemodel.project.IFileSpecification;

public class SearchIndexManager
{
    private static final SearchIndexManager fManager = new SearchIndexManager();

    public static SearchIndexManager getManager()
    {
        return fManager;
    }

    public boolean canIndexFile(IFileSpecification file)
    {
        ICMConfiguration configuration = CMFactoryInternal.getConfiguration();
        return configuration != null && configuration.isIndexable(ICMConfiguration.Indexable.SEARCH)
                && file.getPath().toLowerCase().endsWith(".as");
    }
}
