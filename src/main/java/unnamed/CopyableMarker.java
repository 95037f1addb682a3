package unnamed;

public interface CopyableMarker extends Cloneable {}
