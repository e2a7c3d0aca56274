package com.hp.lft.appmodel.editor.tests;

import com.hp.lft.appmodel.editor.ui.ApplicationModelEditor;
import com.hp.lft.appmodel.editor.ui.ApplicationModelViewModel;
import com.hp.lft.appmodel.editor.ui.ApplicationModelWebControlEditor;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Test helpers: a Java project with a model file, the editor on it, and its Design page's script.
 */
class Workbench {

	static final String MODEL = "<ApplicationModel>"
			+ "<TestObject name=\"parent\" type=\"Browser\" technology=\"Web\"><Description><Property name=\"title\" value=\"Shop\"/></Description>"
			+ "<TestObject name=\"child\" type=\"Button\" technology=\"Web\"><Description><Property name=\"name\" value=\"Buy\"/></Description></TestObject>"
			+ "</TestObject></ApplicationModel>";

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * A new Java project with src as its source folder, and src/com/acme/MyModel.xml in it.
	 */
	static IFile javaProjectWithModel(String name, String xml) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		IFolder folder = project.getFolder("src");
		folder.create(true, true, null);
		folder.getFolder("com").create(true, true, null);
		folder.getFolder("com/acme").create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(folder.getFullPath())}, null);
		IFile file = folder.getFile("com/acme/MyModel.xml");
		file.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	static ApplicationModelEditor open(IFile file) throws Exception {
		ApplicationModelEditor editor = (ApplicationModelEditor) IDE.openEditor(page(), file);
		waitFor(() -> (Boolean) field(design(editor), "isLoaded"));
		// Focus settles in the window a little after it opens; then the editor is active again.
		long settled = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > settled);
		page().activate(editor);
		((org.eclipse.swt.widgets.Control) call(editor, "getContainer")).setFocus();
		waitFor(design(editor)::getIsFocused);
		return editor;
	}

	static IDocument document(ApplicationModelEditor editor) {
		return ((ApplicationModelViewModel) field(editor, "applicationModelViewModel")).getDocument();
	}

	/**
	 * The model as the editor writes it.
	 */
	static java.io.InputStream formatted(String xml) throws Exception {
		com.hpe.lft.xmlSerializer.XmlSerializer serializer = new com.hpe.lft.xmlSerializer.XmlSerializer();
		java.io.StringWriter writer = new java.io.StringWriter();
		serializer.serialize(serializer.deSerialize(new java.io.StringReader(xml)), writer);
		return new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String read(IFile file) throws Exception {
		try (java.io.InputStream in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static ApplicationModelWebControlEditor design(ApplicationModelEditor editor) {
		return (ApplicationModelWebControlEditor) field(editor, "applicationModelWebControlEditor");
	}

	/**
	 * Runs a script in the Design page and gives its value as text.
	 */
	static String js(ApplicationModelEditor editor, String script) {
		Browser browser = (Browser) field(design(editor), "browser");
		JSValue value = browser.executeJavaScriptAndReturnValue("String(" + script + ")");
		return value.getStringValue();
	}

	static Object field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Calls a protected method of MultiPageEditorPart that takes ints.
	 */
	static Object call(ApplicationModelEditor editor, String name, Object... arguments) {
		Class<?>[] types = new Class<?>[arguments.length];
		java.util.Arrays.fill(types, int.class);
		try {
			java.lang.reflect.Method method = org.eclipse.ui.part.MultiPageEditorPart.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(editor, arguments);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Types into the dialog of that title when it shows (any title: the focused window, a little later), as a user does.
	 */
	static void typeInto(String title, String... keys) {
		// Without a window manager the keys go to the window under the pointer: the dialog, centred on the IDE.
		org.eclipse.swt.graphics.Rectangle bounds = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds();
		new Thread(() -> {
			try {
				if (title != null) {
					new ProcessBuilder("xdotool", "search", "--sync", "--name", title).start().waitFor();
				}
				Thread.sleep(title == null ? 3000 : 1000);
				new ProcessBuilder("xdotool", "mousemove", "" + (bounds.x + bounds.width / 2), "" + (bounds.y + bounds.height / 2)).start().waitFor();
				for (String key : keys) {
					if (key.contains("/")) {
						// A file's path is pasted into the dialog's location: typed, it races the dialog's completion.
						java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(key), null);
						new ProcessBuilder("xdotool", "key", "--delay", "300", "ctrl+l", "ctrl+a", "ctrl+v").start().waitFor();
					} else {
						new ProcessBuilder("xdotool", "key", key).start().waitFor();
					}
					Thread.sleep(300);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
	}

	/**
	 * Keeps what the Design page logs from now on, at every level.
	 */
	static List<String> designLog() {
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		Logger logger = Logger.getLogger(ApplicationModelWebControlEditor.class.getName());
		logger.setLevel(Level.ALL);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getLevel() + " " + record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		return log;
	}

	/**
	 * Runs the UI's events until the condition holds, for 20 seconds at most.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
