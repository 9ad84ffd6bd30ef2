package org.brivonia.imagej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.scijava.Context;

/** In a JVM of its own (see the pom): the service configures HDF5 when the context starts. */
public class BrivoniaHdf5ServiceTest {
  private static int available() throws Exception {
    return new Hdf5Bindings().filterAvailable(BrivoniaHdf5Writer.FILTER_ID);
  }

  @Test
  public void startingTheContextRegistersTheDecoder() throws Exception {
    // Nothing has registered the filter yet, which is why this test runs in its own JVM.
    assertEquals(0, available());
    // Creating the context starts its services, and BrivoniaHdf5Service registers the decoder
    // then.
    Context context = new Context();
    try {
      assertTrue(context.getService(BrivoniaHdf5Service.class) != null);
      assertTrue(available() > 0);
    } finally {
      context.dispose();
    }
  }
}
