/*
 * ResultSink with no members, given to every request that enqueue creates.
 */
package unnamed;

public class DefaultSink implements ResultSink {
}
