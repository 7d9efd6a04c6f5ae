package unnamed;

/**
 * Options for StreamUtil reads; none are defined.
 */
public final class ReadOptions {
}
