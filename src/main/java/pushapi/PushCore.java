package pushapi;

/**
 * The push engine of a host app that brings its own; none is bundled here.
 */
public interface PushCore {
}
