package com.hpe.lft.appModelUtilities;

import com.hpe.lft.appModelUtilities.applicationInfo.ApplicationInfo;
import com.hpe.lft.appModelUtilities.highlightModel.TestObject;

import java.io.IOException;
import java.util.List;

public interface IHighlightService {

	/**
	 * Highlights each object of the application that the test object's description path matches,
	 * and tells how many there are.
	 */
	public int highlightAllMatches(TestObject testObject, ApplicationInfo application) throws IOException;

	/**
	 * The open applications that have an object that the top-level test object matches.
	 */
	public List<ApplicationInfo> getOpenApplications(TestObject topLevelTestObject) throws IOException;

	public PreviewVriResult previewVisualRelations(String path, ApplicationInfo application) throws IOException;

	public void hidePreviewVisualRelations(long requestId) throws IOException;

	/**
	 * Hides every preview that is still shown.
	 */
	public void cleanUp();
}
