/*
 * Stand-in for the test runtime engine that highlighting talks to (the real one commands the
 * applications under test and is not to be had here). It listens on this machine only and
 * answers from a small description of "open applications" (see applications.txt beside it).
 *
 * Run: java stubs/engine/Engine.java 5095 stubs/engine/applications.txt
 *
 * A request is a line with the command and its tab-separated arguments, then a description path,
 * a line a test object from the top-level one down (its type, then name=value for each
 * description property, tab-separated), then an empty line. The answer is lines up to an empty
 * line, or one line that starts with ERROR.
 *   OPEN_APPLICATIONS             the applications with a top-level object that the path's first line matches: id, name, technology
 *   HIGHLIGHT <application id>    how many objects the path matches there; they are marked as highlighted
 *   PREVIEW <application id>      shows the matches' visual relations: the request id and the number of matches
 *   HIDE <request id>             hides that preview
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Engine {

	static class TestObject {
		final String type;
		final Map<String, String> properties = new LinkedHashMap<>();
		final List<TestObject> children = new ArrayList<>();
		boolean highlighted;

		TestObject(String line) {
			String[] fields = line.trim().split("\t");
			type = fields[0];
			for (String field : Arrays.copyOfRange(fields, 1, fields.length)) {
				int equals = field.indexOf('=');
				properties.put(field.substring(0, equals), field.substring(equals + 1));
			}
		}

		boolean matches(TestObject description) {
			return type.equals(description.type) && properties.entrySet().containsAll(description.properties.entrySet());
		}

		void addDescendants(List<TestObject> descendants) {
			for (TestObject child : children) {
				descendants.add(child);
				child.addDescendants(descendants);
			}
		}

		@Override
		public String toString() {
			return type + properties;
		}
	}

	static class Application {
		String id, name, technology;
		final TestObject root = new TestObject("");
	}

	private final Map<String, Application> applications = new LinkedHashMap<>();
	private final Map<Long, Set<TestObject>> previews = new LinkedHashMap<>();
	private long lastRequestId;

	Engine(List<String> lines) {
		List<TestObject> parents = new ArrayList<>();
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("application\t")) {
				String[] fields = line.split("\t");
				Application application = new Application();
				application.id = fields[1];
				application.name = fields[2];
				application.technology = fields[3];
				applications.put(application.id, application);
				parents.clear();
				parents.add(application.root);
				continue;
			}
			int depth = (line.length() - line.stripLeading().length()) / 2;
			TestObject testObject = new TestObject(line);
			parents.get(depth).children.add(testObject);
			parents.subList(depth + 1, parents.size()).clear();
			parents.add(testObject);
		}
	}

	/**
	 * The objects that the path matches: its first line among the top-level objects, each next
	 * line among the descendants of what the line before matched.
	 */
	static Set<TestObject> find(TestObject root, List<TestObject> path) {
		Set<TestObject> matches = new LinkedHashSet<>();
		matches.add(root);
		for (int i = 0; i < path.size(); i++) {
			Set<TestObject> next = new LinkedHashSet<>();
			for (TestObject match : matches) {
				List<TestObject> candidates = new ArrayList<>();
				if (i == 0) {
					candidates.addAll(match.children);
				} else {
					match.addDescendants(candidates);
				}
				for (TestObject candidate : candidates) {
					if (candidate.matches(path.get(i))) {
						next.add(candidate);
					}
				}
			}
			matches = next;
		}
		return matches;
	}

	synchronized List<String> answer(String[] command, List<TestObject> path) {
		List<String> answer = new ArrayList<>();
		switch (command[0]) {
		case "OPEN_APPLICATIONS":
			for (Application application : applications.values()) {
				if (!find(application.root, path.subList(0, 1)).isEmpty()) {
					answer.add(application.id + "\t" + application.name + "\t" + application.technology);
				}
			}
			return answer;
		case "HIGHLIGHT":
			Set<TestObject> highlighted = find(application(command[1]).root, path);
			highlighted.forEach(testObject -> testObject.highlighted = true);
			System.out.println("engine: highlighted " + highlighted);
			answer.add(String.valueOf(highlighted.size()));
			return answer;
		case "PREVIEW":
			Set<TestObject> matches = find(application(command[1]).root, path);
			previews.put(++lastRequestId, matches);
			System.out.println("engine: preview " + lastRequestId + " shows the visual relations of " + matches);
			answer.add(lastRequestId + "\t" + matches.size());
			return answer;
		case "HIDE":
			if (previews.remove(Long.parseLong(command[1])) == null) {
				throw new IllegalArgumentException("no preview " + command[1] + " is shown");
			}
			System.out.println("engine: preview " + command[1] + " hidden");
			answer.add("OK");
			return answer;
		default:
			throw new IllegalArgumentException("unknown command " + command[0]);
		}
	}

	private Application application(String id) {
		Application application = applications.get(id);
		if (application == null) {
			throw new IllegalArgumentException("no open application " + id);
		}
		return application;
	}

	void serve(Socket client) {
		try (client) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter writer = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
			String commandLine = reader.readLine();
			if (commandLine == null) {
				return;
			}
			List<TestObject> path = new ArrayList<>();
			for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
				path.add(new TestObject(line));
			}
			try {
				answer(commandLine.split("\t"), path).forEach(writer::println);
			} catch (RuntimeException e) {
				writer.println("ERROR " + e.getMessage());
			}
			writer.println();
		} catch (IOException e) {
			System.out.println("engine: " + e);
		}
	}

	public static void main(String[] args) throws IOException {
		Engine engine = new Engine(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("engine: listening on " + server.getLocalSocketAddress() + " with " + engine.applications.keySet());
			while (true) {
				Socket client = server.accept();
				new Thread(() -> engine.serve(client), "client").start();
			}
		}
	}
}
