/*
 * Times TCP connections to one or more ports on a host over a fixed run that is split into
 * intervals. runTest resolves the host and sizes six per-interval arrays from duration and
 * interval. In each interval it connects once to every listed port, records latency and failure
 * counts, and sends that interval's line to the engine through formatInterval. stopTest clears the
 * volatile runtest flag to end the loop early, and percentComplete reports progress to other
 * threads. getResults and getDetailResults read the arrays that runTest fills.
 */
package weltavia.port;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.IP;
import myspeedserver.rta.RTAPluginTest;

public class PortTest extends RTAPluginTest { 
  private volatile boolean runtest; 
  private String ip; 
  private String host; 
  private String instid;
  private int testspecid; 
  private int interval; 
  private int timeout; 
  private String portstring; 
  private int num_ports; 
  private long duration; 

// interval results
  private int[] avglatency = null; // milliseconds
  private int[] failure  = null; // percent
  private int[] opened   = null; // count
  private int[] failed   = null; // count
  private int[] refused  = null; // count
  private int[] timedout = null; // count
// number of intervals will be duration / interval rounded down
  private volatile double percentComplete;
  /**
   * Held in a field so that closeSocket can close it after each connection attempt.
   */
  private Socket socket = null;
  private int latency;

  public PortTest(Hashtable nvpairs, AgentTest test) {
    super(nvpairs, test);
    instid = test.getInstanceId();
    testspecid = test.getTestSpecId();
    // The duration option is in minutes and is converted to milliseconds, so the default of 5
    // gives 300000.
    duration  = getTestOption("duration", 5) * 60*1000;
    host      = getTestOption("host", "localhost");
    // Interval and timeout are in milliseconds. The interval is also the sleep after each
    // interval's attempts.
    interval  = getTestOption("interval", 5000);
    portstring= getTestOption("port", "80");
    timeout   = getTestOption("timeout", 8000);
  }

  public int getTestTimeout() {
    // The cast applies to duration before the division, so the limit is twice the run length in
    // seconds: the default 300000 ms gives 600.
    return((int)duration/1000 * 2);
  }

  public void stopTest() {
    runtest=false;
  }
  public ErrorCode getErrorCode() {return(null);}
  /**
   * The share of the intervals done, and 100 once runTest returns.
   */
  public int      getPercentComplete() {return((int)percentComplete);}

  public void closeSocket() {
    try {
      if(socket != null) {
        socket.close();
        socket=null;
      }
    } catch (Exception e) {}
  }

