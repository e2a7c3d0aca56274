/*
 * Tests the application model editor inside a running workbench. Each test builds a Java project
 * holding a model file through the Workbench helpers and opens it. It drives the Design page
 * through scripts on ApplicationModelCSharpBridge and the Source page through its document. It
 * then checks the files, titles, focus and dirty state. Updates reach the page or editor
 * asynchronously, so tests poll with waitFor where they cannot assert at once. closeEditors runs
 * after every test and discards unsaved changes, so no editor carries over.
 */
package com.hp.lft.appmodel.editor.tests;

import static com.hp.lft.appmodel.editor.tests.Workbench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.lft.appmodel.editor.ui.ApplicationModelEditor;
import com.hpe.lft.plugin.common.PluginService;
import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

class EditorTest {

	@AfterEach
	void closeEditors() {
		page().closeAllEditors(false);
	}

	@Test
	void pluginStartsAndStops() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(ApplicationModelEditor.class);
		open(javaProjectWithModel("Plugin", MODEL));
		page().closeAllEditors(false);
		// PluginService is expected to drop its preferences while the bundle is stopped and to
		// have them again after it starts.
		bundle.stop();
		assertNull(PluginService.getInstance().getPluginPreferences());
		bundle.start();
		assertNotNull(PluginService.getInstance().getPluginPreferences());
	}

	@Test
	void opensWithDesignFirstAndSourceSecondAndRefusesOtherInput() throws Exception {
		ApplicationModelEditor editor = open(javaProjectWithModel("Open", MODEL));
		assertEquals(2, call(editor, "getPageCount"));
		assertEquals("Design", call(editor, "getPageText", 0));
		assertEquals("Source", call(editor, "getPageText", 1));
		assertEquals("MyModel.xml", editor.getTitle());
		assertEquals("MyModel", js(editor, "document.getElementById('className').textContent"));
		assertEquals("parent", js(editor, "JSON.parse(ApplicationModelCSharpBridge.getData()).testObjects[0].name"));
		// A NullEditorInput is not a file input, so init must refuse it with PartInitException.
		assertThrows(PartInitException.class, () -> new ApplicationModelEditor().init(editor.getEditorSite(), new org.eclipse.ui.internal.part.NullEditorInput()));
	}

	@Test
	void sourceReachesDesignOnlyWhenTheModelChangesAndErrorsAreShown() throws Exception {
		ApplicationModelEditor editor = open(javaProjectWithModel("Source", MODEL));
		IDocument document = document(editor);
		// Wraps the bridge's setData so that window.sent counts each model the editor pushes to
		// the page; the original setData is still called.
		js(editor, "(function (b, setData) { window.sent = 0; b.setData = function (json) { sent++; setData(json); }; })(ApplicationModelCSharpBridge, ApplicationModelCSharpBridge.setData)");
		String[] texts = {MODEL.replace("Buy", "Sell"), MODEL.replace("Buy", "Sell").replace("><", ">\n  <"), "<ApplicationModel>", "", MODEL};
		String[] expected = {"1 Sell ", "1 Sell ", "1 Sell XML document structures must start and end within the same entity.", "1 Sell The file is empty or missing.", "2 Buy "};
		// Each text goes into Source, then Design is reactivated; the check reads the push count,
		// the first child's first description value and the error text. The layout-only change
		// keeps sent at 1. The broken and empty texts keep the last good model, Sell, and show
		// their error. MODEL pushes again, giving "2 Buy ".
		for (int i = 0; i < texts.length; i++) {
			call(editor, "setActivePage", 1);
			document.set(texts[i]);
			call(editor, "setActivePage", 0);
			assertEquals(expected[i], js(editor, "sent + ' ' + JSON.parse(ApplicationModelCSharpBridge.getData()).testObjects[0].children[0].description[0].value"
					+ " + ' ' + document.getElementById('error').textContent"));
		}
	}

	@Test
	void designChangesReachSourceAndSaveWritesTheXmlAndTheJavaClass() throws Exception {
		IFile file = javaProjectWithModel("Save", MODEL);
		ApplicationModelEditor editor = open(file);
		// Renames child to pay as the page itself would, which should make the editor dirty.
		js(editor, "ApplicationModelCSharpBridge.change(ApplicationModelCSharpBridge.getData().replace('\"child\"', '\"pay\"'))");
		waitFor(editor::isDirty);
		call(editor, "setActivePage", 1);
		assertTrue(document(editor).get().contains("name=\"pay\""));
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		assertEquals(document(editor).get(), read(file));
		IFile javaFile = file.getParent().getFile(new Path("MyModel.java"));
		String code = read(javaFile);
		assertTrue(code.startsWith("package com.acme;") && code.contains("public static TestObject1 parent()") && code.contains("public TestObject2 pay()"), code);
		// The generated class must compile: javac exits with 0 only when there are no errors.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", Files.createTempDirectory("classes").toString(), javaFile.getLocation().toOSString()));

		// With malformed XML the save still writes the text, but no Java class is generated, so
		// the deleted MyModel.java stays absent.
		document(editor).set("<ApplicationModel>");
		javaFile.delete(true, null);
		editor.doSave(new NullProgressMonitor());
		assertFalse(javaFile.exists());
		assertEquals("<ApplicationModel>", read(file));
	}

	@Test
	void saveAsAsksBeforeReplacingAndMovesTheEditorToTheNewFile() throws Exception {
		IFile file = javaProjectWithModel("SaveAs", MODEL);
		IFile existing = file.getParent().getFile(new Path("Other.xml"));
		existing.create(new ByteArrayInputStream("<ApplicationModel/>".getBytes()), true, null);
		ApplicationModelEditor editor = open(file);
		// Answers queued before doSaveAs are: Other.xml's path, then alt+n in the Replace File
		// prompt. Other.xml therefore keeps its content and the editor keeps its title.
		typeInto(null, existing.getLocation().toOSString(), "Return");
		typeInto("Replace File", "alt+n");
		editor.doSaveAs();
		assertEquals("<ApplicationModel/>", read(existing));
		assertEquals("MyModel.xml", editor.getTitle());

		IFile renamed = file.getParent().getFile(new Path("Renamed.xml"));
		// Saving as a new name asks nothing. The editor follows Renamed.xml with a Renamed.java
		// beside it, and later saves leave MyModel.xml at MODEL.
		typeInto(null, renamed.getLocation().toOSString(), "Return");
		editor.doSaveAs();
		assertEquals("Renamed.xml", editor.getTitle());
		assertEquals(renamed, ((FileEditorInput) editor.getEditorInput()).getFile());
		assertEquals(MODEL, read(renamed));
		assertTrue(file.getParent().getFile(new Path("Renamed.java")).exists());
		document(editor).set(MODEL.replace("Buy", "Sell"));
		editor.doSave(new NullProgressMonitor());
		assertTrue(read(renamed).contains("Sell"));
		assertEquals(MODEL, read(file));
	}

	@Test
	void followsTheFileInTheWorkspace() throws Exception {
		IFile file = javaProjectWithModel("Workspace", MODEL);
		ApplicationModelEditor editor = open(file);
		file.setContents(formatted(MODEL.replace("Buy", "Sell")), true, false, null);
		waitFor(() -> js(editor, "ApplicationModelCSharpBridge.getData()").contains("Sell"));

		js(editor, "ApplicationModelCSharpBridge.change(ApplicationModelCSharpBridge.getData().replace('Sell', 'Pay'))");
		waitFor(editor::isDirty);
		// With unsaved edits, an outside change is answered by Tab then Return; afterwards the
		// page must show Buy and the editor be clean.
		typeInto(null, "Tab", "Return");
		file.setContents(formatted(MODEL), true, false, null);
		waitFor(() -> js(editor, "ApplicationModelCSharpBridge.getData()").contains("Buy") && !editor.isDirty());

		file.move(new Path("Moved.xml"), true, null);
		assertEquals("Moved", js(editor, "document.getElementById('className').textContent"));
		file.getParent().getFile(new Path("Moved.xml")).delete(true, null);
		waitFor(() -> page().getEditorReferences().length == 0);

		IFile other = javaProjectWithModel("Closed", MODEL);
		open(other);
		other.getProject().close(null);
		waitFor(() -> page().getEditorReferences().length == 0);
	}

	@Test
	void focusDirtyStateAndClose() throws Exception {
		IFile file = javaProjectWithModel("Focus", MODEL);
		ApplicationModelEditor editor = open(file);
		// Activating another view takes focus from Design; clicking the browser view must give it
		// back and make the editor active.
		assertTrue(design(editor).getIsFocused());
		page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		assertFalse(design(editor).getIsFocused());
		Component view = (Component) field(design(editor), "browserView");
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		waitFor(() -> page().getActivePart() == editor && design(editor).getIsFocused());

		js(editor, "window.__applicationModelSetDirty()");
		waitFor(editor::isDirty);
		js(editor, "window.__applicationModelSetUndirty()");
		assertFalse(editor.isDirty());

		// Taken before closing so it can be probed afterwards: a disposed browser gives no string,
		// and later file changes must log no delta kind.
		Browser browser = (Browser) field(design(editor), "browser");
		page().closeEditor(editor, false);
		assertFalse(browser.executeJavaScriptAndReturnValue("'page'").isString());
		java.util.List<String> log = designLog();
		file.setContents(formatted(MODEL.replace("Buy", "Sell")), true, false, null);
		assertFalse(log.toString().contains("delta kind"), log.toString());
	}
}
