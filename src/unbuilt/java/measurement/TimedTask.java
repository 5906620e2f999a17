/*
 * Base Runnable for client tasks: the constructor records wall-clock and elapsed time, and run
 * either skips the work, runs execute, or reports an exception to the client.
 */
package measurement;

import android.os.RemoteException;

import java.util.Objects;

abstract class TimedTask implements Runnable {
    final long startElapsed;
    final long startTime;
    final MeasurementClient owner;
    final boolean logErrors;

    TimedTask(MeasurementClient client, boolean logErrors) {
        Objects.requireNonNull(client);
        this.owner = client;
        this.startTime = client.clock.currentTimeMillis();
        this.startElapsed = client.clock.elapsedRealtime();
        this.logErrors = logErrors;
    }

    @Override
    public final void run() {
        // onFinished runs on the skip path and after an exception, but not after execute returns
        // normally.
        if (this.owner.shouldSkip()) {
            onFinished();
            return;
        }
        try {
            execute();
        } catch (Exception e) {
            this.owner.handleError(e, false, this.logErrors);
            onFinished();
        }
    }

    abstract void execute() throws RemoteException;

    protected void onFinished() {
    }
}
