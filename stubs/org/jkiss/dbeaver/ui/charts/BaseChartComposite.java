/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.charts;

import java.awt.image.BufferedImage;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;

/** Paints a JFreeChart rendered to an image at the control's size, with a context menu. */
public class BaseChartComposite extends Composite implements ChartChangeListener {
    private final Point preferredSize;
    private JFreeChart chart;

    public BaseChartComposite(Composite parent, int style, Point preferredSize) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.preferredSize = preferredSize;
        addPaintListener(e -> paintChart(e.gc));
        addListener(SWT.Resize, e -> redraw());
        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this::fillContextMenu);
        setMenu(menuManager.createContextMenu(this));
        addDisposeListener(e -> {
            menuManager.dispose();
            setChart(null);
        });
    }

    public JFreeChart getChart() {
        return chart;
    }

    public void setChart(JFreeChart chart) {
        if (this.chart != null) {
            this.chart.removeChangeListener(this);
        }
        this.chart = chart;
        if (chart != null) {
            chart.addChangeListener(this);
        }
        if (!isDisposed()) {
            redraw();
        }
    }

    /** This stand-in has no mouse zoom, so there is nothing to switch off. */
    public void setDomainZoomable(boolean zoomable) {
    }

    /**
     * Ignored as well; in the real composite, a JFreeChart SWT ChartComposite, this switches mouse
     * zoom along the range axis on or off.
     */
    public void setRangeZoomable(boolean zoomable) {
    }

    @Override
    public void chartChanged(ChartChangeEvent event) {
        if (!isDisposed()) {
            redraw();
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(wHint == SWT.DEFAULT ? preferredSize.x : wHint, hHint == SWT.DEFAULT ? preferredSize.y : hHint);
    }

    protected void fillContextMenu(IMenuManager manager) {
        manager.add(new Action("Chart settings...") {
            @Override
            public void run() {
                showChartConfigDialog();
            }
        });
    }

    protected boolean showChartConfigDialog() {
        return false;
    }

    private void paintChart(GC gc) {
        Rectangle area = getClientArea();
        if (chart == null || area.width <= 0 || area.height <= 0) {
            return;
        }
        BufferedImage rendered = chart.createBufferedImage(area.width, area.height);
        ImageData data = new ImageData(area.width, area.height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        int[] pixels = rendered.getRGB(0, 0, area.width, area.height, null, 0, area.width);
        for (int y = 0; y < area.height; y++) {
            data.setPixels(0, y, area.width, pixels, y * area.width);
        }
        Image image = new Image(getDisplay(), data);
        gc.drawImage(image, area.x, area.y);
        image.dispose();
    }
}
