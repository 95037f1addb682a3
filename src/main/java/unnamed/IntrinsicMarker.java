package unnamed;

public interface IntrinsicMarker {}
