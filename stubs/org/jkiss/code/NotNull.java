/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.code;

public @interface NotNull {
}
