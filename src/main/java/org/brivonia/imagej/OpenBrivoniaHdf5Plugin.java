package org.brivonia.imagej;

import ij.IJ;
import ij.plugin.PlugIn;

import java.io.IOException;

/** Opens a Brivonia HDF5 file with the same configured Fiji reader used by HDF5 I/O. */
public class OpenBrivoniaHdf5Plugin implements PlugIn {
  @Override
  public void run(String argument) {
    try {
      // Configure first so the importer can decode Brivonia-compressed datasets.
      BrivoniaHdf5.configure();
      // A null argument is passed on as an empty string.
      IJ.runPlugIn("sc.fiji.hdf5.HDF5_Reader_Vibez", argument == null ? "" : argument);
    } catch (IOException exception) {
      IJ.error("Brivonia HDF5", exception.getMessage());
    }
  }
}
