package org.brivonia.imagej;

import ij.ImagePlus;
import ij.gui.GenericDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Lists the Brivonia-compressed HDF5 datasets of a file and opens them as stacks. */
final class BrivoniaHdf5Opener {
  /** A dataset's path, shape and recorded axes attribute, if any. */
  static final class Dataset {
    final String path;
    final long[] shape;
    final String axes;
    Dataset(String path, long[] shape, String axes) {
      this.path = path; this.shape = shape; this.axes = axes;
    }
    String recordedLayout() { return validLayout(axes, shape.length); }
    /** Recorded axes when valid, otherwise Brivonia's rank-default layout. */
    String layout() {
      String recorded = recordedLayout();
      return recorded != null ? recorded : defaultLayout(shape.length);
    }
    String label() {
      StringBuilder dims = new StringBuilder();
      for (int i = 0; i < shape.length; i++) dims.append(i == 0 ? "" : "x").append(shape[i]);
      return path + " (" + dims + ")";
    }
  }

  private static final int MAX_OBJECTS = 100000;
  private BrivoniaHdf5Opener() {}

  static boolean hasHdf5Extension(String path) {
    String name = path == null ? "" : path.toLowerCase(Locale.ROOT);
    return name.endsWith(".h5") || name.endsWith(".hdf5") || name.endsWith(".he5");
  }

  static String defaultLayout(int rank) {
    // Takes the trailing axes of "tczyx": rank 2 gives "yx", rank 3 "zyx", rank 5 "tczyx". Other
    // ranks give null.
    return rank >= 2 && rank <= 5 ? "tczyx".substring(5 - rank) : null;
  }

  /** Returns a valid lower-case TCZYX layout for the dataset rank, or null. */
  static String validLayout(String axes, int rank) {
    if (axes == null) return null;
    String layout = axes.trim().toLowerCase(Locale.ROOT);
    // A layout must have one letter per dimension and must include both y and x, so a 2D image
    // plane can always be formed.
    if (layout.length() != rank || layout.indexOf('y') < 0 || layout.indexOf('x') < 0) return null;
    for (int i = 0; i < layout.length(); i++) {
      char axis = layout.charAt(i);
      // Rejects letters outside tczyx and any repeated letter, because indexOf finds the first
      // occurrence, which differs from i on a repeat.
      if ("tczyx".indexOf(axis) < 0 || layout.indexOf(axis) != i) return null;
    }
    return layout;
  }

  /** Walks the file, returning every Brivonia-compressed 2-5D dataset found. */
  static List<Dataset> brivoniaDatasets(String path) throws IOException {
    return brivoniaDatasets(path, Integer.MAX_VALUE);
  }

  /** Stops after collecting {@code limit} Brivonia-compressed datasets. */
  static List<Dataset> brivoniaDatasets(String path, int limit) throws IOException {
    Hdf5Bindings h5 = new Hdf5Bindings();
    List<Dataset> found = new ArrayList<>();
    long file = h5.openFileReadOnly(path);
    try {
      // The budget sits in a one-element array so that recursive calls decrement the same counter.
      collect(h5, file, "/", found, new HashSet<Long>(), new int[]{MAX_OBJECTS}, limit);
    } finally {
      h5.closeFile(file);
    }
    return found;
  }