  private String avgLatencylist() {
    StringBuffer s = new StringBuffer();
    int ln=avglatency.length;
    for(int i=0; i<ln; i++) {
      s.append((i>0 ? "," : "") + avglatency[i]);
    }
    return(s.toString());

  }
  private int avgLatency() {
    int i,ln=avglatency.length;
    int n=0, sum=0;
    for(i=0; i<ln; i++) {
      if(opened[i] > 0) {
        sum += avglatency[i];
        n++;
      }
    }
    // Averages the per-interval averages of intervals with at least one open connection, and
    // returns -1 when no interval opened one.
    return((n>0) ? sum/n : -1);
  }
  private int minLatency() {
    int i,ln=(avglatency == null ? 0 : avglatency.length);
    int n=0, min=10000;
    for(i=0; i<ln; i++) {
      if(opened[i] > 0) {
        min=Math.min(min, avglatency[i]);
        n++;
      }
    }
    return((n>0) ? min : -1);
  }
  private int maxLatency() {
    int i,ln=(avglatency == null ? 0 : avglatency.length);
    int n=0, max=0;
    for(i=0; i<ln; i++) {
      if(opened[i] > 0) {
        max=Math.max(max, avglatency[i]);
        n++;
      }
    }
    return((n>0) ? max : -1);
  }
  private String lossList() {
    StringBuffer s = new StringBuffer();
    int ln=failure.length;
    for(int i=0; i<ln; i++) {
      s.append((i>0 ? "," : "") + failure[i]);
    }
    return(s.toString());
  }
  private float avgLoss() {
    int i,ln=failure.length;
    int n=0;
    long sum=0;
    for(i=0; i<ln; i++) {
      if(failure[i] != -1) {
        sum += failure[i];
        n++;
      }
    }
    // Intervals still at -1 were never run, for example after stopTest, so they are left out of
    // the average.
    return((n>0) ? (float)sum / n : -1);
  }
  private String openedList() {
    StringBuffer s = new StringBuffer();
    int ln=opened.length;
    for(int i=0; i<ln; i++) {
      s.append((i>0 ? "," : "") + opened[i]);
    }
    return(s.toString());
  }
  private float openedPercent() {
    int i, ln=opened.length;
    int n=0;
    for(i=0; i<ln; i++) {
      if(opened[i] > 0) n++;
    }
    // Divides the intervals with at least one success by all intervals, including any never run:
    // 45 of 60 gives 75.0. Returns -1 rather than 0 when there are none.
    return((n>0) ?(float)n/ln *100 : -1);
  }
  private String failedList() {
    StringBuffer s = new StringBuffer();
    int ln=failed.length;
    for(int i=0; i<ln; i++) {
      s.append((i>0 ? "," : "") + failed[i]);
    }
    return(s.toString());
  }
  private float failedPercent() {
    int i,ln=failed.length;
    int n=0;
    for(i=0; i<ln; i++) {
      if(failed[i] > 0) n++;
    }
    return((n>0) ?(float)n/ln *100 : -1);
  }
  private String refusedList() {
    StringBuffer s = new StringBuffer();
    int ln=refused.length;
    for(int i=0; i<ln; i++) {
      s.append((i>0 ? "," : "") + refused[i]);
    }
    return(s.toString());
  }
  private float refusedPercent() {
    int i, ln=refused.length;
    int n=0;
    for(i=0; i<ln; i++) {
      if(refused[i] > 0) n++;
    }
    return((n>0) ?(float)n/ln *100 : -1);
  }
  private String timedoutList() {
    StringBuffer s = new StringBuffer();
    int ln=timedout.length;
    for(int i=0; i<ln; i++) {
      s.append((i>0 ? "," : "") + timedout[i]);
    }
    return(s.toString());
  }
  private float timedoutPercent() {
    int i, ln=timedout.length;
    int n=0;
    for(i=0; i<ln; i++) {
      if(timedout[i] > 0) n++;
    }
    return((n>0) ?(float)n/ln *100 : -1);
  }

