/*
 * Binds the given value under a fixed key in a fixed Environment and returns that same
 * Environment, not a copy.
 */
package measurement;

final class NamedValueSetter implements EnvironmentBinder {
    private final Environment target;
    private final String key;

    public NamedValueSetter(Environment target, String key) {
        this.target = target;
        this.key = key;
    }

    @Override
    public final Environment apply(ThreatDatabase value) {
        Environment t = this.target;
        t.assign(key, value);
        return t;
    }
}
