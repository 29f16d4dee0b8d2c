/*
 * Maps Option keys to values and writes every entry into a MessageDigest by calling each option's
 * own updater with its value. Lookups fall back to the option's default when no value was put.
 * Equality and hashing delegate to the underlying map, whose CachedHashCodeArrayMap keeps its hash
 * code cached between changes.
 */
package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

public final class OptionsMap implements Digestible {
  private final SimpleArrayMap values = new CachedHashCodeArrayMap();
  private static void updateEntry(Option option, Object value, MessageDigest messageDigest){
    option.update(value, messageDigest);
  }
  @Override
  public void update(@NonNull MessageDigest messageDigest) {
    for (int i = 0; i < values.size(); i++) {
      updateEntry((Option) values.keyAt(i), values.valueAt(i), messageDigest);
    }
  }
  @Nullable
  public Object get(@NonNull Option option) {
    // The containsKey check lets an absent entry fall back to option.getValue() rather than
    // returning null.
    return values.containsKey(option) ? values.get(option) : option.getValue();
  }
  public void putAll(@NonNull OptionsMap optionsMap) {
    // Options equal by key string are replaced by the other map's values.
    values.putAll(optionsMap.values);
  }
  @NonNull
  public OptionsMap put(@NonNull Option option, @NonNull Object value) {
    // Returns this so puts can be chained; an existing entry with the same key is overwritten.
    values.put(option, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof OptionsMap) {
      OptionsMap other = (OptionsMap) o;
      return values.equals(other.values);
    }
    return false;
  }
  @Override
  public int hashCode() {
    return values.hashCode();
  }
  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
