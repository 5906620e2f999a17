/*
 * Groups values under equal keys and keeps the groups in a circular doubly linked list around a
 * sentinel head, with a HashMap for key lookup. get moves the requested group to the front, put
 * appends new groups at the back, and removeLast takes values from the back first. As a result,
 * the groups requested least recently are emptied first. Keys are pooled objects: whenever an
 * equal key is already stored, the passed key is recycled and the stored one is kept.
 */
package pool;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GroupedLinkedMap<K extends Poolable, V> {
    /**
     * Sentinel whose next is the front group and whose prev is the back group. In an empty list
     * the head is linked to itself.
     */
    private final LinkedEntry<K, V> head = new LinkedEntry<>();

    private final Map<K, LinkedEntry<K, V>> keyToEntry = new HashMap<>();

    private void addToHead(LinkedEntry<K, V> entry) {
        // Unlinking a new entry has no effect, because it starts linked to itself.
        removeEntry(entry);
        entry.prev = head;
        entry.next = head.next;
        updateEntry(entry);
    }

    private void addToTail(LinkedEntry<K, V> entry) {
        removeEntry(entry);
        entry.prev = head.prev;
        entry.next = head;
        updateEntry(entry);
    }

    private static <K, V> void removeEntry(LinkedEntry<K, V> entry) {
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
    }

    private static <K, V> void updateEntry(LinkedEntry<K, V> entry) {
        entry.next.prev = entry;
        entry.prev.next = entry;
    }

    public V get(K key) {
        LinkedEntry<K, V> entry = keyToEntry.get(key);
        if (entry == null) {
            // A miss still creates and links an empty group, and pop then returns null. That group
            // stays until removeLast clears it.
            entry = new LinkedEntry<>(key);
            keyToEntry.put(key, entry);
        } else {
            key.recycle();
        }

        addToHead(entry);

        return entry.pop();
    }

    public void put(K key, V value) {
        LinkedEntry<K, V> entry = keyToEntry.get(key);
        if (entry == null) {
            entry = new LinkedEntry<>(key);
            // Only new groups are placed at the back. put never moves an existing group, so
            // recency comes from get alone.
            addToTail(entry);
            keyToEntry.put(key, entry);
        } else {
            key.recycle();
        }

        entry.add(value);
    }

    /**
     * Returns the least recently used item and removes it from the collection, or returns null if
     * the collection is empty.
     */
    public V removeLast() {
        LinkedEntry<K, V> last = head.prev;

        while (!last.equals(head)) {
            V removed = last.pop();
            if (removed != null) {
                return removed;
            } else {
                // Empty groups met on the way are unlinked, dropped from the map, and have their
                // key recycled. last.prev still points to the next group to try.
                removeEntry(last);
                keyToEntry.remove(last.key);
                last.key.recycle();
            }

            last = last.prev;
        }

        return null;
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder()
                .append("GroupedLinkedMap( ");
        boolean hadAtLeastOneItem = false;
        LinkedEntry<K, V> current = head.next;
        while (!current.equals(head)) {
            hadAtLeastOneItem = true;
            result.append('{').append(current.key).append(':').append(current.size()).append("}, ");
            current = current.next;
        }
        if (hadAtLeastOneItem) {
            // Cuts the trailing ", " left after the last group.
            result.delete(result.length() - 2, result.length());
        }

        result.append(" )");
        return result.toString();
    }

      private static class LinkedEntry<K, V> {
        private List<V> values;
        LinkedEntry<K, V> next;
        LinkedEntry<K, V> prev;
        final K key;

        LinkedEntry() {
            this(null);
        }

        LinkedEntry(K key) {
            next = prev = this;
            this.key = key;
        }

          public void add(V value) {
              if (values == null) {
                  values = new ArrayList<>();
              }
              values.add(value);
          }

          @Nullable
        public V pop() {
            final int valueSize = size();
            return valueSize > 0 ? values.remove(valueSize - 1) : null;
        }

        public int size() {
            return values != null ? values.size() : 0;
        }
    }

}
