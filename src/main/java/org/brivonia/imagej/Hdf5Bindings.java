/*
 * Wraps static calls of the reader's hdf.hdf5lib.H5 class and constants of HDF5Constants behind
 * typed methods invoked by reflection. Every call goes through call(), which looks up and caches
 * each Method by name and parameter types and turns reflective failures into IOExceptions.
 * callLong and callStatus add checks for negative handles and status codes. Handles returned by
 * the create and open methods belong to the caller, who closes them with the matching close
 * method. Methods that open a handle only for their own use close it in a finally block, even when
 * a later step throws.
 */
package org.brivonia.imagej;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * All HDF5 calls that the Brivonia writer needs, resolved against the HDF5
 * reader that is on the class path.
 *
 * <p>The calls are made by name with {@link Method} lookups rather than
 * compiled against the reader, so a missing or changed method is reported as
 * an incompatible reader. Every HDF5 handle crosses the API as {@code long}.
 */
final class Hdf5Bindings {
  /**
   * Classes are loaded through BrivoniaHdf5's class loader, so the reader's own static setup runs
   * before any call is made.
   */
  private final Class<?> h5;
  /**
   * HDF5Constants class; constant() reads its public static fields by name.
   */
  private final Class<?> constants;
  /**
   * Resolved methods keyed by name plus the parameter type list, since one name can exist with
   * several signatures; e.g. the key for H5Fclose is "H5Fclose[long]".
   */
  private final Map<String, Method> methods = new HashMap<String, Method>();

  Hdf5Bindings() throws IOException {
    try {
      h5 = BrivoniaHdf5.readerClass("hdf.hdf5lib.H5");
      constants = BrivoniaHdf5.readerClass("hdf.hdf5lib.HDF5Constants");
    } catch (ClassNotFoundException | LinkageError exception) {
      throw new IOException("The HDF5 reader is missing. Install the Brivonia Fiji bundle and restart Fiji.", exception);
    }
  }

  long constant(String name) throws IOException {
    try {
      // Going through Number accepts both int and long constant fields.
      return ((Number) constants.getField(name).get(null)).longValue();
    } catch (ReflectiveOperationException | LinkageError exception) {
      throw new IOException("Incompatible HDF5 reader: constant " + name + " is unavailable", exception);
    }
  }

  int intConstant(String name) throws IOException {
    // The narrowing cast is lossless for constants the reader declares as int.
    return (int) constant(name);
  }

  private Object call(String name, Class<?>[] types, Object... args) throws IOException {
    String key = name + Arrays.toString(types);
    Method method = methods.get(key);
    try {
      if (method == null) {
        method = h5.getMethod(name, types);
        methods.put(key, method);
      }
      return method.invoke(null, args);
    } catch (InvocationTargetException exception) {
      // Unwraps the reader's own exception; the message becomes e.g. "H5Fcreate failed: " plus its
      // detail, or just "H5Fcreate failed" when the detail is null or blank.
      Throwable cause = exception.getCause() == null ? exception : exception.getCause();
      String detail = cause.getMessage();
      throw new IOException(name + " failed"
          + (detail == null || detail.trim().isEmpty() ? "" : ": " + detail.trim()), cause);
    } catch (ReflectiveOperationException | LinkageError exception) {
      // A missing method, a different signature or a class that fails to link all mean the reader
      // does not match the calls made here.
      throw new IOException("Incompatible HDF5 reader: " + name + " is unavailable", exception);
    }
  }

  /**
   * Varargs helper so each call site can build its parameter type array inline.
   */
  private static Class<?>[] types(Class<?>... types) {
    return types;
  }

  private long callLong(String name, Class<?>[] types, Object... args) throws IOException {
    // HDF5 identifiers are non-negative, so a negative value is treated as failure even when the
    // reader returns it instead of throwing.
    long id = ((Number) call(name, types, args)).longValue();
    if (id < 0) {
      throw new IOException(name + " failed");
    }
    return id;
  }

  private void callStatus(String name, Class<?>[] types, Object... args) throws IOException {
    Object result = call(name, types, args);
    // Only numeric results are checked; a null from a void method or a Boolean result passes.
    if (result instanceof Number && ((Number) result).intValue() < 0) {
      throw new IOException(name + " failed");
    }
  }

  void pluginPrepend(String directory) throws IOException {
    call("H5PLprepend", types(String.class), directory);
  }

  int filterAvailable(int filter) throws IOException {
    return ((Number) call("H5Zfilter_avail", types(int.class), filter)).intValue();
  }

  int filterInfo(int filter) throws IOException {
    return ((Number) call("H5Zget_filter_info", types(int.class), filter)).intValue();
  }

