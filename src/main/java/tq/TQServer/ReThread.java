package tq.TQServer;

import java.util.Vector;
import java.util.logging.Level;

import tq.utils.TQDebug;

/** Reusable Thread.

ReThread runs a Target and, once it completes, parks itself in a shared pool of idle threads
so that a later start() can hand it a new Target instead of creating a new thread.
An idle thread that gets no new Target within the wait interval leaves the pool and ends.
*/

public class ReThread implements Runnable {
    /**
     * Used only for thread names. Each start and each idle period takes a new number.
     */
    private static int id = 0;
    private static Vector sm_Threads = new Vector();
    private static int sm_nTotalThreadCount = 0;
    protected Runnable m_Target;
    private ReThread m_ReThread;
    private Thread m_Thread;
    private int m_nPriority = Thread.NORM_PRIORITY;
    private String m_stThreadName = "";
    private boolean inuse;

    /**
     * Nothing runs until start(). The name is shown after the "ReThread-n: " prefix.
     */
    public ReThread(Runnable fp_Target, String fp_stThreadName) {
        m_Target = fp_Target;
        m_stThreadName = fp_stThreadName;
    }

    private static synchronized int getID() {
    	return id++;
    }
    
    private static synchronized int getTotalThreadCount() {
        return sm_nTotalThreadCount;
    }

    /**
     * A second call on the same object does nothing. The call either creates a new thread or hands
     * the target to the most recently parked idle thread (last in, first out). This overload
     * always uses normal priority.
     */
    public synchronized void start() {
        if(m_Thread == null && m_ReThread == null) {
            synchronized(sm_Threads) {
            	m_nPriority = Thread.NORM_PRIORITY;
                if(sm_Threads.isEmpty()) {
                    m_Thread = new Thread(this, "ReThread-" + getID() + ": " + m_stThreadName);
                    sm_nTotalThreadCount++;
                    m_Thread.setPriority(m_nPriority);
                    m_Thread.start();
                } else {
                    m_ReThread = (ReThread) sm_Threads.lastElement();
                    m_ReThread.m_Thread.setPriority(m_nPriority);
                    m_ReThread.m_Thread.setName("ReThread-" + getID() + ": " + m_stThreadName);
                    // The taken thread leaves the pool before the lock is released, so no other
                    // start() can pick it as well.
                    sm_Threads.setSize(sm_Threads.size() - 1);
                }
            }
            // outside the pool lock: the idle thread takes that lock while holding its own
            if (m_ReThread != null)
                m_ReThread.start0(this);
        }
    }

    public synchronized void start(int fp_nPriority) {
        if (m_Thread == null && m_ReThread == null) {
            synchronized (sm_Threads) {
                m_nPriority = fp_nPriority;
                if (sm_Threads.isEmpty()) {
                    m_Thread = new Thread(this, "ReThread-" + getID() + ": " + m_stThreadName);
                    sm_nTotalThreadCount++;
                    m_Thread.setPriority(m_nPriority);
                    m_Thread.start();
                } else {
                    m_ReThread = (ReThread) sm_Threads.lastElement();
                    m_ReThread.m_Thread.setPriority(m_nPriority);
                    m_ReThread.m_Thread.setName("ReThread-" + getID() + ": " + m_stThreadName);
                    sm_Threads.setSize(sm_Threads.size() - 1);
                }
            }
            // outside the pool lock: the idle thread takes that lock while holding its own
            if (m_ReThread != null)
                m_ReThread.start0(this);
        }
    }

    protected synchronized void start0(ReThread fp_ReThread) {
        m_ReThread = fp_ReThread;
        m_Target = fp_ReThread.m_Target;
        notify();
    }

    public synchronized void interrupt() {
        // Once started, exactly one of the two is set. The interrupt goes to whichever thread
        // carries this target.
        if(m_Target != null && ((m_Thread != null) ^ (m_ReThread != null))) {
            if (m_Thread != null)
                m_Thread.interrupt();
            else
                m_ReThread.interrupt0(this);
        }
    }
    
    protected synchronized void interrupt0(ReThread fp_ReThread) {
        // This interrupts only while the worker still serves the caller. A stale handle whose
        // worker has moved on to another target is ignored.
        if (m_Target != null && fp_ReThread == m_ReThread) {
            m_Thread.interrupt();
        }
    }

    /**
     * Errors are caught too, so a failing target does not end the pooled thread, which then parks
     * for the next target. When waitForTarget returns with no target, the loop and the thread end.
     */
    public void run() {
        while(m_Target != null) {
            try {
                m_Target.run();
            } catch (RuntimeException ex) {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe("Runtime Exception thrown by " + Thread.currentThread().getName());
                    TQDebug.printStackTrace(ex);
                }
            } catch (Exception ex) {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe("General Exception thrown by " + Thread.currentThread().getName());
                    TQDebug.printStackTrace(ex);
                }
            } catch (Error error) {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe("Severe General Error thrown by " + Thread.currentThread().getName());
                    TQDebug.printStackTrace(error);
                }
            }
            waitForTarget();
        }
    }

    protected synchronized void waitForTarget() {
        m_Thread.setName("ReThread-" + getID() + ": idle");
        m_Target = null;
        sm_Threads.addElement(this);
        while (m_Target == null) {
            try {
                // 300000 ms is five minutes of idling before the thread retires.
                wait(300000L);
                if (m_Target == null) {
                    // not in the pool any more: a start() has taken this thread and its target is on the way
                    if (!sm_Threads.removeElement(this))
                        continue;
                    // Only a thread that removed itself from the pool counts itself out of the
                    // total.
                    sm_nTotalThreadCount--;
                    break;
                }
            } catch (InterruptedException e) {
                // Interrupts while idle are ignored and the thread keeps waiting.
                continue;
            }
            break;
        }
    }
}
