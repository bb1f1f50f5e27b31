/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.utils;

import java.nio.file.Path;

public class HelpUtils {
    /** The host's help pages are not here: a topic points into this project's README. */
    public static String getHelpExternalReference(String topic) {
        return Path.of("README.md").toAbsolutePath().toUri() + "#" + topic.toLowerCase();
    }
}
