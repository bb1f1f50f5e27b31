/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.jkiss.dbeaver.model.DBPImage;

/** The host's icon files are not here: every icon is the same transparent 16x16 placeholder. */
public class DBeaverIcons {
    private static final ImageDescriptor BLANK = ImageDescriptor.createFromImageData(blankData());
    private static Image blankImage;

    private static ImageData blankData() {
        ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        data.alphaData = new byte[16 * 16];
        return data;
    }

    public static ImageDescriptor getImageDescriptor(DBPImage image) {
        return BLANK;
    }

    public static Image getImage(DBPImage image) {
        if (blankImage == null || blankImage.isDisposed()) {
            blankImage = BLANK.createImage();
        }
        return blankImage;
    }
}
