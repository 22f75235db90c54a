/*
 * Turns a packed block of four status integers into an IOException whose text explains a non-zero
 * status, or returns quietly when all three status codes are zero. The user id and alias byte
 * fields are decoded through zByteArrayToString and added to that message. Every message fragment
 * comes from a static string table that is rebuilt at class load by two helper routines,
 * toCharArrayXor and decodeChars. The Debug tracer is optional: each trace call is guarded by a
 * null check.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults {
   /**
    * checkResults reads this as at least 16 bytes holding four big-endian ints: the function id,
    * then rc, se and rs. A null value counts as nothing to check.
    */
   private byte[] resultsBytes = null;
   /**
    * Decoded with the charset named by CodePage_Cp1047 and added to the error text only when
    * non-null. The alias field below is handled the same way.
    */
   private byte[] useridBytes = null;
   private byte[] aliasBytes = null;

   /**
    * Compared against the first int of the results to pick which function-specific message table
    * checkResults consults after the generic one.
    */
   private final static int functionNewRing = 7;
   private final static int functionDataPut = 8;
   private final static int functionDataRemove = 9;
   private final static int functionDataRefresh = 11;

   /**
    *  Debug support
    */
   private static Debug debug;
   /**
    * Set once in the static block, after the string table is built.
    */
   private static String className;
   private static String CodePage_Cp1047;
   private static final String[] strings;

   // String table, decoded once at class load
   static {
      // Entries are looked up by fixed index throughout the class, so reordering this array
      // changes which message each status code produces.
      strings = new String[] {
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")),
         decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor("")), decodeChars(toCharArrayXor(""))
      };
      debug = Debug.getInstance(decodeChars(toCharArrayXor("")));
      className = decodeChars(toCharArrayXor(""));
      CodePage_Cp1047 = decodeChars(toCharArrayXor(""));
   }
   /**
    * A one-character string has its character XORed with 110 here. Longer strings pass through
    * unchanged, so decodeChars does all of their work.
    */
   private static final char[] toCharArrayXor(String s) {
      char[] retVal = s.toCharArray();
      if (retVal.length < 2) {
            retVal[0]^=110;
            }
      return retVal;
   }
   /**
    * XORs each character in place with a key chosen by its position modulo 5: 28, 93, 46, 122,
    * 110. For example, index 7 gives 7 % 5 = 2, so the key is 46. A one-character input from
    * toCharArrayXor ends up XORed with 110 ^ 28 = 114 overall. The array passed in is overwritten,
    * and the interned result lets equal entries share one String instance.
    */
   private static final String decodeChars(char[] retval) {
     for (int i = 0, len = retval.length; i < len; i++)
       switch (i%5) {
         case 0:
          retval[i] ^= (char) 28;
          break;
         case 1:
          retval[i] ^= (char) 93;
          break;
         case 2:
          retval[i] ^= (char) 46;
          break;
         case 3:
          retval[i] ^= (char) 122;
          break;
         default:
          retval[i] ^= (char) 110;
      }
     return new String(retval).intern();
   }


   /**
    * Only traces entry and exit, and leaves every byte field null.
    */
   public RACFResults()
   {
      if (debug != null) {
         debug.entry(16384L, className, strings[51]);
      }
      if (debug != null) {
         debug.exit(16384L, className, strings[51]);
      }
   }
   /**
    * Check the results array and throw an IOException describing any
    * non-zero RACF status.
    *
    * @throws IOException The results could not be read or the status is non-zero (error).
    *
    */
   public void checkResults() throws IOException
   {
      if (debug != null) {
         debug.entry(16384L, className, strings[9]);
      }
      // A null results array is treated as success: the method returns without reading or
      // throwing.
      if (resultsBytes == null) {
         if (debug != null) {
            debug.text(16384L, className, strings[9], strings[25]);
            debug.exit(16384L, className, strings[9]);
         }
         return;
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(resultsBytes);
      DataInputStream dis = new DataInputStream(bais);
      int funcID = 0;
      int rc = 0;
      int se = 0;
      int rs = 0;
      try {
         // The read order fixes the layout. If fewer than 16 bytes are present, readInt throws
         // EOFException, which is rethrown below as an IOException carrying strings[31] plus the
         // original message. Bytes past the sixteenth are ignored.
         funcID = dis.readInt();
         rc = dis.readInt();
         se = dis.readInt();
         rs = dis.readInt();
         dis.close();
      } catch (IOException ioe) {
         if (debug != null) {
            debug.exception(16384L, className, strings[9], ioe);
         }
         throw new IOException(strings[31] + ioe.getMessage());
      }

      // All three codes being zero means success, whatever the function id is.
      if (rc == 0 && se == 0 && rs == 0) {
         if (debug != null) {
            debug.text(16384L, className, strings[9], strings[38]);
            debug.exit(16384L, className, strings[9]);
         }
         return;
      }

      // Concatenating the ints writes the codes in decimal. For example, rc 8, se 8 and rs 12
      // appear as 8, 8 and 12 separated by strings[19].
      String hexMsg = ("" + rc + strings[19] + se + strings[19] + rs + "");

      // Either conversion can throw IOException if the charset is unsupported. A null field
      // becomes an empty part; a non-null one gets its label string prefixed.
      String uid = zByteArrayToString(useridBytes);
      String aID = zByteArrayToString(aliasBytes);
      if (uid == null) {
            uid = "";
            }
      else {
            uid = strings[20] + uid + "";
            }
      if (aID == null) {
            aID = "";
            }
      else {
            aID = strings[12] + aID + "";
            }

      String rcMsg = null
;
      // The default comment fragment, replaced only for functionDataRefresh.
      String comment = new String(strings[47]);

      // Generic codes are matched first, so the function-specific switch below can overwrite
      // rcMsg. For example, functionDataPut with rc 8, se 8, rs 0x20 finds no generic case, then
      // gets strings[28].
      if (rc == 4 && se == 0 && rs == 0) {
         rcMsg = new String(strings[6]);
      } else if (rc == 8 && se == 8) {
         switch (rs) {
         case 0x00000004:
            rcMsg = new String(strings[18]);
            break;
         case 0x00000008:
            rcMsg = new String(strings[1]);
            break;
         case 0x0000000C:
            rcMsg = new String(strings[22]);
            break;
         case 0x00000010:
            rcMsg = new String(strings[37]);
            break;
         case 0x00000014:
            rcMsg = new String(strings[49]);
            break;
         case 0x00000018:
            rcMsg = new String(strings[2]);
            break;
         case 0x0000001C:
            rcMsg = new String(strings[42]);
            break;
         case 0x00000048:
            rcMsg = new String(strings[32]);
            break;
         }
      }

      // Function ids other than the four constants keep whatever the generic step chose.
      switch (funcID) {

      case functionNewRing:
         if (rc == 8 && se == 8) {
            switch (rs) {
            case 0x00000020:
               rcMsg = new String(strings[4]);
               break;
            case 0x00000024:
               rcMsg = new String(strings[40]);
               break;
            case 0x00000028:
               rcMsg = new String(strings[23]);
               break;
            case 0x0000002C:
               rcMsg = new String(strings[41]);
               break;
            }
         }
         break;

      case functionDataPut:
         // Codes with rc 4 and se 4 are recognised only under a matching function id. The generic
         // step covers rc 4 only when se and rs are zero.
         if (rc == 4 && se == 4) {
            switch (rs) {
            case 0x00000000:
               rcMsg = new String(strings[14]);
               break;
            case 0x00000004:
               rcMsg = new String(strings[29]);
               break;
            case 0x00000008:
               rcMsg = new String(strings[0]);
               break;
            case 0x0000000C:
               rcMsg = new String(strings[7]);
               break;
            case 0x00000010:
               rcMsg = new String(strings[44]);
               break;
            }
         } else if (rc == 8 && se == 8) {
            switch (rs) {
            case 0x00000020:
               rcMsg = new String(strings[28]);
               break;
            case 0x00000024:
               rcMsg = new String(strings[48]);
               break;
            case 0x00000028:
               rcMsg = new String(strings[16]);
               break;
            case 0x0000002C:
               rcMsg = new String(strings[24]);
               break;
            case 0x00000030:
               rcMsg = new String(strings[10]);
               break;
            case 0x00000034:
               rcMsg = new String(strings[35]);
               break;
            case 0x00000038:
               rcMsg = new String(strings[13]);
               break;
            case 0x0000003C:
               rcMsg = new String(strings[34]);
               break;
            case 0x00000040:
               rcMsg = new String(strings[46]);
               break;
            case 0x00000044:
               rcMsg = new String(strings[27]);
               break;
            case 0x0000004C:
               rcMsg = new String(strings[33]);
               break;
            case 0x00000050:
               rcMsg = new String(strings[43]);
               break;
            case 0x00000054:
               rcMsg = new String(strings[39]);
               break;
            case 0x0000005C:
               rcMsg = new String(strings[8]);
               break;
            }
         }

         break;

      case functionDataRemove:
         if (rc == 4 && se == 4) {
            switch (rs) {
            case 0x00000000:
               rcMsg = new String(strings[17]);
               break;
            case 0x00000004:
               rcMsg = new String(strings[36]);
               break;
            case 0x00000008:
               rcMsg = new String(strings[3]);
               break;
            case 0x0000000C:
               rcMsg = new String(strings[21]);
               break;
            }
         } else if (rc == 8 && se == 8) {
            switch (rs) {
            case 0x00000020:
               rcMsg = new String(strings[28]);
               break;
            case 0x00000024:
               rcMsg = new String(strings[15]);
               break;
            case 0x00000028:
               rcMsg = new String(strings[39]);
               break;
            }
         }
         break;

      // Sets the comment for every status of this function, then falls into default, which just
      // leaves the switch.
      case functionDataRefresh:
         comment = new String(strings[11]);
         if (rc == 4 && se == 4 && rs==0) {
         rcMsg = new String(strings[50]);
         }
      default:
         break;
      }

      // The fallback for any code combination no table matched, such as rc 12, so the thrown
      // message always has a reason part.
      if (rcMsg == null) {
            rcMsg = new String(strings[30]);
                }

      // The top part holds the comment, the reason and the function id. The bottom part holds the
      // alias, the user id and the three decimal codes.
      String msgTop = new String (strings[26] + comment + rcMsg + strings[5] + funcID + "");
      String msgBottom = aID + uid + strings[45] + hexMsg;


      if (debug != null) {
         debug.text(16384L, className, strings[9], msgTop + msgBottom);
         debug.exit(16384L, className, strings[9]);

      }
      // Any non-zero status ends here, so callers can read a normal return as success or no data.
      throw new IOException(msgTop + msgBottom);
   } //  end checkResults()
   /**
    * Convert a byte array to a string using code page Cp1047.
    *
    * @throws IOException if the code page is not supported
    */
   public static String zByteArrayToString(byte[] ba) throws IOException {
      if (debug != null) {
         debug.entry(16384L, className, strings[54]);
      }
      String s = null;
      if (ba == null) {

         if (debug != null) {
            debug.text(16384L, className, strings[54],
                  strings[52]);

         }
         if (debug != null) {
            debug.exit(16384L, className, strings[54]);
         }
         return null;
      }
      try {
         // The named-charset constructor throws UnsupportedEncodingException when the runtime does
         // not support that charset.
         s = new String(ba, CodePage_Cp1047);
      } catch (UnsupportedEncodingException ioe) {
         if (debug != null) {
            debug.exception(16384L, className, strings[54],
                  ioe);
         }
         throw new IOException(strings[53] + ioe);
      }
      if (debug != null) {
         debug.exit(16384L, className, strings[54],
               s);
      }
      return s;

   }
}
