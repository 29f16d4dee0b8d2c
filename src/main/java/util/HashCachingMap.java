package util;

import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import collection.IndexedMap;

/**
 * An {@link IndexedMap} that caches its hashCode until the next change. putIfAbsent, replace and
 * remove(key, value) go through put, setValueAt and removeAt, so they reset the cache too.
 */
public final class HashCachingMap<K, V> extends IndexedMap<K, V> {
  /** 0 means not computed (a map whose hash is 0 just recomputes). */
  private int hashCode;

  @Override
  public int hashCode() {
    if (hashCode == 0) {
      hashCode = super.hashCode();
    }
    return hashCode;
  }

  @Override
  public void clear() {
    hashCode = 0;
    super.clear();
  }

  @Override
  public V put(K key, V value) {
    hashCode = 0;
    return super.put(key, value);
  }

  @Override
  public void putAll(SimpleArrayMap<? extends K, ? extends V> map) {
    hashCode = 0;
    super.putAll(map);
  }

  @Override
  public V remove(@Nullable Object key) {
    hashCode = 0;
    return super.remove(key);
  }

  @Override
  public V removeAt(int index) {
    hashCode = 0;
    return super.removeAt(index);
  }

  @Override
  public V setValueAt(int index, V value) {
    hashCode = 0;
    return super.setValueAt(index, value);
  }
}
