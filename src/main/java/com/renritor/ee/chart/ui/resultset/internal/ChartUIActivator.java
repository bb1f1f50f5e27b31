package com.renritor.ee.chart.ui.resultset.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator; the framework starts it and its bundle serves the web/ folder.
 */
public class ChartUIActivator extends AbstractUIPlugin {

    /**
     * Null before start and after stop.
     */
    private static ChartUIActivator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after the superclass start has succeeded; stop clears it before the superclass
        // stops, so getDefault never gives a stopped plug-in.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static ChartUIActivator getDefault() {
        return plugin;
    }

    /**
     * Opens the bundle entry at the given path, or gives null when the bundle has no such entry.
     */
    public InputStream getResource(String path) throws IOException {
        URL url = getBundle().getEntry(path);
        return url == null ? null : url.openStream();
    }
}
