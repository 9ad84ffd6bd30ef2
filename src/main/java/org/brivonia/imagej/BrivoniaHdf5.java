/*
 * Connects Fiji's HDF5 reader, reached only by reflection, to a bundled native decoder, and routes
 * image reading and writing. configure() picks a decoder directory and prepends it to HDF5's
 * plugin path. It then checks that the filter is available, can decode and reports the expected
 * name, and caches success in configuredDirectory. open() calls configure() before the Fiji
 * importer, openFile() hands off to BrivoniaHdf5Opener, and the save methods pass a Settings
 * object to BrivoniaHdf5Writer. Reflective and linkage failures become IOExceptions whose messages
 * are meant for the user.
 */
package org.brivonia.imagej;

import ij.ImagePlus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Reaches the HDF5 reader that comes with Fiji, with neither JHDF5 nor the
 * filter compiled against it.
 *
 * <p>Reading goes through the Fiji HDF5 importer; writing goes through
 * {@link Hdf5Bindings}, which resolves the HDF5 methods against whichever
 * reader the user actually has.
 */
public final class BrivoniaHdf5 {
  /**
   * Directory given to HDF5 as a plugin path. It is set only after every check in configure()
   * passes, so it stays null after a failure and the next call tries again; it is read and written
   * only inside the synchronized configure().
   */
  private static Path configuredDirectory;

  static Class<?> readerClass(String name) throws ClassNotFoundException {
    // Passing true runs the class's static initialisation on load, and this class's loader
    // resolves it from the same class path as the plugin.
    return Class.forName(name, true, BrivoniaHdf5.class.getClassLoader());
  }

