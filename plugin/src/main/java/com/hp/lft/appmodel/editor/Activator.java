package com.hp.lft.appmodel.editor;

import com.hp.lft.appmodel.editor.ui.ApplicationModelEditorsListener;
import com.hpe.lft.plugin.common.PluginService;
import com.hpe.lft.sdkUtilities.reflection.TypeRegistryWrapper;
import com.teamdev.jxbrowser.chromium.BrowserCore;
import com.teamdev.jxbrowser.chromium.internal.Environment;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.hp.lft.appmodel.editor"; //$NON-NLS-1$

	private static Activator plugin;
	private ApplicationModelEditorsListener editorsListener;
	private IPartService partService;

	/**
	 * The constructor
	 */
	public Activator() {
		// The instance is discarded, so only its construction is wanted here.
		new TypeRegistryWrapper();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set before the workbench calls below, so getDefault already returns this instance while
		// start is still running.
		plugin = this;
        PluginService.getInstance().initPlugin();
        IWorkbench activeWorkbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = activeWorkbench.getActiveWorkbenchWindow();
        partService = activeWorkbenchWindow.getPartService();
        editorsListener = new ApplicationModelEditorsListener();
		// The part service is kept in a field so stop can remove this same listener.
		partService.addPartListener(editorsListener);
		
		if(Environment.isMac()){
	        // The property is set before BrowserCore.initialize so it is already in place when
	        // initialization runs.
	        System.setProperty("jxbrowser.ipc.external", "true");
	        BrowserCore.initialize();
	    }
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Only shuts down what start initialized, and only if initialization actually happened.
		if(Environment.isMac() && BrowserCore.isInitialized()){
	        BrowserCore.shutdown();
	    }
        PluginService.getInstance().cleanupPlugin();
        partService.removePartListener(editorsListener);
		// Cleared before super.stop, so getDefault returns null from here on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
