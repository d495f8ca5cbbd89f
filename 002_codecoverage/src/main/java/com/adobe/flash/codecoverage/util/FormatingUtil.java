package com.adobe.flash.codecoverage.util;

/**
 * Replaces the colons in a secondary id with underscores.
 */
public class FormatingUtil {

	/**
	 * Loops until no colon remains, although a single String.replace call already replaces every
	 * colon. A null argument throws.
	 */
	public String formatSecondaryId(String secondaryId){

		int indexColon = secondaryId.indexOf(':');
		while (indexColon != -1){
			secondaryId = secondaryId.replace(':', '_');
			indexColon = secondaryId.indexOf(':');
		}
		
		return secondaryId;
	}
}
