package tq.TQServer;

/**
 * Each thread sees only the value it set itself; the raw ThreadLocal type means readers get Object
 * and must cast.
 */
public class GlobalData {
  // the client socket of the request that the current thread serves
  public static ThreadLocal CurrentClient = new ThreadLocal();
}
