/*
 * Stand-in for the remote-command client's command object (the device-management server is not
 * rebuilt): the action a push asked for, and the command's id.
 */
package commands;

public final class ScanCommand {
    private final String action;
    private final String id;

    ScanCommand(String action, String id) {
        this.action = action;
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }
}
