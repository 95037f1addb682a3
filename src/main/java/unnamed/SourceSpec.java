/*
 * An immutable holder of a source descriptor and two flags, each set once in the constructor
 * without checks.
 */
package unnamed;

public final class SourceSpec {
  public final SourceDescriptor source;
  public final boolean strict;
  public final boolean lenient;
  public SourceSpec(SourceDescriptor source, boolean strict, boolean lenient) {
    super();
    this.source = source;
    this.strict = strict;
    this.lenient = lenient;
  }
}
