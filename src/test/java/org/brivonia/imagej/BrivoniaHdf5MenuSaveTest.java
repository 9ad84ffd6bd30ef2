/*
 * Runs both Save As plug-ins on a sample image made current with setTempCurrentImage. Dialog
 * answers are fed through BrivoniaHdf5OpenTest.answer, and the written file is read back with
 * Hdf5Read. The lossy test also installs an exception handler that collects what the plug-in
 * reports, so refusals can be counted instead of shown.
 */
package org.brivonia.imagej;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two Save As commands on the current image, their dialogs answered with macro options. */
public class BrivoniaHdf5MenuSaveTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * image(0) is 37 x 23 pixels with 2 channels, 5 slices and 2 frames.
   */
  private final ImagePlus imp = BrivoniaHdf5SaveTest.image(0);

  private String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  @Test
  public void losslessCommandWritesTheDatasetAndChunksGiven() throws Exception {
    WindowManager.setTempCurrentImage(imp);
    String out = path("menu.h5");
    // The path goes into both the save and output keys; z, y and x are the chunk sizes asked for
    // along Z, Y and X.
    BrivoniaHdf5OpenTest.answer("save=[" + out + "] output=[" + out + "] dataset=/a/b/images z=3 y=7 x=16");
    new SaveBrivoniaHdf5LosslessPlugin().run("");
    try (Hdf5Read read = new Hdf5Read(out, "/a/b/images")) {
      // T and C chunks are 1, and the requested z=3, y=7, x=16 are kept because each is within the
      // 5 x 23 x 37 extent.
      assertArrayEquals(new long[]{1, 1, 3, 7, 16}, read.chunks());
      assertArrayEquals(BrivoniaHdf5SaveTest.tczyx(imp), read.pixels());
    }
  }

  @Test
  public void lossyCommandInvertsAGainInAduPerElectronAndReportsRefusals() throws Exception {
    WindowManager.setTempCurrentImage(imp);
    List<Throwable> reported = new ArrayList<>();
    IJ.setExceptionHandler(reported::add);
    String out = path("lossy.h5");
    String common = "save=[" + out + "] output=[" + out + "] dataset=/images offset=0 gain_0=ADU/e- noise=1 ";
    BrivoniaHdf5OpenTest.answer(common + "z=1 y=23 x=37 gain=4");
    new SaveBrivoniaHdf5LossyPlugin().run("");
    assertEquals(0, reported.size());
    try (Hdf5Read read = new Hdf5Read(out, "/images")) {
      // A gain of 4 entered in ADU/e- is stored inverted, 1 / 4 = 0.25 e-/ADU.
      assertEquals(0.25, read.number("gain_e_per_adu", "H5T_NATIVE_DOUBLE", 8).getDouble(), 0);
    }
    String refused = path("refused.h5");
    common = common.replace(out, refused);
    // Gain 0 cannot be inverted, and a Z chunk of 0 is not positive; each run must be reported
    // once, in this order, and neither may create refused.h5.
    BrivoniaHdf5OpenTest.answer(common + "z=1 y=23 x=37 gain=0");
    new SaveBrivoniaHdf5LossyPlugin().run("");
    BrivoniaHdf5OpenTest.answer(common + "z=0 y=23 x=37 gain=4");
    new SaveBrivoniaHdf5LossyPlugin().run("");
    assertEquals(2, reported.size());
    assertEquals("Gain in ADU/e- must be non-zero.", reported.get(0).getMessage());
    assertEquals("Z chunk must be a positive whole number.", reported.get(1).getMessage());
    assertFalse(new File(refused).exists());
    assertTrue(new File(out).isFile());
  }
}
