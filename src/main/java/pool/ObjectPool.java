/*
 * Pool of arrays fetched by size and element type, with trimming and clearing.
 */
package pool;

public interface ObjectPool {
    void trimMemory(int level);
    void clear();

    <T> T get(int size, Class<T> arrayPrimitiveType);

    <T> void put(T array);

    <T> T getExact(int size, Class<T> elementType);

}
