/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors.object.struct;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.impl.MemoryTable;
import org.jkiss.dbeaver.model.struct.DBSEntity;

/** Chooses which columns of a dictionary table make up its labels. */
public class EditDictionaryPage {
    private final MemoryTable dictionary;

    public EditDictionaryPage(DBSEntity entity) {
        // Any entity other than a MemoryTable throws ClassCastException here; DBeaver's page
        // accepts any entity.
        this.dictionary = (MemoryTable) entity;
    }

    public boolean edit(Shell parentShell) {
        List<Button> checks = new ArrayList<>();
        Dialog dialog = new Dialog(parentShell) {
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText("Dictionary " + dictionary.getName());
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                new Label(area, SWT.NONE).setText("Label columns:");
                for (MemoryTable.Column column : dictionary.getColumns()) {
                    Button check = new Button(area, SWT.CHECK);
                    check.setText(column.getName());
                    check.setSelection(dictionary.getLabelColumns().contains(column.getName()));
                    checks.add(check);
                }
                return area;
            }

            @Override
            protected void okPressed() {
                dictionary.setLabelColumns(checks.stream().filter(Button::getSelection).map(Button::getText).toList());
                super.okPressed();
            }
        };
        return dialog.open() == Window.OK;
    }
}
