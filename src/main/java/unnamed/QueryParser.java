/*
 * Splits a URI's raw query into an ordered list of name/value pairs. Each part is URL-decoded with
 * the given charset, or with ISO-8859-1 when none is given. parseQuery returns an immutable empty
 * list for a missing or empty query, and otherwise a new ArrayList filled by parseParams.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public abstract class QueryParser {
  
  public static class QueryParam {
    public String name;
    public String value;
    public QueryParam(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
    public String getName() {
      return name;
    }
    public String getValue() {
      return value;
    }
  };
  
  public static String decodeParam(String param, String charset)
  {
    try
    {
      return URLDecoder.decode(param, charset != null ? charset : "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      // An unknown charset name surfaces as an IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }

  public static void parseParams(List keyMap, Scanner scanner, String charset)
  {
    scanner.useDelimiter("&");
    while (scanner.hasNext())
    {
      // "a=b" gives name a and value b. "a" and "a=" both give a null value, because split drops
      // trailing empty strings. "a=b=c" throws.
      String[] keyValue = scanner.next().split("=");
      if ((keyValue.length == 0) || (keyValue.length > 2))
        throw new IllegalArgumentException("bad parameter");

      String key = decodeParam(keyValue[0], charset);
      String value = null;
      if (keyValue.length == 2)
        value = decodeParam(keyValue[1], charset);
      keyMap.add(new QueryParam(key, value));
    }
  }

  public static List parseQuery(URI uri, String charset)
  {
    // EMPTY_LIST is immutable, so callers must not add to the result for an empty query.
    List keyMap = Collections.EMPTY_LIST;
    String query = uri.getRawQuery();
    if ((query != null) && (query.length() > 0))
    {
      keyMap = new ArrayList();
      parseParams(keyMap, new Scanner(query), charset);
    }

    return keyMap;
  }
}
