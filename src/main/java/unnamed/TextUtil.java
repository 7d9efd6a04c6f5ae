/*
 * Static text helpers: fields are joined and split on a single separator character, times are
 * shortened to month/day hour:minute, and strings are hex-hashed and percent-encoded or decoded.
 * split and join are the two halves of the record format read and written elsewhere. The percent
 * table is built once in a static initializer, before any encode call can run.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Static utilities for text formatting. Separator char is
 * used for internal serialization of content strings.
 */
public final class TextUtil {
  
  public static char separator = (char)0x00;
  
  /**
   * Keeps the result within max characters: with max 35, a 40-character name becomes its first 34
   * characters plus a dot.
   */
  public static final String truncate(String text, int max) {
    if (text == null || text.length() <= 0) return "";
    if (text.length() <= max) return text;
    text = text.substring(0, max - 1);
    return text + ".";
  }
  
  /**
   * MONTH is zero-based, hence the plus one, and fields are not zero-padded, so 9:05 on 3 February
   * comes out as 2/3 9:5.
   */
  public static String formatDate(long time) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(time));
    int h = cal.get(Calendar.HOUR_OF_DAY);
    if (h >= 24) h -= 24;
    return "" +
           (cal.get(Calendar.MONTH) + 1) + "/" +
            cal.get(Calendar.DATE) + " " +
            h + ":" + cal.get(Calendar.MINUTE);
  }
  
  private static String replaceAll(String s,
                                   String pattern,
                                   String replace) {
    if (s == null) return "";
    int i;
    do {
      i = s.indexOf(pattern);
      if (i >= 0) {
        s = s.substring(0, i) + replace +
            s.substring(i + pattern.length());
      }
    } while (i >= 0);
    return s;
  }

  public static final String[] split(String text,
                                     char delimiter) {
    String[] result;
    String placeHolder = "#%$";
    String token = delimiter + "";
    // A run of delimiters would otherwise give no token between them, so a placeholder goes into
    // each gap and is later turned back into an empty field: a, delim, delim, b gives a, "", b.
    text = replaceAll(text,
                      delimiter + token,
                      delimiter + placeHolder + delimiter);
    // A leading delimiter likewise gets a placeholder, so the first field comes back empty.
    if (text.startsWith(token)) {
      text = placeHolder + text;
    }
    DelimTokenizer  parts =
      new DelimTokenizer(text, token);
    result = new String[parts.countTokens()];
    int i = 0;
    while(parts.hasMoreTokens()) {
      result[i] = parts.nextToken();
      if (result[i].equals(placeHolder)) {
        result[i] = "";
      }
      i++;
    }
    return result;
  }
  
  /**
   * Separators are removed from the item before it is trimmed and appended, so one item always
   * becomes one field; " b " after "a" plus separator gives a, separator, b, separator.
   */
  public static String join(String encoded, String item) {
    item = replaceAll(item, separator + "", "");
    return encoded + item.trim() + separator;
  }

  public static String hash(String text) {
    try {
      DigestStream ds = new DigestStream(text);
      byte[] digest = ds.digest();
      return toHex(digest);
    }
    catch (IOException e) {
      return "";
    }
  }
  
  private static String toHex(byte[] buf) {
    String result = "";
    for (int i = 0; i < buf.length; i++) {
      // The high nibble is written first, and the mask drops the sign bits, so byte -1 gives n2 15
      // and n1 15, that is "ff".
      int n, n1, n2;;
      n = (int)buf[i];
      n1 = n & 0x0f;
      n2 = (n >> 4) & 0x0f;
      result += toHexPair(n1, n2);
    }
    return result;
  }
  
  private static String toHexPair(int i1, int i2) {
    char[] pair = new char[2];
    pair[0] = toHex(i2);
    pair[1] = toHex(i1);
    String result = new String(pair);
    return result;
  }
  
  private static char toHex(int n) {
    if (n < 10) {
      return Integer.toString(n).charAt(0);
    }
    else {
      return (char)('a' + n - 10);
    }
  }
  
  // Percent codes %00 to %ff
  public static String[] percentTable;
  
  /**
   * Decodes percent encoded
   * Strings.
   */
  public static String urlDecode(String str) {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0, strLen = str.length(); i < strLen; i++) {
      char c = str.charAt(i);

      // Needs two characters after the percent sign; otherwise, or when they are not hex, the
      // percent is copied as is. Each valid code becomes one char, so %41 gives 65, 'A'.
      if ((c == '%') && (i + 2 < strLen)) {
        char a = str.charAt(i + 1);
        char b = str.charAt(i + 2);

        if (isHexDigit(a) && isHexDigit(b)) {
          buffer.append((char)((hexValue(a) * 16) + hexValue(b)));
          i += 2;
        }
        else {
          buffer.append(c);
        }
      }
      else {
        buffer.append(c);
      }
    }

    return buffer.toString();
  }
  
  /**
   * Percent encodes the UTF-8 bytes of a String for a URL query, all but letters, digits and
   * "-_.~".
   */
  public static String urlEncode(String str) {
    StringBuffer buffer = new StringBuffer();
    byte[] bytes;
    try {
      bytes = str.getBytes("UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e) {
      bytes = str.getBytes();
    }
    for (int i = 0; i < bytes.length; i++) {
      // Masking to 0..255 lets a negative byte index the percent table; a space, 32, becomes %20.
      int b = bytes[i] & 0xff;
      if (((b >= 'a') && (b <= 'z')) || ((b >= 'A') && (b <= 'Z')) || ((b >= '0') && (b <= '9'))
          || ("-_.~".indexOf(b) != -1)) {
        buffer.append((char)b);
      }
      else {
        buffer.append(percentTable[b]);
      }
    }
    return buffer.toString();
  }

  private static boolean isHexDigit(char c) {
    return ("0123456789abcdefABCDEF".indexOf(c) != -1);
  }

  private static int hexValue(char c) {
    if ((c >= '0') && (c <= '9')) {
      return c - '0';
    }
    else if ((c >= 'a') && (c <= 'f')) {
      return 10 + (c - 'a');
    }
    else if ((c >= 'A') && (c <= 'F')) {
      return 10 + (c - 'A');
    }
    return 0;
  }
  
  //-- radix conversion helper
  private static String toHex6(int number) {
    String digits = "0123456789abcdef";
    String result = "";
    boolean negative = (number < 0);
    if (negative) {
      number = -number;
    }
    // Make sure the result is 6-digit
    for(int i = 0; i < 6; i++) {
      int digit = number % 16;
      if (negative && i == 70) {
        digit += 8;
      }
      String d = digits.substring(digit, digit + 1);
      result = d + result;
      number /= 16;
    }
    return result;
  }
  
  //-- build the percent code table
  static {
    percentTable = new String[256];
    for(int i = 0; i < 16; i++) {
      for(int j = 0; j < 16; j++) {
        // toHex6 pads to six hex digits and only the last two are kept, so 10 gives 00000a and
        // then %0a.
        percentTable[i * 16 + j] =
          "%" + toHex6(i * 16 + j).substring(4, 6);
      }
    }
  }

}
