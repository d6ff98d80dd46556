package unnamed;

/**
 * Type of the service's artworkCache field. The service keeps its album art in its own fields
 * (artworkKey, artworkHash, artwork) and reads no member of this one, so it has none.
 */
public class ArtworkCache {
}
