package org.brivonia.imagej;

import java.io.IOException;

import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;
import org.scijava.service.AbstractService;
import org.scijava.service.Service;

/** Configures the Brivonia HDF5 filter when the service starts, if a reader is available. */
@Plugin(type = Service.class)
public class BrivoniaHdf5Service extends AbstractService {
  @Parameter(required = false) private LogService log;

  @Override
  public void initialize() {
    // Without a reader, configuring is skipped, and a failure to configure is only logged so
    // service start-up still succeeds.
    if (!BrivoniaHdf5.hasReader()) return;
    try {
      BrivoniaHdf5.configure();
    } catch (IOException unavailable) {
      if (log != null) log.warn("Brivonia HDF5: " + unavailable.getMessage());
    }
  }
}
