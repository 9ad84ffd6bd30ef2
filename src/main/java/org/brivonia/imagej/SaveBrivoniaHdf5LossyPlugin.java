/*
 * Saves the frontmost ImageJ image through the writer's interactive save, with the lossy flag set
 * to true.
 */
package org.brivonia.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;

public class SaveBrivoniaHdf5LossyPlugin implements PlugIn {
    @Override
    public void run(final String arg) {
        try {
            final ImagePlus imp = IJ.getImage();
            BrivoniaHdf5Writer.saveInteractive(imp, true);
        } catch (final Throwable e) {
            // Any Throwable is reported through ImageJ rather than escaping the command.
            IJ.handleException(e);
        }
    }
}
