package app.core;

/**
 * The type Singleton's one instance is handed out as.
 */
public interface Endpoint {
}
