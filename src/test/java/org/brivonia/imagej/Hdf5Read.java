/*
 * Opens a written file read-only through Hdf5Bindings and keeps the file and dataset handles until
 * close, so tests read it inside try-with-resources. Shape and text attributes come through
 * Hdf5Bindings. Pixels, chunks and numeric attributes go through call, which finds a static method
 * of hdf.hdf5lib.H5 by name and argument types at run time.
 */
package org.brivonia.imagej;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads a written dataset back through JHDF5, reached by reflection as the plug-in reaches it. */
final class Hdf5Read implements AutoCloseable {
  private final Hdf5Bindings h5 = new Hdf5Bindings();
  private final String name;
  private final long file;
  private final long dataset;

  Hdf5Read(String path, String name) throws IOException {
    this.name = name;
    file = h5.openFileReadOnly(path);
    dataset = h5.openDataset(file, name);
  }

  /**
   * Uses the first method with this name and argument count whose parameters accept each argument.
   * A long parameter takes only a boxed Long and an int only an Integer, so passing an int where
   * long is needed finds no match and raises NoSuchMethodException.
   */
  static Object call(String method, Object... args) throws Exception {
    for (Method candidate : Class.forName("hdf.hdf5lib.H5").getMethods()) {
      Class<?>[] types = candidate.getParameterTypes();
      boolean fits = candidate.getName().equals(method) && types.length == args.length;
      for (int i = 0; fits && i < types.length; i++) {
        fits = types[i] == long.class ? args[i] instanceof Long : types[i] == int.class
            ? args[i] instanceof Integer : types[i].isInstance(args[i]);
      }
      if (fits) return candidate.invoke(null, args);
    }
    throw new NoSuchMethodException(method);
  }

  long[] shape() throws IOException { return h5.datasetShape(dataset); }

  String text(String attribute) throws IOException { return h5.readStringAttribute(file, name, attribute); }

  short[] pixels() throws Exception {
    long count = 1;
    for (long extent : shape()) count *= extent;
    // The product of the extents, for the sample 2 x 2 x 5 x 23 x 37 = 17020 values.
    short[] pixels = new short[(int) count];
    long all = h5.constant("H5S_ALL");
    // Reads the whole dataset as native uint16, H5S_ALL selecting every element in memory and in
    // the file.
    call("H5Dread_short", dataset, h5.constant("H5T_NATIVE_UINT16"), all, all, h5.constant("H5P_DEFAULT"), pixels);
    return pixels;
  }

  long[] chunks() throws Exception {
    long[] chunks = new long[shape().length];
    // Chunk sizes are held in the dataset's creation property list, which is closed once they are
    // copied out.
    long dcpl = (Long) call("H5Dget_create_plist", dataset);
    call("H5Pget_chunk", dcpl, chunks.length, chunks);
    h5.closePropertyList(dcpl);
    return chunks;
  }

  /** A numeric attribute, read as the native memory type given, in native byte order. */
  ByteBuffer number(String attribute, String memoryType, int bytes) throws Exception {
    long lapl = h5.constant("H5P_DEFAULT");
    long id = (Long) call("H5Aopen_by_name", file, name, attribute, lapl, lapl);
    byte[] data = new byte[bytes];
    // bytes must match the memory type's size, such as 1 for uint8, 8 for a double and 12 for
    // three floats.
    call("H5Aread", id, h5.constant(memoryType), data);
    call("H5Aclose", id);
    return ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
  }

  @Override
  public void close() throws IOException {
    // The dataset handle is closed before the file it belongs to.
    h5.closeDataset(dataset);
    h5.closeFile(file);
  }
}
