/*
 * SciJava I/O plugin that claims local files accepted by BrivoniaHdf5Opener.supports, opens them
 * through BrivoniaHdf5Opener and shows the result in ImageJ. Only FileLocation sources are
 * handled; other locations are not supported and open to null.
 */
package org.brivonia.imagej;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;

import org.scijava.io.AbstractIOPlugin;
import org.scijava.io.IOPlugin;
import org.scijava.io.location.FileLocation;
import org.scijava.io.location.Location;
import org.scijava.plugin.Attr;
import org.scijava.plugin.Plugin;

/** SciJava I/O plugin that opens Brivonia HDF5 files and shows them. */
@Plugin(type = IOPlugin.class, name = "Brivonia HDF5 I/O", priority = 10000.0, attrs = {
    @Attr(name = "eager")
})
public class BrivoniaHdf5IOPlugin extends AbstractIOPlugin<Object> {
  @Override
  public Class<Object> getDataType() {
    return Object.class;
  }

  @Override
  public boolean supportsOpen(String source) {
    return BrivoniaHdf5Opener.supports(source);
  }

  @Override
  public boolean supportsOpen(Location source) {
    // Any Location that is not a FileLocation is refused before its path is checked.
    return source instanceof FileLocation && supportsOpen(((FileLocation) source).getFile().getPath());
  }

  @Override
  public Object open(Location source) throws IOException {
    return source instanceof FileLocation ? open(((FileLocation) source).getFile().getPath()) : null;
  }

  @Override
  public Object open(String source) throws IOException {
    if (!supportsOpen(source)) return null;
    try {
      ImagePlus imp = BrivoniaHdf5Opener.open(source);
      if (imp != null) imp.show();
    } catch (IOException exception) {
      IJ.error("Brivonia HDF5", exception.getMessage());
    }
    // TRUE is returned whether or not the image opened; an IOException is shown in an ImageJ error
    // dialog instead of being thrown.
    return Boolean.TRUE;
  }
}
