/*
 * A set of fixed, labelled constants, grouped by index from 0 to 6. The same label can appear in
 * several groups, such as TINK at indexes 0, 1, 2, 5 and 6. No equals override is shown, so two
 * constants with the same label but different indexes are distinct objects.
 */
package unnamed;

/** A labelled constant; the index groups constants of the same kind. */
public final class OutputPrefix implements OutputPrefixType {
  public final int index;
  public final String label;
  @Override
  public String toString() {
    // Every index from 0 to 6 returns the label. Any other index, which no constant here uses,
    // falls back to Object's class-and-hash string.
    switch(this.index) {
      case 0: return label;
      case 1: return label;
      case 2: return label;
      case 3: return label;
      case 4: return label;
      case 5: return label;
      case 6: return label;
      default: return super.toString();
    }
  }
  public OutputPrefix(String label, int index) {
    this.label = label;
    this.index = index;
  }
  @Override
  public Object raise() {
    // Always throws, carrying the label. It never returns a value.
    throw new PrefixException(label);
  }
public static final OutputPrefix TINK_0 = new OutputPrefix("TINK", 0);
public static final OutputPrefix CRUNCHY_0 = new OutputPrefix("CRUNCHY", 0);
public static final OutputPrefix LEGACY_0 = new OutputPrefix("LEGACY", 0);
public static final OutputPrefix NO_PREFIX_0 = new OutputPrefix("NO_PREFIX", 0);
public static final OutputPrefix TINK_1 = new OutputPrefix("TINK", 1);
public static final OutputPrefix CRUNCHY_1 = new OutputPrefix("CRUNCHY", 1);
public static final OutputPrefix NO_PREFIX_1 = new OutputPrefix("NO_PREFIX", 1);
public static final OutputPrefix TINK_2 = new OutputPrefix("TINK", 2);
public static final OutputPrefix CRUNCHY_2 = new OutputPrefix("CRUNCHY", 2);
public static final OutputPrefix NO_PREFIX_2 = new OutputPrefix("NO_PREFIX", 2);
public static final OutputPrefix NONE_3 = new OutputPrefix("NONE", 3);
public static final OutputPrefix FULL_3 = new OutputPrefix("FULL", 3);
public static final OutputPrefix FOLD_4 = new OutputPrefix("FOLD", 4);
public static final OutputPrefix HINGE_4 = new OutputPrefix("HINGE", 4);
public static final OutputPrefix TINK_5 = new OutputPrefix("TINK", 5);
public static final OutputPrefix CRUNCHY_5 = new OutputPrefix("CRUNCHY", 5);
public static final OutputPrefix LEGACY_5 = new OutputPrefix("LEGACY", 5);
public static final OutputPrefix NO_PREFIX_5 = new OutputPrefix("NO_PREFIX", 5);
public static final OutputPrefix TINK_6 = new OutputPrefix("TINK", 6);
public static final OutputPrefix CRUNCHY_6 = new OutputPrefix("CRUNCHY", 6);
public static final OutputPrefix NO_PREFIX_6 = new OutputPrefix("NO_PREFIX", 6);
}
