/*
 * Implements a JAAS login module that gets Kerberos credentials from a ticket cache, a keytab, a
 * password typed through the callback handler, or a mix of these, and prepares a principal, ticket
 * and keys for the Subject. The framework calls initialize, then login, then commit or abort, and
 * later logout. login reads and cross-checks the options, picks credential sources by
 * credentialMode, and fills the ticket, serviceKeys and keyTab fields, which commit hands to a
 * CommitAction run under doPrivileged. State lives in instance fields and in the sharedState map,
 * which carries the user name, the password and, when enabled, the principal, keys and ticket to
 * other stacked modules. clearState destroys secrets and resets the per-attempt fields.
 */
package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Krb5LoginModule
  implements LoginModule
{
            /**
             * Every message id, option name, debug text and map key the class uses comes from this
             * table, filled by init() during class initialization. Static initializers run in
             * textual order, so the table exists before the static block below reads entries from
             * it to build validOptionKeys.
             */
            private static final String[] stringTable = init();
            /**
             * Subject passed to initialize; logout removes the principal and Kerberos credentials
             * from it, and the static getSubject accessor exposes it to code in the same package.
             */
            private Subject subject;
            /**
             * May be null; every prompt method checks it and throws a LoginException before it
             * tries to ask anything.
             */
            private CallbackHandler callbackHandler;
            /**
             * Map shared with other stacked modules. login reads the user name and password from
             * it under principalKey and passwordKey, and writes them back when storePassword is
             * set. When storeCredentials is on, the principal, keys and ticket are also placed
             * here, and clearState removes those three entries. It is replaced only when
             * initialize receives a non-null map.
             */
            private Map<String, Object> sharedState;
            /**
             * Raw option map. initialize reads three flags from it, and readOptions reads and
             * validates everything else at the start of each login.
             */
            private Map options;
            /**
             * Filled by the first source that yields a value: the system property read in login,
             * then the user option in readOptions, then sharedState when useFirstPass or
             * storePassword is set, then a NameCallback in promptCredentials. Each later source
             * checks for null first, so an earlier value is never overwritten.
             */
            private String userName = null;
            /**
             * Rebuilt by readOptions on every login, with bits set for the forwardable, proxiable
             * and renewable options, and passed to each KrbAsReqBuilder. clearState sets it back
             * to null.
             */
            private KDCOptions kdcOptions;
            /**
             * Client name used for AS requests and key derivation. It is set from sharedState in
             * login, from userName in getKeyTabCredentials, and again by promptCredentials
             * whenever a name is known.
             */
            private PrincipalName principal;
            /**
             * The module's own copy of the password; clearPassword fills it with zeros before
             * dropping it, and login always calls clearPassword before returning.
             */
            private char[] password = null;
            /**
             * Cache location as a URL string, or null when no usable text was given;
             * validateOptionCombination opens cacheStream from it.
             */
            private String cacheUrl;
            /**
             * Stream opened from cacheUrl during readOptions and read once by
             * getCredentialsFromCache; clearState drops the reference.
             */
            private InputStream cacheStream;
            /**
             * Keytab file path after normalization, or null when none was given or the prompt
             * returned nothing.
             */
            private String keyTabPath;
            /**
             * One-slot array shared by the four cache and keytab prompts; each prompt overwrites
             * slot 0. clearState fills it with nulls and drops it.
             */
            private Callback[] callbacks;
            /**
             * Built in attemptAuthentication from the encryption keys held by the Credentials, one
             * KerberosKey per key. clearState and destroyTicketAndKeys destroy each key before
             * dropping the array.
             */
            private KerberosKey[] serviceKeys;
            /**
             * Set by getKeyTabCredentials when a keytab path or the default keytab is used. In
             * keytab-only mode a non-null value means attemptAuthentication builds no serviceKeys,
             * and this KeyTab object carries the result instead.
             */
            private KeyTab keyTab = null;

            /**
             * Ticket built from cache or AS-reply credentials in modes 1 and 0; destroyed by
             * clearState and destroyTicketAndKeys.
             */
            private KerberosTicket ticket;
            /**
             * Principal for the authenticated user. It is built from the Credentials client name
             * in modes 1 and 0, or earlier by promptCredentials or getKeyTabCredentials. It also
             * owns every KerberosKey built for serviceKeys.
             */
            private KerberosPrincipal kerberosPrincipal;
            /**
             * Starts with a default Debug; readOptions replaces it when the debug option is
             * present, so any message logged before readOptions uses the default instance.
             */
            private Debug debug = new Debug();
            /**
             * Result of the last login; commit returns false and clears state when this is false.
             */
            private boolean succeeded = false;
            /**
             * Set only after the commit action completes; abort uses it to choose between a full
             * logout and a simple clearState.
             */
            private boolean commitSucceeded = false;
            /**
             * Computed in readOptions by hasUsableCredentials, which returns true when the chosen
             * mode has no cache or keytab configured. When it is false, promptCredentials asks
             * nothing, and getKeyTabCredentials actually loads the keytab instead of returning
             * null.
             */
            private boolean canPrompt = true;
            /**
             * True when the cache option resolves to the truthy value; getCredentialsFromCache
             * then reads the cache named by an environment variable or the library default.
             */
            private boolean useDefaultCcache = false;
            /**
             * True when the default-keytab option resolves to the truthy value;
             * getKeyTabCredentials then calls KeyTab.getInstance() with no file.
             */
            private boolean useDefaultKeytab = false;
            /**
             * Read in initialize rather than readOptions. When true, attemptAuthentication copies
             * the principal, keys and ticket into sharedState.
             */
            private boolean storeCredentials = false;
            /**
             * forwardable, proxiable and renewable are set only by readOptions and only to true,
             * each together with one bit in kdcOptions. validateOptionCombination rejects them
             * when a cache is configured or when the mode is keytab only.
             */
            private boolean forwardable = false;
            private boolean proxiable = false;
            private boolean renewable = false;
            // 0: keytab and ticket cache, 1: ticket cache only, 2: keytab only
            private int credentialMode = 1;
            /**
             * Read in initialize; login calls Config.refresh before any lookup when this is set.
             */
            private boolean refreshKrb5Config = false;
            /**
             * Read in initialize. When set, expired cache credentials are renewed instead of
             * discarded, and validateOptionCombination requires a cache URL or the default cache.
             */
            private boolean renewTgt = false;

            /**
             * Key under which the password is read from and written to sharedState.
             */
            private static final String passwordKey = xorDecodeString(xorDecodeChars(""));

            /**
             * When true, login writes the user name and password into sharedState after success. A
             * failed first attempt that used a shared password is then retried with a freshly
             * prompted one.
             */
            boolean storePassword;
            /**
             * When true, login takes the user name and password from sharedState;
             * validateOptionCombination rejects it alongside any cache or keytab setting.
             */
            boolean useFirstPass;
            /**
             * Key under which the user name is read from and written to sharedState.
             */
            private static final String principalKey = xorDecodeString(xorDecodeChars(""));
            /**
             * When true, promptCredentials sends an informational TextOutputCallback before
             * prompting.
             */
            boolean displayInfo;
            /**
             * Set when the password came from sharedState. login uses it to decide whether a
             * failure is swallowed and retried or rethrown at once.
             */
            boolean passwordFromSharedState;
            /**
             * principalSharedKey, keysSharedKey and ticketSharedKey name the sharedState entries
             * written under storeCredentials and removed by clearState.
             */
            private static final String principalSharedKey = xorDecodeString(xorDecodeChars(""));
            private static final String keysSharedKey = xorDecodeString(xorDecodeChars(""));
            private static final String ticketSharedKey = xorDecodeString(xorDecodeChars(""));
            /**
             * Accepted option names. Only the keys matter, since every value is null.
             * validateOptionKeys rejects any option whose exact, case-sensitive name is missing
             * here.
             */
            private static HashMap<String, Object> validOptionKeys;

            static {
                      // A requested capacity of 20 gives a 32-slot table with a resize threshold
                      // of 24 at the default load factor, so the 17 names added below fit without
                      // a resize.
                      validOptionKeys = new HashMap<>(20);
                      validOptionKeys.put(stringTable[118], null);
                      validOptionKeys.put(stringTable[136], null);
                      validOptionKeys.put(stringTable[147], null);
                      validOptionKeys.put(xorDecodeString(xorDecodeChars("")), null);
                      validOptionKeys.put(stringTable[129], null);
                      validOptionKeys.put(stringTable[35], null);
                      validOptionKeys.put(stringTable[32], null);
                      validOptionKeys.put(stringTable[85], null);
                      validOptionKeys.put(stringTable[89], null);
                      validOptionKeys.put(stringTable[143], null);
                      validOptionKeys.put(stringTable[140], null);
                      validOptionKeys.put(stringTable[151], null);
                      validOptionKeys.put(stringTable[119], null);
                      validOptionKeys.put(stringTable[5], null);
                      validOptionKeys.put(stringTable[6], null);
                      validOptionKeys.put(stringTable[138], null);
                      validOptionKeys.put(stringTable[4], null);
                  }

          /**
           * Runs once from the stringTable initializer and fills all 156 slots, indices 0 through
           * 155, each from its own masked character array. Callers use these positions directly,
           * and index 155 is the highest one read, in commit. Inserting or removing an entry would
           * therefore shift every later meaning.
           */
          private static String[] init() {
          String[] result = new String[156];
          result[0] = xorDecodeString(xorDecodeChars(""));
          result[1] = xorDecodeString(xorDecodeChars(""));
          result[2] = xorDecodeString(xorDecodeChars(""));
          result[3] = xorDecodeString(xorDecodeChars(""));
          result[4] = xorDecodeString(xorDecodeChars(""));
          result[5] = xorDecodeString(xorDecodeChars(""));
          result[6] = xorDecodeString(xorDecodeChars(""));
          result[7] = xorDecodeString(xorDecodeChars(""));
          result[8] = xorDecodeString(xorDecodeChars(""));
          result[9] = xorDecodeString(xorDecodeChars(""));
          result[10] = xorDecodeString(xorDecodeChars(""));
          result[11] = xorDecodeString(xorDecodeChars(""));
          result[12] = xorDecodeString(xorDecodeChars(""));
          result[13] = xorDecodeString(xorDecodeChars(""));
          result[14] = xorDecodeString(xorDecodeChars(""));
          result[15] = xorDecodeString(xorDecodeChars(""));
          result[16] = xorDecodeString(xorDecodeChars(""));
          result[17] = xorDecodeString(xorDecodeChars(""));
          result[18] = xorDecodeString(xorDecodeChars(""));
          result[19] = xorDecodeString(xorDecodeChars(""));
          result[20] = xorDecodeString(xorDecodeChars(""));
          result[21] = xorDecodeString(xorDecodeChars(""));
          result[22] = xorDecodeString(xorDecodeChars(""));
          result[23] = xorDecodeString(xorDecodeChars(""));
          result[24] = xorDecodeString(xorDecodeChars(""));
          result[25] = xorDecodeString(xorDecodeChars(""));
          result[26] = xorDecodeString(xorDecodeChars(""));
          result[27] = xorDecodeString(xorDecodeChars(""));
          result[28] = xorDecodeString(xorDecodeChars(""));
          result[29] = xorDecodeString(xorDecodeChars(""));
          result[30] = xorDecodeString(xorDecodeChars(""));
          result[31] = xorDecodeString(xorDecodeChars(""));
          result[32] = xorDecodeString(xorDecodeChars(""));
          result[33] = xorDecodeString(xorDecodeChars(""));
          result[34] = xorDecodeString(xorDecodeChars(""));
          result[35] = xorDecodeString(xorDecodeChars(""));
          result[36] = xorDecodeString(xorDecodeChars(""));
          result[37] = xorDecodeString(xorDecodeChars(""));
          result[38] = xorDecodeString(xorDecodeChars(""));
          result[39] = xorDecodeString(xorDecodeChars(""));
          result[40] = xorDecodeString(xorDecodeChars(""));
          result[41] = xorDecodeString(xorDecodeChars(""));
          result[42] = xorDecodeString(xorDecodeChars(""));
          result[43] = xorDecodeString(xorDecodeChars(""));
          result[44] = xorDecodeString(xorDecodeChars(""));
          result[45] = xorDecodeString(xorDecodeChars(""));
          result[46] = xorDecodeString(xorDecodeChars(""));
          result[47] = xorDecodeString(xorDecodeChars(""));
          result[48] = xorDecodeString(xorDecodeChars(""));
          result[49] = xorDecodeString(xorDecodeChars(""));
          result[50] = xorDecodeString(xorDecodeChars(""));
          result[51] = xorDecodeString(xorDecodeChars(""));
          result[52] = xorDecodeString(xorDecodeChars(""));
          result[53] = xorDecodeString(xorDecodeChars(""));
          result[54] = xorDecodeString(xorDecodeChars(""));
          result[55] = xorDecodeString(xorDecodeChars(""));
          result[56] = xorDecodeString(xorDecodeChars(""));
          result[57] = xorDecodeString(xorDecodeChars(""));
          result[58] = xorDecodeString(xorDecodeChars(""));
          result[59] = xorDecodeString(xorDecodeChars(""));
          result[60] = xorDecodeString(xorDecodeChars(""));
          result[61] = xorDecodeString(xorDecodeChars(""));
          result[62] = xorDecodeString(xorDecodeChars(""));
          result[63] = xorDecodeString(xorDecodeChars(""));
          result[64] = xorDecodeString(xorDecodeChars(""));
          result[65] = xorDecodeString(xorDecodeChars(""));
          result[66] = xorDecodeString(xorDecodeChars(""));
          result[67] = xorDecodeString(xorDecodeChars(""));
          result[68] = xorDecodeString(xorDecodeChars(""));
          result[69] = xorDecodeString(xorDecodeChars(""));
          result[70] = xorDecodeString(xorDecodeChars(""));
          result[71] = xorDecodeString(xorDecodeChars(""));
          result[72] = xorDecodeString(xorDecodeChars(""));
          result[73] = xorDecodeString(xorDecodeChars(""));
          result[74] = xorDecodeString(xorDecodeChars(""));
          result[75] = xorDecodeString(xorDecodeChars(""));
          result[76] = xorDecodeString(xorDecodeChars(""));
          result[77] = xorDecodeString(xorDecodeChars(""));
          result[78] = xorDecodeString(xorDecodeChars(""));
          result[79] = xorDecodeString(xorDecodeChars(""));
          result[80] = xorDecodeString(xorDecodeChars(""));
          result[81] = xorDecodeString(xorDecodeChars(""));
          result[82] = xorDecodeString(xorDecodeChars(""));
          result[83] = xorDecodeString(xorDecodeChars(""));
          result[84] = xorDecodeString(xorDecodeChars(""));
          result[85] = xorDecodeString(xorDecodeChars(""));
          result[86] = xorDecodeString(xorDecodeChars(""));
          result[87] = xorDecodeString(xorDecodeChars(""));
          result[88] = xorDecodeString(xorDecodeChars(""));
          result[89] = xorDecodeString(xorDecodeChars(""));
          result[90] = xorDecodeString(xorDecodeChars(""));
          result[91] = xorDecodeString(xorDecodeChars(""));
          result[92] = xorDecodeString(xorDecodeChars(""));
          result[93] = xorDecodeString(xorDecodeChars(""));
          result[94] = xorDecodeString(xorDecodeChars(""));
          result[95] = xorDecodeString(xorDecodeChars(""));
          result[96] = xorDecodeString(xorDecodeChars(""));
          result[97] = xorDecodeString(xorDecodeChars(""));
          result[98] = xorDecodeString(xorDecodeChars(""));
          result[99] = xorDecodeString(xorDecodeChars(""));
          result[100] = xorDecodeString(xorDecodeChars(""));
          result[101] = xorDecodeString(xorDecodeChars(""));
          result[102] = xorDecodeString(xorDecodeChars(""));
          result[103] = xorDecodeString(xorDecodeChars(""));
          result[104] = xorDecodeString(xorDecodeChars(""));
          result[105] = xorDecodeString(xorDecodeChars(""));
          result[106] = xorDecodeString(xorDecodeChars(""));
          result[107] = xorDecodeString(xorDecodeChars(""));
          result[108] = xorDecodeString(xorDecodeChars(""));
          result[109] = xorDecodeString(xorDecodeChars(""));
          result[110] = xorDecodeString(xorDecodeChars(""));
          result[111] = xorDecodeString(xorDecodeChars(""));
          result[112] = xorDecodeString(xorDecodeChars(""));
          result[113] = xorDecodeString(xorDecodeChars(""));
          result[114] = xorDecodeString(xorDecodeChars(""));
          result[115] = xorDecodeString(xorDecodeChars(""));
          result[116] = xorDecodeString(xorDecodeChars(""));
          result[117] = xorDecodeString(xorDecodeChars(""));
          result[118] = xorDecodeString(xorDecodeChars(""));
          result[119] = xorDecodeString(xorDecodeChars(""));
          result[120] = xorDecodeString(xorDecodeChars(""));
          result[121] = xorDecodeString(xorDecodeChars(""));
          result[122] = xorDecodeString(xorDecodeChars(""));
          result[123] = xorDecodeString(xorDecodeChars(""));
          result[124] = xorDecodeString(xorDecodeChars(""));
          result[125] = xorDecodeString(xorDecodeChars(""));
          result[126] = xorDecodeString(xorDecodeChars(""));
          result[127] = xorDecodeString(xorDecodeChars(""));
          result[128] = xorDecodeString(xorDecodeChars(""));
          result[129] = xorDecodeString(xorDecodeChars(""));
          result[130] = xorDecodeString(xorDecodeChars(""));
          result[131] = xorDecodeString(xorDecodeChars(""));
          result[132] = xorDecodeString(xorDecodeChars(""));
          result[133] = xorDecodeString(xorDecodeChars(""));
          result[134] = xorDecodeString(xorDecodeChars(""));
          result[135] = xorDecodeString(xorDecodeChars(""));
          result[136] = xorDecodeString(xorDecodeChars(""));
          result[137] = xorDecodeString(xorDecodeChars(""));
          result[138] = xorDecodeString(xorDecodeChars(""));
          result[139] = xorDecodeString(xorDecodeChars(""));
          result[140] = xorDecodeString(xorDecodeChars(""));
          result[141] = xorDecodeString(xorDecodeChars(""));
          result[142] = xorDecodeString(xorDecodeChars(""));
          result[143] = xorDecodeString(xorDecodeChars(""));
          result[144] = xorDecodeString(xorDecodeChars(""));
          result[145] = xorDecodeString(xorDecodeChars(""));
          result[146] = xorDecodeString(xorDecodeChars(""));
          result[147] = xorDecodeString(xorDecodeChars(""));
          result[148] = xorDecodeString(xorDecodeChars(""));
          result[149] = xorDecodeString(xorDecodeChars(""));
          result[150] = xorDecodeString(xorDecodeChars(""));
          result[151] = xorDecodeString(xorDecodeChars(""));
          result[152] = xorDecodeString(xorDecodeChars(""));
          result[153] = xorDecodeString(xorDecodeChars(""));
          result[154] = xorDecodeString(xorDecodeChars(""));
          result[155] = xorDecodeString(xorDecodeChars(""));
          return result;
          }

            // Strings shorter than two characters get their first character masked before the main decoding.
            private static char[] xorDecodeChars(String in) {
                      // toCharArray gives a fresh array, so the masking here and in
                      // xorDecodeString changes that copy and never the input string.
                      char[] arr = in.toCharArray();
                      int length;
                      do {
                                  length = arr.length;
                                  // Arrays of two or more characters come back unchanged, and only
                                  // xorDecodeString masks them.
                                  if (length >= 2) {
                                              return arr;
                                          }
                              } while (length == 0);
                      // XOR with a fixed value is its own inverse, so applying this step twice
                      // would restore the character.
                      arr[0] ^= 0x55;
                      return arr;
                  }

            // Masks every character with a key that cycles over five values.
            private static String xorDecodeString(char[] arr) {
                      // Position i uses the key selected by i mod 5. For example, positions 0, 5
                      // and 10 share the first key, while position 7 falls in case 2.
                      int length = arr.length;
                      int index = 0;
                      do {
                                  int key;
                                  switch (index % 5) {
                                      case 0:
                                                  key = 112;
                                                  break;
                                      case 1:
                                                  key = 1;
                                                  break;
                                      case 2:
                                                  key = 46;
                                                  break;
                                      case 3:
                                                  key = 95;
                                                  break;
                                      default:
                                                  key = 85;
                                                  break;
                                  }
                                  // Each character is masked in place in the array it was given.
                                  // Applying the same masks again would restore the input.
                                  arr[index] = (char) (arr[index] ^ key);
                                  index++;
                              } while (index < length);
                      // intern() makes equal results share one String instance across the whole
                      // table.
                      return new String(arr).intern();
                  }

                                          /**
                                           * Called by the JAAS framework before login. It clears
                                           * leftovers from any earlier attempt on this instance
                                           * first, then stores the collaborators and reads three
                                           * boolean-like flags. Every other option is handled
                                           * later, by readOptions inside login.
                                           */
                                          public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
                                            {
                                                      clearState();
                                                      this.subject = subject;
                                                      this.callbackHandler = callbackHandler;
                                                      // A null map leaves the existing sharedState field
                                                      // in place instead of overwriting it with null.
                                                      if (sharedState != null) {
                                                                  this.sharedState = sharedState;
                                                              }
                                                      this.options = options;
                                                      // Each flag is on only when its option equals table
                                                      // entry 7, ignoring case. An absent option yields
                                                      // null, and equalsIgnoreCase(null) is false, so the
                                                      // flag stays off. Unlike readOptions, these three
                                                      // flags do not accept the second truthy token and
                                                      // reject nothing.
                                                      this.refreshKrb5Config = stringTable[7].equalsIgnoreCase((String)options.get(stringTable[6]));
                                                      this.renewTgt = stringTable[7].equalsIgnoreCase((String)options.get(stringTable[5]));
                                                      this.storeCredentials = stringTable[7].equalsIgnoreCase((String)options.get(stringTable[4]));
                                                  }

                                  /**
                                   * Runs the whole authentication. It resolves the user name,
                                   * reads options, optionally refreshes the Kerberos
                                   * configuration, loads a shared name and password, and calls
                                   * attemptAuthentication. When storePassword is set and a shared
                                   * password fails, it tries again with a prompted password. On
                                   * success it may publish the name and password. Whatever
                                   * happens, the local password is zeroed before the method
                                   * returns or throws.
                                   */
                                  public boolean login()
                                  throws LoginException
                                {
                                          // Read before readOptions, so a name from this system
                                          // property wins over the user option, which is applied
                                          // only while userName is still null.
                                          String system_user = System.getProperty(stringTable[25]);
                                          if ((system_user != null) && (this.userName == null)) {
                                                      // The StringBuffer round trip produces a distinct
                                                      // String with the same characters as the property
                                                      // value.
                                                      this.userName = new StringBuffer(system_user).toString();
                                                  }

                                          // Must run before the steps below. It sets useFirstPass,
                                          // storePassword, credentialMode and canPrompt, may
                                          // prompt for cache and keytab settings, and opens
                                          // cacheStream.
                                          readOptions(this.options);

                                          if (this.refreshKrb5Config) {
                                                      try {
                                                                  // The refresh happens after readOptions, so option
                                                                  // errors are reported before the configuration is
                                                                  // reloaded. A KrbException becomes a LoginException
                                                                  // that keeps only its message.
                                                                  if (this.debug.on(5)) this.debug.out(5, stringTable[27]);
                                                                  Config.refresh();
                                                              }
                                                      catch (KrbException e) {
                                                                  throw new LoginException(e.getMessage());
                                                              }

                                                  }
                                          if ((this.useFirstPass) || (this.storePassword)) {
                                                      // A name from sharedState is used only when no name
                                                      // is known yet. A RealmException while parsing it is
                                                      // ignored, so principal stays as it was;
                                                      // promptCredentials or getKeyTabCredentials rebuild
                                                      // it later from userName.
                                                      if ((this.userName == null) || ("".equals(this.userName.trim()))) {
                                                                  this.userName = ((String)this.sharedState.get(principalKey));
                                                                  if ((this.userName != null) && (!"".equals(this.userName.trim())))
                                                                      try {
                                                                                  this.principal = new PrincipalName(this.userName);
                                                                              } catch (RealmException e) {
                                                                              }
                                                              }
                                                      // A char[] password is cloned so that zeroing the
                                                      // module's copy leaves the shared array intact, and
                                                      // a String is converted to a new array. Any other
                                                      // type, or a missing entry, is only logged, and
                                                      // password stays null.
                                                      Object temp = this.sharedState.get(passwordKey);
                                                      if (temp != null) {
                                                                  if ((temp instanceof char[])) {
                                                                                  this.password = ((char[])temp).clone();
                                                                                  this.passwordFromSharedState = true;
                                                                              }
                                                                              else if ((temp instanceof String)) {
                                                                                  this.password = ((String)temp).toCharArray();
                                                                                  this.passwordFromSharedState = true;
                                                                              }
                                                                      else if (this.debug.on(5)) this.debug.out(5, stringTable[23]);
                                                                  }
                                                                  else if (this.debug.on(5)) this.debug.out(5, stringTable[22]);
                                                          }
                                                  try
                                                  {
                                                            this.succeeded = attemptAuthentication();
                                                        }
                                              catch (LoginException loginErr)
                                                      {
                                                                  // A failure with a shared password under
                                                                  // storePassword is swallowed, leaving succeeded
                                                                  // false so the retry below can run. In every other
                                                                  // case the password is zeroed and the original
                                                                  // exception is rethrown.
                                                                  if ((this.storePassword) && (this.passwordFromSharedState)) {
                                                                                  this.succeeded = false;
                                                                          } else {
                                                                                  clearPassword();
                                                                                  throw loginErr;
                                                                              }
                                                              }
                                                  catch (Exception exc) {
                                                            // Non-login exceptions become a LoginException
                                                            // carrying the original exception's toString text.
                                                            clearPassword();
                                                            throw new LoginException(exc.toString());
                                                        }

                                          // For the retry, clearPassword sets password to null, so
                                          // promptCredentials sees no password and asks for a new
                                          // one through the callback handler. An error from this
                                          // second attempt is final.
                                          if ((!this.succeeded) && (this.storePassword) && (this.passwordFromSharedState)) {
                                                      clearPassword();
                                                      if (this.debug.on(5)) this.debug.out(5, stringTable[26]);
                                                      try {
                                                                  this.succeeded = attemptAuthentication();
                                                              }
                                                      catch (LoginException loginErr) {
                                                                  this.succeeded = false;
                                                                  clearPassword();
                                                                  throw loginErr;
                                                              }

                                                  }

                                          // Returning false, instead of throwing, tells the
                                          // LoginContext to treat this module as not having
                                          // authenticated the user.
                                          if (!this.succeeded) {
                                                      clearPassword();
                                                      return false;
                                                  }
                                          if (this.debug.on(5)) this.debug.out(5, stringTable[20]);
                                          // The name and password are written only when the keys
                                          // are absent, so a value stored by an earlier module is
                                          // kept. The password is stored as a clone because the
                                          // module's own array is zeroed just after. Errors from
                                          // the map, such as an unmodifiable map, are only logged.
                                          if (this.storePassword) {
                                                      try {
                                                                  if ((this.userName != null) && 
                                                                              (!this.sharedState.containsKey(principalKey))) {
                                                                                  this.sharedState.put(principalKey, this.userName);
                                                                                  if (this.debug.on(5)) this.debug.out(5, stringTable[18] + this.userName + stringTable[24]);
                                                                              }
                                                                  if ((this.password != null) && 
                                                                              (!this.sharedState.containsKey(passwordKey))) {
                                                                                  this.sharedState.put(passwordKey, this.password.clone());
                                                                                  if (this.debug.on(5)) this.debug.out(5, stringTable[19]);
                                                                              }
                                                              } catch (Exception e) {
                                                                  if (this.debug.on(5)) this.debug.out(5, stringTable[21] + e);
                                                              }
                                                  }
                                          clearPassword();
                                          return this.succeeded;
                                      }

                                  /**
                                   * Safe to call repeatedly: a null password returns at once, and
                                   * a zeroed array is set to null so the next call does nothing.
                                   */
                                  private void clearPassword()
                                {
                                          if (this.password == null)
                                          {
                                                      return;
                                                  }
                                          try {
                                                      // Zero-filling before dropping the reference keeps
                                                      // the password characters from staying in the heap
                                                      // until the array is collected.
                                                      Arrays.fill(this.password, '\000');
                                                      this.password = null;
                                                  } catch (Exception e) {
                                                      if (this.debug.on(5)) this.debug.out(5, stringTable[55]);
                                                  }
                                      }

                                  /**
                                   * Produces credentials for the current mode and turns them into
                                   * the ticket, principal and service keys that commit installs.
                                   * It returns false when no credentials were found. Option
                                   * problems and broken credentials are thrown as login
                                   * exceptions.
                                   */
                                  private boolean attemptAuthentication()
                                  throws LoginException
                                {
                                          Credentials creds = null;

                                          switch (this.credentialMode)
                                          {
                                                                // Cache mode. canPrompt is true only when neither a
                                                                // cache URL nor the default cache is configured, and
                                                                // in that case getCredentialsFromCache skips the
                                                                // lookup and returns null. The module then requests
                                                                // a fresh TGT with the prompted password. With a
                                                                // configured cache, a miss is not followed by a
                                                                // password request.
                                                                case 1:
                                                                            creds = getCredentialsFromCache();
                                                                            if ((this.canPrompt) && (creds == null)) {
                                                                                                creds = requestTgtWithPassword();
                                                                                            }
                                                                            break;
                                                                case 2:
                                                                            // Keytab mode. With a keytab configured,
                                                                            // getKeyTabCredentials only checks that keys exist
                                                                            // for the user and returns null, and this.keyTab
                                                                            // carries the result. With none configured,
                                                                            // canPrompt is true and the keys are derived from a
                                                                            // prompted password instead.
                                                                            creds = getKeyTabCredentials(2, this.canPrompt);

                                                                            if ((this.canPrompt) && (creds == null)) {
                                                                                                creds = buildCredentialsFromPassword();
                                                                                            }

                                                                            break;
                                                                case 0:
                                                                            Credentials keyTabCreds = null;
                                                                            // Combined mode. Because getKeyTabCredentials
                                                                            // returns null whenever canPrompt is true, and in
                                                                            // that case the next step replaces the value, the
                                                                            // keys come from the keytab when one is configured
                                                                            // and from a prompted password when none is.
                                                                            keyTabCreds = getKeyTabCredentials(0, this.canPrompt);
                                                                            if ((this.canPrompt) && (creds == null)) {
                                                                                                keyTabCreds = buildCredentialsFromPassword();
                                                                                            }

                                                                            // Without keys, combined mode cannot continue. The
                                                                            // debug text names which source was tried, the
                                                                            // prompt or the keytab.
                                                                            if (keyTabCreds == null) {
                                                                                                if (this.debug.on(5)) {
                                                                                                                                String msgId = this.canPrompt ? stringTable[112] : stringTable[111];
                                                                                                                                this.debug.out(5, msgId + stringTable[113]);
                                                                                                                            }
                                                                                                this.succeeded = false;
                                                                                                return false;
                                                                                            }

                                                                            // A TGT is looked up in the configured cache first.
                                                                            // Only when no cache URL and no default cache were
                                                                            // configured, and nothing was found, is a new TGT
                                                                            // requested using the keytab or password keys.
                                                                            creds = getCredentialsFromCache();
                                                                            if (this.cacheUrl == null) {
                                                                                                if (!this.useDefaultCcache) {
                                                                                                                    if (creds == null)
                                                                                                                    {
                                                                                                                                        creds = getCredentialsForServiceKeys(keyTabCreds);
                                                                                                                                    }
                                                                                                                }
                                                                                        }
                                                                            // The TGT credentials take on the keytab or password
                                                                            // keys so that the later step reads the service keys
                                                                            // from creds. A failure here becomes a
                                                                            // LoginException with message id 116.
                                                                            if (creds != null) {
                                                                                                try {
                                                                                                                                            creds.setServiceKeys(keyTabCreds.getServiceKeys());
                                                                                                                                        } catch (Exception iv) {
                                                                                                                                            I18NException.throwLoginException(stringTable[116], new String[] { iv.toString() });
                                                                                                                                        }
                                                                                            }
                                                                            break;
                                                                default:
                                                                            // Reached only for a mode value other than 0, 1 or
                                                                            // 2; readOptions and clearState never assign any
                                                                            // other value.
                                                                            I18NException.throwLoginException(stringTable[14], new Integer[] { new Integer(this.credentialMode) });
                                                                }

                                          // Keytab mode is exempt because a successful keytab
                                          // lookup leaves creds null while this.keyTab holds the
                                          // keys. Any other mode with no credentials simply
                                          // reports failure.
                                          if ((creds == null) && (this.credentialMode != 2)) {
                                                                if (this.debug.on(5)) this.debug.out(5, stringTable[114]);
                                                                return false;
                                                            }

                                          try {
                                                                if ((this.credentialMode == 1) || (this.credentialMode == 0)) {
                                                                                    // In modes 1 and 0 the principal and ticket are
                                                                                    // built from the TGT: its encoded form, client and
                                                                                    // server names, session key bytes and type, flags,
                                                                                    // the four times, and the client addresses.
                                                                                    KerberosPrincipal user = new KerberosPrincipal(creds.getClient().toString());

                                                                                    this.kerberosPrincipal = user;

                                                                                    this.ticket = new KerberosTicket(creds.getEncoded(), user, new KerberosPrincipal(creds.getServer().toString()), creds.getSessionKey().getBytes(), creds.getSessionKey().getEType(), creds.getFlags(), creds.getAuthTime(), creds.getStartTime(), creds.getEndTime(), creds.getRenewTill(), creds.getClientAddresses());
                                                                                }

                                                                // Service keys are built for combined mode, and for
                                                                // keytab mode only when no KeyTab object was loaded,
                                                                // meaning the keys came from a password. A missing
                                                                // key version number is stored as version 0.
                                                                if (((this.keyTab == null) && (this.credentialMode == 2)) || (this.credentialMode == 0))
                                                                    {
                                                                                        EncryptionKey[] encKeys = creds.getServiceKeys();

                                                                                        // Credentials without encryption keys cannot give
                                                                                        // service keys, so login fails with message id 115.
                                                                                        if (encKeys == null) {
                                                                                                                I18NException.throwFailedLoginException(stringTable[115]);
                                                                                                            }

                                                                                        this.serviceKeys = new KerberosKey[encKeys.length];

                                                                                        for (int i = 0; i < encKeys.length; i++) {
                                                                                                                Integer version = encKeys[i].getKeyVersionNumber();
                                                                                                                this.serviceKeys[i] = new KerberosKey(this.kerberosPrincipal, encKeys[i].getBytes(), encKeys[i].getEType(), version != null ? version.intValue() : 0);
                                                                                                            }

                                                                                    }

                                                                // Under storeCredentials the principal, keys and
                                                                // ticket are published for other modules; a null
                                                                // keys array or ticket is not put into the map.
                                                                if (this.storeCredentials) {
                                                                                    this.sharedState.put(principalSharedKey, this.kerberosPrincipal);

                                                                                    if (this.serviceKeys != null) {
                                                                                                        this.sharedState.put(keysSharedKey, this.serviceKeys);
                                                                                                    }

                                                                                    if (this.ticket != null) {
                                                                                                        this.sharedState.put(ticketSharedKey, this.ticket);
                                                                                                    }

                                                                                    if (this.kerberosPrincipal != null) {
                                                                                                        this.sharedState.put(principalSharedKey, this.kerberosPrincipal);
                                                                                                    }
                                                                                }
                                                            }
                                          catch (Exception cve) {
                                                                // Any failure while building the principal, ticket
                                                                // or keys becomes a FailedLoginException with
                                                                // message id 117 and the cause's text.
                                                                I18NException.throwFailedLoginException(stringTable[117], new String[] { cve.toString() });
                                                            }

                                          if (this.storePassword) {
                                                                // The stored user name becomes the principal's full
                                                                // name, as KerberosPrincipal formats it, so login
                                                                // writes that form into sharedState.
                                                                this.userName = this.kerberosPrincipal.getName();
                                                            }

                                          return true;
                                      }

                                  /**
                                   * Asks through a DefaultKeytabTextInputCallback whether to use
                                   * the default keytab and returns the typed text. The starting
                                   * value, table entry 36, is returned when the handler fails or
                                   * answers null. That same value is one of the two that
                                   * parseKeyTabOptions reads as leaving the default keytab unused.
                                   * Only a missing handler is thrown.
                                   */
                                  private String promptKeyTabName()
                                  throws LoginException, FailedLoginException
                                {
                                          String keyTabName = stringTable[36];
                                          TextInputCallback ticb = null;
                                          String defaultKeytabPath = null;

                                          if (this.callbackHandler == null) {
                                                                throw new LoginException(stringTable[28]);
                                                            }
                                          try
                                          {
                                                            // The prompt text is looked up in the general
                                                            // property resource by its id, so it is localized at
                                                            // run time.
                                                            PropertyResource res = PropertyResource.getGeneralInstance();

                                                            String prompt = res.getString(stringTable[81]);

                                                            ticb = new DefaultKeytabTextInputCallback(prompt);

                                                            // The shared callbacks array is created on first use
                                                            // and reused afterwards; slot 0 is overwritten with
                                                            // the new callback each time.
                                                            if ((this.callbacks == null) || (this.callbacks.length == 0)) {
                                                                                    this.callbacks = new Callback[1];
                                                                                }
                                                            this.callbacks[0] = ticb;
                                                            this.callbackHandler.handle(this.callbacks);
                                                            defaultKeytabPath = ticb.getText();

                                                            if (defaultKeytabPath != null) {
                                                                                keyTabName = defaultKeytabPath;
                                                                            }

                                                        } catch (Exception exc) {
                                                            if (this.debug.on(5)) {
                                                                                }
                                                        }

                                          return keyTabName;
                                      }

                                  /**
                                   * Asks for a keytab file path through a
                                   * DefaultKeytabTextInputCallback. Unlike promptKeyTabName, a
                                   * failure or an empty reply returns null, so parseKeyTabOptions
                                   * leaves the path unset.
                                   */
                                  private String promptKeyTabPath()
                                  throws LoginException, FailedLoginException
                                {
                                          String keyTabPath = null;
                                          TextInputCallback ticb = null;
                                          String defaultKeytabPath = null;

                                          if (this.callbackHandler == null) {
                                                                throw new LoginException(stringTable[28]);
                                                            }
                                          try
                                          {
                                                            PropertyResource res = PropertyResource.getGeneralInstance();

                                                            String prompt = res.getString(stringTable[110]);

                                                            ticb = new DefaultKeytabTextInputCallback(prompt);

                                                            if ((this.callbacks == null) || (this.callbacks.length == 0)) {
                                                                                    this.callbacks = new Callback[1];
                                                                                }

                                                            this.callbacks[0] = ticb;
                                                            this.callbackHandler.handle(this.callbacks);
                                                            keyTabPath = ticb.getText();
                                                        } catch (Exception exc) {
                                                            if (this.debug.on(5)) {
                                                                                }
                                                        }

                                          return keyTabPath;
                                      }

                                  /**
                                   * Asks through a DefaultCcacheTextInputCallback whether to use
                                   * the default ticket cache. It falls back to table entry 36,
                                   * which parseCacheOptions reads as leaving the default cache
                                   * unused, when the handler fails or answers null.
                                   */
                                  private String promptCcacheName()
                                  throws LoginException, FailedLoginException
                                {
                                          String ccacheName = stringTable[36];
                                          TextInputCallback ticb = null;
                                          String defaultCcachePath = null;

                                          if (this.callbackHandler == null) {
                                                                throw new LoginException(stringTable[28]);
                                                            }
                                          try
                                          {
                                                            PropertyResource res = PropertyResource.getGeneralInstance();

                                                            String prompt = res.getString(stringTable[109]);

                                                            ticb = new DefaultCcacheTextInputCallback(prompt);

                                                            if ((this.callbacks == null) || (this.callbacks.length == 0)) {
                                                                                    this.callbacks = new Callback[1];
                                                                                }
                                                            this.callbacks[0] = ticb;
                                                            this.callbackHandler.handle(this.callbacks);
                                                            defaultCcachePath = ticb.getText();

                                                            if (defaultCcachePath != null) {
                                                                                ccacheName = defaultCcachePath;
                                                                            }

                                                        } catch (Exception exc) {
                                                            if (this.debug.on(5)) {
                                                                                }
                                                        }

                                          return ccacheName;
                                      }

                                  /**
                                   * Asks through a CcacheFileTextInputCallback for a cache URL. It
                                   * returns null when the handler fails or gives no text, so
                                   * parseCacheOptions sets no cacheUrl.
                                   */
                                  private String promptCcacheFile()
                                  throws LoginException, FailedLoginException
                                {
                                          String ccacheUrlPath = null;
                                          TextInputCallback ticb = null;

                                          if (this.callbackHandler == null) {
                                                                throw new LoginException(stringTable[28]);
                                                            }
                                          try
                                          {
                                                            PropertyResource res = PropertyResource.getGeneralInstance();

                                                            String prompt = res.getString(stringTable[29]);

                                                            ticb = new CcacheFileTextInputCallback(prompt);

                                                            if ((this.callbacks == null) || (this.callbacks.length == 0)) {
                                                                                    this.callbacks = new Callback[1];
                                                                                }
                                                            this.callbacks[0] = ticb;
                                                            this.callbackHandler.handle(this.callbacks);
                                                            ccacheUrlPath = ticb.getText();
                                                        } catch (Exception exc) {
                                                            if (this.debug.on(5)) {
                                                                                }
                                                        }

                                          return ccacheUrlPath;
                                      }

                                  /**
                                   * Second phase of a JAAS login. A failed login clears all state
                                   * and returns false. Otherwise a CommitAction built around this
                                   * module runs under AccessController.doPrivileged, and
                                   * commitSucceeded is set only once it has completed.
                                   */
                                  public boolean commit()
                                  throws LoginException
                                {
                                          if (!this.succeeded) {
                                                                clearState();

                                                                return false;
                                                            }

                                          this.debug.out(5, stringTable[155] + this.kerberosPrincipal);
                                          try
                                          {
                                                            AccessController.doPrivileged(new CommitAction(this));
                                                        } catch (PrivilegedActionException ple) {
                                                            // The wrapped cause is unpacked so the
                                                            // LoginException text names the original failure
                                                            // rather than the PrivilegedActionException.
                                                            throw new LoginException(ple.getException().toString());
                                                        } catch (Exception exc) {
                                                            throw new LoginException(exc.toString());
                                                        }

                                          this.commitSucceeded = true;
                                          return true;
                                      }

                                  /**
                                   * After a successful commit, abort runs a full logout to undo
                                   * the Subject changes. Before that point it only needs to
                                   * destroy and reset this module's own state. It always returns
                                   * true.
                                   */
                                  public boolean abort()
                                  throws LoginException
                                {
                                          if (this.commitSucceeded)
                                            logout();
                                          else {
                                                        clearState();
                                                    }
                                          return true;
                                      }

                                  /**
                                   * Removes this module's principal from the Subject, and every
                                   * KerberosTicket, KerberosKey and KeyTab from its private
                                   * credentials, whoever added them. It then destroys the held
                                   * ticket and keys and resets all state, and it returns true.
                                   */
                                  public boolean logout()
                                  throws LoginException
                                {
                                          boolean retVal = true;

                                          if (this.subject.isReadOnly()) {
                                                            // For a read-only Subject the ticket and keys are
                                                            // destroyed before the set removals below.
                                                            destroyTicketAndKeys();
                                                        }

                                          this.subject.getPrincipals().remove(this.kerberosPrincipal);
                                          // Removing through the iterator, not through the set,
                                          // avoids a ConcurrentModificationException while the
                                          // loop is still walking the same set.
                                          Iterator credentials = this.subject.getPrivateCredentials().iterator();
                                          while (credentials.hasNext()) {
                                                            Object t = credentials.next();
                                                            if (((t instanceof KerberosTicket)) || ((t instanceof KerberosKey)) || ((t instanceof KeyTab)))
                                                                                {
                                                                                                    if ((t instanceof KerberosKey))
                                                                                                          this.debug.out(5, stringTable[42] + (KerberosKey)t + stringTable[39]);
                                                                                                        else if ((t instanceof KerberosTicket))
                                                                                                          this.debug.out(5, stringTable[40]);
                                                                                                        else this.debug.out(5, stringTable[41]);

                                                                                                    credentials.remove();
                                                                                                }
                                                        }

                                          // Called again after the removals; on a read-only
                                          // Subject the first call has already nulled the fields,
                                          // so this pass has nothing left to destroy.
                                          destroyTicketAndKeys();

                                          clearState();

                                          this.succeeded = false;
                                          this.commitSucceeded = false;

                                          return retVal;
                                      }

                                  /**
                                   * Reads and cross-checks every option for one login. The order
                                   * is fixed. Keys are validated first, and debug is set up next
                                   * so later messages reach the chosen Debug. The mode is read
                                   * before the cache and keytab parsers, because they prompt only
                                   * for the mode in use. validateOptionCombination runs after all
                                   * flags are known, and canPrompt is computed last from the
                                   * resolved paths.
                                   */
                                  private void readOptions(Map options)
                                  throws LoginException
                                {

                                          String rdebug;
                                          // Rejects unknown option names before any value is
                                          // interpreted, so a misspelled option fails the login
                                          // instead of being ignored.
                                          validateOptionKeys(options);

                                          rdebug = (String)options.get(stringTable[143]);

                                          if (rdebug != null) {
                                                            // Each boolean-like option in this method accepts
                                                            // table entries 7 or 37 as on and 36 or 34 as off,
                                                            // ignoring case. Any other text throws a
                                                            // LoginException that quotes the value.
                                                            if ((rdebug.equalsIgnoreCase(stringTable[7])) || (rdebug.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                // The on and off values each install a new Debug
                                                                                // built from a BitSet with a different single bit
                                                                                // set; the bit's meaning lies in Debug.
                                                                                BitSet ibmAllowedDebug = new BitSet();
                                                                                ibmAllowedDebug.set(1);
                                                                                this.debug = new Debug(ibmAllowedDebug);

                                                                            }
                                                            else if ((rdebug.equalsIgnoreCase(stringTable[36])) || (rdebug.equalsIgnoreCase(stringTable[34])))
                                                              {
                                                                                BitSet ibmAllowedDebug = new BitSet();
                                                                                ibmAllowedDebug.set(2);
                                                                                this.debug = new Debug(ibmAllowedDebug);

                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[148], new String[] { rdebug });
                                                                            }

                                                            if (this.debug.on(5)) {
                                                                                this.debug.out(5, stringTable[128] + rdebug);
                                                                            }
                                                        }

                                          String user = (String)options.get(stringTable[118]);

                                          // The user option applies only when the system property
                                          // in login gave no name.
                                          if ((user != null) && (this.userName == null)) {
                                                            this.userName = user;
                                                            if (this.debug.on(5)) {
                                                                                this.debug.out(5, stringTable[139] + this.userName);
                                                                            }
                                                        }

                                          String cmode = (String)options.get(stringTable[136]);

                                          // Entry 132 selects mode 2, entry 133 mode 1, and
                                          // entries 150 or 134 mode 0, all compared ignoring case.
                                          // Without the option the current mode stays, which is 1
                                          // after clearState, and the debug line adds entry 149 to
                                          // show that it was not set explicitly.
                                          if (cmode != null) {
                                                            if (cmode.equalsIgnoreCase(stringTable[132]))
                                                              {
                                                                                this.credentialMode = 2;
                                                                            }
                                                            else if (cmode.equalsIgnoreCase(stringTable[133])) {
                                                                                this.credentialMode = 1;
                                                                            }
                                                            else if ((cmode.equalsIgnoreCase(stringTable[150])) || (cmode.equalsIgnoreCase(stringTable[134])))
                                                              {
                                                                                this.credentialMode = 0;
                                                                            } else {
                                                                                I18NException.throwLoginException(stringTable[125], new String[] { cmode });
                                                                            }

                                                            if (this.debug.on(5))
                                                                                this.debug.out(5, stringTable[152] + getModeName(this.credentialMode));
                                                        } else if (this.debug.on(5)) {
                                                            this.debug.out(5, stringTable[152] + getModeName(this.credentialMode) + stringTable[149]);
                                                        }

                                          parseCacheOptions(options);

                                          parseKeyTabOptions(options);

                                          // A fresh KDCOptions each call means a flag from an
                                          // earlier login does not set bits in this one, although
                                          // the boolean fields themselves are never set back to
                                          // false.
                                          this.kdcOptions = new KDCOptions();

                                          String rfwd = (String)options.get(stringTable[147]);

                                          // An off value only logs and leaves forwardable false;
                                          // only the on value sets the field and its KDC option
                                          // bit.
                                          if (rfwd != null) {
                                                            if ((rfwd.equalsIgnoreCase(stringTable[7])) || (rfwd.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.forwardable = true;
                                                                                this.kdcOptions.set(1, true);

                                                                                if (this.debug.on(5)) {
                                                                                                    this.debug.out(5, stringTable[137] + this.forwardable);
                                                                                                }

                                                                            }
                                                            else if ((rfwd.equalsIgnoreCase(stringTable[36])) || (rfwd.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                if (this.debug.on(5))
                                                                                {
                                                                                                    this.debug.out(5, stringTable[135]);
                                                                                                }
                                                                            }
                                                            else
                                                              {
                                                                                // The forwardable and proxiable checks report bad
                                                                                // values with the same message id, 154, and
                                                                                // renewable uses 145.
                                                                                I18NException.throwLoginException(stringTable[154], new String[] { rfwd });
                                                                            }
                                                        }
                                          else if (this.debug.on(5)) {
                                                            this.debug.out(5, stringTable[137] + this.forwardable + stringTable[149]);
                                                        }

                                          String rproxy = (String)options.get(stringTable[138]);

                                          if (rproxy != null) {
                                                            if ((rproxy.equalsIgnoreCase(stringTable[7])) || (rproxy.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.proxiable = true;
                                                                                this.kdcOptions.set(8, true);

                                                                                if (this.debug.on(5)) {
                                                                                                    this.debug.out(5, stringTable[146] + this.proxiable);
                                                                                                }

                                                                            }
                                                            else if ((rproxy.equalsIgnoreCase(stringTable[36])) || (rproxy.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                if (this.debug.on(5))
                                                                                {
                                                                                                    this.debug.out(5, stringTable[142]);
                                                                                                }
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[154], new String[] { rproxy });
                                                                            }
                                                        }
                                          else if (this.debug.on(5)) {
                                                            this.debug.out(5, stringTable[146] + this.proxiable + stringTable[149]);
                                                        }

                                          String rrenewable = (String)options.get(stringTable[129]);

                                          if (rrenewable != null) {
                                                            if ((rrenewable.equalsIgnoreCase(stringTable[7])) || (rrenewable.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.renewable = true;
                                                                                this.kdcOptions.set(3, true);

                                                                                if (this.debug.on(5)) {
                                                                                                    this.debug.out(5, stringTable[144] + this.renewable);
                                                                                                }

                                                                            }
                                                            else if ((rrenewable.equalsIgnoreCase(stringTable[36])) || (rrenewable.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                if (this.debug.on(5))
                                                                                {
                                                                                                    this.debug.out(5, stringTable[127]);
                                                                                                }
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[145], new String[] { rrenewable });
                                                                            }
                                                        }
                                          else if (this.debug.on(5)) {
                                                            this.debug.out(5, stringTable[144] + this.renewable + stringTable[149]);
                                                        }

                                          String rstorePassword = (String)options.get(stringTable[151]);

                                          if (rstorePassword != null) {
                                                            if ((rstorePassword.equalsIgnoreCase(stringTable[7])) || (rstorePassword.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.storePassword = true;

                                                                                if (this.debug.on(5)) {
                                                                                                    this.debug.out(5, stringTable[141] + this.storePassword);
                                                                                                }

                                                                            }
                                                            else if ((rstorePassword.equalsIgnoreCase(stringTable[36])) || (rstorePassword.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                if (this.debug.on(5))
                                                                                {
                                                                                                    this.debug.out(5, stringTable[120]);
                                                                                                }
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[121], new String[] { rstorePassword });
                                                                            }
                                                        }
                                          else this.debug.out(5, stringTable[141] + this.storePassword + stringTable[149]);

                                          String ruseFirstPass = (String)options.get(stringTable[119]);

                                          if (ruseFirstPass != null) {
                                                            if ((ruseFirstPass.equalsIgnoreCase(stringTable[7])) || (ruseFirstPass.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.useFirstPass = true;
                                                                                this.debug.out(5, stringTable[124] + this.useFirstPass);

                                                                            }
                                                            else if ((ruseFirstPass.equalsIgnoreCase(stringTable[36])) || (ruseFirstPass.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                this.debug.out(5, stringTable[131]);
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[123], new String[] { ruseFirstPass });
                                                                            }
                                                        }
                                          else this.debug.out(5, stringTable[124] + this.useFirstPass + stringTable[149]);

                                          String rdisplayInfo = (String)options.get(stringTable[140]);

                                          if (rdisplayInfo != null) {
                                                            if ((rdisplayInfo.equalsIgnoreCase(stringTable[7])) || (rdisplayInfo.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.displayInfo = true;
                                                                                this.debug.out(5, stringTable[130] + this.displayInfo);

                                                                            }
                                                            else if ((rdisplayInfo.equalsIgnoreCase(stringTable[36])) || (rdisplayInfo.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                this.debug.out(5, stringTable[122]);
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[153], new String[] { rdisplayInfo });
                                                                            }
                                                        }
                                          else this.debug.out(5, stringTable[130] + this.displayInfo + stringTable[149]);

                                          // Must run after every flag and path has been resolved;
                                          // it also opens cacheStream when a cache URL was given.
                                          validateOptionCombination();

                                          // canPrompt is true when the mode's source has nothing
                                          // configured, so promptCredentials and the
                                          // password-based paths in attemptAuthentication become
                                          // the fallback.
                                          this.canPrompt = hasUsableCredentials();

                                          this.debug.out(5, stringTable[126] + (this.canPrompt ? stringTable[37] : stringTable[34]));
                                        }

                                  /**
                                   * Resolves useDefaultCcache and cacheUrl. When a mode that uses
                                   * a cache leaves an option blank, the user is asked through the
                                   * callback handler. For example, in mode 1 with the
                                   * default-cache option absent, a handler answering with entry 7
                                   * turns on the default cache, and the URL prompt is then
                                   * skipped.
                                   */
                                  private void parseCacheOptions(Map options)
                                  throws LoginException
                                {
                                          String rDefaultCcache = (String)options.get(stringTable[35]);
                                          if (((rDefaultCcache == null) || ("".equals(rDefaultCcache.trim()))) && ((this.credentialMode == 1) || (this.credentialMode == 0)))
                                            {

                                                            String ccPath = null;
                                                            try
                                                              {
                                                                                ccPath = promptCcacheName();
                                                                        }
                                                                    catch (Throwable t) {
                                                                                // Any Throwable from the prompt, including the
                                                                                // missing-handler LoginException, falls back to the
                                                                                // value read as leaving the default cache unused.
                                                                                ccPath = stringTable[36];
                                                                            }
                                                            // A null reply keeps the blank option, so the next
                                                            // check sets useDefaultCcache to false without
                                                            // calling the value parser.
                                                            if (ccPath != null) {
                                                                                rDefaultCcache = ccPath;
                                                                            }
                                                        }
                                          if ((rDefaultCcache == null) || ("".equals(rDefaultCcache.trim())))
                                            {
                                                            this.useDefaultCcache = false;
                                                            if (this.debug.on(5)) this.debug.out(5, stringTable[38]);
                                                        }
                                          else
                                            {
                                                            if ((rDefaultCcache.equalsIgnoreCase(stringTable[7])) || (rDefaultCcache.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.useDefaultCcache = true;
                                                                            }
                                                            else if ((rDefaultCcache.equalsIgnoreCase(stringTable[36])) || (rDefaultCcache.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                this.useDefaultCcache = false;
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[30], new String[] { rDefaultCcache });
                                                                            }

                                                            if (this.debug.on(5)) this.debug.out(5, stringTable[31] + this.useDefaultCcache);
                                                        }
                                          String rurl = (String)options.get(stringTable[32]);
                                          String ccacheUrlPath = null;

                                          // The URL prompt runs only when the default cache is not
                                          // in use, no URL option was given, and the mode reads a
                                          // cache. Prompt failures are ignored and leave rurl
                                          // unchanged.
                                          if ((!this.useDefaultCcache) && ((rurl == null) || ("".equals(rurl.trim()))) && ((this.credentialMode == 1) || (this.credentialMode == 0)))
                                            {

                                                            try {
                                                                                ccacheUrlPath = promptCcacheFile();
                                                                        }
                                                                    catch (Throwable t) {
                                                                        }
                                                            if (ccacheUrlPath != null) {
                                                                                rurl = ccacheUrlPath;
                                                                            }
                                                        }
                                          // Blank or whitespace-only text counts as no URL, so
                                          // later code tests only for null.
                                          this.cacheUrl = ((rurl == null) || ("".equals(rurl.trim())) ? null : rurl);

                                          if (this.debug.on(5)) this.debug.out(5, stringTable[33] + this.cacheUrl);
                                      }

                                  /**
                                   * Resolves useDefaultKeytab and keyTabPath the same way
                                   * parseCacheOptions handles the cache, prompting only when a
                                   * mode that uses a keytab leaves the options blank.
                                   */
                                  private void parseKeyTabOptions(Map options)
                                  throws LoginException
                                {
                                          String rDefaultKeytab = (String)options.get(stringTable[89]);

                                          if (((rDefaultKeytab == null) || ("".equals(rDefaultKeytab.trim()))) && ((this.credentialMode == 2) || (this.credentialMode == 0)))
                                            {
                                                            String ktPath = null;
                                                            try
                                                              {
                                                                                ktPath = promptKeyTabName();
                                                                        }
                                                                    catch (Throwable t) {
                                                                                ktPath = stringTable[36];
                                                                            }
                                                            // Unlike the cache case, a null prompt reply is
                                                            // assigned directly; the blank check below then
                                                            // treats it as not using the default keytab.
                                                            rDefaultKeytab = ktPath;
                                                        }
                                          if ((rDefaultKeytab == null) || ("".equals(rDefaultKeytab.trim())))
                                            {
                                                            this.useDefaultKeytab = false;
                                                            if (this.debug.on(5)) this.debug.out(5, stringTable[87]);
                                                        }
                                          else
                                            {
                                                            if ((rDefaultKeytab.equalsIgnoreCase(stringTable[7])) || (rDefaultKeytab.equalsIgnoreCase(stringTable[37])))
                                                              {

                                                                                this.useDefaultKeytab = true;
                                                                            }
                                                            else if ((rDefaultKeytab.equalsIgnoreCase(stringTable[36])) || (rDefaultKeytab.equalsIgnoreCase(stringTable[34])))
                                                              {

                                                                                this.useDefaultKeytab = false;
                                                                            }
                                                            else
                                                              {
                                                                                I18NException.throwLoginException(stringTable[88], new String[] { rDefaultKeytab });
                                                                            }

                                                            if (this.debug.on(5)) this.debug.out(5, stringTable[90] + this.useDefaultKeytab);
                                                        }
                                          String rKeyTabPath = (String)options.get(stringTable[85]);
                                          // The path option is normalized by the internal keytab
                                          // class before the blank check, so a value that
                                          // normalizes to blank counts as absent.
                                          if (rKeyTabPath != null) rKeyTabPath = com.ibm.security.krb5.internal.ktab.KeyTab.normalize(rKeyTabPath);

                                          String ktPath = null;

                                          // The path prompt is skipped when the default keytab is
                                          // in use or the mode does not read a keytab, and prompt
                                          // failures leave the path unset.
                                          if ((!this.useDefaultKeytab) && ((rKeyTabPath == null) || ("".equals(rKeyTabPath.trim()))) && ((this.credentialMode == 2) || (this.credentialMode == 0)))
                                                  {
                                                            try {
                                                                                ktPath = promptKeyTabPath();
                                                                        }
                                                                    catch (Throwable t) {
                                                                        }

                                                            if (ktPath != null) {
                                                                                rKeyTabPath = ktPath;
                                                                            }
                                                        }

                                          this.keyTabPath = ((rKeyTabPath == null) || ("".equals(rKeyTabPath.trim())) ? null : rKeyTabPath);

                                          if (this.debug.on(5)) this.debug.out(5, stringTable[86] + this.keyTabPath);
                                      }

                                  /**
                                   * Each option name must be a String present in validOptionKeys.
                                   * A non-String key fails the cast, which becomes a
                                   * LoginException with message id 43, and an unknown name raises
                                   * message id 44.
                                   */
                                  private void validateOptionKeys(Map options)
                                  throws LoginException
                                {
                                          Set keys = options.keySet();
                                          if (keys == null) {
                                                            return;
                                                        }
                                          String key = null;

                                          for (Iterator i = keys.iterator(); i.hasNext(); ) {
                                                            try {
                                                                                key = (String)i.next();
                                                                        } catch (Exception e) {
                                                                                I18NException.throwLoginException(stringTable[43], new String[] { e.toString() });
                                                                            }

                                                            if (!validOptionKeys.containsKey(key)) {
                                                                                I18NException.throwLoginException(stringTable[44], new String[] { key });
                                                                            }
                                                        }
                                      }

                                  /**
                                   * Destroys and forgets everything tied to one attempt: the
                                   * password, service keys, ticket, the sharedState entries this
                                   * class writes, and the callbacks. It also resets the mode,
                                   * paths and flags that readOptions derives. succeeded,
                                   * commitSucceeded, storeCredentials and the ticket-option flags
                                   * are left as they are.
                                   */
                                  private void clearState()
                                {
                                          clearPassword();

                                          if (this.serviceKeys != null)
                                          {
                                                            // Exceptions from destroying keys are ignored so
                                                            // that cleanup still drops the array, the ticket and
                                                            // the shared entries.
                                                            try {
                                                                                for (int i = 0; i < this.serviceKeys.length; i++) {
                                                                                                        this.serviceKeys[i].destroy();
                                                                                                        this.serviceKeys[i] = null;
                                                                                                    }
                                                                        }
                                                                    catch (Exception e)
                                                                        {
                                                                            }
                                                            this.serviceKeys = null;
                                                            // Only the keys entry is removed here. The user name
                                                            // and password that login may have written under
                                                            // principalKey and passwordKey stay in the shared
                                                            // map.
                                                            if ((this.sharedState != null) && (this.sharedState.containsKey(keysSharedKey))) {
                                                                                this.sharedState.remove(keysSharedKey);
                                                                            }

                                                        }

                                          if (this.ticket != null) {
                                                            try {
                                                                                this.ticket.destroy();
                                                                        } catch (Exception e) {
                                                                            }
                                                            this.ticket = null;
                                                            if ((this.sharedState != null) && (this.sharedState.containsKey(ticketSharedKey))) {
                                                                                this.sharedState.remove(ticketSharedKey);
                                                                            }
                                                        }

                                          // The principal entry is removed whether or not a
                                          // principal was ever stored, since the map check handles
                                          // the absent case.
                                          if ((this.sharedState != null) && (this.sharedState.containsKey(principalSharedKey))) {
                                                            this.sharedState.remove(principalSharedKey);
                                                        }

                                          if (this.callbacks != null) {
                                                            Arrays.fill(this.callbacks, null);
                                                            this.callbacks = null;
                                                        }
                                          // Mode 1 is the same default as the field initializer,
                                          // so a reused instance starts each login as a fresh one
                                          // would.
                                          this.credentialMode = 1;
                                          this.kerberosPrincipal = null;
                                          this.userName = null;
                                          this.kdcOptions = null;
                                          this.cacheUrl = null;
                                          this.keyTabPath = null;
                                          this.useDefaultKeytab = false;
                                          this.useDefaultCcache = false;
                                          this.canPrompt = true;
                                          this.cacheStream = null;
                                      }

                                  /**
                                   * Returns true when the selected mode has no source configured,
                                   * and readOptions stores the result as canPrompt. Mode 1 looks
                                   * only at the cache settings, while modes 2 and 0 look only at
                                   * the keytab settings. Any other mode raises message id 14.
                                   */
                                  private boolean hasUsableCredentials()
                                  throws LoginException
                                {
                                          switch (this.credentialMode)
                                          {
                                            case 1:
                                                      return (this.cacheUrl == null) && (!this.useDefaultCcache);

                                            case 2:
                                                      return (this.keyTabPath == null) && (!this.useDefaultKeytab);

                                            case 0:
                                                      return (this.keyTabPath == null) && (!this.useDefaultKeytab);
                                          }

                                          I18NException.throwLoginException(stringTable[14], new Integer[] { new Integer(this.credentialMode) });

                                          return false;
                                      }

                                  /**
                                   * Enforces the option rules in a fixed order and stops at the
                                   * first broken one. After every check passes, it opens the cache
                                   * URL so that a bad location fails during login setup rather
                                   * than during the cache read.
                                   */
                                  private void validateOptionCombination()
                                  throws LoginException
                                {
                                          // Outside combined mode, configuring both a cache and a
                                          // keytab fails first with message id 73. The checks that
                                          // follow catch a single wrong-side setting for modes 1
                                          // and 2.
                                          if ((this.credentialMode != 0) && (
                                                            (this.cacheUrl != null) || 
                                                            (this.useDefaultCcache)) && (
                                                            (this.keyTabPath != null) || 
                                                            (this.useDefaultKeytab)))
                                            I18NException.throwLoginException(stringTable[73]);

                                          if (this.credentialMode == 1) {
                                                            if ((this.keyTabPath != null) || (this.useDefaultKeytab)) {
                                                                                I18NException.throwLoginException(stringTable[80]);
                                                                            }

                                                        }
                                          else if (this.credentialMode == 2) {
                                                            if ((this.cacheUrl != null) || (this.useDefaultCcache)) {
                                                                                I18NException.throwLoginException(stringTable[76]);
                                                                            }

                                                        }

                                          if ((this.cacheUrl != null) && (this.useDefaultCcache)) {
                                                            I18NException.throwLoginException(stringTable[75]);
                                                        }

                                          // Renewal needs credentials from a cache, so renewTgt
                                          // without a cache URL or the default cache is rejected.
                                          if ((this.cacheUrl == null) && (this.renewTgt) && 
                                                            (!this.useDefaultCcache))
                                            I18NException.throwLoginException(stringTable[77]);

                                          if ((this.keyTabPath != null) && (this.useDefaultKeytab))
                                            I18NException.throwLoginException(stringTable[71]);

                                          // Requesting forwardable, proxiable or renewable tickets
                                          // only matters when a new TGT is requested. Such
                                          // requests are rejected together with a cache source,
                                          // and in keytab-only mode, where the message includes
                                          // the localized mode description.
                                          if ((this.forwardable) || (this.proxiable) || (this.renewable))
                                            {
                                                            if ((this.cacheUrl != null) || (this.useDefaultCcache)) {
                                                                                I18NException.throwLoginException(stringTable[74]);
                                                                            }

                                                            if (this.credentialMode == 2) {
                                                                                I18NException.throwLoginException(stringTable[79], new String[] { getModeDescription(this.credentialMode) });
                                                                            }

                                                        }

                                          // useFirstPass depends on the shared password, so any
                                          // cache or keytab setting alongside it is rejected.
                                          if ((this.useFirstPass) && 
                                                            ((this.cacheUrl != null) || (this.keyTabPath != null) || (this.useDefaultCcache) || (this.useDefaultKeytab)))
                                            I18NException.throwLoginException(stringTable[78]);

                                          if (this.cacheUrl != null)
                                          {
                                                            try {
                                                                                // The text is parsed as a java.net.URL. A bare path
                                                                                // such as /tmp/cc has no protocol and fails with
                                                                                // message id 72, while something like file:/tmp/cc
                                                                                // opens a stream, and an I/O error on opening fails
                                                                                // with message id 70.
                                                                                this.cacheStream = new URL(this.cacheUrl).openStream();
                                                                        } catch (MalformedURLException mlfurle) {
                                                                                I18NException.throwLoginException(stringTable[72], new String[] { this.cacheUrl, mlfurle.toString() });
                                                                            } catch (IOException ioe) {
                                                                                I18NException.throwLoginException(stringTable[70], new String[] { this.cacheUrl, ioe.toString() });
                                                                            }

                                                        }
                                      }

                                  /**
                                   * Requests a new TGT with the password. It prompts as needed,
                                   * derives the target from the client's realm, runs an AS
                                   * exchange through KrbAsReqBuilder with the configured KDC
                                   * options, and returns the resulting credentials. Every failure
                                   * is thrown as a FailedLoginException with message id 8.
                                   */
                                  private Credentials requestTgtWithPassword()
                                  throws LoginException, FailedLoginException
                                {
                                          promptCredentials();

                                          Credentials creds = null;
                                          try
                                          {
                                                            this.debug.out(5, stringTable[10] + this.principal);

                                                            // A principal without a realm cannot name a target
                                                            // service, so the request is refused before any
                                                            // network call.
                                                            String realm = this.principal.getRealmString();
                                                            if (realm == null) {
                                                                                throw new LoginException(stringTable[17] + this.principal);
                                                                            }

                                                            // The target is a fixed prefix from the table joined
                                                            // with the client's realm; passed to setTarget, it
                                                            // makes the requested ticket's server live in the
                                                            // client's own realm.
                                                            PrincipalName tgsPN = new PrincipalName(stringTable[13] + realm);

                                                            if ((this.password == null) || (this.password.equals(""))) {
                                                                                I18NException.throwFailedLoginException(stringTable[16]);
                                                                            }

                                                            new StringBuffer().append(this.password);

                                                            this.debug.out(5, stringTable[15] + this.principal);
                                                            KrbAsReqBuilder builder = new KrbAsReqBuilder(this.principal, this.password);

                                                            builder.setOptions(this.kdcOptions);
                                                            builder.setTarget(tgsPN);

                                                            // action() performs the exchange, and the builder is
                                                            // destroyed only after the credentials have been
                                                            // taken from it.
                                                            creds = builder.action().getCreds();
                                                            builder.destroy();
                                                        } catch (KrbException ke) {
                                                            if (this.debug.on(5)) ke.printStackTrace();
                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { ke.toString() });
                                                        } catch (Exception e) {
                                                            if (this.debug.on(5)) e.printStackTrace();
                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { e.toString() });
                                                        }

                                          this.debug.out(5, stringTable[9]);

                                          return creds;
                                      }

                                  /**
                                   * Requests a TGT for the principal, using either the password or
                                   * the loaded keytab, after checking that the given keytab or
                                   * password credentials carry a realm and at least one key.
                                   * Combined mode uses it when no cache supplied a TGT.
                                   */
                                  private Credentials getCredentialsForServiceKeys(Credentials keyTabCredentials)
                                  throws LoginException, FailedLoginException
                                {
                                          Credentials creds = null;
                                          KrbException knownReason = null;

                                          try {
                                                            PrincipalName clPN = keyTabCredentials.getClient();
                                                            String realm = clPN.getRealmString();
                                                            if (realm == null) {
                                                                                // A client name without a realm fails with message
                                                                                // id 12, which names the client.
                                                                                I18NException.throwFailedLoginException(stringTable[12], new String[] { clPN.toString() });
                                                                            }

                                                            PrincipalName tgsPN = new PrincipalName(stringTable[13] + realm);

                                                            tgsPN.setRealm(realm);

                                                            this.debug.out(5, stringTable[10] + clPN);

                                                            EncryptionKey[] keys = keyTabCredentials.getServiceKeys();
                                                            // Credentials without keys fail with message id 11
                                                            // before any request is built.
                                                            if ((keys == null) || (keys.length == 0)) {
                                                                                I18NException.throwFailedLoginException(stringTable[11]);
                                                                            }
                                                            Vector<Integer> eTypes = null;

                                                            eTypes = new Vector(keys.length);
                                                            for (int i = 0; i < keys.length; i++) {
                                                                                Integer encVal = new Integer(keys[i].getEType());
                                                                                if (eTypes.indexOf(encVal) == -1) {
                                                                                                    eTypes.add(encVal);
                                                                                                }
                                                                            }

                                                            Integer[] eTypesObj = eTypes.toArray(new Integer[0]);

                                                            int[] eTypeInt = new int[eTypesObj.length];

                                                            for (int i = 0; i < eTypeInt.length; i++) {
                                                                                eTypeInt[i] = eTypesObj[i].intValue();
                                                                            }

                                                            KrbAsReqBuilder builder = null;

                                                            // A password, when present, takes precedence over
                                                            // the keytab for the AS request.
                                                            if (null != this.password) {
                                                                                builder = new KrbAsReqBuilder(this.principal, this.password);

                                                                            }
                                                            else {
                                                                                builder = new KrbAsReqBuilder(this.principal, this.keyTab);

                                                                            }

                                                            builder.setOptions(this.kdcOptions);
                                                            builder.setTarget(tgsPN);
                                                            creds = builder.action().getCreds();

                                                            builder.destroy();

                                                            // An empty reply from the exchange is reported as a
                                                            // failure rather than returned as null.
                                                            if (creds == null) {
                                                                                if (knownReason != null) {
                                                                                                    throw knownReason;
                                                                                                }
                                                                                I18NException.throwFailedLoginException(stringTable[8]);
                                                                            }

                                                            this.debug.out(5, stringTable[9]);

                                                            return creds;
                                                        } catch (FailedLoginException fle) {
                                                            throw fle;
                                                        }
                                                        catch (KrbException ke) {

                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { ke.toString() });
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { e.toString() });
                                                        }

                                          return null;
                                      }

                                  /**
                                   * Looks for an existing TGT in the configured cache, then in the
                                   * native default credentials, and returns null when none
                                   * matches. When a client name is known, only credentials for
                                   * that exact principal are kept. Expired credentials are renewed
                                   * when renewTgt is set and dropped otherwise. Kerberos and other
                                   * errors become a FailedLoginException with message id 8.
                                   */
                                  private Credentials getCredentialsFromCache()
                                  throws FailedLoginException, LoginException
                                {
                                          this.debug.out(5, stringTable[62] + this.userName);

                                          // May prompt for a name first. No password is asked for
                                          // here, because promptCredentials skips the password
                                          // whenever a cache is configured.
                                          promptCredentials();
                                          try
                                          {
                                                            PrincipalName clPN = null;
                                                            if ((this.userName != null) && (!"".equals(this.userName.trim()))) {
                                                                                clPN = new PrincipalName(this.userName);
                                                                            }
                                                            Credentials credentials = null;

                                                            if ((this.useDefaultCcache) || (this.cacheUrl != null))
                                                              {
                                                                                if (this.useDefaultCcache) {
                                                                                                        // For the default cache, an environment variable can
                                                                                                        // name the cache. When its first five characters
                                                                                                        // match the prefix in table entry 57, ignoring case,
                                                                                                        // the text after the prefix becomes the cache name;
                                                                                                        // otherwise the name stays null and the library
                                                                                                        // chooses its default.
                                                                                                        String fp = stringTable[57];
                                                                                                        String ccName = System.getenv(stringTable[58]);
                                                                                                        String ts = null;
                                                                                                        if (ccName != null) {
                                                                                                                                                if ((ccName.length() >= 5) && (ccName.substring(0, 5).equalsIgnoreCase(fp))) {
                                                                                                                                                                                                                ts = ccName.substring(stringTable[57].length());
                                                                                                                                                                                                                this.debug.out(5, stringTable[64] + ts + stringTable[63]);
                                                                                                                                                                                                            }

                                                                                                                                            }

                                                                                                        credentials = Credentials.acquireTGTFromCache(clPN, ts);
                                                                                                    }
                                                                                        else if (this.cacheUrl != null) {
                                                                                                        // The stream opened by validateOptionCombination is
                                                                                                        // read here. Read or parse errors are only logged,
                                                                                                        // leaving credentials null so the native fallback
                                                                                                        // below still runs.
                                                                                                        try {
                                                                                                                                                credentials = Credentials.acquireTGTFromCache(clPN, this.cacheStream);
                                                                                                                                            } catch (IOException ie) {
                                                                                                                                                this.debug.out(5, stringTable[67] + this.cacheStream.toString());
                                                                                                                                            } catch (Exception kte) {
                                                                                                                                                this.debug.out(5, stringTable[67] + this.cacheStream.toString());
                                                                                                                                            }
                                                                                                            }

                                                                                // Native default credentials are tried when the
                                                                                // chosen cache yields nothing. They are discarded if
                                                                                // their client differs from the requested principal,
                                                                                // so a different user's ticket is never returned.
                                                                                if (credentials == null) {
                                                                                                        this.debug.out(5, stringTable[60]);
                                                                                                        credentials = Credentials.getDefaultNativeCreds();

                                                                                                        if (credentials != null) {
                                                                                                                                                PrincipalName cacheClient = credentials.getClient();

                                                                                                                                                if ((clPN != null) && (!cacheClient.equals(clPN))) {
                                                                                                                                                                                        credentials = null;
                                                                                                                                                                                        this.debug.out(5, stringTable[59] + cacheClient + stringTable[65] + clPN + stringTable[56]);
                                                                                                                                                                                    }

                                                                                                            }

                                                                                    }

                                                            }

                                                            // Credentials whose end time has passed are renewed
                                                            // when renewTgt is set; renewCredentials returns
                                                            // null when renewal is impossible. Without renewTgt
                                                            // they are discarded.
                                                            if ((credentials != null) && (!isNotExpired(credentials))) {
                                                                                if (this.renewTgt) {
                                                                                                        credentials = renewCredentials(credentials);
                                                                                                    }
                                                                                        else
                                                                                          {
                                                                                                        credentials = null;
                                                                                                        if (this.debug.on(5)) this.debug.out(5, stringTable[61]);

                                                                                                    }

                                                                            }

                                                            if (this.debug.on(5)) {
                                                                                if (credentials == null)
                                                                                {
                                                                                                        if (this.userName != null)
                                                                                                          this.debug.out(5, stringTable[66] + this.userName);
                                                                                                        else this.debug.out(5, stringTable[69]);
                                                                                                    }
                                                                                        else this.debug.out(5, stringTable[68]);
                                                                            }

                                                            return credentials;
                                                        } catch (KrbException ke) {
                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { ke.toString() });
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { e.toString() });
                                                        }

                                          return null;
                                      }

                                  /**
                                   * Loads keys for the user from the configured or default keytab.
                                   * It returns null at once when canPrompt is true, since no
                                   * keytab is configured then. For type 2 it only checks that the
                                   * keytab holds keys for the user and returns null. For other
                                   * types it wraps the converted keys in a Credentials object.
                                   */
                                  private Credentials getKeyTabCredentials(int credentialType, boolean canPrompt)
                                  throws LoginException
                                {
                                          if (canPrompt) {
                                                            return null;
                                                        }
                                          // Keytab lookup needs a user name, and promptCredentials
                                          // is not called here to supply one.
                                          if ((this.userName == null) || ("".equals(this.userName.trim()))) {
                                                            I18NException.throwFailedLoginException(stringTable[45]);
                                                        }

                                          this.debug.out(5, stringTable[48] + this.userName);
                                          int nameType = 1;

                                          try
                                          {
                                                            this.principal = new PrincipalName(this.userName, nameType);
                                                        }
                                          catch (RealmException re)
                                          {
                                                            I18NException.throwLoginException(stringTable[46]);
                                                        }

                                          // An existing principal, for example from
                                          // promptCredentials, is kept; otherwise one is built
                                          // with the same name type as the PrincipalName above.
                                          if (this.kerberosPrincipal == null) {
                                                            this.kerberosPrincipal = new KerberosPrincipal(this.userName, nameType);
                                                        }

                                          try
                                          {
                                                            Credentials creds = null;

                                                            // An explicit path takes precedence over the default
                                                            // keytab. With neither, this.keyTab keeps whatever
                                                            // it already held.
                                                            if ((this.keyTabPath != null) && (!"".equals(this.keyTabPath)))
                                                                                this.keyTab = KeyTab.getInstance(new File(this.keyTabPath));
                                                            else if (this.useDefaultKeytab)
                                                                                    this.keyTab = KeyTab.getInstance();
                                                            if (this.keyTab != null) {
                                                                                if (credentialType == 2) {
                                                                                                        // Type 2 checks only that keys exist for the
                                                                                                        // principal and does not set creds. A missing key
                                                                                                        // raises a failure that the catch at the end of the
                                                                                                        // method rewraps.
                                                                                                        KerberosKey[] keys = this.keyTab.getKeys(this.kerberosPrincipal);

                                                                                                        if ((keys == null) || (keys.length == 0)) {
                                                                                                                                                this.debug.out(5, stringTable[50] + this.userName);
                                                                                                                                                I18NException.throwFailedLoginException(stringTable[47], new String[] { this.userName });
                                                                                                                                            }
                                                                                                    }
                                                                                        else {
                                                                                                        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.principal);
                                                                                                        // When no keys match, this.keyTab is set back to
                                                                                                        // null, and a message naming the principal and the
                                                                                                        // keytab path, or entry 54 when there is no path, is
                                                                                                        // printed under debug.
                                                                                                        if ((keys == null) || (keys.length == 0))
                                                                                                          {
                                                                                                                                                this.keyTab = null;
                                                                                                                                                if (this.debug.on(5)) System.out.println(stringTable[49] + this.principal + stringTable[53] + (this.keyTabPath == null ? stringTable[54] : this.keyTabPath));
                                                                                                                                            }
                                                                                                        // attemptAuthentication reads these keys back
                                                                                                        // through getServiceKeys when building the TGT
                                                                                                        // request or the KerberosKey array.
                                                                                                        creds = new Credentials(this.principal, keys);
                                                                                                    }
                                                                            }

                                                            if (this.debug.on(5)) {
                                                                                if (creds != null)
                                                                                {
                                                                                                        this.debug.out(5, stringTable[52]);
                                                                                                    }
                                                                                        else if (this.userName != null)
                                                                                          this.debug.out(5, stringTable[50] + this.userName);
                                                                                        else this.debug.out(5, stringTable[51]);
                                                                            }

                                                            return creds;
                                                        } catch (Exception e) {
                                                            // Every exception in the block, including the
                                                            // missing-key failure raised above, is printed and
                                                            // replaced by a FailedLoginException with message id
                                                            // 8 and the original text.
                                                            e.printStackTrace();
                                                            I18NException.throwFailedLoginException(stringTable[8], new String[] { e.toString() });
                                                        }

                                          return null;
                                      }

                                  /**
                                   * Derives encryption keys from the password and principal salt
                                   * instead of reading a keytab. It prompts first when needed and
                                   * returns Credentials holding one key per configured encryption
                                   * type. Errors become a LoginException with message id 2.
                                   */
                                  private Credentials buildCredentialsFromPassword()
                                  throws LoginException
                                {
                                          promptCredentials();

                                          this.debug.out(5, stringTable[3] + this.principal);

                                          Credentials creds = null;
                                          try {
                                                            // The configured default encryption types decide how
                                                            // many keys are made. For example, three configured
                                                            // types give three keys, all built from the same
                                                            // password and salt.
                                                            int[] supportedEtypes = Config.getInstance().defaultEtype(stringTable[1]);

                                                            // With no configured types, one key is built with
                                                            // the EncryptionKey constructor that takes no type.
                                                            if ((supportedEtypes == null) || (supportedEtypes.length == 0)) {
                                                                                // String.valueOf turns the char array into a new
                                                                                // String holding the password, separate from the
                                                                                // array that clearPassword zeroes.
                                                                                EncryptionKey ek = new EncryptionKey(String.valueOf(this.password), this.principal.getSalt());

                                                                                creds = new Credentials(this.principal, ek);
                                                                            }
                                                            else {
                                                                                EncryptionKey[] keys = new EncryptionKey[supportedEtypes.length];
                                                                                for (int i = 0; i < keys.length; i++) {
                                                                                                        keys[i] = new EncryptionKey(String.valueOf(this.password), this.principal.getSalt(), supportedEtypes[i]);
                                                                                                    }

                                                                                creds = new Credentials(this.principal, keys);
                                                                            }
                                                        } catch (Exception e) {
                                                            I18NException.throwLoginException(stringTable[2], new String[] { e.toString() });
                                                        }
                                          return creds;
                                      }

                                  /**
                                   * Renews credentials from the cache and returns the renewed
                                   * credentials, or null. Non-renewable credentials, and a
                                   * renew-till time earlier than now, are refused. Every failure,
                                   * including a missing renew-till date, is caught here and ends
                                   * in null with a debug message.
                                   */
                                  private Credentials renewCredentials(Credentials cachedCreds)
                                {
                                          Credentials result = null;
                                          try {
                                                                if (!cachedCreds.isRenewable()) {
                                                                                    I18NException.throwFailedLoginException(stringTable[83]);
                                                                                }
                                                                // The check uses the current time in milliseconds.
                                                                // For a renew-till time T, a call at T+1 ms is
                                                                // refused, while a call at exactly T goes on to
                                                                // renew.
                                                                if (System.currentTimeMillis() > cachedCreds.getRenewTill().getTime())
                                                                  {
                                                                                    I18NException.throwFailedLoginException(stringTable[83]);
                                                                                }
                                                                result = cachedCreds.renew();
                                                                if (this.debug.on(5)) this.debug.out(5, stringTable[84]); 
                                                            }
                                          catch (Exception e)
                                                            {
                                                                result = null;
                                                                if (this.debug.on(5)) this.debug.out(5, stringTable[82] + e.getMessage());
                                                            }
                                          return result;
                                      }

                                  /**
                                   * Credentials without an end time count as valid. The comparison
                                   * includes the boundary, so a check made at exactly the end time
                                   * still passes.
                                   */
                                  private boolean isNotExpired(Credentials c)
                                {
                                          Date expires = c.getEndTime();
                                          if (expires != null)
                                          {
                                                            return System.currentTimeMillis() <= expires.getTime();
                                                        }

                                          return true;
                                      }

                                  /**
                                   * Fills in the user name, principal and password through the
                                   * callback handler. It does nothing when canPrompt is false, and
                                   * throws when something is missing and no handler exists. The
                                   * password is asked for only when none is held and no cache is
                                   * configured. The callback's own copy is cleared in finally,
                                   * whether the prompt succeeded or failed.
                                   */
                                  private void promptCredentials()
                                  throws LoginException
                                {
                                          // Both flags are taken before any prompt, so a name
                                          // obtained in this call does not change whether the
                                          // failure message below treats the name as missing.
                                          boolean promptName = this.userName == null;
                                          boolean promptPassword = this.password == null;

                                          if (!this.canPrompt) {
                                                            this.debug.out(5, stringTable[101]);
                                                            return;
                                                        }
                                          if ((promptName || promptPassword) && (this.callbackHandler == null)) {
                                                            throw new LoginException(stringTable[103] + (this.userName == null ? stringTable[99] : " ") + stringTable[100]);
                                                        }

                                          PasswordCallback pwcb = null;
                                          Callback[] callbacks = new Callback[1];

                                          // The informational message is optional, and handler
                                          // errors are only logged, so an unsupported
                                          // TextOutputCallback does not stop the login.
                                          if (this.displayInfo) {
                                                            try {
                                                                                callbacks[0] = new TextOutputCallback(0, stringTable[102]);
                                                                                this.callbackHandler.handle(callbacks);
                                                                            } catch (Exception ee) {
                                                                                this.debug.out(5, stringTable[95] + ee);
                                                                            }
                                                        }
                                          try
                                          {
                                                            if (promptName) {
                                                                                PropertyResource res = PropertyResource.getGeneralInstance();

                                                                                String prompt = res.getString(stringTable[97]);

                                                                                NameCallback ncb = new NameCallback(prompt);

                                                                                callbacks[0] = ncb;
                                                                                this.callbackHandler.handle(callbacks);
                                                                                this.userName = ncb.getName();
                                                                            }

                                                            int nameType;
                                                            // Name type 3 is used by default and name type 1 in
                                                            // cache-only mode. The PrincipalName and
                                                            // KerberosPrincipal are both rebuilt from the
                                                            // current user name on each call.
                                                            if (this.userName != null) {
                                                                                nameType = 3;
                                                                                if (this.credentialMode == 1)
                                                                                    nameType = 1;
                                                                                this.principal = new PrincipalName(this.userName, nameType);
                                                                                this.kerberosPrincipal = new KerberosPrincipal(this.userName, nameType);
                                                                            }
                                                                                else {
                                                                                // A handler that leaves the name null fails the
                                                                                // login with message id 98.
                                                                                I18NException.throwLoginException(stringTable[98]);
                                                                            }

                                                            if (this.principal == null) {
                                                                                I18NException.throwLoginException(stringTable[46]);
                                                                            }

                                                            if ((this.password == null) &&
                                                                                (this.cacheUrl == null) && (!this.useDefaultCcache))
                                                              {

                                                                                String newPrompt;
                                                                                String princStr = this.principal.toString();
                                                                                // The prompt id depends on the principal's length. A
                                                                                // 41-character name uses entry 104, while a
                                                                                // 40-character one uses entry 96, and both formats
                                                                                // receive the principal text.
                                                                                if (princStr.length() > 40) {
                                                                                                        newPrompt = stringTable[104];
                                                                                                    }
                                                                                        else {
                                                                                                        newPrompt = stringTable[96];
                                                                                                    }
                                                                                PropertyResource res = PropertyResource.getGeneralInstance();

                                                                                String prompt = res.getFormattedString(newPrompt, new String[] { princStr.toString() });

                                                                                boolean noEcho = false;
                                                                                // The second argument false creates the callback
                                                                                // with echo off, so a text-based handler hides the
                                                                                // typed password.
                                                                                pwcb = new PasswordCallback(prompt, noEcho);

                                                                                callbacks[0] = pwcb;
                                                                                this.callbackHandler.handle(callbacks);

                                                                                char[] tmpPassword = pwcb != null ? pwcb.getPassword() : null;

                                                                                // An empty reply leaves password null, which
                                                                                // requestTgtWithPassword later reports as a missing
                                                                                // password. A non-empty reply is copied into a new
                                                                                // array owned by this module.
                                                                                if ((tmpPassword != null) && (tmpPassword.length > 0)) {
                                                                                                        this.password = new char[tmpPassword.length];
                                                                                                        System.arraycopy(tmpPassword, 0, this.password, 0, tmpPassword.length);
                                                                                                    }
                                                                            }
                                                        }
                                          catch (LoginException le) {
                                                            if (this.debug.on(5)) {
                                                                                }
                                                            throw le;
                                                        } catch (Exception e) {
                                                            if (this.debug.on(5)) {
                                                                                }
                                                            // Handler failures other than LoginException are
                                                            // wrapped, using their toString text.
                                                            throw new LoginException(e.toString());
                                                        }
                                          finally {

                                                            if (pwcb != null)
                                                                                pwcb.clearPassword();
                                                        }
                                      }

                                  /**
                                   * Returns the localized description of a mode for user-facing
                                   * errors. An unknown mode gets a formatted text that includes
                                   * its number.
                                   */
                                  private String getModeDescription(int credentialMode)
                                {
                                          String mode = null;
                                          PropertyResource res = PropertyResource.getGeneralInstance();
                                          switch (credentialMode)
                                          {
                                            case 1:
                                                      mode = res.getString(stringTable[91]);
                                                      break;

                                            case 2:
                                                      mode = res.getString(stringTable[93]);
                                                      break;

                                            case 0:
                                                      mode = res.getString(stringTable[92]);
                                                      break;

                                            default:
                                                      mode = res.getFormattedString(stringTable[94], new Integer[] { new Integer(credentialMode) });
                                          }

                                          return mode;
                                      }

                                  /**
                                   * Returns the short debug name of a mode; an unknown mode gets
                                   * the prefix in table entry 106 followed by its number.
                                   */
                                  private String getModeName(int credentialMode)
                                {
                                          String name = null;
                                          switch (credentialMode)
                                          {
                                          case 1:
                                           name = stringTable[107]; break;
                                            case 2:
                                                      name = stringTable[105]; break;
                                            case 0:
                                                      name = stringTable[108]; break;
                                          default:
                                            name = stringTable[106] +credentialMode;

                                          }return name;
                                        }

                                  /**
                                   * Destroys the ticket and every service key, then forgets them
                                   * along with the principal. Any failure while destroying throws
                                   * a LoginException with message id 0 and skips the resets, so
                                   * the fields still hold their objects.
                                   */
                                  private void destroyTicketAndKeys()
                                  throws LoginException
                                {
                                          try
                                          {
                                                            if (this.ticket != null) {
                                                                                this.ticket.destroy();
                                                                            }

                                                            if (this.serviceKeys != null) {
                                                                                for (int i = 0; i < this.serviceKeys.length; i++) {
                                                                                                        this.serviceKeys[i].destroy();
                                                                                                    }
                                                                            }
                                                        }
                                          catch (Exception e) {
                                                            throw new LoginException(stringTable[0]);
                                                        }

                                          this.ticket = null;
                                          this.serviceKeys = null;
                                          this.kerberosPrincipal = null;
                                      }

                                  /**
                                   * These six package-level static accessors return the live
                                   * objects held in private fields, not copies, so code in the
                                   * same package can read module state without public methods.
                                   */
                                  static KerberosPrincipal getPrincipal(Krb5LoginModule lm) {
                                          return lm.kerberosPrincipal;
                                      }

                                  static Subject getSubject(Krb5LoginModule lm) {
                                          return lm.subject;
                                      }

                                  static Debug getDebug(Krb5LoginModule lm) {
                                          return lm.debug;
                                      }

                                  static KerberosTicket getTicket(Krb5LoginModule lm) {
                                          return lm.ticket;
                                      }

                                  static KeyTab getKeyTab(Krb5LoginModule lm) {
                                          return lm.keyTab;
                                      }

                                  static KerberosKey[] getServiceKeys(Krb5LoginModule lm) {
                                          return lm.serviceKeys;
                                      }
                                }
