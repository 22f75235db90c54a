/*
 * Answers login callbacks on the console. It walks the callback array once, keeping the name,
 * password and text-input callbacks and printing each text-output message at once. It then prompts
 * on standard error and reads standard input for each kept callback, always in the order name,
 * password, text, whatever order the array had. The label for an output message comes from two
 * resource lookups, the first keyed by an entry of the strings table built in the static block.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler implements CallbackHandler {
   /**
    * Filled once by the static initializer; index 2 serves type 0, index 1 type 1, index 0 type 2,
    * and index 3 any other message type.
    */
   private static final String[] strings;

   public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // A null array is treated as nothing to answer, with no exception.
      if (callbacks == null) {
         return;
      }

      NameCallback nameCallback = null;
      TextInputCallback textInputCallback = null;
      PasswordCallback passwordCallback = null;
      PropertyResource resources = PropertyResource.getGeneralInstance();

      // If several callbacks of one input type appear, the last one wins. An unsupported callback
      // throws at its position, after any earlier output messages have been printed but before any
      // prompt is shown.
      for(int i = 0; i < callbacks.length; ++i) {
         if (callbacks[i] instanceof NameCallback) {
            nameCallback = (NameCallback)callbacks[i];
         } else if (callbacks[i] instanceof PasswordCallback) {
            passwordCallback = (PasswordCallback)callbacks[i];
         } else if (callbacks[i] instanceof TextInputCallback) {
            textInputCallback = (TextInputCallback)callbacks[i];
         } else {
            if (!(callbacks[i] instanceof TextOutputCallback)) {
               throw new UnsupportedCallbackException(callbacks[i]);
            }

            TextOutputCallback outputCallback = (TextOutputCallback)callbacks[i];
            String typeKey = null;
            // Types 0, 1 and 2 are TextOutputCallback.INFORMATION, WARNING and ERROR; for example
            // WARNING (1) takes strings[1] as the first resource name.
            switch(outputCallback.getMessageType()) {
            case 0:
               typeKey = resources.getString(strings[2]);
               break;
            case 1:
               typeKey = resources.getString(strings[1]);
               break;
            case 2:
               typeKey = resources.getString(strings[0]);
               break;
            default:
               typeKey = resources.getString(strings[3]);
            }

            // The first lookup gave another resource key; this second lookup gives the label that
            // is printed.
            String typeLabel = resources.getString(typeKey);
            System.out.println(typeLabel + " " + outputCallback.getMessage() + "\n");
            System.out.flush();
         }
      }

      BufferedReader reader;
      // Prompts go to standard error, apart from the messages on standard output, and the flush
      // makes each prompt appear before the read blocks.
      if (nameCallback != null) {
         System.err.print(nameCallback.getPrompt());
         System.err.flush();
         reader = new BufferedReader(new InputStreamReader(System.in));
         // readLine returns null at end of input, and that null is stored as the name.
         nameCallback.setName(reader.readLine());
      }

      if (passwordCallback != null) {
         System.err.print(passwordCallback.getPrompt());
         System.err.flush();
         char[] password = Password.readPassword(System.in);
         // A null result leaves the callback's password unset instead of storing null.
         if (password != null) {
            passwordCallback.setPassword(password);
         }
      }

      if (textInputCallback != null) {
         System.err.print(textInputCallback.getPrompt());
         System.err.flush();
         reader = new BufferedReader(new InputStreamReader(System.in));
         textInputCallback.setText(reader.readLine());
      }

   }

   static {
      // Each entry is decoded by XOR with a repeating five-value key.
      String[] table = new String[4];
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;
      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 32;
            break;
         case 1:
            key = 12;
            break;
         case 2:
            key = 126;
            break;
         case 3:
            key = 66;
            break;
         default:
            key = 26;
         }
         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while (length > index);

      table[0] = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;
      index = 0;
      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 32;
            break;
         case 1:
            key = 12;
            break;
         case 2:
            key = 126;
            break;
         case 3:
            key = 66;
            break;
         default:
            key = 26;
         }
         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while (length > index);

      table[1] = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;
      index = 0;
      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 32;
            break;
         case 1:
            key = 12;
            break;
         case 2:
            key = 126;
            break;
         case 3:
            key = 66;
            break;
         default:
            key = 26;
         }
         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while (length > index);

      table[2] = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;
      index = 0;
      do {
         int key;
         switch (index % 5) {
         case 0:
            key = 32;
            break;
         case 1:
            key = 12;
            break;
         case 2:
            key = 126;
            break;
         case 3:
            key = 66;
            break;
         default:
            key = 26;
         }
         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while (length > index);

      table[3] = (new String(chars)).intern();
      // The field is assigned only after all four entries are filled.
      strings = table;
   }
}
