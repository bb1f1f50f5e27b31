/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.controls.ExpandableCompositeEx;
import org.jkiss.dbeaver.ui.controls.TitledComposite;

public class UIUtils {
    private static final DialogSettings DIALOG_SETTINGS = new DialogSettings("dialogs");

    public static Shell getActiveShell() {
        Display display = Display.getDefault();
        Shell shell = display.getActiveShell();
        return shell != null || display.getShells().length == 0 ? shell : display.getShells()[0];
    }

    public static void asyncExec(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }

    /** Runs the task at once in the calling thread; a failure comes back wrapped. */
    public static void runInProgressService(DBRRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
        try {
            runnable.run(new VoidProgressMonitor());
        } catch (RuntimeException e) {
            throw new InvocationTargetException(e);
        }
    }

    /** A JFace message dialog: an SWT shell, unlike the native box, so the tests can read and close it. */
    public static int showMessageBox(Shell shell, String title, String message, int style) {
        int kind = (style & SWT.ICON_ERROR) != 0 ? MessageDialog.ERROR
            : (style & SWT.ICON_WARNING) != 0 ? MessageDialog.WARNING : MessageDialog.INFORMATION;
        // The style's button bits are never read, so this stub shows a dialog with only an OK
        // button, whatever buttons the style asks for.
        MessageDialog.open(kind, shell, title, message, SWT.NONE);
        // This stub always returns SWT.OK, even when the dialog is closed some other way; the real
        // method returns the id of the button the user pressed.
        return SWT.OK;
    }

    public static IDialogSettings getDialogSettings(String id) {
        // In this stub, sections live only in this in-memory object for the life of the process
        // and are never written to disk, unlike the real settings, which persist with the plug-in.
        return DialogSettings.getOrCreateSection(DIALOG_SETTINGS, id);
    }

    public static ColorRegistry getColorRegistry() {
        return JFaceResources.getColorRegistry();
    }

    public static Font getMonospaceFont() {
        return JFaceResources.getTextFont();
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return composite;
    }

    /** Returns the client composite; its parent is the TitledComposite that shows the title. */
    public static Composite createTitledComposite(Composite parent, String title, int columns, int layoutStyle) {
        TitledComposite titled = new TitledComposite(parent, title);
        titled.setLayoutData(new GridData(layoutStyle));
        Composite client = new Composite(titled, SWT.NONE);
        client.setLayout(new GridLayout(columns, false));
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        return client;
    }

    public static ExpandableCompositeEx createExpandableCompositeWithSeparator(Composite parent, int style, int horizontalSpan) {
        ExpandableCompositeEx composite = new ExpandableCompositeEx(parent, style, ExpandableComposite.TWISTIE | ExpandableComposite.COMPACT);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = horizontalSpan;
        composite.setLayoutData(gd);
        return composite;
    }

    public static void createHorizontalLine(Composite parent) {
        new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    public static Label createInfoLabel(Composite parent, String text, int layoutStyle, int horizontalSpan) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        GridData gd = new GridData(layoutStyle);
        gd.horizontalSpan = horizontalSpan;
        label.setLayoutData(gd);
        return label;
    }

    public static Link createLink(Composite parent, String text, SelectionListener listener) {
        Link link = new Link(parent, SWT.NONE);
        link.setText(text);
        link.addSelectionListener(listener);
        return link;
    }

    public static Button createCheckbox(Composite parent, String label, boolean checked) {
        return createCheckbox(parent, label, null, checked, 1);
    }

    public static Button createCheckbox(Composite parent, String label, String tooltip, boolean checked, int horizontalSpan) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(label);
        button.setToolTipText(tooltip);
        button.setSelection(checked);
        GridData gd = new GridData();
        gd.horizontalSpan = horizontalSpan;
        button.setLayoutData(gd);
        return button;
    }

    public static Button createPushButton(Composite parent, String label, Image image, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        if (label != null) {
            button.setText(label);
        }
        button.setImage(image);
        button.addSelectionListener(listener);
        return button;
    }

    public static Text createLabelText(Composite parent, String label, String value) {
        return createLabelText(parent, label, value, SWT.BORDER);
    }

    public static Text createLabelText(Composite parent, String label, String value, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setText(value);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return text;
    }

    public static Combo createLabelCombo(Composite parent, String label, int style) {
        return createLabelCombo(parent, label, null, style);
    }

    public static Combo createLabelCombo(Composite parent, String label, String tooltip, int style) {
        Label labelControl = new Label(parent, SWT.NONE);
        labelControl.setText(label);
        labelControl.setToolTipText(tooltip);
        Combo combo = new Combo(parent, style);
        combo.setToolTipText(tooltip);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return combo;
    }
}
