/*
 * Configures the shared RSA signature base class: the constructor passes it two strings and an
 * empty parameter array, all prepared by the static initializer, which XOR-decodes each string
 * using a five-value key cycled by character position.
 */
package com.ibm.crypto.provider;

public final class SHA1withRSA extends RsaSignatureBase
{
  private static String algorithmName;
  private static byte[] defaultParams;
  private static final String[] encodedStrings;

  static {
    String[] strings = new String[2];
    strings[0] = xorDecode(toXorChars(""));
    strings[1] = xorDecode(toXorChars(""));
    encodedStrings = strings;
    algorithmName = xorDecode(toXorChars(""));
    defaultParams = new byte[0];
  }

  /**
   * A single-character input is XORed with 0x41 first; longer input passes through unchanged.
   */
  private static char[] toXorChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x41);
    }
    return chars;
  }

  // XORs the characters with a repeating five-value key.
  private static String xorDecode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 54;
          break;
        case 3:
          key = 81;
          break;
        default:
          key = 65;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public SHA1withRSA() {
    // Class loading runs the static block first, so both strings are set before this call.
    super(encodedStrings[0], defaultParams, encodedStrings[1]);
  }
}
