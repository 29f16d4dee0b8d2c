/*
 * A named option whose identity is its key string alone: equals and hashCode ignore the value and
 * updater, so options sharing a key collide as map keys. The stored value is only a default that a
 * map can fall back on. update encodes the key once with Digestible.CHARSET, caches the bytes, and
 * lets the KeyUpdater decide how a given value enters a MessageDigest. Options from ofKey or
 * ofKeyAndValue use the empty updater and add nothing to a digest.
 */
package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class Option {
  /**
   * Shared no-op updater used by ofKey and ofKeyAndValue; it leaves the digest unchanged.
   */
  private static final KeyUpdater EMPTY_UPDATER =
      new KeyUpdater() {
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {

        }
      };
  /** The {@link KeyUpdater} decides how a particular option is written into a digest. */
  public interface KeyUpdater {
    /**
     * @param keyBytes the key bytes for this option.
     * @param value the current value for this option.
     * @param messageDigest the digest to update.
     */
    void update(@NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest);
  }
  private final String key;
  @Nullable private final Object value;
  private final KeyUpdater updater;
  /**
   * Filled lazily by getKeyBytes. Two threads may both encode the key, but they write equal
   * arrays, and volatile makes the stored reference visible to both.
   */
  @Nullable private volatile byte[] keyBytes;
  @NonNull
  public static Option of(@NonNull String key, @NonNull Object value,
      @NonNull KeyUpdater updater) {
    return new Option(key, value, updater);
  }
  @NonNull
  private static KeyUpdater emptyUpdater() {
    return EMPTY_UPDATER;
  }
  private Option(@NonNull String key, @Nullable Object value, @NonNull KeyUpdater updater) {
    // Glide's checkNotEmpty rejects an empty key, and checkNotNull rejects a null updater, at
    // construction.
    this.key = Preconditions.checkNotEmpty(key);
    this.value = value;
    this.updater = Preconditions.checkNotNull(updater);
  }
  @NonNull
  private byte[] getKeyBytes() {
    if (keyBytes == null) {
      keyBytes = key.getBytes(Digestible.CHARSET);
    }
    return keyBytes;
  }

  @NonNull
  public static Option ofKey(@NonNull String key) {
    return new Option(key, null, emptyUpdater());
  }
  @NonNull
  public static Option ofKeyAndValue(@NonNull String key, @Nullable Object value) {
    return new Option(key, value, emptyUpdater());
  }
  @Nullable
  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o instanceof Option) {
      Option other = (Option) o;
      // Only keys are compared, so two options with different defaults or updaters but the same
      // key are equal.
      return key.equals(other.key);
    }
    return false;
  }
  /**
   * The value hashed is the caller's argument, not this option's default.
   */
  public void update(@NonNull Object value, @NonNull MessageDigest md) {
    updater.update(getKeyBytes(), value, md);
  }
  @Override
  public int hashCode() {
    return key.hashCode();
  }
  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }
}
