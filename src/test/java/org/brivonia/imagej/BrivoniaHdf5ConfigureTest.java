/*
 * Checks that BrivoniaHdf5.configure refuses a brivonia.hdf5.plugin.path property naming a folder
 * that does not exist. After the property is cleared, the same call must succeed, and the filter
 * registered under FILTER_ID must report the expected name.
 */
package org.brivonia.imagej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/** In a JVM of its own (see the pom), so that nothing has configured HDF5 before. */
public class BrivoniaHdf5ConfigureTest {
  @Test
  public void aMissingOverrideFolderIsRefusedAndTheBundledDecoderThenConfigures() throws IOException {
    File missing = new File("target/no-such-decoder-folder").getAbsoluteFile();
    System.setProperty("brivonia.hdf5.plugin.path", missing.getPath());
    try {
      BrivoniaHdf5.configure();
      fail("a missing decoder folder was accepted");
    } catch (IOException expected) {
      assertEquals("HDF5 decoder directory does not exist: " + missing, expected.getMessage());
    } finally {
      // Clearing in finally keeps the bad path from reaching the second configure call, even when
      // the first assertion fails.
      System.clearProperty("brivonia.hdf5.plugin.path");
    }
    BrivoniaHdf5.configure();
    assertEquals("Brivonia 1.0 (delta stand-in, embedded)", new Hdf5Bindings().filterName(BrivoniaHdf5Writer.FILTER_ID));
  }
}
