/*
 * Lets the user reorder measures in the chart settings tree by dragging them, and move them into
 * or out of stacks. Dragging puts the selected measures into the shared LocalSelectionTransfer. On
 * each hover, validateDrop turns the target row and pointer position into a display-order
 * insertion index plus an optional stack id, then asks ChartSettingsForm.canMoveMeasures.
 * performDrop does the same calculation and calls moveMeasures. The transfer's selection is set in
 * dragStart and cleared in dragFinished, so drop handling reads only the current drag's measures.
 */
package com.renritor.ee.chart.ui.resultset;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

final class ChartMeasuresDragAndDrop {
    private ChartMeasuresDragAndDrop() {
    }

    /**
     * Adds drag and drop support to the viewer, for the move operation only. onMoved is called
     * with the dragged measures only after the form has applied the move.
     */
    static void install(
        TreeViewer viewer,
        ChartSettingsForm form,
        Consumer<List<ChartSettingsForm.Measure>> onMoved
    ) {
        LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
        Transfer[] transfers = new Transfer[]{transfer};
        viewer.addDragSupport(DND.DROP_MOVE, transfers, new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                // Commits any cell edit still in progress, so the dragged measures carry the
                // edited values.
                viewer.applyEditorValue();
                List<ChartSettingsForm.Measure> selectedMeasures = measures(viewer.getStructuredSelection());
                // Non-measure rows, such as stack nodes, are filtered out of the selection. The
                // drag starts only if at least one measure remains and every one still belongs to
                // the form.
                event.doit = !selectedMeasures.isEmpty() && form.measures.containsAll(selectedMeasures);
                if (event.doit) {
                    transfer.setSelection(new StructuredSelection(selectedMeasures));
                }
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                if (transfer.isSupportedType(event.dataType)) {
                    event.data = transfer.getSelection();
                }
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
                // Clears the shared transfer so a later drop cannot read a finished drag's
                // measures.
                transfer.setSelection(null);
            }
        });
        viewer.addDropSupport(DND.DROP_MOVE, transfers, new ViewerDropAdapter(viewer) {
            @Override
            protected int determineLocation(DropTargetEvent event) {
                // Measure rows are split at half their height into before and after, so they never
                // report LOCATION_ON. For example, a row at y=40 with height 20 gives
                // LOCATION_BEFORE for a pointer y below 50. Other rows keep the default behaviour,
                // which can report ON.
                if (event.item instanceof TreeItem item && item.getData() instanceof ChartSettingsForm.Measure) {
                    Point point = viewer.getTree().toControl(event.x, event.y);
                    Rectangle bounds = item.getBounds();
                    return point.y < bounds.y + bounds.height / 2 ? LOCATION_BEFORE : LOCATION_AFTER;
                }
                return super.determineLocation(event);
            }

            @Override
            public boolean validateDrop(Object target, int operation, TransferData type) {
                // Runs on every drag-over, so the location is computed again from the live event.
                DropPosition position = dropPosition(target, determineLocation(getCurrentEvent()));
                return operation == DND.DROP_MOVE
                    && transfer.isSupportedType(type)
                    && position != null
                    && form.canMoveMeasures(
                        measures(transfer.getSelection()),
                        position.stackId(),
                        position.index());
            }

            @Override
            public boolean performDrop(Object data) {
                DropTargetEvent event = getCurrentEvent();
                // Target and location are taken again from the event at drop time rather than
                // reused from the last validation.
                DropPosition position = dropPosition(
                    determineTarget(event),
                    determineLocation(event));
                List<ChartSettingsForm.Measure> selectedMeasures = measures(data);
                if (getCurrentOperation() != DND.DROP_MOVE
                    || position == null
                    || !form.moveMeasures(
                        selectedMeasures,
                        position.stackId(),
                        position.index())) {
                    return false;
                }
                onMoved.accept(selectedMeasures);
                return true;
            }

            // Maps a drop target to an insertion index in measuresInDisplayOrder, the same order
            // moveMeasures uses. It returns null when the drop is not allowed. Empty space appends
            // the measures, ungrouped. A measure row inserts at its own index, plus one when
            // dropping after it, and joins that row's stack; with [a,b,c], dropping after b gives
            // index 2. On a stack node, before goes above its first member, ungrouped. On goes
            // after its last member, inside the stack, and after goes there too but ungrouped. A
            // stack with no members, or a row not found, gives null.
            private DropPosition dropPosition(Object target, int location) {
                List<ChartSettingsForm.Measure> ordered = form.measuresInDisplayOrder();
                if (target == null) {
                    return new DropPosition(null, ordered.size());
                }
                if (target instanceof ChartSettingsForm.Measure row) {
                    int index = ordered.indexOf(row);
                    return index < 0
                        ? null
                        : new DropPosition(
                            row.stackId,
                            index + (location == LOCATION_AFTER ? 1 : 0));
                }
                if (target instanceof String stackId) {
                    List<ChartSettingsForm.Measure> children = form.measuresInStack(stackId);
                    if (!children.isEmpty()) {
                        if (location == LOCATION_BEFORE) {
                            return new DropPosition(null, ordered.indexOf(children.getFirst()));
                        }
                        return new DropPosition(
                            location == LOCATION_ON ? stackId : null,
                            ordered.indexOf(children.getLast()) + 1);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns the Measure elements of a structured selection in selection order, and an empty list
     * for anything else.
     */
    private static List<ChartSettingsForm.Measure> measures(Object value) {
        if (value instanceof IStructuredSelection selection) {
            return selection.stream()
                .filter(ChartSettingsForm.Measure.class::isInstance)
                .map(ChartSettingsForm.Measure.class::cast)
                .toList();
        }
        return List.of();
    }

    /**
     * A null stackId means the moved measures end up ungrouped.
     */
    private record DropPosition(String stackId, int index) {
    }
}
