// Stand-in for the host agent's API: one run of a plug-in's test, with its options and its link to
// the server, which here is standard output.
package myspeedserver.rta;

import java.util.Hashtable;

public abstract class RTAPluginTest {
  private Hashtable nvpairs;

  public RTAPluginTest(Hashtable nvpairs, AgentTest test) {
    this.nvpairs = nvpairs;
  }

  public int getTestOption(String name, int def) {
    Object v = nvpairs.get(name);
    return(v == null ? def : Integer.parseInt(v.toString().trim()));
  }

  public String getTestOption(String name, String def) {
    Object v = nvpairs.get(name);
    return(v == null ? def : v.toString());
  }

  /** Sends one interval's results; here a line on standard output. */
  public void sendToEngine(String data, String instid, int testspecid) {
    System.out.println(instid + " " + testspecid + " " + data);
  }

  public void OUT(String s) {
    System.err.println(s);
  }

  public abstract void runTest();

  public abstract void stopTest();

  public abstract int getTestTimeout();

  public abstract String getResults();

  public abstract String getDetailResults();

}
