// Stand-in for the host agent: loads the plug-in class named by the first argument and runs its test
// once, with the other arguments as name=value options.
package myspeedserver.rta;

import java.util.Hashtable;

public class Agent {

  public static void main(String[] args) throws Exception {
    RTAPlugin plugin = (RTAPlugin)Class.forName(args[0]).getDeclaredConstructor().newInstance();
    System.out.println(plugin.getName() + " " + plugin.getNumber() + " " + plugin.getTestName());
    Hashtable<String, String> nvpairs = new Hashtable<String, String>();
    for(int i=1; i<args.length; i++) {
      int eq = args[i].indexOf('=');
      nvpairs.put(args[i].substring(0, eq), args[i].substring(eq+1));
    }
    RTAPluginTest test = plugin.createTest(nvpairs, new AgentTest("1", 1));
    Thread run = new Thread(test::runTest);
    run.start();
    // The host stops a test that runs past its timeout, in seconds.
    run.join(test.getTestTimeout() * 1000L);
    test.stopTest();
    run.join();
    System.out.println(test.getResults());
    System.out.println(test.getDetailResults());
  }

}
