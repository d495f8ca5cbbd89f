/*
 * Contract for a row of displayed data: arrays of text and images, a backing object, and two
 * strings matched by filters; the image fields are always null constants.
 */
package com.adobe.flash.profiler.util;

import org.eclipse.swt.graphics.Image;

public interface IRowData
{
  Image packageImage = null;
  Image classImage = null;
  Image methodImage = null;
  
  Object[] getText();
  Image[] getImage();
  Object getData();
  String getFilterTarget();
  String getBuiltinFilterTarget();
}
