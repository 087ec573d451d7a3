package weltavia.port;

import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.RTAPlugin;
import myspeedserver.rta.RTAPluginTest;

/** Run the port plug-in test. */

public class port extends RTAPlugin {

  public String getName() {
    return("port");
  }

  public short getNumber() {
    return(4097);
  }

  public String getTestName() {
    return("TCP port timing");
  }

  /** Creates the port test for the given options. */
  public RTAPluginTest createTest(Hashtable nvpairs, AgentTest test) {
    // Each call builds a new PortTest, so every run has its own socket and result arrays.
    return(new PortTest(nvpairs, test));
  }

}
