/*
 * Shows the model's XML in a text editor page and records focus through the event callbacks, which
 * only set the flag that getIsFocused returns. Save As picks a target with a native file dialog
 * and maps it back to a workspace file. It asks before overwriting, saves the current document
 * under the new input, then switches the editor to it. getIsSaveAsCancelled reports afterwards
 * whether that happened.
 */
package com.hp.lft.appmodel.editor.ui;

import com.hp.lft.appmodel.editor.Messages;
import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.logger.ILeanFTLogger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * The Source page: the model's XML in a text editor. Its Save As moves the page to the new file.
 */
public class ApplicationModelXmlEditor extends TextEditor implements IApplicationModelEvents {

	private static ILeanFTLogger logger = Logger.getLogger(ApplicationModelXmlEditor.class);

	private boolean isFocused;
	/**
	 * Set at the start of each Save As and cleared only after saveDocument returns, so every early
	 * return and a failed save read as cancelled.
	 */
	private boolean isSaveAsCancelled;

	@Override
	public void gotFocus() {
		isFocused = true;
	}

	@Override
	public void lostFocus() {
		isFocused = false;
	}

	@Override
	public boolean getIsFocused() {
		return isFocused;
	}

	/**
	 * Whether the last Save As was cancelled, so that nothing was saved.
	 */
	public boolean getIsSaveAsCancelled() {
		return isSaveAsCancelled;
	}

	@Override
	protected void performSaveAs(IProgressMonitor progressMonitor) {
		logger.traceEntry();
		isSaveAsCancelled = true;
		IFile file = ((IFileEditorInput) getEditorInput()).getFile();
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setFilterPath(file.getParent().getLocation().toOSString());
		dialog.setFileName(file.getName());
		String selectedFilePath = dialog.open();
		if (selectedFilePath == null) {
			logger.traceExit();
			return;
		}
		// Null for a location outside every workspace project; that case is logged and counts as
		// cancelled.
		IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(selectedFilePath));
		if (newFile == null) {
			logger.error("The file is outside the workspace: " + selectedFilePath);
			logger.traceExit();
			return;
		}
		if (newFile.exists() && !MessageDialog.openQuestion(getSite().getShell(), Messages.ApplicationModelEditor_SaveAs_OverrideTitle,
				Messages.ApplicationModelEditor_SaveAs_OverrideMessage)) {
			logger.traceExit();
			return;
		}
		IEditorInput newInput = new FileEditorInput(newFile);
		IDocumentProvider provider = getDocumentProvider();
		try {
			provider.aboutToChange(newInput);
			// The true flag overwrites an existing file, which the question above already let the
			// user approve.
			provider.saveDocument(progressMonitor, newInput, provider.getDocument(getEditorInput()), true);
			isSaveAsCancelled = false;
		} catch (CoreException ex) {
			logger.error("Failed to save the application model as " + selectedFilePath, ex);
		} finally {
			// In finally so that the changed call always matches aboutToChange, even when
			// saveDocument throws.
			provider.changed(newInput);
		}
		if (!isSaveAsCancelled) {
			// Fires PROP_INPUT, which moves the whole editor to the new file.
			setInput(newInput);
		}
		logger.traceExit(!isSaveAsCancelled);
	}
}
