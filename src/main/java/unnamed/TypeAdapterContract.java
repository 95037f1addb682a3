package unnamed;

public interface TypeAdapterContract {}
