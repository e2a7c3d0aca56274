/*
 * Sends highlight and preview requests to the test runtime engine, each over a fresh socket from
 * SdkInitializer, and parses the answer lines into counts, applications and preview results. Shown
 * previews are remembered by request id until they are hidden, so that cleanUp can hide those left
 * over.
 */
package com.hpe.lft.appModelUtilities;

import com.hpe.lft.appModelUtilities.applicationInfo.ApplicationInfo;
import com.hpe.lft.appModelUtilities.highlightModel.TestObject;
import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.logger.ILeanFTLogger;
import com.hpe.lft.sdkUtilities.SdkInitializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to the test runtime engine that SdkInitializer reached. A request is a line with the
 * command and its tab-separated arguments, then the description path, a line each, then an empty
 * line; the answer is lines up to an empty line, or one line that starts with ERROR.
 */
public class HighlightService implements IHighlightService {

	private static ILeanFTLogger logger = Logger.getLogger(HighlightService.class);
	private final Set<Long> shownPreviews = ConcurrentHashMap.newKeySet();

	@Override
	public int highlightAllMatches(TestObject testObject, ApplicationInfo application) throws IOException {
		// The first answer line is the match count.
		return Integer.parseInt(request("HIGHLIGHT\t" + application.id, testObject.toPath()).get(0));
	}

	@Override
	public List<ApplicationInfo> getOpenApplications(TestObject topLevelTestObject) throws IOException {
		List<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();
		for (String line : request("OPEN_APPLICATIONS", topLevelTestObject.toPath())) {
			// Each line holds id, name and technology, tab-separated: "7\tMain\tWeb" gives id 7
			// and name Main.
			String[] fields = line.split("\t");
			ApplicationInfo application = new ApplicationInfo();
			application.id = fields[0];
			application.name = fields[1];
			application.technology = fields[2];
			applications.add(application);
		}
		return applications;
	}

	@Override
	public PreviewVriResult previewVisualRelations(String path, ApplicationInfo application) throws IOException {
		// The answer is the request id, then the match count: "42\t3" records preview 42 with 3
		// matches.
		String[] fields = request("PREVIEW\t" + application.id, path).get(0).split("\t");
		PreviewVriResult result = new PreviewVriResult();
		result.requestId = Long.parseLong(fields[0]);
		result.matches = Integer.parseInt(fields[1]);
		shownPreviews.add(result.requestId);
		return result;
	}

	@Override
	public void hidePreviewVisualRelations(long requestId) throws IOException {
		request("HIDE\t" + requestId, "");
		// Removed only after the engine accepts, so a failed hide stays in the set for cleanUp to
		// retry.
		shownPreviews.remove(requestId);
	}

	@Override
	public void cleanUp() {
		// Iterates a copy because each successful hide removes its id from the set; a failure is
		// logged and the rest still run.
		for (Long requestId : new ArrayList<Long>(shownPreviews)) {
			try {
				hidePreviewVisualRelations(requestId);
			} catch (IOException e) {
				logger.error("Failed to hide the preview " + requestId, e);
			}
		}
	}

	private static List<String> request(String command, String path) throws IOException {
		try (Socket socket = SdkInitializer.connect()) {
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// An empty path adds no line; a two-level path writes
			// "HIGHLIGHT\t7\nWindow\nButton\tname=OK\n\n", and the final empty line ends the
			// request.
			writer.write(command + "\n" + (path.isEmpty() ? "" : path + "\n") + "\n");
			writer.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			List<String> answer = new ArrayList<String>();
			// Reading stops at an empty line or at the end of the stream; a line starting with
			// ERROR fails the whole request, discarding lines already read.
			for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
				if (line.startsWith("ERROR")) {
					throw new IOException("The engine refused " + command + ": " + line);
				}
				answer.add(line);
			}
			return answer;
		}
	}
}
