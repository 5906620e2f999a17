/*
 * Stateless singleton: the private constructor leaves INSTANCE as the only object ever made.
 */
package measurement;

final class EmptyHolder {
    static final EmptyHolder INSTANCE = new EmptyHolder();

    private EmptyHolder() {
    }
}
