package com.hpe.lft.appModelUtilities.communication.streamPipe;

public interface PipeListener {

	/**
	 * A line that came in through the pipe.
	 */
	public void onMessage(String msg);
}
