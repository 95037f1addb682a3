/*
 * Lists three payload encodings, each with a raw integer code. For all three the code equals the
 * ordinal: 0, 1 and 2.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** How a payload value is encoded, with its raw code. */
public enum PayloadEncoding {
  PLATFORM_ENCODED(0),
  JSON_ENCODED(1),
  UNEXPECTED_STRING(2);

  private static final EnumEntries ENTRIES;
  public static final EnumCompanion Companion;
  private final int raw;
  PayloadEncoding(int raw) {
    this.raw = raw;
  }
  public final int getRaw() { return raw; }
  static {
    // The entry list is built once from values() during class initialization.
    ENTRIES = EnumEntriesKt.enumEntries(values());
    Companion = new EnumCompanion();
  }
}
