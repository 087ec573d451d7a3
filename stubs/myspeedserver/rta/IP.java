// Stand-in for the host agent's API: an IP address, resolved through java.net.InetAddress.
package myspeedserver.rta;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IP {
  private InetAddress addr;

  private IP(InetAddress addr) {
    this.addr = addr;
  }

  /** True for a literal IPv4 or IPv6 address; no lookup is made. */
  public static boolean isIP(String s) {
    return(s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.indexOf(':') >= 0);
  }

  public static IP[] getAllByName(String host) throws UnknownHostException {
    InetAddress[] a = InetAddress.getAllByName(host);
    IP[] ips = new IP[a.length];
    for(int i=0; i<a.length; i++) ips[i] = new IP(a[i]);
    return(ips);
  }

  public String toIP() {
    return(addr.getHostAddress());
  }

}