  /**
   * Name of a registered filter, read back from a scratch property list so the
   * caller can tell which library answered the filter ID.
   */
  String filterName(int filter) throws IOException {
    long dcpl = createPropertyList("H5P_DATASET_CREATE");
    try {
      // Adds the filter with no parameters to a scratch dataset-creation list, so that reading
      // entry 0 back makes HDF5 report the name registered for that ID.
      callStatus("H5Pset_filter", types(long.class, int.class, int.class, long.class, int[].class),
          dcpl, filter, intConstant("H5Z_FLAG_OPTIONAL"), 0L, new int[0]);
      String[] name = new String[1];
      // The name comes back in the one-element String array with up to 256 characters requested;
      // the returned filter ID is checked against the one asked for.
      Object id = call("H5Pget_filter",
          types(long.class, int.class, int[].class, long[].class, int[].class, long.class, String[].class, int[].class),
          dcpl, 0, new int[1], new long[] { 0 }, new int[1], 256L, name, new int[1]);
      if (((Number) id).intValue() != filter) {
        throw new IOException("H5Pget_filter returned another filter");
      }
      return name[0] == null ? "" : name[0];
    } finally {
      closePropertyList(dcpl);
    }
  }

  long createFile(String path) throws IOException {
    long fileDefault = constant("H5P_DEFAULT");
    // H5F_ACC_TRUNC replaces any existing file at the path with an empty one.
    return callLong("H5Fcreate", types(String.class, int.class, long.class, long.class),
        path, intConstant("H5F_ACC_TRUNC"), fileDefault, fileDefault);
  }

  void closeFile(long file) throws IOException {
    callStatus("H5Fclose", types(long.class), file);
  }

  boolean isHdf5(String path) throws IOException {
    return ((Boolean) call("H5Fis_hdf5", types(String.class), path));
  }

  long openFileReadOnly(String path) throws IOException {
    return callLong("H5Fopen", types(String.class, int.class, long.class),
        path, intConstant("H5F_ACC_RDONLY"), constant("H5P_DEFAULT"));
  }

  long linkCount(long file, String group) throws IOException {
    // The group is opened only to read its H5G_info_t, whose nlinks field is fetched by
    // reflection; it is closed in finally even when that field is missing.
    long id = callLong("H5Gopen", types(long.class, String.class, long.class),
        file, group, constant("H5P_DEFAULT"));
    try {
      Object info = call("H5Gget_info", types(long.class), id);
      return info.getClass().getField("nlinks").getLong(info);
    } catch (ReflectiveOperationException exception) {
      throw new IOException("Incompatible HDF5 reader: H5G_info_t.nlinks is unavailable", exception);
    } finally {
      callStatus("H5Gclose", types(long.class), id);
    }
  }

  String linkName(long file, String group, long index) throws IOException {
    // Links are indexed by name in increasing order, so indices 0 to linkCount-1 give the group's
    // link names in sorted order.
    return (String) call("H5Lget_name_by_idx",
        types(long.class, String.class, int.class, int.class, long.class, long.class),
        file, group, intConstant("H5_INDEX_NAME"), intConstant("H5_ITER_INC"), index, constant("H5P_DEFAULT"));
  }

  /** Returns {H5O type code, object address}. */
  long[] objectTypeAndAddress(long file, String path) throws IOException {
    Object info = call("H5Oget_info_by_name", types(long.class, String.class, int.class, long.class),
        file, path, intConstant("H5O_INFO_BASIC"), constant("H5P_DEFAULT"));
    try {
      // type is the H5O object type code and addr the object's address in the file, both read from
      // H5O_info_t by reflection.
      return new long[] {
          info.getClass().getField("type").getInt(info),
          info.getClass().getField("addr").getLong(info)
      };
    } catch (ReflectiveOperationException exception) {
      throw new IOException("Incompatible HDF5 reader: H5O_info_t fields are unavailable", exception);
    }
  }

  long openDataset(long file, String path) throws IOException {
    return callLong("H5Dopen", types(long.class, String.class, long.class),
        file, path, constant("H5P_DEFAULT"));
  }

  /** Pipeline of a dataset, one filter ID per entry. */
  int[] datasetFilters(long dataset) throws IOException {
    long dcpl = callLong("H5Dget_create_plist", types(long.class), dataset);
    try {
      int count = ((Number) call("H5Pget_nfilters", types(long.class), dcpl)).intValue();
      // A negative count yields an empty array; each entry's name goes into a throwaway
      // 64-character buffer because only the filter ID is kept.
      int[] filters = new int[Math.max(0, count)];
      for (int i = 0; i < filters.length; i++) {
        filters[i] = ((Number) call("H5Pget_filter",
            types(long.class, int.class, int[].class, long[].class, int[].class, long.class, String[].class, int[].class),
            dcpl, i, new int[1], new long[] { 0 }, new int[1], 64L, new String[1], new int[1])).intValue();
      }
      return filters;
    } finally {
      closePropertyList(dcpl);
    }
  }

