package unnamed;

public interface FunctionBase {}
