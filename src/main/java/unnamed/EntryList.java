package unnamed;

import java.util.List;

public interface EntryList<E> extends List<E> {}
