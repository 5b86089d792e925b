/*
 * Keeps a 23-day challenge as an int bitmask with one bit per day index, where 21 marked days win,
 * and checks ECDSA-signed tokens against a base64 public key.
 */
package local.habitstrack.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

final class Challenge {
  static final int LENGTH = 23;
  static final int GOAL = 21;

  static int day(LocalDate start, LocalDate today) {
    // The result is negative when today is before the start date.
    return (int) ChronoUnit.DAYS.between(start, today);
  }

  static boolean won(int marks) {
    return Integer.bitCount(marks) >= GOAL;
  }

  static int update(int marks, int day, boolean done) {
    // Days outside 0–22, or any day once the challenge is won, leave the marks unchanged, so a won
    // challenge is frozen.
    if (day < 0 || day >= LENGTH || won(marks)) return marks;
    int bit = 1 << day;
    // For example, marks 0b101 with day 1 done gives 0b111, and day 0 undone then gives 0b110.
    return done ? marks | bit : marks & ~bit;
  }

  static boolean verify(String key, String token, String hash) {
    try {
      if (token == null || token.length() > 240 ||
          !token.matches("(?:HT[1R]\\.(?:[1-9][0-9]?|100)|HTM\\.[0-9]{4}-[0-9]{2}-[0-9]{2}|HTL\\.0)\\.[0-9A-F]{16}\\.[a-zA-Z0-9_-]{90,104}"))
        return false;
      var parts = token.split("\\.");
      // `parts[2]` is the 16-hex-digit field the pattern requires.
      if (!hash.equals(parts[2])) return false;
      var verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
      // The signature covers everything before the last dot.
      verifier.update(token.substring(0, token.lastIndexOf('.'))
        .getBytes(StandardCharsets.US_ASCII));
      // The fourth part is the base64url signature; decoding errors throw
      // `IllegalArgumentException` and return false.
      return verifier.verify(Base64.getUrlDecoder().decode(parts[3]));
    } catch (GeneralSecurityException | IllegalArgumentException rejected) {
      return false;
    }
  }
}
