package com.adobe.flash.editorcore.matching;

/**
 * <pre>
 * Used to filter code completion suggestions.
 * </pre>
 */
public interface IFlexNameMatcher
{
	/**
	 * Id reported by a composite matcher when no matcher accepted the last name.
	 */
	public static final String	ID_NOMATCH = "nomatch";

	public String getId();

	public void setFilter(String filter, boolean isCaseSensitive);

	public String getFilterString();

	public boolean matches(String name);

}