  private static void collect(Hdf5Bindings h5, long file, String group, List<Dataset> found,
      Set<Long> visited, int[] budget, int limit) throws IOException {
    long links = h5.linkCount(file, group);
    int groupType = h5.intConstant("H5O_TYPE_GROUP");
    int datasetType = h5.intConstant("H5O_TYPE_DATASET");
    // Each link examined, including skipped or unreadable ones, spends one unit of the shared
    // budget, so a file with more than 100000 objects is only partly scanned. The limit check lets
    // supports() stop at the first match.
    for (long i = 0; i < links && budget[0] > 0 && found.size() < limit; i++, budget[0]--) {
      String path;
      long[] info;
      try {
        path = (group.equals("/") ? "/" : group + "/") + h5.linkName(file, group, i);
        info = h5.objectTypeAndAddress(file, path);
      } catch (IOException ex) {
        continue; // unreadable link; skip it rather than failing the whole scan
      }
      // info[1] is the object address; keying on it means a group reached through two links is
      // walked once, which also stops hard-link cycles from recursing forever.
      if (!visited.add(info[1])) continue; // already visited (hard-link cycle / alias)
      if (info[0] == groupType) {
        collect(h5, file, path, found, visited, budget, limit);
      } else if (info[0] == datasetType) {
        try {
          long dataset = h5.openDataset(file, path);
          try {
            long[] shape = h5.datasetShape(dataset);
            boolean brivonia = false;
            // Any filter in the pipeline matching the Brivonia id counts, whatever its position in
            // the chain.
            for (int filter : h5.datasetFilters(dataset)) brivonia |= filter == BrivoniaHdf5Writer.FILTER_ID;
            if (brivonia && shape.length >= 2 && shape.length <= 5) {
              found.add(new Dataset(path, shape, h5.readStringAttribute(file, path, "axes")));
            }
          } finally {
            h5.closeDataset(dataset);
          }
        } catch (IOException ex) {
          // a dataset that cannot be read: skip
        }
      }
    }
  }

  /** True when {@code path} is an HDF5 file with at least one Brivonia-compressed dataset; never throws. */
  static boolean supports(String path) {
    try {
      if (!hasHdf5Extension(path)) return false;
      if (!BrivoniaHdf5.hasReader()) return false;
      if (!new File(path).isFile()) return false;
      if (!new Hdf5Bindings().isHdf5(path)) return false;
      return !brivoniaDatasets(path, 1).isEmpty();
    } catch (IOException | RuntimeException | LinkageError unsupportedFile) {
      return false;
    }
  }

  /**
   * Opens the selected dataset; with several (or an unrecorded axes layout) it asks which one
   * and how its axes are arranged.
   *
   * @return the stack, or null if the user cancelled
   */
  static ImagePlus open(String path) throws IOException {
    BrivoniaHdf5.configure();
    List<Dataset> datasets = brivoniaDatasets(path);
    if (datasets.isEmpty()) throw new IOException("No Brivonia-compressed datasets in " + path);
    Dataset chosen = datasets.get(0);
    String layout = chosen.recordedLayout();
    // The dialog appears only when there is a choice of dataset or no valid recorded layout. A
    // single dataset with a valid axes attribute opens directly.
    if (datasets.size() > 1 || layout == null) {
      GenericDialog gd = new GenericDialog("Open Brivonia HDF5");
      String[] labels = new String[datasets.size()];
      for (int i = 0; i < labels.length; i++) labels[i] = datasets.get(i).label();
      gd.addChoice("Dataset", labels, labels[0]);
      // With several datasets the field starts blank, because a prefilled layout would only fit
      // the first one.
      gd.addStringField("Layout", datasets.size() == 1 ? chosen.layout() : "", 8);
      gd.addMessage("Layout lists the dataset's axes, slowest first, e.g. zyx or tczyx.\n"
          + "Leave it blank to use the dataset's axes attribute, or yx/zyx/czyx/tczyx by rank.");
      gd.showDialog();
      if (gd.wasCanceled()) return null;
      chosen = datasets.get(gd.getNextChoiceIndex());
      String requested = gd.getNextString().trim();
      // A blank entry falls back to the chosen dataset's recorded or rank-default layout. A typed
      // entry must match that dataset's rank.
      layout = requested.isEmpty() ? chosen.layout() : validLayout(requested, chosen.shape.length);
      if (layout == null) {
        throw new IOException("Layout \"" + requested + "\" must name " + chosen.shape.length
            + " distinct axes from t, c, z, y and x, including y and x.");
      }
    }
    return BrivoniaHdf5.open(path, chosen.path, layout);
  }
}
