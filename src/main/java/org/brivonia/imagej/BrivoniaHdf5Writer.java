/*
 * Writes an ImageJ image as one chunked uint16 HDF5 dataset compressed by the filter whose id is
 * FILTER_ID, with axes in TCZYX order. write derives the shape from the image's dimensions and the
 * chunks from the budgeted defaults plus any user overrides. It then packs the filter parameters,
 * fills the dataset chunk by chunk, and adds descriptive attributes. All output goes to a
 * temporary file in the target folder, which replaces the target only after every step succeeds.
 * saveInteractive collects the path, dataset, chunks and lossy parameters in dialogs and then
 * hands them to write.
 */
package org.brivonia.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.SaveDialog;
import ij.measure.Calibration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

/**
 * Writes a Brivonia-compressed uint16 dataset to HDF5: chunked, filter 65024, axes in TCZYX order.
 */
final class BrivoniaHdf5Writer {
  static final String DEFAULT_DATASET = "/images";
  /**
   * The opener also compares every dataset filter against this id, so files written here are the
   * ones it lists.
   */
  static final int FILTER_ID = 65024;
  /**
   * write refuses to proceed unless the registered filter's name ends with this suffix.
   */
  static final String EMBEDDED_SUFFIX = ", embedded)";
  /**
   * Compared against element count times 2, because each uint16 element takes two bytes.
   */
  private static final long TARGET_CHUNK_BYTES = 8L << 20; // uncompressed default chunk-size target
  /**
   * Same test, but a failure here is an error rather than a reason to shrink the chunk.
   */
  private static final long MAX_CHUNK_BYTES = (1L << 32) - 1; // HDF5 32-bit filtered chunk size
  private static final int PARAMETER_VERSION = 1;
  private static final int DEFAULT_BLOCK_DEPTH = 4;
  private static final int CONTEXT_MEAN = 2;
  private static final int DEFAULT_SCALE_BITS = 10;

  private BrivoniaHdf5Writer() {}

  /**
   * Trims unit-sized axes only from the slow end, so an inner unit axis stays. For example,
   * 512x256 pixels with 1 slice, 3 channels and 1 frame gives {3, 1, 256, 512}.
   */
  static long[] shape(int nx, int ny, int nz, int nc, int nt) {
    if (nt > 1) return new long[]{nt, nc, nz, ny, nx};
    if (nc > 1) return new long[]{nc, nz, ny, nx};
    if (nz > 1) return new long[]{nz, ny, nx};
    return new long[]{ny, nx};
  }

  /**
   * Upper-case suffix of TCZYX matching shape's rank (2 to 5); for example, rank 3 gives "ZYX".
   */
  static String axes(int rank) { return "TCZYX".substring(5 - rank); }

  /** Up to 4 x 1024 x 1024 (Z, Y, X) chunks, halving the largest spatial axis until about 8 MiB. */
  static long[] defaultChunks(long[] shape) {
    int rank = shape.length;
    long[] chunks = new long[rank];
    Arrays.fill(chunks, 1);
    // Chunks start at whole planes capped at 1024 in Y and X, with at most 4 Z planes and one of
    // everything slower.
    chunks[rank - 1] = Math.min(shape[rank - 1], 1024);
    chunks[rank - 2] = Math.min(shape[rank - 2], 1024);
    if (rank >= 3) chunks[rank - 3] = Math.min(shape[rank - 3], 4);
    while (product(chunks) * 2L > TARGET_CHUNK_BYTES) {
      // The candidates are Z (or axis 0 at rank 2) and the axes after it; ties keep the earlier
      // axis, and halving rounds up, so a chunk extent never reaches 0.
      int axis = Math.max(0, rank - 3);
      for (int i = axis + 1; i < rank; i++) if (chunks[i] > chunks[axis]) axis = i;
      chunks[axis] = (chunks[axis] + 1) / 2;
    }
    return chunks;
  }

