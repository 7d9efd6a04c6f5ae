/*
 * Holds a named, typed field; its value, cast to a string, is URL-decoded on construction, and the
 * undecoded string is kept if decoding throws.
 */
package unnamed;

public final class EncodedField {
  
  public String name;
  public int type;
  public Object value;
  
  public EncodedField (String name, int type, Object value, String delim) {
    this.name = name;
    this.type = type;
    this.value = value;

    String data = (String)value;
    try {
      data = TextUtil.urlDecode (data);
    } catch (Exception e) {}
    this.value = data;
  }
}
