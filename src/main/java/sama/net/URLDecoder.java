package sama.net;

import java.nio.charset.Charset;

/**
 * Decodes text encoded by java.net.URLEncoder.encode(String): "+" becomes a space and
 * "%xx" a byte, with the bytes read in the platform's default charset, as the encoder
 * wrote them.
 */
public class URLDecoder
{
  public static String decode(String s)
  {
    return java.net.URLDecoder.decode(s, Charset.defaultCharset());
  }
}
