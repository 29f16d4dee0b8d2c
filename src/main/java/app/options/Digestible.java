package app.options;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Something that can write itself into a {@link MessageDigest}. */
public interface Digestible {
  /** Charset used to turn keys into bytes. */
  Charset CHARSET = StandardCharsets.UTF_8;

  void update(@NonNull MessageDigest messageDigest);
}
