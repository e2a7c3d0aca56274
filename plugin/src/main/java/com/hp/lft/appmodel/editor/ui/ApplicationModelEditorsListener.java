package com.hp.lft.appmodel.editor.ui;

import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.logger.ILeanFTLogger;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This class listens on the LeanFT Application Model Editors and sends gotFocus event to the 
 * active editor and lostFocus event to the inactive one. 
 */
public class ApplicationModelEditorsListener implements IPartListener{

	private static ILeanFTLogger logger = Logger.getLogger(ApplicationModelEditorsListener.class);

	/**
	 * Only application model editors are handled; every other part is ignored.
	 */
	@Override
	public void partActivated(IWorkbenchPart part) {
		if (!(part instanceof ApplicationModelEditor)) {
				return;
		}
		logger.debug("Application model editor activated");
		ApplicationModelEditor applicationModelEditor = (ApplicationModelEditor) part;
		Object selectedPage = applicationModelEditor.getSelectedPage();
		if(selectedPage instanceof IApplicationModelEvents) {
			IApplicationModelEvents selectedApplicationModelPage = (IApplicationModelEvents)selectedPage;
			// The check avoids a second gotFocus when pageChanged has already focused the page.
			if (!selectedApplicationModelPage.getIsFocused()) {
				selectedApplicationModelPage.gotFocus();
			}
		}
	}
	
	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
		// We are not using this event
	}
	
	@Override
	public void partClosed(IWorkbenchPart part) {
		// We are not using this event.
	}
	
	/**
	 * Mirrors partActivated: only the selected page loses focus, and only if it has it.
	 */
	@Override
	public void partDeactivated(IWorkbenchPart part) {
		if (!(part instanceof ApplicationModelEditor)) {
			return;
		}
		logger.debug("Application model editor deactivated");
		ApplicationModelEditor applicationModelEditor = (ApplicationModelEditor) part;
		Object selectedPage = applicationModelEditor.getSelectedPage();
		if (selectedPage instanceof IApplicationModelEvents) {
			IApplicationModelEvents selectedApplicationModelPage = (IApplicationModelEvents)selectedPage;
			if (selectedApplicationModelPage.getIsFocused()) {
				selectedApplicationModelPage.lostFocus();
			}
		}
	}
	
	@Override
	public void partOpened(IWorkbenchPart part) {
		// We are not using this event
	}
	
}
