/*
 * Embeds an HTML and JavaScript application-model designer in an Eclipse editor page. It hosts a
 * Chromium browser inside an SWT composite through an AWT frame. When the page's main frame loads,
 * Java callbacks are installed on `window` under `__applicationModel` names and the page's bridge
 * object is told it is ready. From then on, Java calls bridge methods through
 * `callJavaScriptMethod`, and the page calls back for type-registry lookups, highlighting,
 * preferences, the clipboard, dirty-state changes and launching the spy. Model data moves on focus
 * changes: `gotFocus` pushes the view model's root into the page as JSON, and `lostFocus` pulls it
 * back. Both first wait for the page's load-completed callback. The spy runs on its own thread
 * through `run`; on Windows its messages arrive over a named pipe, and the listener blocks until
 * the page replies.
 */
package com.hp.lft.appmodel.editor.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hp.lft.appmodel.editor.Messages;
import com.hpe.lft.appModelUtilities.HighlightModelUtils;
import com.hpe.lft.appModelUtilities.HighlightService;
import com.hpe.lft.appModelUtilities.IHighlightService;
import com.hpe.lft.appModelUtilities.PreviewVriResult;
import com.hpe.lft.appModelUtilities.applicationInfo.ApplicationInfo;
import com.hpe.lft.appModelUtilities.communication.streamPipe.PipeListener;
import com.hpe.lft.appModelUtilities.communication.streamPipe.StreamPipe;
import com.hpe.lft.appModelUtilities.highlightModel.TestObject;
import com.hpe.lft.commonUtilities.CommunicationHelper;
import com.hpe.lft.commonUtilities.FilenameUtils;
import com.hpe.lft.commonUtilities.Logger;
import com.hpe.lft.commonUtilities.SpyService;
import com.hpe.lft.commonUtilities.configuration.ConfigurationProvider;
import com.hpe.lft.commonUtilities.osHelpers.OsRecognizerImpl;
import com.hpe.lft.logger.ILeanFTLogger;
import com.hpe.lft.plugin.common.PluginService;
import com.hpe.lft.plugin.common.preferences.EclipsePluginPreferencesImpl;
import com.hpe.lft.plugin.common.preferences.Theme;
import com.hpe.lft.sdkUtilities.SdkInitializer;
import com.hpe.lft.sdkUtilities.reflection.ITypeRegistryWrapper;
import com.hpe.lft.sdkUtilities.reflection.TypeRegistryWrapper;
import com.hpe.lft.xmlSerializer.ApplicationModel;
import com.hpe.lft.xmlSerializer.Property;
import com.hpe.lft.xmlSerializer.PropertyTypeAdapter;
import com.hpe.lft.xmlSerializer.XmlSerializer;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.DefaultLoadHandler;
import com.teamdev.jxbrowser.chromium.JSFunction;
import com.teamdev.jxbrowser.chromium.JSFunctionCallback;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JApplet;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Serves as a page of `ApplicationModelEditor`. It implements `Runnable` so a spy thread can run
 * this instance's `run` method, and `FocusListener` so AWT focus on the browser component can call
 * `gotFocus`.
 */
