/*
 * Stand-in for the device-management server's reply to a command or status (the server is not
 * rebuilt): the command it answers and the state it reported.
 */
package responses;

public final class ScanOutcome {
    public final String command;
    public final String state;

    public ScanOutcome(String command, String state) {
        this.command = command;
        this.state = state;
    }
}
