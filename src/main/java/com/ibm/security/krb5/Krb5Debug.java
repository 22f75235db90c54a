/*
 * Prints debugging text, hex dumps and exceptions to standard output, but only for the categories
 * that are switched on. All instances share one static bit set of enabled categories. The static
 * initializer fills that set once by parsing a configuration value obtained under a privileged
 * action. Each instance adds only an identity prefix and a hex encoder. The set and unset methods
 * change the shared bits under the class lock and then rebuild the cached description that
 * toString returns, and any failure while printing replaces the bits with an empty set, which
 * turns output off for every instance.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
  An Krb5Debug object will conditionally perform an common debugging output.
<br>
**/

public class Krb5Debug
{
    /**
     * Raw configuration text read during class initialization; when it is null, parseConfig sets
     * only the OFF bit.
     */
    private static String configValue;

    /**
     * Cached summary of the enabled flags, rebuilt by refreshDescription after every change so
     * toString does no work.
     */
    private static String description;

    /**
     * Used only by the byte-array out method to turn data into hex dump text.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Never null after construction, because a null name becomes the empty string; it is printed
     * right after the category prefix.
     */
    private String identity;

    /**
     * Shared by all instances and indexed by the flag constants 1 to 13, so bit 0 is never set;
     * turning everything off replaces the set with a new one instead of clearing it.
     */
    private static BitSet enabledFlags;
    /**
     * Indexed directly by flag value, so it needs an entry for every index up to LAST.
     */
    private static final String[] prefixes;
    /**
     * Printed just before parseConfig ends the process for certain tokens.
     */
    private static String exitMessage;

    /**
     * Each constant serves as a bit index into enabledFlags and as an index into prefixes; ALL
     * switches on every category inside on(int), and OFF only resets the flags.
     */
    public static final int ALL        = 1;
    public static final int OFF        = 2;
    public static final int CCACHE     = 3;
    public static final int AS         = 4;
    public static final int CONFIG     = 5;
    public static final int EXCEPTION  = 6;
    public static final int CRYPTO     = 7;
    public static final int KTAB       = 8;
    public static final int KDC        = 9; 
    public static final int RCACHE     = 10;
    public static final int TGS        = 11;
    public static final int TOOL       = 12; 
    public static final int UTIL       = 13; 
    public static final int LAST       = UTIL;

    /**
     * LAST plus one gives 14 slots, so index 13 fits in the bit set and in prefixes.
     */
    private static final int FLAG_COUNT = LAST + 1;

    public Krb5Debug() {
	this(null);
    }

    public Krb5Debug(String name) {

	if (name != null) 
	    identity = name;
	else
	    identity = "";
	return;
    }

    /**
      @param kflag, Krb5Debug flags
      @param message, print string
      The string is printed only if the given flag is on.
	 ALL and OFF produce no output.

      @see Krb5Debug
      */
    public void out(int kflag, String message) {

	// The thread name is added unless the identity already contains it; for example, identity
	// "worker-1" on thread "worker-1" prints the name only once.
	String threadName = Thread.currentThread().getName();

	// ALL and OFF are not output flags
	if (kflag == ALL || kflag == OFF) 
	    return;

	// Formatting failures land in the catch; for example, kflag 14 with ALL on passes on(kflag)
	// but overruns prefixes, and a negative kflag makes BitSet.get throw.
	try {
	    
	    if (on(kflag)) {
		String out = null;
		
		if (identity != null) 
		    out = prefixes[kflag] + identity + " " + 
			  ((identity.indexOf(threadName) >= 0) ? "" : threadName)
			  + " " + message;
		else 
		    out = prefixes[kflag] + " " + 
			  ((identity.indexOf(threadName) >= 0) ? "" : threadName)
			  + " " + message;

		// Flushing after each line keeps debug output in order with other writes to standard
		// output.
		System.out.println(out);
		System.out.flush();
	    }
	}
	catch (Exception exc) {
	    System.out.println(strings[0] + exc.toString());
	    // After any failure, all debugging is turned off for every instance, so a bad call cannot
	    // keep failing on each message.
	    enabledFlags = new BitSet(FLAG_COUNT);
	    refreshDescription();
	}

	return;
    }

