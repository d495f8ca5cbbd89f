package com.adobe.flash.codecoverage.util;

import org.eclipse.swt.graphics.Image;

public interface IRowData {
    /**
     * Get the row data in text
     * 
     * @return row data in text
     */
    Object[] getText();

    /**
     * Get the images for the row
     * 
     * @return images for the row
     */
    Image[] getImage();

    /**
     * Get the generic user data
     * 
     * @return any object
     */
    Object getData();

    /**
     * Text that user filters are matched against.
     */
    public String  getFilterTarget();

    /**
     * Text that built-in filters are matched against.
     */
    public String getBuiltinFilterTarget();
}
