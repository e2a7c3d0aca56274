package com.hpe.lft.appModelUtilities;

/**
 * What a preview of visual relations shows: how many objects match, under which request.
 */
public class PreviewVriResult {
	public int matches;
	public long requestId;
}