  /** User spatial chunks override the budgeted defaults; a chunk must stay smaller than 4 GiB. */
  static long[] chunks(long[] shape, Settings settings) throws IOException {
    long[] chunks = defaultChunks(shape);
    int rank = shape.length;
    // Requests line up with the last three axes, so at rank 2 the Z request maps to axis -1 and is
    // ignored; 0 keeps the default.
    int[] requested = {settings.chunkZ, settings.chunkY, settings.chunkX};
    for (int i = 0; i < 3; i++) {
      int axis = rank - 3 + i;
      if (axis >= 0 && requested[i] > 0) chunks[axis] = Math.min(shape[axis], requested[i]);
    }
    // Keeps the element count below 2^31, which lets writePixels size its int-indexed buffer from
    // it. Example: 64x8192x8192 chunks are 8 GiB and fail.
    if (product(chunks) * 2L > MAX_CHUNK_BYTES) {
      throw new IOException("An HDF5 chunk must be smaller than 4 GiB.");
    }
    return chunks;
  }

  static int[] filterParameters(Settings settings, long[] chunks) {
    // Layout: [0] version, [1] lossy flag, [2..4] fixed settings, [5..10] offset, gain and noise
    // step, each split into low then high 32-bit words, [11..15] chunk extents, [16] 0.
    int[] p = new int[17];
    int k = 0;
    p[k++] = PARAMETER_VERSION;
    p[k++] = settings.lossy ? 1 : 0;
    p[k++] = DEFAULT_BLOCK_DEPTH;
    p[k++] = CONTEXT_MEAN;
    p[k++] = DEFAULT_SCALE_BITS;
    double[] values = {settings.offsetAdu, settings.gainEPerAdu, settings.noiseStep};
    for (double value : values) {
      long bits = Double.doubleToRawLongBits(value);
      p[k++] = (int) bits;
      p[k++] = (int) (bits >>> 32);
    }
    for (int i = 0; i < 5; i++) p[k++] = 1; // chunk extents, fastest axis first; unused axes stay 1
    // Reverses the chunk order into slots 11 onward. For example, chunks {4, 1024, 1024} give
    // p[11]=1024, p[12]=1024, p[13]=4, and p[14] and p[15] stay 1.
    for (int i = 0; i < chunks.length; i++) p[11 + i] = (int) chunks[chunks.length - 1 - i];
    p[16] = 0;
    return p;
  }

  /**
   * Returns how many micrometres one unit is worth, matching after trimming and lower-casing; both
   * the micro sign and the Greek mu are accepted.
   */
  static double micrometresPer(String unit) {
    if (unit == null) return Double.NaN;
    switch (unit.trim().toLowerCase(Locale.ROOT)) {
      case "nm":
      case "nanometer":
      case "nanometre":
      case "nanometers":
      case "nanometres":
        return 0.001;
      case "um": case "\u00b5m": case "\u03bcm": case "micron": case "microns":
      case "micrometer": case "micrometre": case "micrometers": case "micrometres":
        return 1.0;
      case "mm":
      case "millimeter":
      case "millimetre":
      case "millimeters":
      case "millimetres":
        return 1e3;
      case "cm":
      case "centimeter":
      case "centimetre":
      case "centimeters":
      case "centimetres":
        return 1e4;
      case "m":
      case "meter":
      case "metre":
      case "meters":
      case "metres":
        return 1e6;
      default:
        return Double.NaN; // unknown unit
    }
  }

