package unnamed;

public interface OutputPrefixType {
  Object raise();
}
