/*
 * STAND-IN for Fiji's own start, which no registry serves; it does Fiji's part and no more:
 * a SciJava context (so BrivoniaHdf5Service configures the decoder), ImageJ 1 with the plug-in
 * jar in its plugins folder (so its menu commands are installed), and each file named on the
 * command line opened through the context's IOService, as Fiji opens a file given to it.
 * Run it with stubs/fiji, which sets up the class path and the plugins folder.
 */
import ij.ImageJ;

import org.scijava.Context;
import org.scijava.io.IOService;

public class FijiStart {
  public static void main(String[] args) throws Exception {
    Context context = new Context();
    new ImageJ();
    IOService io = context.service(IOService.class);
    for (String file : args) io.open(file);
  }
}
