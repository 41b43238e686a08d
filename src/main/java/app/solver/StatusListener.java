package app.solver;

/**
 * Lets another thread set stopReason; a nonzero value stops the search early.
 */
public abstract interface StatusListener
{
  public abstract void setStatus(int status);
}
