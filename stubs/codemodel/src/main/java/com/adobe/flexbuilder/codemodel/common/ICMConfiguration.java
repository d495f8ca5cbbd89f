/*
 * Stand-in for the code model's configuration, which the product supplies (the code model can't
 * be had): what may be indexed for search and which languages may be parsed.
 */
package com.adobe.flexbuilder.codemodel.common;

public interface ICMConfiguration
{
    enum Indexable { SEARCH }

    enum Parsable { MXML }

    boolean isIndexable(Indexable type);

    boolean isParsable(Parsable type);
}