    /**
      Prints Hex dump of binary data
      */
    public void out(int kflag, byte[] data) {

	String threadName = Thread.currentThread().getName();

	// ALL and OFF are not output flags
	if (kflag == ALL || kflag == OFF)
	    return;

	try {

	    if (on(kflag)) {
		String out = null;

		// without data only the prefix is printed, otherwise a hex dump
		if (data == null) {
		    if (identity != null)
			out = prefixes[kflag] + identity + strings[2];
		    else
			out = prefixes[kflag] + strings[2];
		}
		else {
		    // The encoder returns the whole buffer as multi-line hex dump text, which is appended
		    // after the prefix and thread name.
		    String s = hexEncoder.encodeBuffer(data);

		    if (identity != null)
			out = prefixes[kflag] + identity + " " + 
				((identity.indexOf(threadName) >= 0) ? "" : threadName)
				+ " " + s;
		    else
			out = prefixes[kflag] + " " +
				((identity.indexOf(threadName) >= 0) ? "" : threadName)
				+ " " + s;
		}
		
		System.out.println(out);
		System.out.flush();
	    }
	}
	catch (Throwable exc) {
	    // Catches Throwable, so errors are caught too, and unlike the String overload it prints
	    // nothing before turning debugging off.
	    enabledFlags = new BitSet(FLAG_COUNT);
	    refreshDescription();
	}
    }

    void logBytes(int kflag, byte[] b, String fName) {
	out(kflag, b);
	return;
    }

    /**
      @return true, if at least one flag is turned on;
      false otherwise. 

      @see Krb5Debug
      */
    public static boolean on() {

	// Checks every category bit, including ALL, but not OFF, so a state that has only the OFF bit
	// reports false.
	if (enabledFlags.get(ALL) ||
	    enabledFlags.get(KDC) ||
	    enabledFlags.get(CCACHE) ||
	    enabledFlags.get(CONFIG) ||
	    enabledFlags.get(EXCEPTION) ||
	    enabledFlags.get(CRYPTO) ||
	    enabledFlags.get(AS) ||
	    enabledFlags.get(TGS) ||
	    enabledFlags.get(KTAB) ||
	    enabledFlags.get(RCACHE) ||
	    enabledFlags.get(UTIL) ||
	    enabledFlags.get(TOOL))
	    return true;
	else
	    return false;
    }

    /**
      @param kflag, Krb5Debug flags
      @return true, if flag is turned on;
      false otherwise. 

      @see Krb5Debug
      */
    public static boolean on(int kflag) {

	// ALL works as a wildcard, so setting it makes every category print.
	if (enabledFlags.get(kflag) || enabledFlags.get(ALL))
	    return true;
	else
	    return false;
    }

    /**
      set/enable a debugging flag
      */
    public void set(int flag) {

      // Uses the same lock as the static synchronized refreshDescription, so a flag change and the
      // description rebuild happen together with respect to other set and unset calls.
      synchronized (Krb5Debug.class) {
        // Setting OFF throws away every enabled category rather than recording an OFF bit.
        if (flag == OFF) {
            enabledFlags = new BitSet(FLAG_COUNT);
        }
	
        else if (isFlagValid(flag)) 
            enabledFlags.set(flag);

        // Runs even when the flag was out of range and nothing changed, which rebuilds the same
        // text.
        refreshDescription();
      }
	return;
    }
    
    /**
      Check to see if the flag is a valid Krb5Debug flag.
      */
    private boolean isFlagValid(int flag) {
	// Accepts 1 to 13, which includes OFF; the callers handle OFF before they call this check.
	return flag >= ALL && flag <= LAST;
    }

    /**
      unset/disable a debugging flag
      */
    public void unset(int flag) {
	
        // unsetting OFF has no effect
	if (flag == OFF) {
	    return;
	}

      synchronized (Krb5Debug.class) {
	// Unsetting ALL clears every category, not only the ALL bit.
	if (flag == ALL) {
	    enabledFlags = new BitSet(FLAG_COUNT);
	}
	
        else if (isFlagValid(flag))
	    enabledFlags.clear(flag);

        refreshDescription();
      }
	return;
    }

    public String toString() {
	return description;
    }

  /**
   * Builds the description in one of three forms: a fixed text when ALL is on, a fixed text when
   * on() finds nothing enabled, or otherwise the header followed by one fragment per enabled flag
   * in a fixed order.
   */
  private static synchronized void refreshDescription() {
      String header = strings[31];

      if (enabledFlags.get(ALL)) {
          description = header + strings[28];
      
          return;
      }

      if (!on()) {
          description = header + strings[23];

          return;
      }

      StringBuffer afterParse = new StringBuffer(header);

      if (enabledFlags.get(KDC)) {
          afterParse.append(strings[27]);
      }

      if (enabledFlags.get(CONFIG)) {
          afterParse.append(strings[25]);
      }

      if (enabledFlags.get(EXCEPTION)) {
          afterParse.append(strings[36]);
      }

      if (enabledFlags.get(CCACHE)) {
          afterParse.append(strings[33]);
      }

      if (enabledFlags.get(AS)) {
          afterParse.append(strings[34]);
      }

      if (enabledFlags.get(TGS)) {
          afterParse.append(strings[35]);
      }

      if (enabledFlags.get(CRYPTO)) {
          afterParse.append(strings[30]);
      }

      if (enabledFlags.get(KTAB)) {
          afterParse.append(strings[29]);
      }

      if (enabledFlags.get(RCACHE)) {
          afterParse.append(strings[24]);
      }

      if (enabledFlags.get(UTIL)) {
          afterParse.append(strings[32]);
      }

      if (enabledFlags.get(TOOL)) {
          afterParse.append(strings[26]);
      }

      // If the text ends in a space, that space becomes a closing bracket, so a header plus
      // fragments ending in "X " becomes "X]".
      int lastPosition = afterParse.length() - 1;

      if (afterParse.charAt(lastPosition) == ' ') {
          afterParse.setCharAt(lastPosition, ']');
      }
      else {
          afterParse.append("");
      }

      description = afterParse.toString();

      return;
  }

