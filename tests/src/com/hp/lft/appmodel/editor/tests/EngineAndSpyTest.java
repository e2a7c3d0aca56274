/*
 * Drives the Design page's window functions against a stub engine and a stub spy, reading each
 * answer as text through js. The first test starts the engine on a free port and sets
 * appmodel.server before opening the editor. It then checks highlight and preview answers, stops
 * the engine, and checks the answers a new editor gives without one. The second test sets
 * appmodel.spy and checks three things: one spy at a time, the IDE minimised while it runs, and
 * the spy stopped when the editor closes.
 */
package com.hp.lft.appmodel.editor.tests;

import static com.hp.lft.appmodel.editor.tests.Workbench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.lft.appmodel.editor.ui.ApplicationModelEditor;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EngineAndSpyTest {

	static final String ROOT = System.getProperty("appmodel.root");
	/**
	 * These are JavaScript expressions that yield JSON text, so they are evaluated inside the
	 * page; button nests BROWSER through JSON.parse so that parent is an object, not a string.
	 */
	static final String BROWSER = "JSON.stringify({type: 'Browser', description: [{name: 'title', value: 'Shop'}]})";
	static final String SHOP = "JSON.stringify({id: 'shop', name: 'Shop', technology: 'Web'})";

	@AfterEach
	void closeEditors() {
		// Closing without saving leaves no editor open, so the next test opens its own.
		page().closeAllEditors(false);
	}

	static String button(String name) {
		return "JSON.stringify({type: 'Button', description: [{name: 'name', value: '" + name + "'}], parent: JSON.parse(" + BROWSER + ")})";
	}

	/**
	 * readAllBytes returns only once the engine closes the connection, so each request gets
	 * exactly one answer; trim drops its trailing newline.
	 */
	static String send(int port, String request) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	@Test
	void highlightOpenApplicationsAndVisualRelationsThroughTheEngine() throws Exception {
		int port;
		// Port 0 takes a free port from the system; the socket is closed at once so the engine can
		// bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The engine is a single Java source run directly, given the port and its list of
		// applications; inheritIO puts its output in the test's output.
		Process engine = new ProcessBuilder("java", ROOT + "/stubs/engine/Engine.java", "" + port, ROOT + "/stubs/engine/applications.txt").inheritIO().start();
		System.setProperty("appmodel.server", "localhost:" + port);
		ApplicationModelEditor editor = open(javaProjectWithModel("Engine", MODEL));
		int engineListens = port;
		// A successful connection shows the engine is listening before the page asks it anything.
		waitFor(() -> {
			try {
				new Socket("localhost", engineListens).close();
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("[{\"id\":\"shop\",\"name\":\"Shop\",\"technology\":\"Web\"}]", js(editor, "window.__applicationModelGetOpenApplications(" + BROWSER + ")"));
		// Highlight answers the engine's match count: 2 for the Buy button, 0 for Sell.
		assertEquals("2", js(editor, "window.__applicationModelHighlight(JSON.stringify([" + button("Buy") + ", " + SHOP + "]))"));
		assertEquals("0", js(editor, "window.__applicationModelHighlight(JSON.stringify([" + button("Sell") + ", " + SHOP + "]))"));
		// Each preview gets the next request id, so after hiding preview 1 the next preview is 2.
		assertEquals("{\"matches\":2,\"requestId\":1}", js(editor, "window.__applicationModelPreviewVri(JSON.stringify([" + button("Buy") + ", " + SHOP + "]))"));
		js(editor, "window.__applicationModelHidePreviewVri('1')");
		assertEquals("{\"matches\":2,\"requestId\":2}", js(editor, "window.__applicationModelPreviewVri(JSON.stringify([" + button("Buy") + ", " + SHOP + "]))"));
		// Pumps UI events for one second before the editor closes.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		page().closeEditor(editor, false);
		// Neither preview is shown any more, so closing the editor hid preview 2.
		assertEquals("ERROR no preview 1 is shown", send(port, "HIDE\t1\n\n"));
		assertEquals("ERROR no preview 2 is shown", send(port, "HIDE\t2\n\n"));

		engine.destroy();
		// Waiting for the exit makes sure nothing still answers on the port.
		engine.waitFor();
		ApplicationModelEditor withoutEngine = open(javaProjectWithModel("NoEngine", MODEL));
		// With no engine, each call answers an empty value rather than failing: [{}], null, and
		// zero matches with request id 0.
		assertEquals("[{}]", js(withoutEngine, "window.__applicationModelGetOpenApplications(" + BROWSER + ")"));
		assertEquals("null", js(withoutEngine, "window.__applicationModelHighlight(JSON.stringify([" + button("Buy") + ", " + SHOP + "]))"));
		assertEquals("{\"matches\":0,\"requestId\":0}", js(withoutEngine, "window.__applicationModelPreviewVri(JSON.stringify([" + button("Buy") + ", " + SHOP + "]))"));
	}

	@Test
	void spyIsLaunchedOnceWhileTheIdeWaitsMinimised() throws Exception {
		System.setProperty("appmodel.spy", "java " + ROOT + "/stubs/spy/Spy.java");
		ApplicationModelEditor editor = open(javaProjectWithModel("Spy", MODEL));
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		int port = Integer.parseInt(js(editor, "window.__applicationModelLaunchSpy()"));
		assertTrue(port >= 12000);
		// spyProcess is set once the process has started; until then a second launch could not be
		// refused.
		waitFor(() -> field(design(editor), "spyProcess") != null);
		// -1 refuses a launch while a spy runs.
		assertEquals("-1", js(editor, "window.__applicationModelLaunchSpy()"));
		js(editor, "window.__applicationModelMinimizeIde()");
		waitFor(shell::getMinimized);
		// Retries until the spy accepts a connection, then tells it to close.
		waitFor(() -> {
			try (Socket spy = new Socket("localhost", port)) {
				OutputStream out = spy.getOutputStream();
				out.write("close\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// After the spy ends, the IDE is restored and spyProcess is cleared.
		waitFor(() -> !shell.getMinimized() && field(design(editor), "spyProcess") == null);

		// Page 1 and another view are made active first, so bringing the IDE to the top must
		// restore both the editor and its page 0.
		call(editor, "setActivePage", 1);
		page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		js(editor, "window.__applicationModelBringIdeToTop()");
		waitFor(() -> page().getActivePart() == editor && editor.getActivePage() == 0);

		assertNotEquals("-1", js(editor, "window.__applicationModelLaunchSpy()"));
		waitFor(() -> field(design(editor), "spyProcess") != null);
		Process spy = (Process) field(design(editor), "spyProcess");
		page().closeEditor(editor, false);
		// Closing the editor ends the spy it started.
		waitFor(() -> !spy.isAlive());
	}
}
