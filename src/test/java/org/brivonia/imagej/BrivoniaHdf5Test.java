/*
 * Checks how BrivoniaHdf5.nativeResource maps an os.name and os.arch pair to the path of the
 * bundled decoder library, and that machines with no library get null.
 */
package org.brivonia.imagej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BrivoniaHdf5Test {
  @Test
  public void nativeResourceNamesTheDecoderForEachSupportedMachine() {
    // As the expected values show, amd64 and x64 both map to x86_64, architecture case does not
    // matter, and Windows 11, Mac OS X and Darwin are recognised by name.
    assertEquals("/hdf5/linux-x86_64/libH5Zradelta.so", BrivoniaHdf5.nativeResource("Linux", "amd64"));
    assertEquals("/hdf5/linux-aarch64/libH5Zradelta.so", BrivoniaHdf5.nativeResource("Linux", "AArch64"));
    assertEquals("/hdf5/windows-x86_64/H5Zradelta.dll", BrivoniaHdf5.nativeResource("Windows 11", "x64"));
    assertEquals("/hdf5/macos-aarch64/libH5Zradelta.dylib", BrivoniaHdf5.nativeResource("Mac OS X", "arm64"));
    assertEquals("/hdf5/macos-x86_64/libH5Zradelta.dylib", BrivoniaHdf5.nativeResource("Darwin", "x86_64"));
    assertNull(BrivoniaHdf5.nativeResource("Linux", "ppc64le"));
    // Windows has no aarch64 library, so the pair yields null although each part alone is known.
    assertNull(BrivoniaHdf5.nativeResource("Windows 11", "aarch64"));
    assertNull(BrivoniaHdf5.nativeResource("SunOS", "amd64"));
  }
}