    /**
      prints exception
      */
    public void out(int type, Exception exc) {

	// No exception passed in 
	if (exc == null)
	    return;

	try {
	    
	    // The EXCEPTION type prints whatever the flags say; any other type prints only when its
	    // flag or ALL is on.
	    if (type == EXCEPTION || on(type)) {
		System.out.println(exc.toString());
		System.out.flush();
	    }
	}
	catch (Exception exce) {
	    System.out.println(strings[1] + exce.toString()); 
	    enabledFlags = new BitSet(FLAG_COUNT);
	    refreshDescription();
	}

	return;
    }

    /** 
      prints exception that includes the callstack
      */
    public void exception(int type, Exception exc) {
	
	if (exc == null)
	    return;

	try {

	    // The prefix line goes to standard output, while printStackTrace writes the trace to
	    // standard error.
	    if (type == EXCEPTION || on(type)) {
		String out = null;

		if (identity != null)
		    out = prefixes[type] + identity;
		else 
		    out = prefixes[type];
		
		System.out.println(out);
		exc.printStackTrace();
		System.out.flush();
	    }
	}
	catch (Exception exce) {
	    System.out.println(strings[37] + exce.toString()); 
	    enabledFlags = new BitSet(FLAG_COUNT);
	    refreshDescription();
	}

	return;
    }

    /**
     * Splits configValue on the delimiter characters in strings[3] and compares each token without
     * regard to case. Two keywords stop the scan: one empties the flags and the other sets ALL, so
     * later tokens are ignored. Unknown tokens are skipped, and some tokens end the process.
     */
    private static void parseConfig() {
	
	if (configValue == null) {
	    enabledFlags.set(OFF);	
	    return;
	}

	StringTokenizer flags = new StringTokenizer(configValue, strings[3]);

        String flagString = null;

	while (flags.hasMoreTokens()) {
	    flagString = flags.nextToken();

	    if (flagString.equalsIgnoreCase(strings[4])) {
				// Because this leaves the set empty, the fallback after the loop then sets KDC.
				enabledFlags = new BitSet(FLAG_COUNT);
				break;
	    }

		else if (flagString.equalsIgnoreCase(strings[5])) {
				enabledFlags.set(ALL);
				break;
		}

		else if (flagString.equalsIgnoreCase(strings[11]))
				enabledFlags.set(KDC);
		else if (flagString.equalsIgnoreCase(strings[19]))
				enabledFlags.set(CCACHE);

		else if (flagString.equalsIgnoreCase(strings[13]))
				enabledFlags.set(AS); 

		else if (flagString.equalsIgnoreCase(strings[12]))
				enabledFlags.set(TGS); 

		else if (flagString.equalsIgnoreCase(strings[9]))
				enabledFlags.set(CRYPTO); 

		else if (flagString.equalsIgnoreCase(strings[22])  ||
			flagString.equalsIgnoreCase(strings[6]))
				enabledFlags.set(CONFIG); 

		else if (flagString.equalsIgnoreCase(strings[14]))
				enabledFlags.set(KTAB); 

		else if (flagString.equalsIgnoreCase(strings[7])  ||
			flagString.equalsIgnoreCase(strings[21]))
				enabledFlags.set(EXCEPTION); 

		else if (flagString.equalsIgnoreCase(strings[18]))
				enabledFlags.set(RCACHE); 

		else if (flagString.equalsIgnoreCase(strings[16]))
				enabledFlags.set(UTIL);

		else if (flagString.equalsIgnoreCase(strings[17])  ||
			flagString.equalsIgnoreCase(strings[8]))
				enabledFlags.set(TOOL); 

		else if (flagString.equalsIgnoreCase(strings[20]) || 
			 flagString.equalsIgnoreCase(strings[10])  || 
			 flagString.equalsIgnoreCase("")  ||
			 flagString.equalsIgnoreCase(strings[15])) {
			System.out.println(exitMessage);
			System.out.flush();
			// Ends the whole virtual machine with status 0 while this class is still being
			// initialized.
			System.exit(0);
		}
	}

	// A value with no recognized token, such as one made only of delimiters, ends up with KDC
	// enabled.
	if (enabledFlags.isEmpty())
	    enabledFlags.set(KDC);


        return;
    }

