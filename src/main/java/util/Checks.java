package util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Argument checks that return their argument. */
public final class Checks {
  private Checks() {}

  @NonNull
  public static String checkNotEmpty(@Nullable String string) {
    if (string == null || string.isEmpty()) {
      throw new IllegalArgumentException("Must not be null or empty");
    }
    return string;
  }

  @NonNull
  public static <T> T checkNotNull(@Nullable T arg) {
    if (arg == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return arg;
  }
}
