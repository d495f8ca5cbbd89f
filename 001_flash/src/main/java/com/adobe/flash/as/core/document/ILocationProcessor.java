/*
 * Chooses where in a model's text an insertion near an offset goes.
 */
package com.adobe.flash.as.core.document;

public interface ILocationProcessor
{
    InsertLocation getInsertLocation(IASModel model, int offset);
}
