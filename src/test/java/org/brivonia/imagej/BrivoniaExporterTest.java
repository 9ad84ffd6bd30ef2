/*
 * Exercises the three checks BrivoniaExporter makes before a save: the image type, the destination
 * path, and reading one plane as uint16 pixels. Refusals go through the refused helper shared from
 * BrivoniaHdf5SaveTest. That helper expects an IOException whose message contains the given text.
 */
package org.brivonia.imagej;

import static org.brivonia.imagej.BrivoniaHdf5SaveTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.VirtualStack;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrivoniaExporterTest {
  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so paths like source.tif never
   * clash between tests.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void onlySixteenBitGreyscaleImagesAreSaved() throws IOException {
    BrivoniaExporter.validateSupportedImage(IJ.createImage("a", "16-bit", 4, 4, 2));
    refused("no image", () -> BrivoniaExporter.validateSupportedImage(null));
    refused("8-bit", () -> BrivoniaExporter.validateSupportedImage(IJ.createImage("b", "8-bit", 4, 4, 1)));
    refused("RGB", () -> BrivoniaExporter.validateSupportedImage(IJ.createImage("c", "RGB", 4, 4, 1)));
  }

  @Test
  public void aFolderAndTheFileAVirtualStackReadsFromAreRefused() throws IOException {
    ImagePlus plain = IJ.createImage("a", "16-bit", 4, 4, 1);
    // The folder check comes before the stack is looked at, so even a plain in-memory image is
    // refused when the path is a directory.
    refused("folder", () -> BrivoniaExporter.validateDestination(plain, folder.getRoot().getPath()));
    File source = folder.newFile("source.tif");
    IJ.saveAsTiff(plain, source.getPath());
    // The virtual stack reads its only plane from source.tif in the temporary folder.
    VirtualStack stack = new VirtualStack(4, 4, null, folder.getRoot().getPath());
    stack.addSlice("source.tif");
    ImagePlus virtual = new ImagePlus("v", stack);
    // The x/../ detour resolves back to source.tif after normalising, so the comparison is between
    // normalised absolute paths, not raw strings; x need not exist for that.
    refused("read from it",
        () -> BrivoniaExporter.validateDestination(virtual, folder.getRoot().getPath() + "/x/../source.tif"));
    BrivoniaExporter.validateDestination(virtual, new File(folder.getRoot(), "other.h5").getPath());
    // A plain stack reads from no file, so even writing over source.tif passes.
    BrivoniaExporter.validateDestination(plain, source.getPath());
  }

  @Test
  public void planesComeOutAsRowsOrAsUncheckedIOException() {
    ImageStack stack = new ImageStack(2, 2);
    stack.addSlice(new ShortProcessor(2, 2));
    // Plane 2 is given as raw shorts so the extracted array can be compared element for element.
    stack.addSlice("", new short[]{1, 2, 3, 4});
    assertArrayEquals(new short[]{1, 2, 3, 4}, BrivoniaExporter.extractPlaneU16(stack, 2));
    // An 8-bit stack yields byte[] pixels, and the anonymous stack throws from getPixels; both
    // must surface as UncheckedIOException wrapping an IOException.
    ImageStack bytes = IJ.createImage("b", "8-bit", 2, 2, 1).getStack();
    ImageStack unreadable = new ImageStack(2, 2, 1) {
      @Override public Object getPixels(int n) { throw new IllegalStateException("disk gone"); }
    };
    for (ImageStack bad : new ImageStack[]{bytes, unreadable}) {
      try {
        BrivoniaExporter.extractPlaneU16(bad, 1);
        fail("read a plane of " + bad);
      } catch (UncheckedIOException expected) {
        assertTrue(expected.getCause() instanceof IOException);
      }
    }
  }
}
