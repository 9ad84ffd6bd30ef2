/*
 * STAND-IN for Fiji's HDF5 reader plug-in, which no registry serves: takes the file from its
 * argument or an open dialog, asks for the dataset and its layout, and shows the image that
 * the HDF5ImageJ stand-in reads. Compiled beside the plug-in, not into its jar.
 */
package sc.fiji.hdf5;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

public class HDF5_Reader_Vibez implements PlugIn {
  @Override
  public void run(String arg) {
    String path = arg == null || arg.isEmpty() ? new OpenDialog("Load HDF5 File").getPath() : arg;
    if (path == null) return;
    GenericDialog gd = new GenericDialog("HDF5 Reader");
    gd.addStringField("Dataset", "/images", 30);
    gd.addStringField("Layout", "zyx", 8);
    gd.showDialog();
    if (gd.wasCanceled()) return;
    try {
      HDF5ImageJ.hdf5read(path, gd.getNextString(), gd.getNextString()).show();
    } catch (RuntimeException failed) {
      IJ.error("HDF5 Reader", "Cannot read " + path + ": " + failed.getMessage());
    }
  }
}
