/*
 * Tests the port plug-in's test by building it through port.createTest, running runTest on its own
 * thread and stopping it after a set number of intervals, then checking formatInterval,
 * getResults, getDetailResults, getTestTimeout and getPercentComplete. Open ports are loopback
 * listeners on ephemeral ports, and a refused port is one that was bound and then closed. A
 * listener whose queue is filled by held connections is used to make a connect wait and time out.
 */
package weltavia.port;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import myspeedserver.rta.AgentTest;
import org.junit.jupiter.api.Test;

/** Runs the port test as the host does, against ports on loopback that each test opens or closes. */
class PortPluginTest {

  private static ServerSocket listen(int backlog) throws Exception {
    return(new ServerSocket(0, backlog, InetAddress.getByName("127.0.0.1")));
  }

  /**
   * The listener is closed before the port is returned, so nothing listens there; the first test
   * expects a connect to it to be refused.
   */
  private static int closedPort() throws Exception {
    try (ServerSocket s = listen(1)) {
      return(s.getLocalPort());
    }
  }

  private static PortTest create(String host, String ports, String interval, String timeout) {
    Hashtable<String, String> nvpairs = new Hashtable<String, String>();
    // A duration of one minute, so each run lasts well past the five-second waits unless stopTest
    // ends it.
    nvpairs.put("duration", "1");
    nvpairs.put("host", host);
    nvpairs.put("port", ports);
    nvpairs.put("interval", interval);
    nvpairs.put("timeout", timeout);
    return((PortTest)new port().createTest(nvpairs, new AgentTest("inst", 7)));
  }

  private static Thread start(PortTest test) {
    // runTest blocks for the whole run, so it gets its own thread while the test polls and stops
    // it.
    Thread run = new Thread(test::runTest);
    run.start();
    return(run);
  }

