/*
 * A holder of two final fields whose equality and hash follow both components, so it can serve as
 * a map key.
 */
package unnamed;

/**
 * Two values handed back together, e.g. a document Uri and the granted tree it was found in.
 * Either value may be null.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Lets the types be inferred at the call site.
     */
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Pair)) return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // Null components equal only null components; the others compare with equals.
        return (first == null ? other.first == null : first.equals(other.first)) &&
            (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal pairs hash alike; Pair.of(null, null) hashes to 0.
        return (first == null ? 0 : first.hashCode()) * 31 +
            (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + ", " + second + "}";
    }
}
