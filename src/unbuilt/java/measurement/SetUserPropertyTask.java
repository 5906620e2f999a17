/*
 * Task that sends one user property to the client's service, stamped with the wall-clock time
 * taken when the task was built rather than when it runs.
 */
package measurement;

import android.os.RemoteException;

import java.util.Objects;

import util.NullChecks;
import wrapper.Wrappers;

final class SetUserPropertyTask extends TimedTask {
    final String name;
    final String origin;
    final MeasurementClient service;
    final boolean flag;
    final Object value;

    SetUserPropertyTask(MeasurementClient client, String name, String origin, Object value, boolean flag) {
        // Passing true makes TimedTask.run give that value to handleError when execute throws.
        super(client, true);
        this.name = name;
        this.origin = origin;
        this.value = value;
        this.flag = flag;
        Objects.requireNonNull(client);
        this.service = client;
    }

    @Override
    final void execute() throws RemoteException {
        MeasurementApi api = this.service.getService();
        // Any exception here, the null check's included, goes to the client's handleError through
        // TimedTask.run.
        NullChecks.checkNotNull(api).setUserProperty(this.name, this.origin, Wrappers.wrap(this.value), this.flag, this.startTime);
    }
}
