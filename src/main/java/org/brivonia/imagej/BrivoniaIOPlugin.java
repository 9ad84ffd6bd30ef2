package org.brivonia.imagej;

import ij.ImagePlus;

import java.io.IOException;

import org.scijava.io.AbstractIOPlugin;
import org.scijava.io.IOPlugin;
import org.scijava.io.location.FileLocation;
import org.scijava.io.location.Location;
import org.scijava.plugin.Attr;
import org.scijava.plugin.Plugin;

/**
 * High priority and the eager attribute let this plugin be asked before other openers;
 * supportsOpen limits it to paths the opener recognizes.
 */
@Plugin(type = IOPlugin.class, name = "Brivonia I/O", priority = 10000, attrs = { @Attr(name = "eager") })
public class BrivoniaIOPlugin extends AbstractIOPlugin<Object> {
    @Override
    public Class<Object> getDataType() {
        return Object.class;
    }

    @Override
    public boolean supportsOpen(final String source) {
        return BrivoniaHdf5Opener.supports(source);
    }

    @Override
    public boolean supportsOpen(final Location source) {
        // Only file locations are accepted, so URLs and other location kinds fall through to other
        // plugins.
        return source instanceof FileLocation && supportsOpen(((FileLocation) source).getFile().getPath());
    }

    @Override
    public Object open(final Location source) throws IOException {
        // Non-file locations yield null, matching supportsOpen returning false for them.
        return source instanceof FileLocation ? open(((FileLocation) source).getFile().getPath()) : null;
    }

    @Override
    public Object open(final String source) throws IOException {
        // Returning null tells the caller this source was not handled.
        if (!supportsOpen(source)) return null;
        // The image is shown here; the returned value only signals that the source was handled.
        final ImagePlus imp = BrivoniaHdf5Opener.open(source);
        if (imp != null) imp.show();
        return Boolean.TRUE;
    }
}
