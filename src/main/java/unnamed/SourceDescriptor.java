package unnamed;

public interface SourceDescriptor {}
