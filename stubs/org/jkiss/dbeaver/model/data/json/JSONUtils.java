/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.Gson;

public class JSONUtils {
    public static final Gson GSON = new Gson();
}
