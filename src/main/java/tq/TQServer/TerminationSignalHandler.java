/*
 * Puts a handler on one named signal that logs and prints the signal, then passes it to the
 * handler it replaced. install registers the new handler and keeps the displaced one in
 * oldHandler, and handle chooses what to do from it.
 */
package tq.TQServer;

import java.util.logging.Level;

import sun.misc.Signal;
import sun.misc.SignalHandler;

import tq.utils.TQDebug;

public class TerminationSignalHandler implements SignalHandler {
    // Prev Signal Handler
    private SignalHandler oldHandler;

    // Static method to install the signal handler
    public static TerminationSignalHandler install(String signalName) {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
            TQDebug.TQLogger.fine("Installing Termination Signal handler for signal \""+signalName+"\"");
        }

        Signal signal = new Signal(signalName);
        TerminationSignalHandler termHandler = new TerminationSignalHandler();
        // Signal.handle returns the handler it displaces, which handle later chains to.
        termHandler.oldHandler = Signal.handle(signal, termHandler);

        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
            TQDebug.TQLogger.fine("Installed Termination Signal handler called for signal \""+signalName+"\"");
        }

        return termHandler;
    }

    // Signal handler method
    public void handle(Signal sig) {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
            TQDebug.TQLogger.fine("Termination Signal handler called for signal "+sig);
        }
        System.out.println("Termination Signal handler called for signal "+sig);
        // hand the signal on, so that the process still ends on it
        if (oldHandler == SignalHandler.SIG_DFL) {
            // Under the default action the process exits with 128 plus the signal number, e.g. 143
            // for signal 15; an ignored signal does nothing more.
            System.exit(128 + sig.getNumber());
        } else if (oldHandler != SignalHandler.SIG_IGN) {
            oldHandler.handle(sig);
        }
    }
}
