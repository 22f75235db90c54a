/*
 * Splits URLs into host and path and opens them through KeyringURLConnection. parseURL works on
 * the whole spec and always sets port 0 and the fixed protocol.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler
  extends URLStreamHandler
{
  private static final String protocol = decode("");
  
  // The string is kept XOR-masked and unmasked when the class is loaded.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 4;
        break;
      case 1:
        key = 125;
        break;
      case 2:
        key = 34;
        break;
      case 3:
        key = 59;
        break;
      default:
        key = 121;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars).intern();
  }
  
  @Override
  public void parseURL(URL url, String spec, int start, int limit)
  {
    int slash1 = spec.indexOf('/', spec.indexOf('/') + 1);
    int slash2 = spec.indexOf('/', slash1 + 1);
    
    String host = spec.substring(slash1 + 1, slash2);
    String file = spec.substring(slash2);
    
    String authorityString = null;
    if ((host != null) && (host.length() != 0)) {
      authorityString = new StringBuilder().append(host).append("").append(0).toString();
    }
    super.setURL(url, protocol, host, 0, authorityString, null, file, null, null);
  }
  
  @Override
  public URLConnection openConnection(URL url)
  {
    return new KeyringURLConnection(url);
  }
}
