/*
 * Tests the writer's layout rules with no file involved. These are the dataset shape and axes,
 * default and user chunk sizes, and the filter's integer parameters. The rest cover dataset name
 * normalising, voxel size in micrometres, filter version parsing and validation of Settings.
 */
package org.brivonia.imagej;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.measure.Calibration;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** The rules the writer lays a dataset out by, before any HDF5 call. */
public class BrivoniaHdf5WriterTest {
  @Test
  public void shapeDropsTrailingSingletonsButKeepsLowerAxes() {
    // Arguments run width, height, slices, channels, frames, and the result is ordered T C Z Y X.
    // Only singleton axes above the highest non-singleton are dropped, so two channels with one
    // slice still keep Z as 1.
    assertArrayEquals(new long[]{20, 10}, BrivoniaHdf5Writer.shape(10, 20, 1, 1, 1));
    assertArrayEquals(new long[]{3, 20, 10}, BrivoniaHdf5Writer.shape(10, 20, 3, 1, 1));
    assertArrayEquals(new long[]{2, 1, 20, 10}, BrivoniaHdf5Writer.shape(10, 20, 1, 2, 1));
    assertArrayEquals(new long[]{2, 1, 1, 20, 10}, BrivoniaHdf5Writer.shape(10, 20, 1, 1, 2));
    assertEquals("CZYX", BrivoniaHdf5Writer.axes(4));
  }

  @Test
  public void defaultChunksStayWithinEightMebibytesAndOneChannelAndTimePoint() {
    // T and C chunk at 1, Y and X at 1024, and Z at 4, which gives 4 x 1024 x 1024 x 2 bytes = 8
    // MiB.
    assertArrayEquals(new long[]{1, 1, 4, 1024, 1024},
        BrivoniaHdf5Writer.defaultChunks(new long[]{3, 2, 100, 5000, 5000}));
    // A shape that fits in the limit is chunked whole.
    assertArrayEquals(new long[]{2, 30, 40}, BrivoniaHdf5Writer.defaultChunks(new long[]{2, 30, 40}));
    // With rank 2, Y is cut to 1024 and X keeps its 7.
    assertArrayEquals(new long[]{1024, 7}, BrivoniaHdf5Writer.defaultChunks(new long[]{4096, 7}));
  }

  @Test
  public void userChunksAreClampedAndRefusedFromFourGibibytes() throws IOException {
    BrivoniaHdf5Writer.Settings settings = BrivoniaHdf5Writer.Settings.lossless();
    settings.chunkZ = 9;
    settings.chunkY = 5000;
    // C chunk is 1, the Z chunk 9 is kept, chunkY 5000 is clamped to the extent 3000, and the
    // unset X chunk becomes the default 1024.
    assertArrayEquals(new long[]{1, 9, 3000, 1024},
        BrivoniaHdf5Writer.chunks(new long[]{2, 50, 3000, 2000}, settings));
    // Rank 2 has no Z axis, so the Z chunk is ignored.
    assertArrayEquals(new long[]{3000, 1024}, BrivoniaHdf5Writer.chunks(new long[]{3000, 2000}, settings));
    settings.chunkZ = 1024;
    settings.chunkY = 2048;
    settings.chunkX = 1024;
    try {
      // 1024 x 2048 x 1024 uint16 values are exactly 4 GiB, and that size is already refused.
      BrivoniaHdf5Writer.chunks(new long[]{1024, 2048, 1024}, settings);
      fail("a 4 GiB chunk was accepted");
    } catch (IOException expected) {
      assertTrue(expected.getMessage().contains("4 GiB"));
    }
  }

  @Test
  public void filterParametersPackDoublesLowWordFirstAndChunksXFirst() {
    // Each double takes two ints, low 32 bits first: gain 0.25 sits in p[7] and p[8], step 3.0 in
    // p[9] and p[10]. From p[11] come the chunk sizes X first, padded with 1 to five axes and
    // ended by 0; p[1] is 1 for lossy and 0 for lossless.
    int[] p = BrivoniaHdf5Writer.filterParameters(BrivoniaHdf5Writer.Settings.lossy(1.5, 0.25, 3), new long[]{4, 64, 32});
    assertEquals(17, p.length);
    assertArrayEquals(new int[]{1, 1, 4, 2, 10}, Arrays.copyOf(p, 5));
    long gain = Double.doubleToRawLongBits(0.25);
    assertEquals((int) gain, p[7]);
    assertEquals((int) (gain >>> 32), p[8]);
    assertEquals(3.0, Double.longBitsToDouble((p[10] & 0xffffffffL) << 32 | (p[9] & 0xffffffffL)), 0);
    assertArrayEquals(new int[]{32, 64, 4, 1, 1, 0}, Arrays.copyOfRange(p, 11, 17));
    assertEquals(0, BrivoniaHdf5Writer.filterParameters(BrivoniaHdf5Writer.Settings.lossless(), new long[]{8, 8})[1]);
  }

