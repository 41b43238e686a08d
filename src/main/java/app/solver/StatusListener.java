/*
 * Passes a status code to a running solver.
 */
package app.solver;

public interface StatusListener
{
  void setStatus(int status);
}
