package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Field values by tag, kept in the order they were read. */
public final class UnknownFieldSet {
  public static final UnknownFieldSet EMPTY = new UnknownFieldSet(false);
  public final Map<Integer, List<Object>> fields = new LinkedHashMap<>();
  public boolean mutable;

  private UnknownFieldSet(boolean mutable) {
    this.mutable = mutable;
  }

  public static UnknownFieldSet create() {
    return new UnknownFieldSet(true);
  }

  public void addField(int tag, Object value) {
    if (!mutable) throw new UnsupportedOperationException();
    fields.computeIfAbsent(tag, k -> new ArrayList<>()).add(value);
  }
}
