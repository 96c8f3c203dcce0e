package dk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of reusable objects, kept per key. obtain returns null when none is left for the key;
 * recycle keeps at most maxPerKey objects for a key.
 */
public class ObjectPool<K> {
    private final Map<K, List<Object>> pool;
    private final int maxPerKey;

    public ObjectPool(int keys, int maxPerKey) {
        this.pool = new HashMap<>(keys);
        this.maxPerKey = maxPerKey;
    }

    public synchronized <T> T obtain(K key, Class<T> type) {
        List<Object> objects = pool.get(key);
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        return type.cast(objects.remove(objects.size() - 1));
    }

    public synchronized void recycle(K key, Object object) {
        List<Object> objects = pool.get(key);
        if (objects == null) {
            objects = new ArrayList<>(maxPerKey);
            pool.put(key, objects);
        }
        if (objects.size() < maxPerKey) {
            objects.add(object);
        }
    }
}
