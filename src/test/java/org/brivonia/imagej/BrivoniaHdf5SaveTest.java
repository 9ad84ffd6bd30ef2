/*
 * Saves sample hyperstacks with BrivoniaHdf5.save and saveLossy and reads them back with Hdf5Read
 * to check shape, chunks, pixels and attributes. The static helpers are shared with the other test
 * classes. image builds the source, tczyx flattens it into the order the dataset stores, and
 * refused asserts an IOException that names the reason.
 */
package org.brivonia.imagej;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Scripted saves, read back through JHDF5 with the bundled decoder registered. */
public class BrivoniaHdf5SaveTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** 37 x 23 pixels, 2 channels, 5 slices, 2 frames, each pixel a random value from low up. */
  static ImagePlus image(int low) {
    ImagePlus imp = IJ.createImage("sample", "16-bit", 37, 23, 2, 5, 2);
    // The fixed seed makes each call with the same low produce the same pixels.
    Random random = new Random(7);
    for (int n = 1; n <= imp.getStackSize(); n++) {
      short[] plane = (short[]) imp.getStack().getPixels(n);
      // nextInt(4000) gives 0 to 3999, so low 100 yields values 100 to 4099, all positive as
      // shorts.
      for (int i = 0; i < plane.length; i++) plane[i] = (short) (low + random.nextInt(4000));
    }
    imp.getCalibration().pixelWidth = 0.5;
    imp.getCalibration().pixelHeight = 0.5;
    imp.getCalibration().pixelDepth = 2;
    imp.getCalibration().setUnit("um");
    return imp;
  }

  /** The image's pixels in TCZYX order, as the dataset holds them. */
  static short[] tczyx(ImagePlus imp) {
    // Room for every plane, for the sample 20 planes x 37 x 23 = 17020 values.
    short[] all = new short[imp.getWidth() * imp.getHeight() * imp.getStackSize()];
    int at = 0;
    for (int t = 1; t <= imp.getNFrames(); t++)
      for (int c = 1; c <= imp.getNChannels(); c++)
        for (int z = 1; z <= imp.getNSlices(); z++, at += imp.getWidth() * imp.getHeight()) {
          short[] plane = (short[]) imp.getStack().getPixels(imp.getStackIndex(c, z, t));
          System.arraycopy(plane, 0, all, at, plane.length);
        }
    return all;
  }

  @Test
  public void losslessSaveReadsBackEqualWithItsShapeChunksAndAttributes() throws Exception {
    ImagePlus imp = image(0);
    String path = new File(folder.getRoot(), "out.h5").getPath();
    // The last three arguments become the Z, Y and X chunk sizes, as the chunks assertion below
    // shows.
    BrivoniaHdf5.save(imp, path, "/g/images", false, 0, 1, 2, 2, 10, 16);
    try (Hdf5Read read = new Hdf5Read(path, "/g/images")) {
      // Frames, channels, slices, height, width: 2, 2, 5, 23, 37.
      assertArrayEquals(new long[]{2, 2, 5, 23, 37}, read.shape());
      assertArrayEquals(new long[]{1, 1, 2, 10, 16}, read.chunks());
      assertArrayEquals(tczyx(imp), read.pixels());
      assertEquals("TCZYX", read.text("axes"));
      assertEquals("1.0", read.text("brivonia_version"));
      assertEquals(0, read.number("brivonia_lossy", "H5T_NATIVE_UINT8", 1).get());
      FloatBuffer size = read.number("element_size_um", "H5T_NATIVE_FLOAT", 12).asFloatBuffer();
      // Z comes first: pixelDepth 2, then pixelHeight and pixelWidth 0.5, already in micrometres.
      assertArrayEquals(new float[]{2, 0.5f, 0.5f}, new float[]{size.get(), size.get(), size.get()}, 0);
    }
    // The relative name images lands at /images in the same file; with default chunking the Z
    // chunk is 4 of the 5 slices and Y and X are whole.
    BrivoniaHdf5.save(imp, path, "images");
    try (Hdf5Read read = new Hdf5Read(path, "/images")) {
      assertArrayEquals(new long[]{1, 1, 4, 23, 37}, read.chunks());
      assertArrayEquals(tczyx(imp), read.pixels());
    }
  }

  @Test
  public void lossySaveStaysWithinTheQuantisationBound() throws Exception {
    // Pixels start at 100, so the offset of 100 maps the smallest value to zero.
    ImagePlus imp = image(100);
    String path = new File(folder.getRoot(), "lossy.h5").getPath();
    double offset = 100, gain = 2, step = 1;
    BrivoniaHdf5.saveLossy(imp, path, "/images", offset, gain, step);
    try (Hdf5Read read = new Hdf5Read(path, "/images")) {
      short[] original = tczyx(imp), decoded = read.pixels();
      int changed = 0;
      for (int i = 0; i < original.length; i++) {
        // The bound grows with the signal; for an original of 1100, x = 2000, y = 2 *
        // sqrt(2000.375) = 89.45, and the bound is (22.36 + 0.0625) / 2 + 0.5 = 11.71 ADU.
        double x = (original[i] - offset) * gain, y = 2 * Math.sqrt(x + 0.375);
        double bound = (step * y / 4 + step * step / 16) / gain + 0.5;
        double error = Math.abs(decoded[i] - original[i]);
        assertTrue("error " + error + " at " + original[i], error <= bound);
        if (error > 0) changed++;
      }
      // More than half the pixels must differ, so a lossy save that stored values unchanged still
      // fails.
      assertTrue("nothing was quantised", changed > original.length / 2);
      assertEquals(1, read.number("brivonia_lossy", "H5T_NATIVE_UINT8", 1).get());
      assertEquals(offset, read.number("offset_adu", "H5T_NATIVE_DOUBLE", 8).getDouble(), 0);
      assertEquals(gain, read.number("gain_e_per_adu", "H5T_NATIVE_DOUBLE", 8).getDouble(), 0);
      assertEquals(step, read.number("noise_step", "H5T_NATIVE_DOUBLE", 8).getDouble(), 0);
    }
  }

  /**
   * Lets lambdas that throw IOException be handed to refused.
   */
  interface Save { void run() throws IOException; }

  static void refused(String says, Save save) {
    try {
      save.run();
      fail("not refused: " + says);
    } catch (IOException expected) {
      // The actual message is the assertion text, so a failure shows what was said instead.
      assertTrue(expected.getMessage(), expected.getMessage().contains(says));
    }
  }

  @Test
  public void refusedSavesLeaveNoFileBehind() {
    ImagePlus imp = image(0);
    String out = new File(folder.getRoot(), "out.h5").getPath();
    // Gain 0 is refused before any file is made.
    refused("must be > 0", () -> BrivoniaHdf5.saveLossy(imp, out, "/images", 0, 0, 1));
    refused("Output folder does not exist",
        () -> BrivoniaHdf5.save(imp, new File(folder.getRoot(), "no/out.h5").getPath(), "/images"));
    boolean[] gone = {false};
    // Planes are served until gone is set, so setDimensions works on a readable stack and the
    // failure only hits when save reads a plane.
    ImageStack stack = new ImageStack(37, 23) {
      @Override public Object getPixels(int n) {
        if (gone[0]) throw new IllegalStateException("disk gone");
        return super.getPixels(n);
      }
    };
    for (int n = 1; n <= imp.getStackSize(); n++) stack.addSlice("", imp.getStack().getPixels(n));
    ImagePlus unreadable = new ImagePlus("broken", stack);
    unreadable.setDimensions(2, 5, 2);
    gone[0] = true;
    // The refusal names the unreadable plane by its C, Z and T position, counted from 1.
    refused("source plane C=1, Z=1, T=1", () -> BrivoniaHdf5.save(unreadable, out, "/images"));
    // None of the three refused saves may leave a file, complete or partial, in the folder.
    assertArrayEquals(new String[0], folder.getRoot().list());
  }
}
