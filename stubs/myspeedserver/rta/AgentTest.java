// Stand-in for the host agent's API: the test instance that a plug-in's run belongs to.
package myspeedserver.rta;

public class AgentTest {
  private String instid;
  private int testspecid;

  public AgentTest(String instid, int testspecid) {
    this.instid = instid;
    this.testspecid = testspecid;
  }

  public String getInstanceId() {
    return(instid);
  }

  public int getTestSpecId() {
    return(testspecid);
  }

}