  static boolean hasReader() {
    try {
      // Loads without initialising, so the check does not run the class's static setup.
      Class.forName("hdf.hdf5lib.H5", false, BrivoniaHdf5.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException absent) {
      return false;
    } catch (LinkageError broken) {
      return true;
    }
  }

  /** Register the bundled Brivonia HDF5 decoder with the Fiji reader. */
  public static synchronized void configure() throws IOException {
    // Repeat calls return at once after a success; synchronization keeps two threads from
    // registering the decoder at the same time.
    if (configuredDirectory != null) return;
    try {
      Class<?> h5 = readerClass("hdf.hdf5lib.H5");
      String override = System.getProperty("brivonia.hdf5.plugin.path");
      Path directory;
      // A non-blank brivonia.hdf5.plugin.path system property replaces the bundled decoder; it
      // must name an existing directory and is used in place, not copied.
      if (override != null && !override.trim().isEmpty()) {
        directory = Paths.get(override).toAbsolutePath();
        if (!Files.isDirectory(directory)) {
          throw new IOException("HDF5 decoder directory does not exist: " + directory);
        }
      } else {
        String resource = nativeResource(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
        if (resource == null) {
          throw new IOException("No bundled HDF5 decoder for this Java runtime's operating system/architecture");
        }
        try (InputStream input = BrivoniaHdf5.class.getResourceAsStream(resource)) {
          if (input == null) {
            throw new IOException("Bundled HDF5 decoder is missing. Install the complete Brivonia Fiji release bundle.");
          }
          directory = Files.createTempDirectory("brivonia-imagej-hdf5-");
          // deleteOnExit deletes in reverse order of registration, so registering the directory
          // before the library removes the library first and then the emptied directory.
          directory.toFile().deleteOnExit();
          // Keeps only the file name, e.g. "/hdf5/linux-x86_64/libH5Zradelta.so" becomes
          // "libH5Zradelta.so" inside the temporary directory.
          Path library = directory.resolve(resource.substring(resource.lastIndexOf('/') + 1));
          Files.copy(input, library);
          library.toFile().deleteOnExit();
        }
      }
      // Prepending puts this directory ahead of any other plugin paths, so HDF5 searches it first
      // when it loads a filter for the ID.
      h5.getMethod("H5PLprepend", String.class).invoke(null, directory.toString());
      // A positive result means HDF5 has, or could load, a filter for the ID; zero or less means
      // nothing answered.
      int available = ((Number) h5.getMethod("H5Zfilter_avail", int.class)
          .invoke(null, BrivoniaHdf5Writer.FILTER_ID)).intValue();
      if (available <= 0) {
        throw new IOException("HDF5 could not load the bundled Brivonia decoder");
      }
      int flags = ((Number) h5.getMethod("H5Zget_filter_info", int.class)
          .invoke(null, BrivoniaHdf5Writer.FILTER_ID)).intValue();
      // Bit 0x2 is HDF5's decode-enabled flag (H5Z_FILTER_CONFIG_DECODE_ENABLED); a registration
      // without it cannot read compressed images.
      if ((flags & 0x2) == 0) {
        throw new IOException("The registered Brivonia filter cannot decode images");
      }
      String name = new Hdf5Bindings().filterName(BrivoniaHdf5Writer.FILTER_ID);
      // The name must end with the embedded suffix to prove the bundled decoder answered, not
      // another library registered under the same ID.
      if (!name.endsWith(BrivoniaHdf5Writer.EMBEDDED_SUFFIX)) {
        throw new IOException("Another Brivonia HDF5 filter (" + name + ") is already registered. Clear any HDF5_PLUGIN_PATH setting and restart Fiji.");
      }
      configuredDirectory = directory;
    } catch (ClassNotFoundException absent) {
      throw new IOException("The HDF5 reader is missing. Install the Brivonia Fiji bundle and restart Fiji.", absent);
    } catch (ReflectiveOperationException | LinkageError exception) {
      // Unwraps invocation errors so the message shows the reader's own exception rather than the
      // reflective wrapper.
      Throwable cause = exception instanceof InvocationTargetException
          ? ((InvocationTargetException) exception).getCause() : exception;
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
      // os.name "Linux" with os.arch "aarch64" lowercases to "linux"/"aarch64" and gets the ARM64
      // advice; every other pair gets the generic advice.
      String remedy = os.startsWith("linux")
          && (arch.equals("aarch64") || arch.equals("arm64"))
          ? "JHDF5 19.04.1 has no Linux ARM64 native runtime; install a compatible JHDF5 build and restart Fiji."
          : "Use the bundled JHDF5 19.04.1 reader for your Java architecture.";
      throw new IOException("Cannot initialise Fiji HDF5 support: " + cause + ". " + remedy, cause);
    }
  }

  /** Open one HDF5 dataset through Fiji's importer without showing the image. */
  public static ImagePlus open(String filename, String dataset, String layout) throws IOException {
    // Registering the decoder first lets the importer decompress chunks written with the Brivonia
    // filter.
    configure();
    try {
      Object image = readerClass("sc.fiji.hdf5.HDF5ImageJ")
          .getMethod("hdf5read", String.class, String.class, String.class)
          .invoke(null, filename, dataset, layout);
      // A null or non-image result from hdf5read counts as a failed import.
      if (!(image instanceof ImagePlus)) {
        throw new IOException("HDF5 import failed for " + dataset);
      }
      return (ImagePlus) image;
    } catch (ReflectiveOperationException | LinkageError exception) {
      Throwable cause = exception instanceof InvocationTargetException
          ? ((InvocationTargetException) exception).getCause() : exception;
      throw new IOException("Cannot open the HDF5 dataset: " + cause, cause);
    }
  }

  /** Opens a Brivonia HDF5 file as one ImageJ image. */
  public static ImagePlus openFile(String filename) throws IOException {
    return BrivoniaHdf5Opener.open(filename);
  }

  /** Write an entire open image into one losslessly compressed Brivonia HDF5 dataset. */
  public static void save(ImagePlus image, String filename, String dataset) throws IOException {
    BrivoniaHdf5Writer.write(image, filename, dataset, BrivoniaHdf5Writer.Settings.lossless());
  }

  /** Write with lossy settings built from the given offset, gain and noise step. */
  public static void saveLossy(ImagePlus image, String filename, String dataset, double offsetAdu,
      double gainEPerAdu, double noiseStep) throws IOException {
    BrivoniaHdf5Writer.write(image, filename, dataset,
        BrivoniaHdf5Writer.Settings.lossy(offsetAdu, gainEPerAdu, noiseStep));
  }

  public static void save(ImagePlus image, String filename, String dataset, boolean lossy,
      double offsetAdu, double gainEPerAdu, double noiseStep, int chunkZ, int chunkY, int chunkX)
      throws IOException {
    BrivoniaHdf5Writer.Settings settings = lossy
        ? BrivoniaHdf5Writer.Settings.lossy(offsetAdu, gainEPerAdu, noiseStep)
        : BrivoniaHdf5Writer.Settings.lossless();
    // These explicit chunk sizes override whatever the chosen Settings factory set.
    settings.chunkZ = chunkZ;
    settings.chunkY = chunkY;
    settings.chunkX = chunkX;
    BrivoniaHdf5Writer.write(image, filename, dataset, settings);
  }

  /**
   * Matches os.name and os.arch case-insensitively to the resource path of a bundled decoder, e.g.
   * "Mac OS X" with "x86_64" gives the macos-x86_64 dylib. Any other pair, such as Windows on
   * aarch64, returns null, and configure() then reports that no bundled decoder exists.
   */
  static String nativeResource(String operatingSystem, String architecture) {
    String os = operatingSystem.toLowerCase(Locale.ROOT);
    String arch = architecture.toLowerCase(Locale.ROOT);
    boolean arm = arch.equals("aarch64") || arch.equals("arm64");
    boolean intel = arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64");
    if (os.startsWith("windows") && intel) return "/hdf5/windows-x86_64/H5Zradelta.dll";
    if (os.startsWith("linux") && intel) return "/hdf5/linux-x86_64/libH5Zradelta.so";
    if (os.startsWith("linux") && arm) return "/hdf5/linux-aarch64/libH5Zradelta.so";
    if ((os.startsWith("mac") || os.equals("darwin")) && intel) return "/hdf5/macos-x86_64/libH5Zradelta.dylib";
    if ((os.startsWith("mac") || os.equals("darwin")) && arm) return "/hdf5/macos-aarch64/libH5Zradelta.dylib";
    return null;
  }

  private BrivoniaHdf5() { }
}
