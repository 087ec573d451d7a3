// Stand-in for the host agent's API: the plug-in class that the agent loads by name.
package myspeedserver.rta;

import java.util.Hashtable;

public abstract class RTAPlugin {

  public abstract String getName();

  public abstract short getNumber();

  public abstract String getTestName();

  public abstract RTAPluginTest createTest(Hashtable nvpairs, AgentTest test);

}
