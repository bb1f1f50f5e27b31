/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.runtime;

public class VoidProgressMonitor implements DBRProgressMonitor {
    @Override
    public boolean isCanceled() {
        return false;
    }
}
