package com.hpe.lft.commonUtilities;

public class FilenameUtils {

	/**
	 * "MyModel.xml" gives "MyModel"; a dot in a folder name or at the start of the name is kept.
	 */
	public static String removeExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return dot > separator + 1 ? fileName.substring(0, dot) : fileName;
	}
}