  /** Voxel size as Z, Y, X in micrometres, or null when a unit is unknown or a size is not positive. */
  static float[] elementSizeUm(Calibration calibration) {
    if (calibration == null) return null;
    // An unknown unit yields NaN, which makes the product NaN so the check below rejects it; a
    // pixelDepth of 0.5 in "mm" gives 500.
    double z = calibration.pixelDepth * micrometresPer(calibration.getZUnit());
    double y = calibration.pixelHeight * micrometresPer(calibration.getYUnit());
    double x = calibration.pixelWidth * micrometresPer(calibration.getXUnit());
    // The negated comparisons also catch NaN, and a sum test catches any infinite size.
    if (!(z > 0) || !(y > 0) || !(x > 0) || Double.isInfinite(z + y + x)) return null;
    return new float[]{(float) z, (float) y, (float) x};
  }

  static String filterVersion(String name) {
    String prefix = "Brivonia ";
    if (name == null || !name.startsWith(prefix)) return "unknown";
    // Returns the word after "Brivonia ", e.g. "Brivonia 1.2 (x, embedded)" gives "1.2". A name with
    // no following space gives "unknown".
    int end = name.indexOf(' ', prefix.length());
    return end < 0 ? "unknown" : name.substring(prefix.length(), end);
  }

  /** Makes the dataset path absolute, defaulting to /images, and rejects empty or relative segments. */
  static String normalizeDataset(String dataset) throws IOException {
    // Example: " raw/cells " becomes "/raw/cells", and blank or null becomes "/images"; the error
    // message quotes the caller's original text.
    String name = dataset == null ? "" : dataset.trim();
    if (name.isEmpty()) name = DEFAULT_DATASET;
    if (!name.startsWith("/")) name = "/" + name;
    if (name.endsWith("/") || name.contains("//") || name.contains("/./") || name.contains("/../")) {
      throw new IOException("Invalid HDF5 dataset name: " + dataset);
    }
    return name;
  }

  private static long product(long[] values) {
    long result = 1;
    for (long value : values) result *= value;
    return result;
  }

  /**
   * Defaults describe a lossless write with gain 1 and noise step 2; a chunk value of 0 means use
   * the default for that axis.
   */
  static final class Settings {
    boolean lossy;
    double offsetAdu = 0;
    double gainEPerAdu = 1;
    double noiseStep = 2;
    int chunkZ;
    int chunkY;
    int chunkX;

    static Settings lossless() { return new Settings(); }
    static Settings lossy(double offsetAdu, double gainEPerAdu, double noiseStep) {
      Settings settings = new Settings();
      settings.lossy = true;
      settings.offsetAdu = offsetAdu;
      settings.gainEPerAdu = gainEPerAdu;
      settings.noiseStep = noiseStep;
      return settings;
    }
    void validate() throws IOException {
      // Lossy parameters are checked only when lossy is set, since a lossless write ignores them
      // apart from packing them into the filter parameters.
      if (lossy && (!Double.isFinite(offsetAdu) || !Double.isFinite(gainEPerAdu)
          || !(gainEPerAdu > 0) || !Double.isFinite(noiseStep) || !(noiseStep > 0))) {
        throw new IOException("Lossy parameters must be finite; gain and noise step must be > 0.");
      }
      if (chunkZ < 0 || chunkY < 0 || chunkX < 0) throw new IOException("Chunk sizes must be positive, or 0 for the default.");
    }
  }

