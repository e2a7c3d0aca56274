/*
 * Multi-page editor for an application model file, with a design page and an XML source page that
 * share one ApplicationModelViewModel; the view model's document is the source page's text
 * document. The constructor registers this editor for workspace resource changes and page changes,
 * and dispose removes both registrations. Saving runs the design page's update, generates a Java
 * file by parsing the current XML text, and then saves the XML. Workspace events close the editor
 * when its file is deleted or its project is closed, and tab switches move focus notifications
 * between the two pages.
 */
package com.hp.lft.appmodel.editor.ui;

import com.hp.lft.appmodel.editor.Messages;
import com.hpe.lft.commonUtilities.FilenameUtils;
import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.logger.ILeanFTLogger;
import com.hpe.lft.plugin.common.JavaProjectService;
import com.hpe.lft.plugin.common.codegeneration.ApplicationModelCodeGenerator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class ApplicationModelEditor extends MultiPageEditorPart implements IResourceChangeListener, IPageChangedListener, IPropertyListener {

	private static ILeanFTLogger logger = Logger.getLogger(ApplicationModelEditor.class);

	private ApplicationModelXmlEditor applicationModelXmlEditor;
	private ApplicationModelWebControlEditor applicationModelWebControlEditor;
	/**
	 * Shared by both pages: the source page supplies its document, and the design page receives
	 * this object in its constructor.
	 */
	private ApplicationModelViewModel applicationModelViewModel;

    /**
     * Registration happens before any page exists; both listeners stay active until dispose
     * removes them.
     */
    public ApplicationModelEditor() {
    	logger.traceEntry();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
        addPageChangedListener(this);
        applicationModelViewModel = new ApplicationModelViewModel();
        logger.traceExit();
    }

    /**
     * The field is assigned before addPage, so it is non-null even when addPage throws; on
     * PartInitException the error is only logged and no source tab is added.
     */
    void createApplicationModelXmlEditorPage() {
    	try {
    		logger.traceEntry();
			applicationModelXmlEditor = new ApplicationModelXmlEditor();
			int index = addPage(applicationModelXmlEditor, getEditorInput());
			setPartName(applicationModelXmlEditor.getTitle());
			setPageText(index, Messages.ApplicationModelEditor_SourceTab);
			IDocumentProvider provider = applicationModelXmlEditor.getDocumentProvider();
			// Read after addPage, which initialises the nested editor with this input, so the
			// provider can return the document for that input.
			applicationModelViewModel.setDocument(provider.getDocument(getEditorInput()));
			// Lets propertyChanged follow input changes of the source page, such as the new file
			// chosen in Save As.
			applicationModelXmlEditor.addPropertyListener(this);
			logger.traceExit(index);
		} catch (PartInitException e) {
			logger.error("failed to create application model xml editor page ", e);
		}
	}

    /**
     * The design page gets the shared view model and this editor; when it is built the view model
     * has no document yet, because createPages creates the source page afterwards.
     */
    void createApplicationModelUiEditorPage() {
    	try {
    		logger.traceEntry();
			applicationModelWebControlEditor = new ApplicationModelWebControlEditor(applicationModelViewModel, this);
			int index = addPage(applicationModelWebControlEditor, getEditorInput());
			setPageText(index, Messages.ApplicationModelEditor_DesignTab);
			logger.traceExit(index);
		} catch (PartInitException e) {
			logger.error("failed to create model ui editor page ", e);
		}
	}
	
	@Override
	protected void createPages() {
		logger.traceEntry();
		// The design page is added first, so it is tab 0 and the source page is tab 1.
		createApplicationModelUiEditorPage();
		createApplicationModelXmlEditorPage();
		logger.traceExit();
	}

	
	/**
	 * Restores the active workbench window if it is minimized, activates this editor in that
	 * window's active page and switches to the design tab.
	 */
	public void activateWebControlEditor() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setMinimized(false);
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		activePage.activate(this);
		setActiveEditor(applicationModelWebControlEditor);
	}
    
    @Override
    public void dispose() {
        removePageChangedListener(this);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        // Null only when createPages never created the source page.
        if (applicationModelXmlEditor != null) {
        	applicationModelXmlEditor.removePropertyListener(this);
        }
        super.dispose();
    }
    
    /**
     * Java generation parses the document text, so it runs after the design page's
     * updateDataForSave and before the source page writes the XML to disk.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    	logger.debug("starting save of the application model");
    	applicationModelWebControlEditor.updateDataForSave();
    	createApplicationModelJavaFile(false);
        applicationModelXmlEditor.doSave(monitor);
    }

	@Override
    public void doSaveAs() {
    	// Save As runs on the source page first; if it succeeds, its input changes and
    	// propertyChanged rebinds this editor to the new file before any code is generated.
    	applicationModelXmlEditor.doSaveAs();
    	if (applicationModelXmlEditor.getIsSaveAsCancelled()) {
    		return;
    	}
		applicationModelWebControlEditor.updateDataForSaveAs();
    	// The Java file is generated for the file now behind the source page's input, with
    	// generateDefaultContent set to true, unlike plain save.
    	createApplicationModelJavaFile(true);
    }

	/**
	 * Derives the package from the model file's location and the class file name from the model
	 * file's name with its extension removed, then writes the generated code into the file's Java
	 * project. A null result from the generator writes nothing, and a CoreException is logged and
	 * swallowed, so the calling save still continues.
	 */
	private void createApplicationModelJavaFile(boolean generateDefaultContent) {
		try {
    		// The cast requires the source page's input to be a FileEditorInput, not just any
    		// IFileEditorInput.
    		IFile applicationModelFile = ((FileEditorInput)applicationModelXmlEditor.getEditorInput()).getFile();
    		String packageName = JavaProjectService.getPackageNameFromFile(applicationModelFile);
    		String fileNameWithoutExtension = FilenameUtils.removeExtension(applicationModelFile.getName());
			IJavaProject javaProject = JavaCore.create(applicationModelFile.getProject());
    		String generatedCode = ApplicationModelCodeGenerator.generateCodeForApplicationModel
				(applicationModelViewModel.getLastApplicationModelRootForCodeGeneration(), packageName, fileNameWithoutExtension, generateDefaultContent);
			if(generatedCode != null){
				JavaProjectService.createApplicationModelJavaFile(generatedCode, javaProject, packageName, fileNameWithoutExtension);
			}
		} catch (CoreException ex) {
    		logger.error("Failed to generate application model java file ", ex);
		}
	}

    @Override
    public void init(IEditorSite site, IEditorInput editorInput)
            throws PartInitException {
        // Only file inputs are accepted, checked before super.init stores the input.
        if (!(editorInput instanceof IFileEditorInput)) {
        	logger.error("Invalid editor input, the input must be IFileEditorInput.");
            throw new PartInitException("Invalid Input: Must be IFileEditorInput");
        }
        super.init(site, editorInput);
    }

    @Override
    public boolean isSaveAsAllowed() {
        return applicationModelXmlEditor.isSaveAsAllowed();
    }

    /**
     * Workspace notifications can arrive outside the UI thread, so both ways of closing the editor
     * are posted to the display with asyncExec. The file is read from the source page's current
     * input, so after Save As it tracks the new file.
     */
    @Override
    public void resourceChanged(final IResourceChangeEvent event){
    	logger.traceEntry(event);
        final IEditorInput input = applicationModelXmlEditor.getEditorInput();
    	if(!(input instanceof IFileEditorInput)){
    		logger.debug("input is not IFileEditorInput");
    		logger.traceExit();
    		return;
    	}
    	final IFile applicationModelfile = ((IFileEditorInput)input).getFile();
    	logger.trace("event type: " + event.getType());
        if(event.getType() == IResourceChangeEvent.POST_CHANGE){  
            IResourceDelta rootDelta = event.getDelta();  
            //get the delta, if exist , for application model file
            final List<IResource> deletedlist = new ArrayList<IResource>();
            // findMember returns null when this event does not touch the model file, and the
            // removal list then stays empty.
            IResourceDelta applicationModelDelta = rootDelta.findMember(applicationModelfile.getFullPath());  
            if( applicationModelDelta != null ) {
    	        // CHANGED deltas and removals with the MOVED_TO flag are never recorded. Any other
    	        // delta is recorded unless flag bit 2 is set.
    	        IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {  
    	            @Override
					public boolean visit(IResourceDelta delta) {
						logger.trace("delta kind: " + delta.getKind());
						logger.trace("delta flags: " +  delta.getFlags());
			            if (delta.getKind() == IResourceDelta.CHANGED) {
			                return true; 
			            }
			            if (delta.getKind() == IResourceDelta.REMOVED 
			              && (delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
			                return true; 
			            }
        	            if( ( (delta.getFlags() & 2) == 0 ) ) {
                        deletedlist.add(delta.getResource());  
        	            }             
    	                return true;  
    	            }  
    	        };   
  	            try {  
    	            applicationModelDelta.accept(visitor);  
    	        } catch (CoreException e) {  
    	        	logger.error("Failed to accept visitor for application model file");  
    	        }  
            }
  	        // The editor is closed only when the recorded resources include the model file itself.
  	        if(deletedlist.size() > 0){
		        if(deletedlist.contains(applicationModelfile)){
					Display.getDefault().asyncExec(new Runnable() {									
						@Override
						public void run() {
					         // The editor may already be disposed by the time the posted runnable
					         // runs, so it exits when there is no site or window.
					         if (ApplicationModelEditor.this.getSite() == null || ApplicationModelEditor.this.getSite().getWorkbenchWindow() == null) {
					             return;
					         }

				        	 final IWorkbenchPage[] pages =  ApplicationModelEditor.this.getSite().getWorkbenchWindow().getPages();
					         for (int j = 0; j < pages.length; j++){

					        	 IEditorPart editorPart = pages[j].findEditor(input);

					                // Passes false for save, so unsaved edits are discarded when
					                // the file is gone.
					                pages[j].closeEditor(editorPart,  false);
					            }
					        
						}
					});

		        }
	        }
        } 
        // For PRE_CLOSE the event's resource is the project being closed, and the editor closes
        // only when that is the model file's project.
        if(event.getType() == IResourceChangeEvent.PRE_CLOSE){
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                     if (ApplicationModelEditor.this.getSite() == null || ApplicationModelEditor.this.getSite().getWorkbenchWindow() == null) {
                         return;
                     }

                     final IWorkbenchPage[] pages =  ApplicationModelEditor.this.getSite().getWorkbenchWindow().getPages();
                     for (int j = 0; j < pages.length; j++){
                    	 // This test does not depend on the page, so it gives the same result on
                    	 // every pass of the loop.
                    	 if(applicationModelfile.getProject().equals(event.getResource())){
                             final IEditorPart editorPart = pages[j].findEditor(input);
                             // Passes true for save, unlike the deletion case above.
                             pages[j].closeEditor(editorPart,true);
                         }
                    }
                }
            });
        }
        logger.traceExit();
    } 

   /**
    * Sends lostFocus to the page being left, but only if it reports focus, and then sends gotFocus
    * to the newly selected page. Any other selected page is ignored.
    */
   @Override
	public void pageChanged(PageChangedEvent event) {
		Object currentEditorTab = event.getSelectedPage();
		if (currentEditorTab == applicationModelWebControlEditor) {
			if (applicationModelXmlEditor.getIsFocused()) {
				applicationModelXmlEditor.lostFocus();
			}
			applicationModelWebControlEditor.gotFocus();
		} else if (currentEditorTab == applicationModelXmlEditor) {
			if (applicationModelWebControlEditor.getIsFocused()) {
				applicationModelWebControlEditor.lostFocus();
			}
			applicationModelXmlEditor.gotFocus();
		}
	}	 
   
	@Override
	public String getTitleToolTip() {
		// The source page is created by createPages, so before it exists the default tooltip is
		// used.
		if (applicationModelXmlEditor == null)
			return super.getTitleToolTip();
		else
			return applicationModelXmlEditor.getTitleToolTip();
	}

	@Override
	public void propertyChanged(Object source, int propId) {
	 	// Only PROP_INPUT is handled. The view model is rebound to the document of the new input
	 	// first, then the part name and this editor's input follow, and PROP_TITLE is fired so the
	 	// tab title updates.
	 	if (propId == IEditorPart.PROP_INPUT ) {
	 		IDocumentProvider provider = applicationModelXmlEditor.getDocumentProvider();
			applicationModelViewModel.setDocument(provider.getDocument(applicationModelXmlEditor.getEditorInput()));
	 		setPartName(applicationModelXmlEditor.getTitle());
	 	    setInput(applicationModelXmlEditor.getEditorInput());
	        firePropertyChange(IEditorPart.PROP_TITLE);
		}
	}

}
