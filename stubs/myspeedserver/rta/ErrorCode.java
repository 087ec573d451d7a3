// Stand-in for the host agent's API: the error that a plug-in's test may report.
package myspeedserver.rta;

public class ErrorCode {
}
