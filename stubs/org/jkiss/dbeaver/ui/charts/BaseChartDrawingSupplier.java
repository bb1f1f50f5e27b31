/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.charts;

import org.jfree.chart.plot.DefaultDrawingSupplier;

public class BaseChartDrawingSupplier extends DefaultDrawingSupplier {
}