  /** Waits until done holds; it may not hold while runTest has not made its arrays. */
  private static void await(Callable<Boolean> done) throws Exception {
    // Polls every 10 ms, and the assertion fails once five seconds have passed without done
    // holding.
    for(long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
      try {
        if(done.call()) return;
      } catch (NullPointerException e) {}
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  /** Stops the run once the given intervals are done; the minute-long run must end at once. */
  private static void stop(PortTest test, Thread run, int intervals) throws Exception {
    // Interval numbers start at 0, so passing 2 waits until interval 2 has counted a port, after
    // intervals 0 and 1.
    await(() -> !test.formatInterval(intervals).contains("&opened=0&failed=0"));
    test.stopTest();
    run.join(5000);
    // The bounded join and this check prove that stopTest made runTest return.
    assertFalse(run.isAlive());
  }

  @Test
  void runCountsEachIntervalsPorts() throws Exception {
    try (ServerSocket a = listen(50); ServerSocket c = listen(50)) {
      // One closed port sits between two listeners, so each interval should see two opens and one
      // refusal.
      String ports = a.getLocalPort() + " " + closedPort() + " " + c.getLocalPort();
      PortTest test = create("127.0.0.1", ports, "10", "2000");
      stop(test, start(test), 2);
      // 2 of 3 opened: 100 - 66 = 34 percent loss
      assertTrue(test.formatInterval(0).matches(
        "&ttype=1&loss=34&ms=\\d+&opened=2&failed=1&refused=1&timedout=0"), test.formatInterval(0));
      // The per-interval failure list should start with two entries of 34.
      assertTrue(test.getDetailResults().contains("&detail.failure=34,34,"));
      assertTrue(test.getDetailResults().contains("&detail.port=" + ports + "&"));
    }
  }

  @Test
  void stopTestEndsRunAndLeavesLaterIntervalsEmpty() throws Exception {
    try (ServerSocket a = listen(50)) {
      PortTest test = create("127.0.0.1", "" + a.getLocalPort(), "10", "2000");
      stop(test, start(test), 1);
      // The opened list should start at 1 and end at 0, from the intervals after the stop.
      assertTrue(test.getDetailResults().matches(".*&detail\\.opened=1,.*,0&.*"));
      assertEquals(100, test.getPercentComplete());
    }
  }

  @Test
  void resultsAreMinusOneWhenNothingOpenedOrFailed() throws Exception {
    try (ServerSocket a = listen(50)) {
      PortTest open = create("127.0.0.1", "" + a.getLocalPort(), "10", "2000");
      stop(open, start(open), 1);
      // With every connect opened, the failure counters report -1.0 rather than 0.
      assertTrue(open.getResults().endsWith("&port.failed=-1.0&port.refused=-1.0&port.port="
        + a.getLocalPort() + "&port.timedout=-1.0"), open.getResults());
    }
    PortTest refused = create("127.0.0.1", "" + closedPort(), "10", "2000");
    stop(refused, start(refused), 1);
    assertTrue(refused.getResults().matches("&port\\.avglatency=-1&port\\.minlatency=-1&port\\.maxlatency=-1"
      + "&port\\.failure=.*&port\\.opened=-1\\.0&port\\.failed=\\d.*"), refused.getResults());
  }

  @Test
  void testTimeoutIsTwiceDurationInSeconds() {
    assertEquals(120, create("127.0.0.1", "80", "10", "2000").getTestTimeout());
    Hashtable<String, String> none = new Hashtable<String, String>();
    // With no options the timeout falls back to 600 seconds.
    assertEquals(600, new port().createTest(none, new AgentTest("inst", 7)).getTestTimeout());
  }

  @Test
  void unresolvedHostFailsEveryConnect() throws Exception {
    try (ServerSocket a = listen(50)) {
      // The .invalid domain never resolves, so the connect should count as failed but neither
      // refused nor timed out.
      PortTest test = create("nohost.invalid", "" + a.getLocalPort(), "10", "2000");
      stop(test, start(test), 1);
      assertTrue(test.formatInterval(0).endsWith("&opened=0&failed=1&refused=0&timedout=0"));
    }
  }

  /** Holds a listener that never accepts, with its backlog of 1 filled, so a connect waits. */
  private static Socket[] fill(ServerSocket s) throws Exception {
    Socket[] held = { new Socket(), new Socket() };
    for(Socket h : held) h.connect(new InetSocketAddress("127.0.0.1", s.getLocalPort()), 2000);
    return(held);
  }

  @Test
  void connectTimeoutCountsAsTimedOut() throws Exception {
    try (ServerSocket s = listen(1)) {
      Socket[] held = fill(s);
      // A 200 timeout makes the waiting connect give up.
      PortTest test = create("127.0.0.1", "" + s.getLocalPort(), "10", "200");
      stop(test, start(test), 1);
      assertTrue(test.formatInterval(0).endsWith("&opened=0&failed=1&refused=0&timedout=1"),
        test.formatInterval(0));
      for(Socket h : held) h.close();
    }
  }

  @Test
  void intervalSendsItsOwnLatency() throws Exception {
    // Not in try-with-resources, because the listener is closed partway through.
    ServerSocket s = listen(1);
    Socket[] held = fill(s);
    PortTest test = create("127.0.0.1", "" + s.getLocalPort(), "100", "5000");
    Thread run = start(test);
    // the connect's first try is dropped, so it opens about a second later, once the queue is free
    Thread.sleep(300);
    // Each accept takes one held connection off the queue.
    s.accept().close();
    s.accept().close();
    await(() -> test.getDetailResults().contains("&detail.opened=1,"));
    s.close();
    for(Socket h : held) h.close();
    stop(test, run, 2);
    // Interval 0 should report the slow connect's own nonzero latency.
    assertTrue(test.formatInterval(0).matches("&ttype=1&loss=0&ms=[1-9]\\d*&opened=1.*"), test.formatInterval(0));
    // After the listener closes, interval 1 opens nothing and reports 0 ms, not interval 0's
    // latency.
    assertTrue(test.formatInterval(1).startsWith("&ttype=1&loss=100&ms=0&opened=0"), test.formatInterval(1));
  }

  @Test
  void percentCompleteGrowsDuringRun() throws Exception {
    try (ServerSocket a = listen(50)) {
      // A long interval keeps the run alive while its percent complete is checked.
      PortTest test = create("127.0.0.1", "" + a.getLocalPort(), "600", "2000");
      Thread run = start(test);
      await(() -> test.getPercentComplete() > 0);
      assertTrue(run.isAlive() && test.getPercentComplete() < 100);
      stop(test, run, 1);
    }
  }

}
