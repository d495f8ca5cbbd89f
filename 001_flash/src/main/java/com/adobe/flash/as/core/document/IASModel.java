/*
 * Declares document operations that build import insertions and list the imports visible at an
 * offset.
 */
package com.adobe.flash.as.core.document;

import com.adobe.flash.editorcore.inserters.AutoInsertData;
import com.adobe.flexbuilder.codemodel.project.IDocumentSpecification;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

import java.util.List;

public interface IASModel extends IDocumentSpecification {

	public AutoInsertData insertImport(String qualifiedName, int offset);
	
	/**
	 * BaseASModel returns null when no import needs inserting.
	 */
	public AutoInsertData buildInsertImport(String qualifiedName, int offset, boolean useCurrentPackage);
	
	public IImportElement createImportElement();
	
	public List<String> getAllImports(int offset);
	
    public IASNode getBaseFileNode();
}
