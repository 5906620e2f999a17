/*
 * Pooled object. GroupedLinkedMap calls recycle on keys it no longer keeps.
 */
package pool;

interface Poolable {
    void recycle();
}