  @Test
  public void datasetNamesAreMadeAbsoluteAndRelativeSegmentsRefused() throws IOException {
    assertEquals("/images", BrivoniaHdf5Writer.normalizeDataset(null));
    assertEquals("/images", BrivoniaHdf5Writer.normalizeDataset("  "));
    assertEquals("/a/b", BrivoniaHdf5Writer.normalizeDataset(" a/b "));
    // A trailing slash, an empty segment, and . or .. segments are each refused, and the message
    // repeats the name given.
    for (String bad : new String[]{"/a/", "a//b", "/a/./b", "/a/../b"}) {
      try {
        BrivoniaHdf5Writer.normalizeDataset(bad);
        fail(bad + " was accepted");
      } catch (IOException expected) {
        assertTrue(expected.getMessage().contains(bad));
      }
    }
  }

  @Test
  public void voxelSizeIsConvertedToMicrometresOrLeftOut() {
    // Units are trimmed and matched without regard to case, and an unknown unit such as pixel
    // gives NaN.
    assertEquals(0.001, BrivoniaHdf5Writer.micrometresPer("nm"), 0);
    assertEquals(1.0, BrivoniaHdf5Writer.micrometresPer(" \u00b5m "), 0);
    assertEquals(1e6, BrivoniaHdf5Writer.micrometresPer("Metres"), 0);
    assertTrue(Double.isNaN(BrivoniaHdf5Writer.micrometresPer("pixel")));
    Calibration calibration = new Calibration();
    calibration.pixelWidth = 2;
    calibration.pixelHeight = 3;
    calibration.pixelDepth = 4;
    calibration.setUnit("mm");
    // With mm, Z 4 becomes 4000, Y 3000 and X 2000 micrometres, Z first.
    assertArrayEquals(new float[]{4000, 3000, 2000}, BrivoniaHdf5Writer.elementSizeUm(calibration), 0);
    calibration.setZUnit("pixel");
    // A Z unit with no conversion drops the whole size, and so does a depth of 0.
    assertNull(BrivoniaHdf5Writer.elementSizeUm(calibration));
    calibration.setZUnit("mm");
    calibration.pixelDepth = 0;
    assertNull(BrivoniaHdf5Writer.elementSizeUm(calibration));
  }

  @Test
  public void filterVersionIsTheWordAfterTheName() {
    // The version is read only when the text starts with the name and a parenthesised part
    // follows; anything else gives unknown.
    assertEquals("1.2", BrivoniaHdf5Writer.filterVersion("Brivonia 1.2 (x, embedded)"));
    assertEquals("unknown", BrivoniaHdf5Writer.filterVersion("Brivonia 1.2"));
    assertEquals("unknown", BrivoniaHdf5Writer.filterVersion("Other 1.2 (x)"));
    assertEquals("unknown", BrivoniaHdf5Writer.filterVersion(null));
  }

  @Test
  public void settingsRefuseBadLossyValuesAndNegativeChunks() throws IOException {
    BrivoniaHdf5Writer.Settings.lossless().validate();
    // A negative offset is allowed.
    BrivoniaHdf5Writer.Settings.lossy(-5, 0.5, 1).validate();
    BrivoniaHdf5Writer.Settings negative = BrivoniaHdf5Writer.Settings.lossless();
    negative.chunkY = -1;
    // Refused in turn: gain 0, NaN offset, step 0, infinite gain, and a negative Y chunk.
    BrivoniaHdf5Writer.Settings[] refused = {
        BrivoniaHdf5Writer.Settings.lossy(0, 0, 1), BrivoniaHdf5Writer.Settings.lossy(Double.NaN, 1, 1),
        BrivoniaHdf5Writer.Settings.lossy(0, 1, 0), BrivoniaHdf5Writer.Settings.lossy(0, Double.POSITIVE_INFINITY, 1),
        negative};
    for (BrivoniaHdf5Writer.Settings settings : refused) {
      try {
        settings.validate();
        fail("accepted gain " + settings.gainEPerAdu + ", chunk Y " + settings.chunkY);
      } catch (IOException expected) {
        // refused
      }
    }
  }
}