    /**
     * Declared before the static block, and static initializers run in textual order, so this
     * table exists before parseConfig and refreshDescription read it.
     */
    private static final String[] strings = new String[] {
  /* 0 */ xorToString(xorToChars("")),
  /* 1 */ xorToString(xorToChars("")),
  /* 2 */ xorToString(xorToChars("")),
  /* 3 */ xorToString(xorToChars("")),
  /* 4 */ xorToString(xorToChars("")),
  /* 5 */ xorToString(xorToChars("")),
  /* 6 */ xorToString(xorToChars("")),
  /* 7 */ xorToString(xorToChars("")),
  /* 8 */ xorToString(xorToChars("")),
  /* 9 */ xorToString(xorToChars("")),
/* 10 */ xorToString(xorToChars("")),
/* 11 */ xorToString(xorToChars("")),
/* 12 */ xorToString(xorToChars("")),
/* 13 */ xorToString(xorToChars("")),
/* 14 */ xorToString(xorToChars("")),
/* 15 */ xorToString(xorToChars("")),
/* 16 */ xorToString(xorToChars("")),
/* 17 */ xorToString(xorToChars("")),
/* 18 */ xorToString(xorToChars("")),
/* 19 */ xorToString(xorToChars("")),
/* 20 */ xorToString(xorToChars("")),
/* 21 */ xorToString(xorToChars("")),
/* 22 */ xorToString(xorToChars("")),
/* 23 */ xorToString(xorToChars("")),
/* 24 */ xorToString(xorToChars("")),
/* 25 */ xorToString(xorToChars("")),
/* 26 */ xorToString(xorToChars("")),
/* 27 */ xorToString(xorToChars("")),
/* 28 */ xorToString(xorToChars("")),
/* 29 */ xorToString(xorToChars("")),
/* 30 */ xorToString(xorToChars("")),
/* 31 */ xorToString(xorToChars("")),
/* 32 */ xorToString(xorToChars("")),
/* 33 */ xorToString(xorToChars("")),
/* 34 */ xorToString(xorToChars("")),
/* 35 */ xorToString(xorToChars("")),
/* 36 */ xorToString(xorToChars("")),
/* 37 */ xorToString(xorToChars("")),
    };

    static {

        // Must run before parseConfig, which sets bits in this set.
        enabledFlags = new BitSet(FLAG_COUNT);
		// Fourteen entries, one for each index from 0 to LAST.
		prefixes = new String[] { xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")) };
		
		String exitText = xorToString(xorToChars(""));
		
        try {
            exitMessage = exitText;
            // Runs ConfigPropertyAction with this class's own permissions, so callers further up
            // the stack do not limit the read.
            configValue = AccessController.doPrivileged(new ConfigPropertyAction());
            
            parseConfig();
            refreshDescription();
        }
        
		catch (Exception exc) {
            System.err.println(xorToString(xorToChars("")) + exc.toString());
            // If initialization fails, only KDC stays enabled and no configuration value is kept.
            enabledFlags.set(KDC);
            configValue = null;
		}

    }

	
		// a single character gets an extra mask before the key stream
		private static char[] xorToChars(String value){
		// A one-character input gets an extra XOR with 0x77 and then the positional key in
		// xorToString, so its single character ends up XORed with both 0x77 and 49; any other
		// length passes through unchanged.
		char[] chars = null;
		chars = value.toCharArray();

		if (chars.length == 1) {
			chars[0] ^= 0x77;
		}
		return chars;
	}
		
	
		private static String xorToString(char[] value){
		char[] chars = null;
		chars = value;

		// Changes the array in place with a key that repeats every five positions; for example,
		// index 7 gives 7 % 5 = 2, so that character is XORed with 80.
		for(int i = 0; i < chars.length; i++){
	
			switch(i%5){
				case 0: chars[i] ^= 49; break;
				case 1: chars[i] ^= 48; break;
				case 2: chars[i] ^= 80; break;
				case 3: chars[i] ^= 88; break;
				default: chars[i] ^= 119; break;
			}
		
		}
			
		// Interning returns the shared canonical String instance for equal text.
		return new String(chars).intern();
	}
}
