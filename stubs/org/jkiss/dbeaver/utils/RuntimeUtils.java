/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.utils;

public class RuntimeUtils {
    public static boolean isMacOS() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}
