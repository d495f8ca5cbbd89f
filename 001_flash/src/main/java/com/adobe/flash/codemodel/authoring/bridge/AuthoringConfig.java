package com.adobe.flash.codemodel.authoring.bridge;

import com.adobe.flexbuilder.codemodel.common.ICMConfiguration;

/**
 * AuthoringConfig implements the ICMConfiguration interface.  Nothing is
 * indexable and only MXML is parsable.
 */
public class AuthoringConfig implements ICMConfiguration
{
	public boolean isIndexable(Indexable type)
	{
		// Every index type is refused.
		return false;
	}
	
	public boolean isParsable(Parsable type)
	{
		// Every other parse kind is refused.
		if(type == Parsable.MXML)
		{
			return true;
		}
		
		return false;
	}
}