  long[] datasetShape(long dataset) throws IOException {
    long space = callLong("H5Dget_space", types(long.class), dataset);
    try {
      int rank = ((Number) call("H5Sget_simple_extent_ndims", types(long.class), space)).intValue();
      // A scalar dataspace has rank 0 and gives an empty shape; maximum dimensions are not
      // requested, hence the null.
      long[] dims = new long[Math.max(0, rank)];
      callStatus("H5Sget_simple_extent_dims", types(long.class, long[].class, long[].class), space, dims, null);
      return dims;
    } finally {
      closeSpace(space);
    }
  }

  /** A string attribute (variable-length preferred), or null when it does not exist or is not a string. */
  String readStringAttribute(long file, String object, String name) throws IOException {
    long lapl = constant("H5P_DEFAULT");
    if (!((Boolean) call("H5Aexists_by_name",
        types(long.class, String.class, String.class, long.class), file, object, name, lapl))) {
      return null;
    }
    long attribute = callLong("H5Aopen_by_name",
        types(long.class, String.class, String.class, long.class, long.class), file, object, name, lapl, lapl);
    try {
      long type = callLong("H5Aget_type", types(long.class), attribute);
      try {
        // Attributes of any non-string class return null; variable-length strings are read through
        // H5AreadVL.
        if (((Number) call("H5Tget_class", types(long.class), type)).intValue() != intConstant("H5T_STRING")) {
          return null;
        }
        if (((Boolean) call("H5Tis_variable_str", types(long.class), type))) {
          String[] value = new String[1];
          callStatus("H5AreadVL", types(long.class, long.class, String[].class), attribute, type, value);
          return value[0];
        }
        long size = ((Number) call("H5Tget_size", types(long.class), type)).longValue();
        // Fixed-length strings outside 1 to 4096 bytes return null rather than allocating a buffer
        // of arbitrary size.
        if (size <= 0 || size > 4096) {
          return null;
        }
        byte[] bytes = new byte[(int) size];
        callStatus("H5Aread", types(long.class, long.class, byte[].class), attribute, type, bytes);
        // Stops at the first NUL, e.g. stored bytes 'a','b','c',0,0,0,0,0 give "abc", then decodes
        // the rest as UTF-8.
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) end++;
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
      } finally {
        // The type is closed before the attribute, in reverse order of opening.
        callStatus("H5Tclose", types(long.class), type);
      }
    } finally {
      callStatus("H5Aclose", types(long.class), attribute);
    }
  }

  long createPropertyList(String className) throws IOException {
    // className names a constant such as H5P_DATASET_CREATE, which is resolved to its
    // property-list class ID.
    return callLong("H5Pcreate", types(long.class), constant(className));
  }

  void closePropertyList(long plist) throws IOException {
    callStatus("H5Pclose", types(long.class), plist);
  }

  void createIntermediateGroups(long lcpl) throws IOException {
    // Set on a link-creation list so that createDataset builds missing parent groups of a path
    // like a/b/data instead of failing.
    callStatus("H5Pset_create_intermediate_group", types(long.class, boolean.class), lcpl, true);
  }

  void setChunk(long dcpl, long[] chunks) throws IOException {
    // The chunk rank is the array length, which HDF5 requires to equal the dataspace rank.
    callStatus("H5Pset_chunk", types(long.class, int.class, long[].class), dcpl, chunks.length, chunks);
  }

  void setFilter(long dcpl, int filter, int[] parameters) throws IOException {
    // Mandatory, unlike the scratch list in filterName: HDF5 fails the write when the filter fails
    // on a chunk instead of storing that chunk unfiltered.
    callStatus("H5Pset_filter",
        types(long.class, int.class, int.class, long.class, int[].class),
        dcpl, filter, intConstant("H5Z_FLAG_MANDATORY"), (long) parameters.length, parameters);
  }

  long createSimpleSpace(long[] dims) throws IOException {
    // Maximum dimensions are a copy of dims, so the space is fixed-size and cannot be extended.
    return callLong("H5Screate_simple",
        types(int.class, long[].class, long[].class), dims.length, dims, dims.clone());
  }

  long createScalarSpace() throws IOException {
    return callLong("H5Screate", types(int.class), intConstant("H5S_SCALAR"));
  }

  void closeSpace(long space) throws IOException {
    callStatus("H5Sclose", types(long.class), space);
  }

  void selectHyperslab(long space, long[] start, long[] count) throws IOException {
    // Stride and block are 1 in every dimension, so count is the number of elements taken from
    // start; e.g. start {2,0,0} and count {1,512,512} select plane 2 of a 512×512 stack, replacing
    // any earlier selection.
    long[] ones = new long[start.length];
    Arrays.fill(ones, 1L);
    callStatus("H5Sselect_hyperslab",
        types(long.class, int.class, long[].class, long[].class, long[].class, long[].class),
        space, intConstant("H5S_SELECT_SET"), start, ones, count, ones);
  }

  long createDataset(long file, String name, long type, long space, long lcpl, long dcpl) throws IOException {
    // The dataset-access property list is always the default.
    return callLong("H5Dcreate",
        types(long.class, String.class, long.class, long.class, long.class, long.class, long.class),
        file, name, type, space, lcpl, dcpl, constant("H5P_DEFAULT"));
  }

  void writeUint16(long dataset, long memorySpace, long fileSpace, short[] pixels) throws IOException {
    // Java shorts carry the raw 16 bits and are written as native unsigned 16-bit, so a short of
    // -1 is stored as 65535.
    callStatus("H5Dwrite_short",
        types(long.class, long.class, long.class, long.class, long.class, short[].class),
        dataset, constant("H5T_NATIVE_UINT16"), memorySpace, fileSpace, constant("H5P_DEFAULT"), pixels);
  }

  void closeDataset(long dataset) throws IOException {
    callStatus("H5Dclose", types(long.class), dataset);
  }

  private void writeAttribute(long object, String name, long fileType, long space, long memoryType, byte[] data)
      throws IOException {
    long attribute = callLong("H5Acreate",
        types(long.class, String.class, long.class, long.class, long.class, long.class),
        object, name, fileType, space, constant("H5P_DEFAULT"), constant("H5P_DEFAULT"));
    try {
      // The bytes are interpreted with memoryType and converted to the attribute's file type; the
      // attribute is closed in finally even if the write fails.
      callStatus("H5Awrite", types(long.class, long.class, byte[].class), attribute, memoryType, data);
    } finally {
      callStatus("H5Aclose", types(long.class), attribute);
    }
  }

  void writeStringAttribute(long object, String name, String value) throws IOException {
    // Appends a NUL so the fixed-length size includes the terminator, e.g. "abc" becomes 4 bytes;
    // characters outside ASCII become '?'. readStringAttribute's fixed-length path stops at that
    // NUL.
    byte[] bytes = (value + '\0').getBytes(StandardCharsets.US_ASCII);
    long type = callLong("H5Tcopy", types(long.class), constant("H5T_C_S1"));
    try {
      callStatus("H5Tset_size", types(long.class, long.class), type, (long) bytes.length);
      long space = createScalarSpace();
      try {
        writeAttribute(object, name, type, space, type, bytes);
      } finally {
        closeSpace(space);
      }
    } finally {
      callStatus("H5Tclose", types(long.class), type);
    }
  }

  void writeDoubleAttribute(long object, String name, double value) throws IOException {
    long space = createScalarSpace();
    try {
      // Native byte order matches H5T_NATIVE_DOUBLE; HDF5 converts the value to the little-endian
      // file type.
      byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(value).array();
      writeAttribute(object, name, constant("H5T_IEEE_F64LE"), space, constant("H5T_NATIVE_DOUBLE"), bytes);
    } finally {
      closeSpace(space);
    }
  }

  void writeUint8Attribute(long object, String name, int value) throws IOException {
    long space = createScalarSpace();
    try {
      // Only the low 8 bits are kept, e.g. 300 is stored as 44.
      writeAttribute(object, name, constant("H5T_STD_U8LE"), space, constant("H5T_NATIVE_UINT8"),
          new byte[] { (byte) value });
    } finally {
      closeSpace(space);
    }
  }

  void writeFloatArrayAttribute(long object, String name, float[] values) throws IOException {
    // One-dimensional space of values.length elements, each packed as 4 bytes in native order to
    // match H5T_NATIVE_FLOAT.
    long space = createSimpleSpace(new long[] { values.length });
    try {
      ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
      for (float value : values) buffer.putFloat(value);
      writeAttribute(object, name, constant("H5T_IEEE_F32LE"), space, constant("H5T_NATIVE_FLOAT"), buffer.array());
    } finally {
      closeSpace(space);
    }
  }
}
