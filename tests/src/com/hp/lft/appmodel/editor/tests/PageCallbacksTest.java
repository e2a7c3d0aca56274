/*
 * Calls the page's bridge callbacks by name, each with a JSON array of arguments, on one editor
 * shared by all tests. The log collects what the Design page logs, and each test clears it before
 * checking it. Tests change theme and plugin preferences and put them back, since the other tests
 * expect the defaults. The image test answers a file dialog from another thread, and the last test
 * reads the system clipboard.
 */
package com.hp.lft.appmodel.editor.tests;

import static com.hp.lft.appmodel.editor.tests.Workbench.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hp.lft.appmodel.editor.ui.ApplicationModelEditor;
import com.hpe.lft.plugin.common.preferences.EclipsePluginPreferencesImpl;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PageCallbacksTest {

	static ApplicationModelEditor editor;
	static List<String> log;

	@BeforeAll
	static void open() throws Exception {
		// The log is hooked before the editor opens, so it also keeps what opening logs.
		log = designLog();
		editor = Workbench.open(javaProjectWithModel("Callbacks", MODEL));
	}

	@AfterAll
	static void close() {
		page().closeAllEditors(false);
	}

	/**
	 * The arguments go inside a single-quoted script literal: backslashes are doubled first, then
	 * quotes escaped, so the backslashes added for quotes are not doubled again; ["it's"] becomes
	 * ["it\'s"].
	 */
	static String call(String callback, String arguments) {
		return js(editor, "ApplicationModelCSharpBridge.callback('" + callback + "', '" + arguments.replace("\\", "\\\\").replace("'", "\\'") + "')");
	}

	@Test
	void pageEnvironment() {
		assertEquals("true", call("GetIsJava", "[]"));
		assertEquals("0", call("GetTheme", "[]"));
		InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.css.swt.theme").put("themeid", "org.eclipse.e4.ui.css.theme.e4_dark");
		assertEquals("1", call("GetTheme", "[]"));
		InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.css.swt.theme").remove("themeid");
		assertEquals("null", call("GetCulture", "[]"));
		assertEquals("false", call("IsPackageDisabled", "[]"));
		InstanceScope.INSTANCE.getNode(EclipsePluginPreferencesImpl.NODE).putBoolean(EclipsePluginPreferencesImpl.PLUGIN_DISABLED, true);
		assertEquals("true", call("IsPackageDisabled", "[]"));
		InstanceScope.INSTANCE.getNode(EclipsePluginPreferencesImpl.NODE).remove(EclipsePluginPreferencesImpl.PLUGIN_DISABLED);
		log.clear();
		// The log shows how levels map: info to INFO, debug and both method traces to FINE (entry
		// marked ->, exit <-), error to SEVERE.
		for (String level : new String[] {"info", "debug", "debugMethodEntrance", "debugMethodExit", "error"}) {
			call("WriteToLog", "[\"" + level + "\", \"from the page\"]");
		}
		assertEquals("[INFO from the page, FINE from the page, FINE -> from the page, FINE <- from the page, SEVERE from the page]", log.toString());
	}

	@Test
	void preferencesAreKeptAndAnUnknownKeyIsAnError() throws Exception {
		for (String key : new String[] {"delete_single", "delete_vri"}) {
			call("SetPreference", "[\"" + key + "\", true]");
			assertEquals("true", call("GetPreference", "[\"" + key + "\"]"));
			call("SetPreference", "[\"" + key + "\", false]");
			assertEquals("false", call("GetPreference", "[\"" + key + "\"]"));
		}
		call("SetPreference", "[\"delete_single\", true]");
		// The file is in the workspace's .settings folder, found one level above the runtime
		// bundle's state location; delete_single is saved as
		// appModelDontShowSingleDeleteConfirmation.
		String stored = new String(java.nio.file.Files.readAllBytes(Platform.getStateLocation(Platform.getBundle("org.eclipse.core.runtime")).removeLastSegments(1)
				.append("org.eclipse.core.runtime/.settings/com.hp.lft.appmodel.editor.prefs").toFile().toPath()));
		assertTrue(stored.contains("appModelDontShowSingleDeleteConfirmation=true"), stored);
		log.clear();
		assertEquals("null", call("GetPreference", "[\"colour\"]"));
		// Unknown keys answer null and log the key at SEVERE.
		assertTrue(log.contains("SEVERE Unrecognized key: colour"), log.toString());
	}

	@Test
	void typeRegistry() {
		assertEquals("[\"Web\",\"WPF\",\"Java\"]", call("GetSupportedTechnologies", "[]"));
		assertEquals("[\"Window\",\"Button\"]", call("GetTypesPerTechnology", "[\"Java\"]"));
		assertTrue(call("GetPropertiesPerType", "[\"Web\", \"Button\"]").contains("\"name\":\"buttonType\",\"type\":\"ButtonType\""));
		assertEquals("[{\"name\":\"x\",\"type\":\"Integer\",\"properties\":[]},{\"name\":\"y\",\"type\":\"Integer\",\"properties\":[]}]",
				call("GetGroupInnerProperties", "[\"Web\", \"Button\", \"location\"]"));
		assertEquals("[\"Submit\",\"Reset\",\"Button\"]", call("GetEnumValues", "[\"Web\", \"Button\", \"ButtonType\"]"));
		// ButtonType, with three values, is not flags and answers 2; KeyModifier is flags and
		// answers 7.
		assertEquals("false 2", call("GetIsFlags", "[\"Web\", \"Button\", \"ButtonType\"]") + " " + call("GetMaxValue", "[\"Web\", \"Button\", \"ButtonType\"]"));
		assertEquals("true 7", call("GetIsFlags", "[\"Web\", \"EditField\", \"KeyModifier\"]") + " " + call("GetMaxValue", "[\"Web\", \"EditField\", \"KeyModifier\"]"));
		log.clear();
		assertEquals("null", call("GetTypesPerTechnology", "[\"Cobol\"]"));
		assertEquals("null", call("GetGroupInnerProperties", "[\"Web\", \"Button\", \"colour\"]"));
		// contains compares whole entries, so each message must be exactly the prefix shown, with
		// nothing after it.
		assertTrue(log.contains("SEVERE failed to get types per technology: ") && log.contains("SEVERE failed to get group inner properties "), log.toString());
	}

	@Test
	void addImageAnswersTheChosenImageAndNothingWhenCancelled() throws Exception {
		java.nio.file.Path image = java.nio.file.Files.write(java.nio.file.Files.createTempDirectory("image").resolve("buy.png"), new byte[] {1, 2, 3});
		// The typing thread is started before the call, which blocks while the dialog is open; it
		// waits for the dialog's title.
		typeInto("Select the Image of the Test Object", image.toString(), "Return");
		// The image's bytes 1, 2, 3 come back as Base64 AQID, with the file name.
		assertEquals("[\"AQID\",\"buy.png\"]", call("ShowAddImageDialog", "[]"));
		typeInto("Select the Image of the Test Object", "Escape");
		// Cancelling answers null for both the data and the name.
		assertEquals("[null,null]", call("ShowAddImageDialog", "[]"));
	}

	@Test
	void copiesTheCodePathAndRunsTheAutomationScript() throws Exception {
		// The argument is one JSON string that holds the names from the child up to the model; the
		// clipboard gets them reversed as a call chain.
		call("CopyToClipboard", "[\"[\\\"child\\\",\\\"parent\\\",\\\"MyModel\\\"]\"]");
		assertEquals("MyModel.parent().child()", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// automationRan is read from the page to show that the script ran for MyModel.
		assertEquals("MyModel", js(editor, "automationRan"));
	}
}
