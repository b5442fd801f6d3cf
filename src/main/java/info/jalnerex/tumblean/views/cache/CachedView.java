package info.jalnerex.tumblean.views.cache;

/**
 * The value type of ServiceInitializer's view caches.
 */
public class CachedView {
}
