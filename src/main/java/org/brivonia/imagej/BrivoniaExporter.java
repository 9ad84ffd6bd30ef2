package org.brivonia.imagej;

import ij.ImagePlus;
import ij.ImageStack;
import ij.VirtualStack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Checks an image and its destination before a write, and hands the writer its planes. */
final class BrivoniaExporter {
  private BrivoniaExporter() {}

  /** The writer writes uint16 only, so anything but a 16-bit greyscale image is refused. */
  static void validateSupportedImage(ImagePlus imp) throws IOException {
    if (imp == null) throw new IOException("There is no image to save.");
    // Only GRAY16 passes. The message names RGB, or else the bit depth, so an 8-bit image is
    // reported as "8-bit".
    if (imp.getType() != ImagePlus.GRAY16) {
      throw new IOException("Brivonia HDF5 saves 16-bit greyscale images only; this image is "
          + (imp.getType() == ImagePlus.COLOR_RGB ? "RGB" : imp.getBitDepth() + "-bit") + ".");
    }
  }

  /** Refuses a folder, and the file that the image's virtual stack reads its planes from. */
  static void validateDestination(ImagePlus imp, String filename) throws IOException {
    // Normalizing makes a path such as "dir/x/../source.tif" equal the stack's own file. It works
    // on the text only, so x need not exist and links are not followed.
    Path target = Paths.get(filename).toAbsolutePath().normalize();
    if (Files.isDirectory(target)) throw new IOException("The output is a folder: " + target);
    ImageStack stack = imp.getStack();
    // Only a virtual stack reads planes from files during the write. A stack held in memory has no
    // source file to protect.
    if (!(stack instanceof VirtualStack)) return;
    VirtualStack virtual = (VirtualStack) stack;
    String directory = virtual.getDirectory();
    if (directory == null) return;
    // Slice numbers are 1-based, so this runs from 1 to size inclusive.
    for (int n = 1; n <= virtual.size(); n++) {
      String name = virtual.getFileName(n);
      // Writing there would replace the file under the open image while its planes are still read.
      if (name != null && target.equals(Paths.get(directory, name).toAbsolutePath().normalize())) {
        throw new IOException("Cannot save over " + target + ": the open image is read from it.");
      }
    }
  }

  /** Plane n (1-based) as uint16 pixels, rows one after another. */
  static short[] extractPlaneU16(ImageStack stack, int n) {
    Object pixels;
    try {
      // A failed read is wrapped unchecked, so it can pass through code that does not declare
      // IOException. The cause keeps the plane number.
      pixels = stack.getPixels(n);
    } catch (RuntimeException unreadable) {
      throw new UncheckedIOException(new IOException("Cannot read plane " + n + ": " + unreadable, unreadable));
    }
    // A byte[] or float[] plane is refused here rather than failing later as a ClassCastException.
    if (!(pixels instanceof short[])) {
      throw new UncheckedIOException(new IOException("Plane " + n + " holds no 16-bit pixels"));
    }
    return (short[]) pixels;
  }
}
