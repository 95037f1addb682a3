package unnamed;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

/** Reads a value from JSON and writes a value as JSON. */
public abstract class JsonAdapter {
  public abstract Object read(JsonReader reader) throws MalformedURLException, UnknownHostException, JsonParseException;
  public abstract void write(JsonWriter writer, Object message) throws IOException;

}
