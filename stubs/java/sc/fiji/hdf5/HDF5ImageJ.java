/*
 * STAND-IN for Fiji's HDF5 importer, which no registry serves: only the member that the
 * Brivonia plug-in calls. It reads one uint16 dataset through JHDF5 (the registered Brivonia
 * filter decodes it) and arranges its axes by the layout. The build compiles it beside the
 * plug-in, not into the plug-in jar: Fiji has the real one.
 */
package sc.fiji.hdf5;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;

public class HDF5ImageJ {
  /**
   * Reads the dataset into an unshown image; layout names the dataset's axes slowest first with
   * the letters t, c, z, y and x, for example "tczyx" or "zyx".
   */
  public static ImagePlus hdf5read(String filename, String dataset, String layout) {
    long file = H5.H5Fopen(filename, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
    long[] dims;
    short[] data;
    try {
      long id = H5.H5Dopen(file, dataset, HDF5Constants.H5P_DEFAULT);
      try {
        long space = H5.H5Dget_space(id);
        dims = new long[H5.H5Sget_simple_extent_ndims(space)];
        H5.H5Sget_simple_extent_dims(space, dims, null);
        H5.H5Sclose(space);
        long count = 1;
        for (long extent : dims) count *= extent;
        data = new short[(int) count];
        H5.H5Dread_short(id, HDF5Constants.H5T_NATIVE_UINT16, HDF5Constants.H5S_ALL,
            HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, data);
      } finally {
        H5.H5Dclose(id);
      }
    } finally {
      H5.H5Fclose(file);
    }
    if (layout == null || layout.length() != dims.length) {
      throw new IllegalArgumentException("Layout " + layout + " does not fit a dataset of rank " + dims.length);
    }
    // size and stride of t, c, z, y, x in the dataset; an absent axis has size 1
    long[] size = {1, 1, 1, 1, 1};
    long[] stride = new long[5];
    long step = 1;
    for (int i = dims.length - 1; i >= 0; i--) {
      int axis = "tczyx".indexOf(Character.toLowerCase(layout.charAt(i)));
      if (axis < 0) throw new IllegalArgumentException("Layout " + layout + " has an axis other than t, c, z, y or x");
      size[axis] = dims[i];
      stride[axis] = step;
      step *= dims[i];
    }
    int width = (int) size[4], height = (int) size[3];
    ImageStack stack = new ImageStack(width, height);
    for (int t = 0; t < size[0]; t++) {
      for (int z = 0; z < size[2]; z++) {
        for (int c = 0; c < size[1]; c++) {
          short[] plane = new short[width * height];
          long base = t * stride[0] + c * stride[1] + z * stride[2];
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) plane[y * width + x] = data[(int) (base + y * stride[3] + x * stride[4])];
          }
          stack.addSlice("", plane);
        }
      }
    }
    ImagePlus imp = new ImagePlus(new File(filename).getName() + ": " + dataset, stack);
    imp.setDimensions((int) size[1], (int) size[2], (int) size[0]);
    imp.setOpenAsHyperStack(true);
    return imp;
  }
}
