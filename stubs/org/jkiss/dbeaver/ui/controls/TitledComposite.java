/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A bold title line above one client composite. */
public class TitledComposite extends Composite {

    public TitledComposite(Composite parent, String title) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));
        Label label = new Label(this, SWT.NONE);
        label.setText(title);
        label.setFont(JFaceResources.getBannerFont());
    }
}
