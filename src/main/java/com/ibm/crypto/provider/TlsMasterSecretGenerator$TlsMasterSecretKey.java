/*
 * Holds a derived master secret together with a protocol version, which the generator reads from
 * the premaster secret or sets to -1 for both parts. getEncoded hands out copies of the stored
 * bytes. The algorithm and format names come from a two-entry table decoded in the static
 * initializer.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey
  implements TlsMasterSecret
{
  private byte[] key;
  private final int majorVersion;
  private final int minorVersion;
  private static final String[] strings;
  
  TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion)
  {
    // The array is stored as given, not copied; the generator passes in a freshly built one.
    this.key = key;
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }
  
  public int getMajorVersion() {
    return majorVersion;
  }
  
  public int getMinorVersion() {
    return minorVersion;
  }
  
  @Override
  public String getAlgorithm() {
    return strings[1];
  }
  
  @Override
  public String getFormat() {
    return strings[0];
  }
  
  @Override
  public byte[] getEncoded() {
    // Returns a clone, so callers cannot change the stored secret.
    return key.clone();
  }
  
  // Decodes the XOR-masked string table.
  static
  {
    // The first pass fills values[0] and the second fills values[1] and ends the loop; the masks
    // cycle by position mod 5.
    String[] values = new String[2];
    String text = "";
    int index = 0;
    int state = -1;
    decode:
    for (;;) {
      char[] chars = text.toCharArray();
      for (int pos = 0; chars.length > pos; pos++) {
        char ch = chars[pos];
        int mask;
        switch (pos % 5) {
        case 0:  mask = 31; break;
        case 1:  mask = 24; break;
        case 2:  mask = 110; break;
        case 3:  mask = 14; break;
        default: mask = 42;
        }
        chars[pos] = ((char)(ch ^ mask));
      }
      String decoded = new String(chars).intern();
      switch (state)
      {
      case 0: 
        values[index] = decoded;
        break decode;
      default: 
        values[index] = decoded;
        index = 1;
        state = 0;
        text = "";
      }
    }
    strings = values;
  }
}
