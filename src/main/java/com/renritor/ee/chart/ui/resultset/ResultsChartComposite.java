/*
 * Chart widget for a result-set chart presentation, drawn at a 680x420 preferred size. When the
 * presentation holds exactly one measurement, its context menu gets a "View as" submenu of chart
 * types. Picking a type writes it into that measurement, sets it back as the presentation's only
 * measurement and refreshes the presentation. The chart settings command opens the configuration
 * dialog for the same presentation.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.model.ChartMeasurement;
import com.renritor.ee.chart.model.ChartType;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.charts.BaseChartComposite;

/**
 * ResultsChartComposite
 */
public class ResultsChartComposite extends BaseChartComposite {

    private ResultsChartPresentation presentation;

    public ResultsChartComposite(ResultsChartPresentation presentation, Composite comp, int style) {
        super(comp, style, new Point(680, 420));
        this.presentation = presentation;
    }

    @Override
    protected void fillContextMenu(IMenuManager manager) {
        List<ChartMeasurement> measurements = presentation.getMeasurements();
        // The submenu appears only for a single measurement; with none or several, only the base
        // menu items are shown.
        if (measurements.size() == 1) {
            final ChartMeasurement measurement = measurements.get(0);
            MenuManager viewManager = new MenuManager("View as");
            // Items are rebuilt each time the submenu opens, so the checked radio item matches the
            // measurement's current chart type.
            viewManager.setRemoveAllWhenShown(true);
            viewManager.addMenuListener(e -> {
                for (ChartType type : ChartType.values()) {
                    e.add(new ChangeChartTypeAction(measurement, type));
                }
            });
            manager.add(viewManager);
            manager.add(new Separator());
        }
        super.fillContextMenu(manager);
    }

    @Override
    protected boolean showChartConfigDialog() {
        ResultsChartConfigDialog dialog = new ResultsChartConfigDialog(presentation);
        // Reports true only when the dialog was closed with OK.
        return dialog.open() == IDialogConstants.OK_ID;
    }

    private class ChangeChartTypeAction extends Action
    {
        private final ChartMeasurement measurement;
        private final ChartType type;

        public ChangeChartTypeAction(ChartMeasurement measurement, ChartType type)
        {
            super(type.getLabel(), Action.AS_RADIO_BUTTON);
            this.measurement = measurement;
            this.type = type;
            setImageDescriptor(DBeaverIcons.getImageDescriptor(type.getIcon()));
            // Only the action for the measurement's current type starts checked, which gives radio
            // behaviour within the submenu.
            setChecked(measurement.getChartType() == type);
        }

        @Override
        public void run()
        {
            measurement.setChartType(type);
            // Handing the single-item list back makes the presentation take up the changed type
            // before the refresh.
            presentation.setMeasurements(List.of(measurement));
            presentation.refreshData(false, false, false);
        }
    }
}
