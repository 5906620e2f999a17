/*
 * Sends one notification, made of five strings and a list of Group values, to every GroupListener
 * in a process-wide set. The static block creates the single INSTANCE and the listeners set
 * together, and notifyGroups walks that set while holding the class lock.
 */
package app.events;

import model.Group;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GroupDispatcher {
    public static final GroupDispatcher INSTANCE;
    /**
     * A LinkedHashSet keeps insertion order and holds no duplicates, so each listener is called
     * once per notification, in the order it was added.
     */
    private static Set<GroupDispatcher.GroupListener> listeners;

    static {
        GroupDispatcher dispatcher = new GroupDispatcher();
        INSTANCE = dispatcher;
        listeners = new LinkedHashSet();
    }

    private GroupDispatcher() {
    }

    /**
     * Because the method is static synchronized, concurrent notifications run one after another. A
     * listener that changes listeners during the loop makes the iterator throw
     * ConcurrentModificationException.
     */
    public static final synchronized void notifyGroups(String versionName, String versionCode, String releaseCode, String channel, String experiments, List<Group> groups) {
        Iterator iterator = listeners.iterator();

        while(iterator.hasNext()) {
            ((GroupDispatcher.GroupListener)iterator.next()).onGroups(versionName, versionCode, releaseCode, channel, experiments, groups);
        }

    }

    public interface GroupListener {
        void onGroups(String versionName, String versionCode, String releaseCode, String channel, String experiments, List<Group> groups);
    }
}
