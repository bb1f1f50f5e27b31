/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.viewers.ITreeContentProvider;

public abstract class TreeContentProvider implements ITreeContentProvider {
}
