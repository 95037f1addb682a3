package unnamed;

public final class EnumCompanion {}
