/*
 * Reuses Poolable objects through a queue. obtain takes a stored object or calls create, and
 * release keeps at most 20 objects and drops any extras.
 */
package pool;

import java.util.Queue;

import com.bumptech.glide.util.Util;

abstract class BasePool<T extends Poolable> {
    private final Queue<T> pool = Util.createQueue(20);

    T obtain() {
        T result = pool.poll();

        if (result == null) {
            result = create();
        }

        return result;
    }

    abstract T create();

    public void release(T entry) {
        if (pool.size() < 20) {
            pool.offer(entry);
        }
    }
}