  static void write(ImagePlus imp, String filename, String dataset, Settings settings) throws IOException {
    // All validation, and the chunk-size check, happens before anything touches the disk.
    BrivoniaExporter.validateSupportedImage(imp);
    settings.validate();
    if (filename == null || filename.trim().isEmpty()) throw new IOException("No output file was given.");
    String datasetName = normalizeDataset(dataset);
    int nx = imp.getWidth(), ny = imp.getHeight();
    int nz = Math.max(1, imp.getNSlices()), nc = Math.max(1, imp.getNChannels());
    int nt = Math.max(1, imp.getNFrames());
    long[] shape = shape(nx, ny, nz, nc, nt);
    long[] chunks = chunks(shape, settings);
    BrivoniaExporter.validateDestination(imp, filename);
    // configure runs before filterName, so the lookup sees the filter it registers.
    BrivoniaHdf5.configure();
    Hdf5Bindings h5 = new Hdf5Bindings();
    String filterName = h5.filterName(FILTER_ID);
    if (!filterName.endsWith(EMBEDDED_SUFFIX)) {
      throw new IOException("The registered Brivonia HDF5 filter (" + filterName
          + ") cannot write from Fiji. Clear any HDF5_PLUGIN_PATH setting and restart Fiji.");
    }
    Path target = Paths.get(filename).toAbsolutePath();
    Path parent = target.getParent();
    if (parent == null || !Files.isDirectory(parent)) throw new IOException("Output folder does not exist: " + parent);
    // Creating the temporary file beside the target keeps the move on one file system, so it can
    // be atomic. Any existing target stays untouched until the move.
    Path temporary = Files.createTempFile(parent, ".brivonia-", ".tmp");
    boolean committed = false;
    try {
      long file = h5.createFile(temporary.toString());
      try {
        writeDataset(h5, file, imp, datasetName, shape, chunks, settings, filterVersion(filterName));
      } finally {
        h5.closeFile(file);
      }
      try {
        // If the file system cannot move atomically, the file is still moved, replacing the target
        // non-atomically.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException filesystemCannotMove) {
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
      committed = true;
    } finally {
      // On any failure the partial temporary file is removed; the progress bar is reset either
      // way.
      if (!committed) Files.deleteIfExists(temporary);
      IJ.showProgress(1.0);
    }
    IJ.showStatus("Wrote " + (settings.lossy ? "lossy" : "lossless") + " Brivonia HDF5: " + target);
  }

  private static void writeDataset(Hdf5Bindings h5, long file, ImagePlus imp, String name,
      long[] shape, long[] chunks, Settings settings, String version) throws IOException {
    long space = h5.createSimpleSpace(shape);
    try {
      long linkProperties = h5.createPropertyList("H5P_LINK_CREATE");
      // -1 marks a handle not yet created, so the finally block closes only what was opened, in
      // reverse order of creation.
      long datasetProperties = -1;
      long dataset = -1;
      try {
        // Lets a name such as /a/b/images create groups a and b on the way.
        h5.createIntermediateGroups(linkProperties);
        datasetProperties = h5.createPropertyList("H5P_DATASET_CREATE");
        h5.setChunk(datasetProperties, chunks);
        h5.setFilter(datasetProperties, FILTER_ID, filterParameters(settings, chunks));
        dataset = h5.createDataset(file, name, h5.constant("H5T_STD_U16LE"), space,
            linkProperties, datasetProperties);
        writePixels(h5, dataset, space, imp, shape, chunks);
        // Attributes go on only after all pixels are written.
        writeAttributes(h5, dataset, imp, shape.length, settings, version);
      } finally {
        if (dataset >= 0) h5.closeDataset(dataset);
        if (datasetProperties >= 0) h5.closePropertyList(datasetProperties);
        h5.closePropertyList(linkProperties);
      }
    } finally {
      h5.closeSpace(space);
    }
  }

  /** Reads one block of Z planes at a time and writes it to the file chunk by chunk. */
  private static void writePixels(Hdf5Bindings h5, long dataset, long fileSpace, ImagePlus imp,
      long[] shape, long[] chunks) throws IOException {
    int rank = shape.length;
    // Left-pads shape and chunks with 1s to five TCZYX axes, so one loop nest serves every rank.
    long[] size = {1, 1, 1, 1, 1};
    long[] chunk = {1, 1, 1, 1, 1};
    for (int i = 0; i < rank; i++) {
      size[5 - rank + i] = shape[i];
      chunk[5 - rank + i] = chunks[i];
    }
    long[] counts = new long[5];
    long total = 1;
    for (int i = 0; i < 5; i++) {
      // Ceiling division gives the chunk count per axis. For example, width 2500 with chunk 1024
      // gives 3, the last 452 wide.
      counts[i] = (size[i] + chunk[i] - 1) / chunk[i];
      total *= counts[i];
    }
    ImageStack stack = imp.getStack();
    long done = 0;
    // Sized for a full chunk; the chunk check keeps this product within int range.
    short[] buffer = new short[(int) (chunk[2] * chunk[3] * chunk[4])];
    for (int t = 0; t < size[0]; t++) {
      for (int c = 0; c < size[1]; c++) {
        for (long z0 = 0; z0 < size[2]; z0 += chunk[2]) {
          int dz = (int) Math.min(chunk[2], size[2] - z0);
          // Only dz whole planes are held at once, read once and reused for every Y/X tile of this
          // Z block.
          short[][] planes = new short[dz][];
          for (int k = 0; k < dz; k++) {
            try {
              // Stack positions are 1-based, hence the +1 on channel, slice and frame.
              planes[k] = BrivoniaExporter.extractPlaneU16(stack,
                  imp.getStackIndex(c + 1, (int) z0 + k + 1, t + 1));
            } catch (UncheckedIOException unreadablePlane) {
              // Reports the failing plane with 1-based coordinates and keeps the underlying cause.
              throw new IOException("Failed while reading source plane C=" + (c + 1)
                  + ", Z=" + (z0 + k + 1) + ", T=" + (t + 1), unreadablePlane.getCause());
            }
          }
          for (long y0 = 0; y0 < size[3]; y0 += chunk[3]) {
            int dy = (int) Math.min(chunk[3], size[3] - y0);
            for (long x0 = 0; x0 < size[4]; x0 += chunk[4]) {
              int dx = (int) Math.min(chunk[4], size[4] - x0);
              int n = 0;
              for (int k = 0; k < dz; k++) {
                for (int y = 0; y < dy; y++) {
                  // Each plane row is contiguous with width size[4], so a tile row starts at
                  // (y0+y)*width+x0 and spans dx values.
                  System.arraycopy(planes[k], (int) ((y0 + y) * size[4] + x0), buffer, n, dx);
                  n += dx;
                }
              }
              long[] start = {t, c, z0, y0, x0};
              long[] count = {1, 1, dz, dy, dx};
              // tail drops the padded axes so the selection has the dataset's own rank.
              h5.selectHyperslab(fileSpace, tail(start, rank), tail(count, rank));
              long memory = h5.createSimpleSpace(tail(count, rank));
              try {
                // Edge tiles fill only n values, so the buffer is trimmed to match the memory
                // space's dz*dy*dx elements.
                h5.writeUint16(dataset, memory, fileSpace, n == buffer.length ? buffer : Arrays.copyOf(buffer, n));
              } finally {
                h5.closeSpace(memory);
              }
              done++;
              IJ.showProgress(done / (double) total);
            }
          }
          IJ.showStatus("Brivonia HDF5 export: " + done + "/" + total + " chunks");
        }
      }
    }
  }

  /**
   * Keeps the last rank entries; for example, {t, c, z0, y0, x0} at rank 3 gives {z0, y0, x0}.
   */
  private static long[] tail(long[] values, int rank) {
    return Arrays.copyOfRange(values, values.length - rank, values.length);
  }

  private static void writeAttributes(Hdf5Bindings h5, long dataset, ImagePlus imp, int rank,
      Settings settings, String version) throws IOException {
    // Stored upper-case, such as "ZYX"; the opener lower-cases it when validating, so the layout
    // reads back.
    h5.writeStringAttribute(dataset, "axes", axes(rank));
    h5.writeStringAttribute(dataset, "brivonia_version", version);
    h5.writeUint8Attribute(dataset, "brivonia_lossy", settings.lossy ? 1 : 0);
    if (settings.lossy) {
      h5.writeDoubleAttribute(dataset, "offset_adu", settings.offsetAdu);
      h5.writeDoubleAttribute(dataset, "gain_e_per_adu", settings.gainEPerAdu);
      h5.writeDoubleAttribute(dataset, "noise_step", settings.noiseStep);
    }
    float[] spacing = elementSizeUm(imp.getCalibration());
    // Omitted when the calibration has an unknown unit or a non-positive size.
    if (spacing != null) h5.writeFloatArrayAttribute(dataset, "element_size_um", spacing);
  }

  static void saveInteractive(ImagePlus imp, boolean lossy) throws IOException {
    BrivoniaExporter.validateSupportedImage(imp);
    BrivoniaHdf5.configure();
    String title = lossy ? "Save as Brivonia HDF5 (lossy)" : "Save as Brivonia HDF5 (lossless)";
    SaveDialog sd = new SaveDialog(title + "...", imp.getShortTitle() == null
        || imp.getShortTitle().trim().isEmpty() ? "image" : imp.getShortTitle(), ".h5");
    // A null file name means the save dialog was cancelled, and nothing is written.
    if (sd.getFileName() == null) return;
    long[] shape = shape(imp.getWidth(), imp.getHeight(), Math.max(1, imp.getNSlices()),
        Math.max(1, imp.getNChannels()), Math.max(1, imp.getNFrames()));
    long[] defaults = defaultChunks(shape);
    int rank = shape.length;
    GenericDialog gd = new GenericDialog(title);
    gd.addStringField("Output", sd.getDirectory() + sd.getFileName(), 50);
    gd.addStringField("Dataset", DEFAULT_DATASET, 20);
    // The Z field appears only for rank 3 or more, and the reads below follow this exact field
    // order.
    if (rank >= 3) gd.addNumericField("Z chunk", defaults[rank - 3], 0);
    gd.addNumericField("Y chunk", defaults[rank - 2], 0);
    gd.addNumericField("X chunk", defaults[rank - 1], 0);
    if (lossy) {
      gd.addNumericField("Offset (ADU)", 0.0, 4);
      gd.addNumericField("Gain", 1.0, 6);
      gd.addChoice("Gain units", new String[]{"e-/ADU", "ADU/e-"}, "e-/ADU");
      gd.addNumericField("Noise step", 2.0, 4);
    }
    gd.addMessage("Layout for Fiji's HDF5 importer: " + axes(rank).toLowerCase(Locale.ROOT));
    gd.showDialog();
    if (gd.wasCanceled()) return;
    String output = gd.getNextString();
    String dataset = gd.getNextString();
    Settings settings = new Settings();
    // Dialog chunks must be at least 1, unlike Settings, where 0 means default; the dialog
    // pre-fills the defaults instead.
    settings.chunkZ = rank >= 3 ? positive(gd.getNextNumber(), "Z chunk") : 0;
    settings.chunkY = positive(gd.getNextNumber(), "Y chunk");
    settings.chunkX = positive(gd.getNextNumber(), "X chunk");
    if (lossy) {
      settings.lossy = true;
      settings.offsetAdu = gd.getNextNumber();
      double gain = gd.getNextNumber();
      // Gain given in ADU/e- is inverted; for example, 0.5 ADU/e- becomes 2 e-/ADU, and zero is
      // rejected before the division.
      if ("ADU/e-".equals(gd.getNextChoice())) {
        if (gain == 0) throw new IOException("Gain in ADU/e- must be non-zero.");
        gain = 1.0 / gain;
      }
      settings.gainEPerAdu = gain;
      settings.noiseStep = gd.getNextNumber();
    }
    write(imp, output, dataset, settings);
  }

  private static int positive(double value, String label) throws IOException {
    // The negated comparison also rejects NaN; fractions such as 2.5 fail the rint test, and 1024
    // returns 1024.
    if (!(value >= 1) || value > Integer.MAX_VALUE || value != Math.rint(value)) {
      throw new IOException(label + " must be a positive whole number.");
    }
    return (int) value;
  }
}
