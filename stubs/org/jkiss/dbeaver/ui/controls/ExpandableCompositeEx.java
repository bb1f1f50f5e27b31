/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class ExpandableCompositeEx extends ExpandableComposite {

    public ExpandableCompositeEx(Composite parent, int style, int expansionStyle) {
        super(parent, style, expansionStyle);
    }

    public void setShowTextAsTitle(boolean showTextAsTitle) {
        setFont(showTextAsTitle ? JFaceResources.getBannerFont() : JFaceResources.getDefaultFont());
    }
}