  public void runTest() {
    runtest = true;
    percentComplete=0;
    if(!IP.isIP(host)) {
      try {
        ip  = IP.getAllByName(host)[0].toIP();
      }
      catch (Exception e) {
      }
    }
    else {
      ip = host;
    }

    // calculate number of intervals
    int inx;
    // The default 300000 / 5000 gives 60 intervals; any leftover time is dropped.
    int num_intervals = (int)duration / interval;

    // create arrays to hold data
    avglatency   = new int[num_intervals];
    failure      = new int[num_intervals];
    opened       = new int[num_intervals];
    failed       = new int[num_intervals];
    refused      = new int[num_intervals];
    timedout     = new int[num_intervals];

    // initialize; a loss of -1 marks an interval not run
    for(inx=0; inx<num_intervals; inx++) {
      failure  [inx]   = -1;
      opened   [inx]   = 0;
      failed   [inx]   = 0;
      refused  [inx]   = 0;
      timedout [inx]   = 0;
    }

    // convert portstring to int[] list
    StringTokenizer toker = null;
    int[] port=null;
    // Ports are separated by spaces, so "80 443" gives two ports, and each is tried once per
    // interval.
    toker = new StringTokenizer(portstring, " ");
    if(toker.countTokens() > 0) {
      num_ports = toker.countTokens();
      port = new int[num_ports];
      for(int i=0; i<num_ports; i++) {
        port[i] = Integer.parseInt(toker.nextToken());
      }
    }
    else {
      // This branch is reached only when portstring contains no space-separated token.
      num_ports = 1;
      port = new int[1];
      port[0] = Integer.parseInt(portstring);
    }

// do this an interval at a time

    long start,sum;
    // runtest is checked only at the start of each interval, so a stop takes effect after the
    // current interval's attempts and sleep.
    for(inx=0; inx<num_intervals && runtest; inx++) {
      sum = 0;

      // do this for each port
      for(int pnum=0; pnum<num_ports; pnum++) {
        start = System.currentTimeMillis();
        try {
          socket = new Socket();
          // Binding to null picks an ephemeral local address and port.
          socket.bind(null);
          socket.connect(new InetSocketAddress(ip, port[pnum]), timeout);
          socket.setSoLinger(true,2);
          // Latency runs from before the socket is created until connect returns.
          latency = (int)(System.currentTimeMillis() - start); // ms
          opened[inx]++;
          sum += latency;
          // Keeps a running average over this interval's opened connections: latencies of 20 then
          // 40 ms give 20, then 30.
          avglatency[inx] = (int)sum / opened[inx];
        }
        catch (Exception e) {
          // classify the failure by its message
          failed[inx]++;
          OUT("doPort inx="+inx+" ip="+ip+" port="+port[pnum]+" fail exception:"+e.getMessage());
          // Every failure counts in failed. refused and timedout are subsets chosen by exact
          // message text, and any other failure counts only in failed.
          if     (e.getMessage().equals("Connection refused"))       { refused [inx]++; }
          else if(e.getMessage().equals("Connection timed out")
               || e.getMessage().equals("Connect timed out"))        { timedout[inx]++; }
        }
        // The socket is closed after both success and failure, so each attempt uses a fresh one.
        closeSocket();
      } // for pnum<num_ports

    // Loss is the share of ports that failed. With 2 of 3 ports open, the integer division gives
    // 100 - 200/3 = 100 - 66 = 34.
    failure[inx] = (opened[inx] > 0 ? 100 - (100 * opened[inx] / num_ports) : 100); // percent

    sendToEngine(formatInterval(inx), instid, testspecid);
    // getPercentComplete truncates this value, so with 60 intervals the first interval reports 1.
    percentComplete = 100.0 * (inx+1) / num_intervals;
    try {Thread.sleep(interval);} catch(Exception e) {}
    }
    percentComplete = 100;

  }

  public String formatInterval(int inx) {
    // ms is this interval's average connect time, 0 when none opened.
    return(
      "&ttype=1" + "&loss=" + failure[inx] + "&ms=" + avglatency[inx]
      + "&opened=" + opened[inx] + "&failed=" + failed[inx]
      + "&refused="  + refused[inx] + "&timedout=" + timedout[inx]
    );
  }

  /**
   * Each value is a comma list with one entry per interval, in order.
   */
  public String getDetailResults() {
    return(
    "&detail.avglatency=" +avgLatencylist()
  + "&detail.minlatency=" +avgLatencylist()  // same as avgLatencylist
  + "&detail.maxlatency=" +avgLatencylist()  // same as avgLatencylist
  + "&detail.failure="  +lossList()
  + "&detail.opened="   +openedList()
  + "&detail.failed="   +failedList()
  + "&detail.refused="  +refusedList()
  + "&detail.port="     +portstring
  + "&detail.timedout=" +timedoutList()
    );
  }

  /**
   * Summary figures across all intervals, where -1 means there was no data for that figure.
   */
  public String getResults() {
    return(
    "&port.avglatency=" +avgLatency()
  + "&port.minlatency=" +minLatency()
  + "&port.maxlatency=" +maxLatency()
  + "&port.failure="  +avgLoss()
  + "&port.opened="   +openedPercent()
  + "&port.failed="   +failedPercent()
  + "&port.refused="  +refusedPercent()
  + "&port.port="     +portstring
  + "&port.timedout=" +timedoutPercent()
  );
  }

}
