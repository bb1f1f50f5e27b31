/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import java.util.function.Function;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;

/** Builds an action's drop-down or cascade menu from the MenuManager the function returns. */
public class MenuCreator implements IMenuCreator {
    private final Function<Widget, MenuManager> menuBuilder;
    private MenuManager menuManager;

    public MenuCreator(Function<Widget, MenuManager> menuBuilder) {
        this.menuBuilder = menuBuilder;
    }

    @Override
    public Menu getMenu(Control parent) {
        dispose();
        menuManager = menuBuilder.apply(parent);
        return menuManager.createContextMenu(parent);
    }

    @Override
    public Menu getMenu(Menu parent) {
        dispose();
        menuManager = menuBuilder.apply(parent);
        Menu menu = new Menu(parent);
        for (IContributionItem item : menuManager.getItems()) {
            item.fill(menu, -1);
        }
        return menu;
    }

    @Override
    public void dispose() {
        if (menuManager != null) {
            menuManager.dispose();
            menuManager = null;
        }
    }
}
