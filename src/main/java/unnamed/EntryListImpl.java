package unnamed;

import java.util.AbstractList;

/** Read-only list over enum entries. */
public final class EntryListImpl<E extends Enum<E>> extends AbstractList<E> implements EntryList<E> {
  private final E[] entries;

  public EntryListImpl(E[] entries) {
    this.entries = entries;
  }

  @Override public E get(int i) { return entries[i]; }
  @Override public int size() { return entries.length; }
}
