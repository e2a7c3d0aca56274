/*
 * Binds each public static String field to the entry with the same name in the "messages" resource
 * bundle, which NLS.initializeMessages reads once in the static block when the class is first
 * loaded.
 */
package com.hp.lft.appmodel.editor;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$
	public static String ApplicationModelEditor_DesignTab;
	public static String ApplicationModelEditor_SourceTab;
	public static String ApplicationModelEditor_SaveAs_OverrideMessage;
	public static String ApplicationModelEditor_SaveAs_OverrideTitle;
	public static String ApplicationModelEditor_SelectTestObjectImage_Dialog_Title;
	public static String ApplicationModelEditor_FileChanged_Title;
	public static String ApplicationModelEditor_FileChangedOutsideReplaceEditorContents_Question;
	public static String ApplicationModelEditor_FileIsEmptyOrMissing;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only holds static message fields and is never instantiated.
	 */
	private Messages() {
	}
}