public class ApplicationModelWebControlEditor extends EditorPart implements IApplicationModelEvents,
	IResourceChangeListener, Runnable, FocusListener {

	private static ILeanFTLogger logger = Logger.getLogger(ApplicationModelWebControlEditor.class);
	
	/**
	 * Set true only by the page's `__applicationModelLoadCompleted` callback; `gotFocus` and
	 * `lostFocus` poll it before they touch the page.
	 */
	private boolean isLoaded;
	/**
	 * True from `gotFocus` until `lostFocus`. `updateDataForSave`, `SendMessage`, `focusGained`
	 * and `resourceChanged` use it to decide whether the page currently holds the live model.
	 */
	private boolean isFocused;
	private ApplicationModelViewModel applicationModelViewModel;
	private ApplicationModelEditor applicationModelEditor;
	private Gson gsonParser;
	/**
	 * Apart from the constructor, changed only through `setIsDirty`, so the workbench hears of
	 * every real change.
	 */
	private boolean isDirty;
	private Browser browser;
	private BrowserView browserView;
	/**
	 * Created lazily by `getTypeRegistryWrapper`; only the JavaScript lookup handlers use it.
	 */
	private ITypeRegistryWrapper typeRegistryWrapper;
	private IHighlightService highlightService;
	private HighlightModelUtils highlightModelUtils;

	/**
	 * Set by `run` when the spy is launched. Cleared when the process exits, or by `closeSpy` on
	 * dispose.
	 */
	private Process spyProcess;
	/**
	 * `LaunchSpy` starts a new thread only when this is null or no longer alive, so a second
	 * request returns -1 while a spy is running.
	 */
	private Thread spyThread;
	private IWindowListener windowListener;
	/**
	 * A fresh random UUID is made for each spy launch. On Windows it names the pipe, and it is
	 * passed to the page in `onClientConnected` and `onMessage`.
	 */
	private String pipeName;
	private StreamPipe pipe;
	/**
	 * Assigned only on non-Windows systems. On Windows it stays at its initial 0, which is what
	 * `LaunchSpy` returns there.
	 */
	private int spyPort;
	/**
	 * Handshake flag between the pipe's listener thread and the SWT UI thread. It is set when a
	 * spy message arrives and cleared under the pipe's monitor once the page's answer is sent. It
	 * is volatile because those two threads write and read it.
	 */
	private volatile boolean shouldAnswer;
	/**
	 * Recorded by the `MinimizeIde` handler. It is read after the spy exits to decide whether a
	 * full-screen shell should be brought back to the top.
	 */
	private boolean isFullScreen;
	/**
	 * Guard used by the deferred block in `resourceChanged`; see the comment there.
	 */
	private boolean updatingResource;

	/**
	 * Registers for workspace resource changes as soon as the editor is built, before
	 * `createPartControl` creates the browser. `dispose` removes the same listener.
	 */
	public ApplicationModelWebControlEditor(ApplicationModelViewModel applicationModelViewModel,
			ApplicationModelEditor applicationModelEditor) {
		logger.traceEntry(new Object[]{applicationModelViewModel, applicationModelEditor});
		this.isLoaded = false;
		this.isDirty = false;
		this.applicationModelViewModel = applicationModelViewModel;
		this.applicationModelEditor = applicationModelEditor;
		this.highlightService = new HighlightService();
		this.highlightModelUtils = new HighlightModelUtils();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		setPartProperty("Id", "ApplicationModelEditor"); // NON-NLS-1
		logger.traceExit();
	}
	
	/**
	 * Not synchronized; the handlers that call it each build the wrapper on first use and reuse it
	 * afterwards.
	 */
	private ITypeRegistryWrapper getTypeRegistryWrapper() {
		if (this.typeRegistryWrapper == null) {
			this.typeRegistryWrapper = new TypeRegistryWrapper();
		}
		return this.typeRegistryWrapper;
	}

	/**
	 * Empty: this part writes no file itself. `updateDataForSave` and `updateDataForSaveAs` only
	 * sync page data and reset the dirty state.
	 */
	@Override
	public void doSaveAs() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	/**
	 * When focused, `lostFocus` pulls the page's edits into the view model, and `gotFocus` pushes
	 * the current root back and restarts change tracking. Then the dirty state is reset in both
	 * the page and the workbench. When not focused, nothing is pulled; only the dirty state is
	 * reset.
	 */
	public void updateDataForSave() {
		logger.traceEntry();
		if (this.isFocused) {
			this.lostFocus();
			this.gotFocus();
		}
		resetDirtyState();
		logger.traceExit();
	}
	
	/**
	 * `afterEditorSaved` lets the page reset its own change baseline. `setIsDirty(false)` then
	 * fires `PROP_DIRTY` if the flag was set.
	 */
	private void resetDirtyState() {
		logger.traceEntry();
		callJavaScriptMethod("afterEditorSaved"); //NON-NLS-1
		setIsDirty(false);
		logger.traceExit();
	}

	/**
	 * Unlike `updateDataForSave`, the reset happens between `lostFocus` and `gotFocus`. The page
	 * is marked saved before data is pushed back and tracking restarts.
	 */
	public void updateDataForSaveAs() {
		logger.traceEntry();
		if (this.isFocused) {
			this.lostFocus();
			resetDirtyState();
			this.gotFocus();
		} else {
			resetDirtyState();
		}
		logger.traceExit();
	}

	/**
	 * Only stores the site and input; the browser and its listeners are built later in
	 * `createPartControl`.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		logger.traceEntry(new Object[]{site, input});
		setSite(site);
		setInput(input);
        logger.traceExit();
	}

	@Override
	public boolean isDirty() {
		return this.isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Builds an SWT composite, an AWT frame, a Swing root and the Chromium view, and wires the
	 * focus, mouse, window and load listeners. All listeners are attached before `loadURL` starts
	 * loading the page.
	 */
	@Override
	public void createPartControl(Composite parent) {
		logger.traceEntry(new Object[]{parent});
		// First, an SWT Composite is needed to contain things
		FillLayout layout = new FillLayout();
		parent.setLayout(layout);

		// Create an embedded SWT Composite to host the JxBrowser BrowserView.
		Composite composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);

		// Create an AWT Frame to be the Java peer for the SWT Composite
		Frame frame = SWT_AWT.new_Frame(composite);
		frame.setLocationRelativeTo(null);

		// Creating a top-level container inside the frame
		final java.awt.Container rootContainer = new JApplet();
		frame.add(rootContainer);
		
		// The Chromium debugging switch is applied before the `Browser` below is constructed. It
		// is added only when the configuration returns a port.
		String remoteDebuggingPort = ConfigurationProvider.getConfiguration().getRemoteDebuggingPort();
		if (remoteDebuggingPort != null) {
			BrowserPreferences.setChromiumSwitches("--remote-debugging-port=" + remoteDebuggingPort);
		}

		browser = new Browser(BrowserType.LIGHTWEIGHT);

		// Since BrowserView is an AWT Component, it can be attached
		// to an AWT Container using the standard AWT API for Containers.
		browserView = new BrowserView(browser);
		
		// The listener is attached to the view's first child rather than to the view itself.
		// `dispose` removes it from that same child.
		browserView.getComponent(0).addFocusListener(this);
		
		// Only `mouseClicked` acts. It hands activation to the SWT UI thread with `asyncExec`,
		// because AWT events are delivered on the AWT event thread.
		browserView.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent arg0) {
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
			}

			@Override
			public void mouseClicked(MouseEvent arg0) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// Activates the outer `ApplicationModelEditor`, so a click inside the
						// browser makes that editor the workbench's active part.
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.activate(applicationModelEditor);
					}
				});
			}
		});
		
		// Kept in a field so `dispose` can remove it. On window activation with this designer
		// showing, the file is refreshed from disk, so outside edits reach `resourceChanged`.
		PlatformUI.getWorkbench().addWindowListener(windowListener = new IWindowListener() {
			@Override
			public void windowOpened(IWorkbenchWindow arg0) {
			}
			
			@Override
			public void windowDeactivated(IWorkbenchWindow arg0) {
			}
			
			@Override
			public void windowClosed(IWorkbenchWindow arg0) {
			}
			
			@Override
			public void windowActivated(IWorkbenchWindow arg0) {
				if(isAppModelDesignerActiveEditor()) {
					refreshLocalResource();
				}
			}
		});
		
		browser.addLoadListener(new LoadAdapter() {
			@Override
			public void onDocumentLoadedInMainFrame(LoadEvent e) {
				logger.traceEntry(new Object[]{e});
				// Callbacks are installed before `wrapperIsReady` is sent, so they already exist
				// when the page reacts to it.
				registerJavaScriptFunctionsHandlers();
				
				// The class name sent to the page is the file name without its extension. For
				// example, a file `Shop.model` yields `{"className":"Shop"}`.
				IFile applicationModelFile = ((FileEditorInput) applicationModelEditor.getEditorInput()).getFile();
				String fileName = FilenameUtils.removeExtension(applicationModelFile.getName());
				Map<String, String> initialData = new HashMap<String, String>();
				initialData.put("className", fileName); //NON-NLS-1
				String initialDataJson = gsonParser.toJson(initialData); 
				callJavaScriptMethod("wrapperIsReady", initialDataJson); //NON-NLS-1
				// On Mac, show the shell again that was hidden before loading the page
		        if (Environment.isMac()) { 
		        	// Undoes the hiding done before `loadURL`. `syncExec` blocks this load
		        	// callback until the shell is visible and active again.
		        	PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
		        			
			 			@Override
			 			public void run() {
			 				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setVisible(true);
			 				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive();
			 		}		        		
		 			});
		        } 
		        
		        try {
		        	// Optional injection point. An absolute path becomes a `file:` URL:
		        	// `/tmp/a.js` gives `file:/tmp/a.js`. A relative path is used as written, and
		        	// the browser resolves it against the page's URL.
		        	String automationPath = System.getenv("LEANFT_APP_MODEL_AUTOMATION_PATH");
		        	if (automationPath != null && !automationPath.isEmpty()) {
		        		//Automation path is set -> embed the automation script
		        		
		        		File automationFile = new File(automationPath);
		        		String scriptToEmbed = automationFile.isAbsolute() ? automationFile.toURI().toURL().toString() : automationPath;
		        		
		        		logger.info("onDocumentLoadedInMainFrame: Going to inject automation script with the following path:"+scriptToEmbed); //NON-NLS-1
		        		
		        		//Inject the script by appending a script element to the page head
		        		String injectionScript = "var script = document.createElement('script');" + "script.src = '" + scriptToEmbed + "';"
		        				+"document.documentElement.getElementsByTagName('head')[0].appendChild(script);";
		        		
		        		// Appends a `script` element to the page head; the browser then fetches
		        		// and runs the script on its own.
		        		browser.executeJavaScriptAndReturnValue(injectionScript);
		        	} 
		        } catch(Exception embeddedEx) {
		        	// Any failure here is only logged at info level, so the page keeps working
		        	// without the injected script.
		        	logger.info("Got exception while trying to inject the automation:\n"+embeddedEx.toString()); //NON-NLS-1
		        }
				logger.traceExit();
			}
		});

		// Backspace must not navigate away from the page
		browser.setLoadHandler(new DefaultLoadHandler() {
			
			@Override
			public boolean canNavigateOnBackspace() {
				// Returning false keeps the Backspace key from navigating the browser back, away
				// from the designer page.
				return false;
			}
		});
		
		
		// `JApplet` lays out its content pane with `BorderLayout`, so placing the view at `CENTER`
		// makes it fill the whole embedded area.
		rootContainer.add(browserView, java.awt.BorderLayout.CENTER);

		// On Mac, the shell is hidden until the page has been loaded.
		if (Environment.isMac()) {
			// On Mac the workbench shell is hidden here and made visible again by the load
			// listener once the page has loaded.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				
				@Override
				public void run() {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setVisible(false);
				}
			});
		}

		// Load the application model HTML page into the browser
		browser.loadURL(getHtmlPath());

		logger.debug("Remote debugging URL is :  "+ browser.getRemoteDebuggingURL());
		// This single Gson instance, with `PropertyTypeAdapter` registered for `Property`, does
		// all JSON work in both directions. That covers the model root, registry results and
		// handler arguments.
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Property.class, new PropertyTypeAdapter()) ;
		gsonParser = builder.create();
		logger.traceExit();
	}
	
	/**
	 * Takes the directory that holds the jar containing `PluginService` and lets the configuration
	 * derive the page location from it. For example, a jar at `/opt/ide/plugins/p/a.jar` passes
	 * `/opt/ide/plugins/p`.
	 */
	private String getHtmlPath() {
		logger.traceEntry();
		File jarPath = new File(PluginService.class.getProtectionDomain().getCodeSource().getLocation()
			    .getPath());
		String htmlPath = ConfigurationProvider.getConfiguration().getAppModelHtmlPath(jarPath.getParentFile().getAbsolutePath());
		logger.traceExit(new Object[] {htmlPath});
		return htmlPath;
	}

	/**
	 * Every handler is set as a property of the page's `window` object, and the page calls it
	 * directly. Handlers that touch SWT or workbench state move onto the display thread:
	 * `syncExec` when the page needs a result back, `asyncExec` when it does not. Lookup handlers
	 * check their argument count first and return null, false or 0 when it is wrong or the lookup
	 * throws.
	 */
	private void registerJavaScriptFunctionsHandlers() {
		logger.traceEntry();
		JSValue window = browser.executeJavaScriptAndReturnValue("window"); //NON-NLS-1
		window.asObject().setProperty("__applicationModelGetIsJava", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetIsJava event handler"); //NON-NLS-1
				logger.debug("<- exit GetIsJava event handler"); //NON-NLS-1
				return true;
			} });
		
		window.asObject().setProperty("__applicationModelGetTheme", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetTheme event handler"); //NON-NLS-1
				Theme theme = ((EclipsePluginPreferencesImpl) PluginService.getInstance().getPluginPreferences()).getTheme();
				// Maps `Theme.LIGHT` to 0 and any other theme to 1.
				int ret = (theme == Theme.LIGHT) ? 0 : 1;
				logger.debug("<- exit GetTheme event handler"); //NON-NLS-1
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelGetCulture", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetCulture event handler"); //NON-NLS-1
				logger.debug("<- exit GetCulture event handler"); //NON-NLS-1
				// The page receives null, and no culture is supplied from Java.
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelLoadCompleted", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> LoadCompleted event handler"); //NON-NLS-1
				// The only place `isLoaded` becomes true. It releases any thread polling in
				// `waitUntilPageLoadCompleted`.
				isLoaded = true;
				logger.debug("<- exit LoadCompleted event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelDataChangedInEditor", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> DataChangedInEditor event handler"); //NON-NLS-1
				logger.debug("<- exit DataChangedInEditor event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelSetDirty", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> SetDirty event handler"); //NON-NLS-1
				// Deferred, so the page does not wait. The flag change and `PROP_DIRTY` event
				// happen on the UI thread.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						setIsDirty(true);
					}
				});
				logger.debug("<- exit SetDirty event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelSetUndirty", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> SetUndirty event handler"); //NON-NLS-1
				// Synchronous because `resetDirtyState` calls back into the page
				// (`afterEditorSaved`) while the page waits for this handler to return.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					
					@Override
					public void run() {
						resetDirtyState();
					}
				});
				logger.debug("<- exit SetUndirty event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelMinimizeIde", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> MinimizeIde event handler"); //NON-NLS-1
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// Saves the full-screen state for `run`, which uses it after the spy exits
						// to decide how to bring the shell back.
						isFullScreen = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getFullScreen();
						if (!isFullScreen) {
							// only minimize if the window is not set to full screen mode
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setMinimized(true);
						}
					}
				});
				logger.debug("<- exit MinimizeIde event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelShowAddImageDialog", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> ShowAddImageDialog event handler"); //NON-NLS-1
				// Result slots are the Base64 image text and the file name. Both stay null when
				// the dialog is cancelled or the file cannot be read.
				final String[] imageResultArray = new String[2];
				// The file dialog must run on the UI thread, and its result is needed before this
				// handler returns, hence `syncExec`.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					
					@Override
					public void run() {
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        FileDialog fd = new FileDialog(window.getShell(), SWT.OPEN);
                        fd.setText(Messages.ApplicationModelEditor_SelectTestObjectImage_Dialog_Title); 
                        String[] filterExt = { "*.gif; *.jpg; *.jpeg; *.png; *.bmp", "*.*" }; //NON-NLS-1
                        fd.setFilterExtensions(filterExt);
                        String selectedFilePath = fd.open();
                        if(selectedFilePath != null) {
                        	try {
                        		Path filePath = Paths.get(selectedFilePath);
                        		// The whole file is read into memory and Base64-encoded; every 3
                        		// bytes become 4 characters, so 3000 bytes give 4000 characters.
                        		byte[] imageArray = Files.readAllBytes(filePath);
                        		String bytesEncoded = new String(Base64.encodeBase64(imageArray));
                        		imageResultArray[0] = bytesEncoded;
                        		imageResultArray[1] = filePath.getFileName().toString();
                        	} catch (IOException ex) {
                        		logger.error("Failed to read image file ",ex); //NON-NLS-1
                        	}
                        }
					}
				});
				String ret = gsonParser.toJson(imageResultArray);
				logger.debug("<- exit ShowAddImageDialog event handler"); //NON-NLS-1
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelLaunchSpy", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> LaunchSpy event handler"); //NON-NLS-1
				// Only one spy thread runs at a time. The handler returns the chosen port on
				// launch and -1 when a spy is already running.
				if (spyThread == null || !spyThread.isAlive()) {
					if(!"Windows".equals(new OsRecognizerImpl().recognizeOs())) { //NON-NLS-1
						logger.info("AppModel is launching the Spy. Choosing a port for the Spy."); //NON-NLS-1
						// Asks `CommunicationHelper` for a free port, passing 12000. The port is
						// handed to the spy in `run` and returned to the page.
						spyPort = CommunicationHelper.findFreePort(12000);
						logger.info("Port chosen: " + spyPort); //NON-NLS-1
					}
	                // The thread runs this editor's `run` method, which launches the spy and
	                // blocks until it exits.
	                spyThread = new Thread(ApplicationModelWebControlEditor.this);
	                spyThread.start();
					logger.debug("<- exit LaunchSpy event handler"); //NON-NLS-1
	                return spyPort;
				} else {
					logger.info("Spy already open."); //NON-NLS-1
					logger.debug("<- exit LaunchSpy event handler"); //NON-NLS-1
	                return -1;
				}
			} });
		
		window.asObject().setProperty("__applicationModelCopyToClipboard", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> CopyToClipboard event handler"); //NON-NLS-1
				// The single argument is a JSON array of names, read from last to first. Every
				// name after the first one emitted gets `()`, and dots join them. For example,
				// `["c","b","a"]` becomes `a.b().c()`.
				if (args.length == 1) {
					StringBuilder generatedCode = new StringBuilder();
					String[] generatedCodeArray = gsonParser.fromJson(args[0].toString(), String[].class);
					for (int i = generatedCodeArray.length-1; i >=0; i--) {
						generatedCode.append(generatedCodeArray[i]);
						if (i != generatedCodeArray.length-1) {
							generatedCode.append("()"); //NON-NLS-1
						}
						if (i != 0) {
							generatedCode.append("."); //NON-NLS-1
						}
					}
					StringSelection stringSelection = new StringSelection(generatedCode.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// Places the text on the system clipboard with no owner, so no
					// loss-of-ownership callback is made.
					clipboard.setContents(stringSelection, null);
				} else {
					logger.error("missing arguments for copy to clipboard"); //NON-NLS-1
				}
				logger.debug("<- exit CopyToClipboard event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelIsPackageDisabled", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> IsPackageDisabled event handler"); //NON-NLS-1
				boolean pluginDisabled = PluginService.getInstance().getPluginDisabled();
				logger.debug("<- exit IsPackageDisabled event handler"); //NON-NLS-1
				return pluginDisabled;
			} });
		
		window.asObject().setProperty("__applicationModelWriteToLog", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				// Expects a level and a message. Unknown level strings are silently dropped; the
				// two method levels add `->` or `<-` in front of the message.
				if (args.length != 2) {
					logger.error("missing arguments for write to log event"); //NON-NLS-1
					return null;
				}
				String level = args[0].toString();
				String message = args[1].toString();

				if (level.equals("info")) { //NON-NLS-1
					logger.info(message);
				} else if (level.equals("debug")) { //NON-NLS-1
					logger.debug(message);
				} else if (level.equals("debugMethodEntrance")) {//NON-NLS-1
					logger.debug("-> " + message);
				} else if (level.equals("debugMethodExit")) {//NON-NLS-1
					logger.debug("<- " + message);
				} else if (level.equals("error")) { //NON-NLS-1
					logger.error(message);
				}
				return null;
			}});
		
		// Carries the page's answer to a spy message. The count check requires two arguments, but
		// only the first is read.
		window.asObject().setProperty("__applicationModelSendMessage", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> SendMessage event handler"); //NON-NLS-1
				if (args.length != 2) {
					logger.error("missing arguments to send message");
					return null;
				}
				// Ensures the page holds the current model before the answer is sent.
				if (!isFocused) {
					gotFocus();
				}
				final String jsonString = args[0].toString();
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

		                        @Override
		                        public void run() {
					// If no spy message is pending, the answer is dropped.
					if (shouldAnswer) {
						try {
							pipe.send(jsonString);
						} catch(Exception e) {
							logger.error(e);
						}
						// Wake up the pipe listener that is waiting for the answer
						synchronized(pipe) {
							shouldAnswer = false;
							pipe.notify();
						}					
					}
					}
				});
				logger.debug("<- exit SendMessage event handler"); //NON-NLS-1
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelBringIdeToTop", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> BringIdeToTop event handler"); //NON-NLS-1
				bringToTop();
				logger.debug("<- exit BringIdeToTop event handler"); //NON-NLS-1
               return null;
         } });
		
		window.asObject().setProperty("__applicationModelGetSupportedTechnologies", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetSupportedTechnologies event handler"); //NON-NLS-1
				// Returns the registry's technologies as JSON for the page to choose from.
				return gsonParser.toJson(getTypeRegistryWrapper().getTechnologies());
			} });
		
		window.asObject().setProperty("__applicationModelGetTypesPerTechnology", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetTypesPerTechnology event handler"); //NON-NLS-1
				String ret;
				try {
					if (args.length != 1) {
						logger.error("missing arguments to get the types"); //NON-NLS-1
						return null;
					}
					String technology = args[0].toString();
					ret = gsonParser.toJson(getTypeRegistryWrapper().getTypesPerTechnology(technology));
				} catch (Exception ex) {
					logger.error("failed to get types per technology: ", ex); //NON-NLS-1
					ret = null;
				}
				logger.debug("<- exit GetTypesPerTechnology event handler"); //NON-NLS-1
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelGetPropertiesPerType", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				try {
					logger.debug("got get properties per type event"); //NON-NLS-1
					if (args.length != 2) {
						logger.error("missing argumnets for get properties per type"); //NON-NLS-1
						return null;
					}
					String technology = args[0].toString();
					String typeName = args[1].toString();
					// Returns null both for a wrong argument count and when the registry lookup
					// throws.
					return gsonParser.toJson(getTypeRegistryWrapper().getProperties(technology, typeName));
				} catch (Exception ex) {
					logger.error("failed to get properties per type ", ex); //NON-NLS-1
				}
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelGetGroupInnerProperties", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetGroupInnerProperties event handler");
				String ret;
				try {
					if (args.length != 3) {
						logger.error("missing arguments for get group inner properties");
						return null;
					}
					String technology = args[0].toString();
					String typeName = args[1].toString();
					String propertyName = args[2].toString();
					// Looks up one property of the type and returns the JSON of its nested
					// properties. A null property ends up in the catch block, and null is
					// returned.
					Property property = getTypeRegistryWrapper().getProperty(technology, typeName, propertyName); 
					ret = gsonParser.toJson(property.getProperties());
				} catch (Exception ex) {
					logger.error("failed to get group inner properties ", ex);
					ret = null;
				}
				logger.debug("<- exit GetGroupInnerProperties event handler");
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelGetEnumValues", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetEnumValues event handler");
				String ret;
				try {
					logger.debug("got get enum values event"); //NON-NLS-1
					if (args.length != 3) {
						logger.error("missing arguments for get enum values"); //NON-NLS-1
						return null;
					}
					String technology = args[0].toString();
					String typeName = args[1].toString();
					String enumType = args[2].toString();
					ret = gsonParser.toJson(getTypeRegistryWrapper().getEnumValues(technology, typeName, enumType));
				} catch (Exception ex) {
					logger.error("failed to get enum values ", ex); //NON-NLS-1
					ret = null;
				}
				logger.debug("<- exit GetEnumValues event handler");
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelGetIsFlags", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetIsFlags event handler");
				boolean ret = false;
				try {
					logger.debug("got get is flag event"); //NON-NLS-1
					if (args.length != 3) {
						logger.error("missing arguments for get is flag"); //NON-NLS-1
						// Returns false both for a wrong argument count and when the lookup
						// throws.
						return false;
					}
					String technology = args[0].toString();
					String typeName = args[1].toString();
					String enumType = args[2].toString();
					ret = getTypeRegistryWrapper().getIsFlags(technology, typeName, enumType);
				} catch (Exception ex) {
					logger.error("failed to get is flags ", ex); //NON-NLS-1
					ret = false;
				}
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelGetMaxValue", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetMaxValue event handler");
				// Starting at 0 means a failed lookup returns 0, while a wrong argument count
				// returns null.
				long ret = 0;
				try {
					if (args.length != 3) {
						logger.error("missing arguments for get max value"); //NON-NLS-1
						return null;
					}
					String technology = args[0].toString();
					String typeName = args[1].toString();
					String enumType = args[2].toString();
					ret = getTypeRegistryWrapper().getMaxValue(technology, typeName, enumType);
				} catch (Exception ex) {
					logger.error("failed to get max value ", ex); //NON-NLS-1
				}
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelHighlight", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> Highlight event handler");
				String ret = null;
				try {
					if (args.length != 1) {
						logger.error("missing arguments for highlight "); //NON-NLS-1
						return null;
					}
					String params = args[0].toString();
					// The single argument is a JSON array holding the test object's JSON and the
					// application description. `ensureSdkInit` runs before the highlight service
					// is used.
					String [] paramsArray = gsonParser.fromJson(params, String[].class);
					String jsonString = paramsArray[0];
					String appString = paramsArray[1];
					ensureSdkInit();
					ApplicationInfo appInfo = highlightModelUtils.toApplicationInfo(appString);
					ret = gsonParser.toJson(highlightService.highlightAllMatches(highlightModelUtils.fromJson(jsonString), appInfo));
				} catch (Exception ex) {
					logger.error("failed to highlight test object :", ex); //NON-NLS-1
				}
				logger.debug("<- exit Highlight event handler");
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelGetOpenApplications", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetOpenApplications event handler");
				// Returned as is when the lookup throws; a wrong argument count returns null
				// instead.
				String ret = "[{}]";
				try {
					logger.debug("got get open applications event"); //NON-NLS-1
					if (args.length != 1) {
						logger.error("missing arguments for get open applications"); //NON-NLS-1
						return null;
					}
					String jsonString = args[0].toString();
					ensureSdkInit();
					TestObject topLevelTestObject = highlightModelUtils.fromJson(jsonString);
					ret = gsonParser.toJson(highlightService.getOpenApplications(topLevelTestObject));
				} catch (Exception ex) {
					logger.error("failed to get open applications ", ex); //NON-NLS-1
				}
				logger.debug("<- exit GetOpenApplications event handler");
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelPreviewVri", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> PreviewVri event handler");
				String ret = null;
				// Starting with 0 matches means the `finally` block always has a result to
				// serialize when the preview fails. A wrong argument count still returns null: the
				// `return` value is fixed before `finally` reassigns `ret`.
				PreviewVriResult previewVriResult = new PreviewVriResult();
				previewVriResult.matches = 0;
				try {
					if (args.length != 1) {
						logger.error("missing arguments for preview vri"); //NON-NLS-1
						return null;
					}
					ensureSdkInit();
					String params = args[0].toString();
					String [] paramsArray = gsonParser.fromJson(params, String[].class);
					String testObjectString = paramsArray[0];
					String applicationInfoString = paramsArray[1];
					ensureSdkInit();
					TestObject testObjectToHighlight = highlightModelUtils.fromJson(testObjectString);
					ApplicationInfo applicationInfo = highlightModelUtils.toApplicationInfo(applicationInfoString);
					// The preview works on the path built from the test object rather than on the
					// object itself.
					previewVriResult = highlightService.previewVisualRelations(testObjectToHighlight.toPath(),applicationInfo);
				} catch (Exception ex) {
					logger.error("failed to preview vri ", ex); //NON-NLS-1
				} finally {
					ret = gsonParser.toJson(previewVriResult);
				}
				logger.debug("<- exit PreviewVri event handler");
				return ret;
			} });
		
		window.asObject().setProperty("__applicationModelHidePreviewVri", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> HidePreviewVri event handler");
				try {
					if (args.length != 1) {
						logger.error("missing arguments for hide preview vri"); //NON-NLS-1
						return null;
					}
					// The id is parsed on the UI thread. A non-numeric id throws there and is only
					// logged, while the page has already received null.
					final String requestIdString = args[0].toString();
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						
						@Override	
						public void run() {
							try {
								ensureSdkInit();
								long requestId = Long.parseLong(requestIdString);
								highlightService.hidePreviewVisualRelations(requestId);
							} catch(Exception e) {
								logger.error(e);
							}
						}
					});
					
				} catch (Exception ex) {
					logger.error("failed to hide preview vri ", ex); //NON-NLS-1
				}
				logger.debug("<- exit HidePreviewVri event handler");
				return null;
			} });
		
		window.asObject().setProperty("__applicationModelGetPreference", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> GetPreference event handler");
				// A one-element array lets the `syncExec` runnable hand its value back.
				// `delete_single` and `delete_vri` map to the two "don't show delete confirmation"
				// preferences; any other key yields null.
				final Object[] resultArray = new Object[1];
				try {
					if (args.length != 1) {
						logger.error("missing arguments."); //NON-NLS-1
						return null;
					}
					String key = args[0].toString();
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						@Override	
						public void run() {
							try {
								switch (key) {
								case "delete_single": //NON-NLS-1
								resultArray[0] = PluginService.getInstance().getPluginPreferences().getAppModelDontShowSingleDeleteConfirmation();
								return;
								case "delete_vri": //NON-NLS-1
								resultArray[0] = PluginService.getInstance().getPluginPreferences().getAppModelDontShowVriDeleteConfirmation();
								return;
								default:
									logger.error("Unrecognized key: " + key); //NON-NLS-1
									resultArray[0] = null;
									return;
								}
							}
							catch (Exception ex) {
								logger.error("failed to get preference: ", ex); //NON-NLS-1
								resultArray[0] = null;
							}
						}	
					});
				} catch (Exception ex) {
					logger.error("failed to get preference: ", ex); //NON-NLS-1
					resultArray[0] = null;
				}
				logger.debug("<- exit GetPreference event handler");
				return resultArray[0];
			} });
		
		window.asObject().setProperty("__applicationModelSetPreference", new JSFunctionCallback() { //NON-NLS-1
			public Object invoke(Object... args) {
				logger.debug("entry -> SetPreference event handler");
				try {
					if (args.length != 2) {
						logger.error("missing arguments."); //NON-NLS-1
						return null;
					}
					String key = args[0].toString();
					// The value is cast to `Boolean` inside the runnable. A non-boolean value
					// throws `ClassCastException`, which is only logged.
					Object value = args[1];
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						@Override	
						public void run() {
							try {
								switch (key) {
								case "delete_single": //NON-NLS-1
									PluginService.getInstance().getPluginPreferences().setAppModelDontShowSingleDeleteConfirmation((Boolean)value);
									return;
									case "delete_vri": //NON-NLS-1
									PluginService.getInstance().getPluginPreferences().setAppModelDontShowVriDeleteConfirmation((Boolean)value);
									return;
									default:
										logger.error("Unrecognized key: " + key); //NON-NLS-1
										return;
								}
							}
							catch (Exception ex) {
								logger.error("failed to set preference: ", ex); //NON-NLS-1
							}
						}
					});
				} catch (Exception ex) {
					logger.error("failed to set preference: ", ex); //NON-NLS-1
				}
				logger.debug("<- exit SetPreference event handler");
				return null;
			} });
		logger.traceExit();
	}
	
	/**
	 * Deferred to the UI thread, so the page's call returns before the designer page is activated.
	 */
	private void bringToTop() {
		logger.traceEntry();
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
         	public void run() {
        	 	applicationModelEditor.activateWebControlEditor();
         	}
      	});
		logger.traceExit();
	}
	
	/**
	 * Destroying the process ends the `waitFor` in `run`, letting the spy thread close the pipe
	 * and finish.
	 */
	private void closeSpy() {
		logger.traceEntry();
		if(spyProcess != null) {
			spyProcess.destroy();
			spyProcess = null;
		}
		logger.traceExit();
	}
	
	/**
	 * Builds a new `SdkInitializer` on each call, using the server address from the configuration.
	 * It is called before every highlight, application or preview request.
	 */
	private void ensureSdkInit() throws Exception {
		logger.traceEntry();
		SdkInitializer sdkInitializer = new SdkInitializer();
		sdkInitializer.init(ConfigurationProvider.getConfiguration().getCommunicationSettingsService().getServerAddress());
		logger.traceExit();
	} 
	
	/**
	 * Polls every 20 ms until the page reports load completion. Interrupts are swallowed and the
	 * loop continues, so the calling thread stays blocked until `isLoaded` is set.
	 */
	private void waitUntilPageLoadCompleted() {
		logger.traceEntry();
		while(!isLoaded) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		logger.traceExit();
	}

	/**
	 * Empty; focus is followed through AWT `focusGained` on the browser component instead.
	 */
	@Override
	public void setFocus() {
	}
	
	/**
	 * Syncs the workspace with the file on disk. If the file changed, the workspace emits a change
	 * event that `resourceChanged` handles. Failures are only logged.
	 */
	private void refreshLocalResource () {
		logger.traceEntry();
		try {
			IFile appModelFile = ((FileEditorInput) getEditorInput()).getFile();
			appModelFile.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			logger.error(e);
		}
		logger.traceExit();
	}
	
	/**
	 * Marks the page focused before pushing data. In the error state the page only shows the view
	 * model's message. Otherwise tracking is started, and the model JSON is sent only when the
	 * view model reports that its data changed; an empty JSON string is logged instead of sent.
	 */
	@Override
	public void gotFocus() {
		logger.traceEntry();
		waitUntilPageLoadCompleted();
		isFocused = true;
		ApplicationModel applicationModelRoot = applicationModelViewModel.getUpdatedApplicationModelRoot();
		if (applicationModelViewModel.getIsError()) {
			//display the error message in the javascript
			callJavaScriptMethod("setErrorMessage", applicationModelViewModel.getErrorMessage());
		}
		else {
			callJavaScriptMethod("startTrackChanges");
			if (applicationModelViewModel.getHasDataChanged()) {
				logger.trace("hasDataChanged = true.");
				String jsonString = gsonParser.toJson(applicationModelRoot, ApplicationModel.class);
				if (jsonString != null && !jsonString.isEmpty()) {
					callJavaScriptMethod("setData", jsonString);
				}
				else {
					logger.error("Failed to get application model json string");
				}
			}
		}
		logger.traceExit();
	}
	
	/**
	 * Pulls data back only when the page reports changes and the editor is dirty. A non-boolean
	 * answer counts as no change, and a non-string `getData` result is skipped. In the error state
	 * the view model's stored root and string are reset. `isFocused` is cleared on every path.
	 */
	@Override
	public void lostFocus() {
		logger.traceEntry();
		waitUntilPageLoadCompleted();
		if (!applicationModelViewModel.getIsError()) {
			boolean hasDataChanged = false; 
			// ask the page whether or not data has changed
			JSValue hasDataChangedValue = callJavaScriptMethod("hasDataChanged");
			if (hasDataChangedValue.isBoolean()) {
				hasDataChanged = hasDataChangedValue.getBooleanValue();
			}
			if (hasDataChanged && isDirty) {
				logger.trace("hasDataChanged = true, isDirty = true.");
				String jsonString = null;
				JSValue jsonStringValue = callJavaScriptMethod("getData"); //NON-NLS-1
				if (jsonStringValue.isString()) {
					jsonString = jsonStringValue.getStringValue();
				}
				if (jsonString != null) {
					ApplicationModel applicationModelRoot = gsonParser.fromJson(jsonString, ApplicationModel.class);
					applicationModelViewModel.updateApplicationModelRoot(applicationModelRoot);
				}
			}
		}
		else {
			applicationModelViewModel.resetLastApplicationModelRootAndString();
		}
		isFocused = false;
		logger.traceExit();
	}
	
	/**
	 * Stops the spy and removes the workspace, window and focus listeners before disposing the
	 * browser. The superclass is disposed last.
	 */
	@Override
	public void dispose() {
		logger.traceEntry();
		this.closeSpy();
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		PlatformUI.getWorkbench().removeWindowListener(windowListener);
		highlightService.cleanUp();
		browserView.getComponent(0).removeFocusListener(this);
		browser.dispose();
		super.dispose();
		logger.traceExit();
	}
	
	@Override
	public boolean getIsFocused() {
		return this.isFocused;
	}

	/**
	 * Spy thread body. On Windows the spy gets the class name (file name without extension), the
	 * pipe name and the server address; elsewhere it gets only the port. A launch `IOException`
	 * returns at once, without waiting or restoring the shell.
	 */
	@Override
	public void run() {
		logger.traceEntry();
		try {
			// We are launching the spy from the AppModelEditor
			pipeName = UUID.randomUUID().toString();
			try {
				logger.debug("Launching spy from AppModel.");
				IFile appModelFile = ((FileEditorInput) applicationModelEditor.getEditorInput()).getFile();
				String fileName = appModelFile.getName();
				
				//on windows the spy gets the class name, the pipe name and the server address
				if ("Windows".equals(new OsRecognizerImpl().recognizeOs())) { //NON-NLS-1
					spyProcess = SpyService.LaunchObjectSpyAsAppModelServer(FilenameUtils.removeExtension(fileName), pipeName, ConfigurationProvider.getConfiguration().getCommunicationSettingsService().getServerAddress());
				} else {
			   		spyProcess = SpyService.LaunchObjectSpyAsAppModelServer(spyPort);
		    	} 
			} catch (IOException e) {
				logger.error(e);
				return;
			}
			
			//only on windows we will use pipes
			if("Windows".equals(new OsRecognizerImpl().recognizeOs())) { //NON-NLS-1
				pipe = new StreamPipe();
				pipe.connect(pipeName);
				pipe.listen(new AppModelPipeListener());

				// Notify the page that the spy client is connected
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
		
					@Override
					public void run() {
						callJavaScriptMethod("onClientConnected", pipeName);
					}
				});
			}
			// Blocks this thread until the spy exits or `closeSpy` destroys it.
			spyProcess.waitFor();
			spyProcess = null;

			if(pipe != null) {
				pipe.close();
			}
		
			//Give focus back to parent shell
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override	
			public void run() {
					// A normal shell is restored and forced to the front only when it is
					// minimized. A full-screen shell is brought forward only if `isFullScreen` was
					// recorded true by `MinimizeIde`.
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (!window.getShell().getFullScreen()) {
						// If shell is not full screen
						if (window.getShell().getMinimized()) {
							// Restore/force to top only if the window is minimized
							window.getShell().open();
							window.getShell().setMinimized(false);
							window.getShell().forceActive(); 
							window.getShell().forceFocus();
						}
					} else if (isFullScreen) {
						// If shell is full screen, bring it to top without leaving full screen mode
						window.getShell().open();
						window.getShell().forceActive();
						window.getShell().forceFocus();
					} 
				}
			});
		}
		catch(Exception ex) {
			logger.error(ex);
		}
		logger.traceExit();
	}
		
	/**
	 * Reads the global bridge object from the page, re-evaluating it until it is a `JSObject`. The
	 * named method is then invoked with the bridge as `this`. If the property is not a function,
	 * an error is logged and null is returned.
	 */
	private JSValue callJavaScriptMethod(String methodName, Object... args) {
		logger.traceEntry(new Object[] {methodName, args});
		JSValue ret = null;
		JSValue applicationModelBridge = browser.executeJavaScriptAndReturnValue("ApplicationModelCSharpBridge");  // NON-NLS-1
		while (!(applicationModelBridge.isObject() && applicationModelBridge instanceof JSObject)) {
			logger.trace("Waiting for the creation of applicationModelBridge...");
			applicationModelBridge = browser.executeJavaScriptAndReturnValue("ApplicationModelCSharpBridge");  // NON-NLS-1
		}
		JSValue applicationModelMethod = applicationModelBridge.asObject().getProperty(methodName);
		if (applicationModelMethod.isFunction() && applicationModelMethod instanceof JSFunction) {
			ret = applicationModelMethod.asFunction().invoke(applicationModelBridge.asObject(), args);
		}
		else {
			logger.error("Failed to call javascript function: "+methodName);
		}
		logger.traceExit();
		return ret;
	}
	
	/**
	 * Handles each spy message on the pipe's listening thread. It sets `shouldAnswer` first, so an
	 * answer cannot find it unset. It then forwards the message and pipe name to the page on the
	 * UI thread, and blocks until `SendMessage` clears the flag, so messages are answered one at a
	 * time.
	 */
	class AppModelPipeListener implements PipeListener {
		public void onMessage(final String msg) {
			shouldAnswer = true;
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
					callJavaScriptMethod("onMessage", msg, pipeName);
                }

            });
			synchronized(pipe) {
				try {
					// The loop handles wake-ups without an answer. It also skips waiting entirely
					// when the answer already arrived before this thread took the monitor.
					while (shouldAnswer) {
						pipe.wait();
					}
				} catch (InterruptedException ex) {
					// An interrupt ends the wait, and the listener returns without the answer.
					logger.error("Can't wait.", ex);
				}
			}
		}
	}
	
	/**
	 * Runs on the AWT event thread. It pushes data only when not yet focused, and always refreshes
	 * the file so outside edits are picked up.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		logger.traceEntry(new Object[] {e});
		if (!isFocused) {
			gotFocus();
		}
		refreshLocalResource();
		logger.traceExit();
	}

	/**
	 * AWT focus loss is ignored; `lostFocus` runs only when called directly.
	 */
	@Override
	public void focusLost(FocusEvent arg0) {
	}
	
	/**
	 * Reacts only to `POST_CHANGE` events whose delta includes this editor's file. A move is
	 * reported to the page at once, on the notifying thread. The rest is deferred to the UI thread
	 * and acts only while the page is focused.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		logger.traceEntry(new Object[] {event});
		logger.trace("event type: " + event.getType());
		if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
			IFile applicationModelFile = ((FileEditorInput) applicationModelEditor.getEditorInput()).getFile();
			IResourceDelta rootDelta = event.getDelta();
			
			IResourceDelta applicationModelDelta = rootDelta.findMember(applicationModelFile.getFullPath());
			if (applicationModelDelta != null) {
				logger.trace("delta kind: " + applicationModelDelta.getKind());
				logger.trace("delta flags: " + applicationModelDelta.getFlags());
				
				// Check if the file was moved
				if ((applicationModelDelta.getKind() == IResourceDelta.REMOVED) && ((applicationModelDelta.getFlags() & IResourceDelta.MOVED_TO) != 0)) {
					String newFileName = FilenameUtils.removeExtension(applicationModelDelta.getMovedToPath().lastSegment());
					logger.trace("Calling classNameHasChanged with " + newFileName);
					callJavaScriptMethod("classNameHasChanged", newFileName); //NON-NLS-1
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						logger.trace("async run inside resourceChanged");
						if (isFocused) {
							// updatingResource prevents re-entering this block while the
							// editor contents are being updated from the file.
							if (updatingResource) {
								return;
							}
							updatingResource = true;
							if (isDirty ) {
								MessageBox dialog = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO );
								dialog.setText(Messages.ApplicationModelEditor_FileChanged_Title);
								dialog.setMessage(MessageFormat.format(Messages.ApplicationModelEditor_FileChangedOutsideReplaceEditorContents_Question, applicationModelFile.getLocation().toString()));
								// Only a YES reloads: the page gets the view model's current root,
								// and the dirty state is cleared. NO keeps the page's unsaved
								// edits.
								if (SWT.YES == dialog.open()) {
									gotFocus();
									resetDirtyState();	
								}
							} else {
								logger.debug("File not dirty. Updating the contents of the document and calling gotFocus.");
								try {
									// only reload the document when the designer page of this editor is active
									if(isAppModelDesignerActiveEditor()) {
										XmlSerializer serializer = new XmlSerializer();
										ApplicationModel appModel = serializer.deSerialize(applicationModelFile.getLocation().toString());
										StringWriter appModelContentsWriter = new StringWriter();
										// Re-serializing the file gives text in the serializer's
										// own format. The document is replaced only when that text
										// differs, so an unchanged file does not rewrite the
										// document.
										serializer.serialize(appModel, appModelContentsWriter);
										String appModelContents = appModelContentsWriter.toString();
										IDocument doc = applicationModelViewModel.getDocument();
										// set the document only if its contents differ from the file
										if(!doc.get().equals(appModelContents)) {
											doc.set(appModelContents);
										}
										gotFocus();
									}									
								}
								catch(Exception ex) {
									logger.error(ex);
								}
							}
							updatingResource = false;
						}
					}
				});
			} else {
				logger.debug("delta is null.");
			}
		}
		logger.traceExit();
	}
	
	/* Checks that the active editor is an application model editor and that
	 * this editor shows its designer page.
	 */
	private boolean isAppModelDesignerActiveEditor() {
		// The first test looks at the workbench's active editor; the second looks at this
		// instance's owning editor and its page index 0.
		IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if(activeEditor instanceof ApplicationModelEditor && 
				 applicationModelEditor.getActivePage() == 0) {	
			return true;
		}
		return false;
	}
	
	private void setIsDirty(boolean newValue) {
		logger.traceEntry(new Object[] {newValue});
		boolean oldValue = this.isDirty;
		this.isDirty = newValue;
		
		// Fires `PROP_DIRTY` only on an actual change, so repeated `SetDirty` calls from the page
		// do not refire it.
		if (newValue != oldValue) {
			logger.trace("firePropertyChange PROP_DIRTY.");
			firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
		logger.traceExit();
	}
}
