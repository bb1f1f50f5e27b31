/*
 * Helpers that drive the example chart window through SWT: opening it, writing CSV files, finding
 * widgets in the control tree, faking clicks, keys and menu picks, answering dialogs from timers,
 * and pumping the event loop until a condition holds. The static fields epoch and failure link
 * onShell to closeAll. A test queues a dialog handler with onShell before the step that opens the
 * dialog, and closeAll, run at teardown, cancels waits that are still pending and rethrows any
 * failure from a handler.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.example.ChartExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Drives the example host window the way a user does: menus, dialogs, F5. */
final class ExampleWindow {

    /**
     * A header and five rows; region N appears twice (120 and 60), so charts that sum amounts by
     * region show 180 for N.
     */
    static final String[] SALES = {"region,month,product,amount",
        "N,2024-01-01,Tea,120", "S,2024-01-01,Tea,80", "E,2024-02-01,Coffee,95", "N,2024-02-01,Coffee,60", "W,2024-03-01,Tea,140"};

    static Display display() {
        return Display.getDefault();
    }

    static Shell open(String... args) throws Exception {
        return ChartExample.open(display(), args);
    }

    /**
     * Files.write with no options creates or truncates the file, so tests can rewrite sales.csv
     * and then refresh.
     */
    static Path write(Path dir, String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), Arrays.asList(lines));
    }

    /**
     * The walk is depth-first with the root first and children in getChildren order, so callers'
     * indexes such as combos.get(2) rely on this order; menus are not Controls and are never
     * visited.
     */
    static <T extends Widget> List<T> find(Control root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                result.addAll(find(child, type));
            }
        }
        return result;
    }

    static Button button(Control root, String text) {
        // Matches the exact button text and throws if no button has it.
        return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void click(Widget widget) {
        // notifyListeners does not change a check or radio button's state, so it is flipped first
        // and listeners read the new selection.
        if (widget instanceof Button button && (button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            button.setSelection(!button.getSelection());
        }
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Only KeyDown is sent; no KeyUp follows.
     */
    static void pressKey(Control control, int keyCode, int stateMask) {
        Event event = new Event();
        event.keyCode = keyCode;
        event.stateMask = stateMask;
        control.notifyListeners(SWT.KeyDown, event);
    }

    /**
     * Raised by each closeAll; a pending onShell timer stops once this differs from the value it
     * captured.
     */
    private static int epoch;
    /**
     * Holds the error from the most recent failed onShell action until closeAll throws it; a later
     * failure overwrites an earlier one.
     */
    private static Throwable failure;

    /**
     * Runs the action on the next shell with this title once it opens (a modal dialog's loop keeps
     * running). A failed action closes the shell; closeAll reports the failure and drops pending waits.
     */
    static void onShell(String title, Consumer<Shell> action) {
        int started = epoch;
        // Timers run from whichever event loop is spinning, including a modal dialog's own loop,
        // so the action runs while the code that opened the dialog is still blocked.
        display().timerExec(100, new Runnable() {
            @Override
            public void run() {
                if (started != epoch) {
                    return;
                }
                for (Shell shell : display().getShells()) {
                    // Only a visible shell with exactly this title counts, and only the first such
                    // shell is handed to the action.
                    if (title.equals(shell.getText()) && shell.isVisible()) {
                        try {
                            action.accept(shell);
                        } catch (Throwable e) {
                            failure = e;
                            // Closing the shell ends its modal loop, so the blocked caller resumes
                            // and the error surfaces later in closeAll.
                            shell.close();
                        }
                        return;
                    }
                }
                // Polls again every 100 ms with no timeout of its own; only a new epoch stops an
                // unanswered wait.
                display().timerExec(100, this);
            }
        });
    }

    static void closeAll() throws Throwable {
        // The epoch is raised before the shells are disposed so that timers still queued return
        // without touching disposed shells.
        epoch++;
        for (Shell shell : display().getShells()) {
            shell.dispose();
        }
        Throwable error = failure;
        failure = null;
        if (error != null) {
            throw error;
        }
    }

    /** Shows the control's context menu and selects the item at the end of the path. */
    static void selectMenu(Control control, String... path) {
        Menu menu = control.getMenu();
        for (int i = 0; i < path.length; i++) {
            // A Show event is sent first so that any listener that builds items when the menu is
            // shown runs before the items are read.
            menu.notifyListeners(SWT.Show, new Event());
            String text = path[i];
            // A prefix match, so a path entry also finds an item whose label has a suffix after
            // the given text.
            MenuItem item = Arrays.stream(menu.getItems()).filter(m -> m.getText().startsWith(text)).findFirst().orElseThrow();
            if (i < path.length - 1) {
                menu = item.getMenu();
            } else {
                if ((item.getStyle() & SWT.RADIO) != 0) {
                    // Imitates SWT's radio behaviour by clearing every sibling before the chosen
                    // item is selected.
                    Arrays.stream(menu.getItems()).forEach(m -> m.setSelection(m == item));
                }
                item.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        // A 20-second limit measured from the first check.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            if (!display().readAndDispatch()) {
                // readAndDispatch returns false when no events are queued; the empty 20 ms timer
                // wakes sleep so the condition is checked again at least that often.
                display().timerExec(20, () -> { });
                display().sleep();
            }
        }
    }
}
