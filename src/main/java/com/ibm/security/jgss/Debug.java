package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class is used for general debugging. This debugging is specific to
 * this implementation.
 *
 */

public class Debug {

	/**
	 * The debug code for all categories of debug information.
	 */
	public static final int OPTS_ALL =			1;

	/**
	 * The debug code to disable all debugging (including the
	 * default categories).
	 */
	public static final int OPTS_OFF =			2;

	/**
	 * The debug category for information about applications.
	 */
	public static final int OPTS_CAT_APPLICATION =		3;

	/**
	 * The debug category for information about GSSContexts.
	 */
	public static final int OPTS_CAT_CONTEXT =		4;

	/**
	 * The debug category for information about GSSCredentials.
	 */
	public static final int OPTS_CAT_CREDENTIAL =		5;

	/**
	 * The debug category for information about marshalling.
	 */
	public static final int OPTS_CAT_MARSHAL =		6;

	/**
	 * The debug category for information about message integrity
	 * checks.
	 */
	public static final int OPTS_CAT_MIC =			7;

	/**
	 * The debug category for information about providers.
	 */
	public static final int OPTS_CAT_PROVIDER =		8;

	/**
	 * The debug category for information about message protection.
	 */
	public static final int OPTS_CAT_WRAP =			9;

	/**
	 * The debug category for information about unmarshalling.
	 */
	public static final int OPTS_CAT_UNMARSHAL =		10;

	/**
	 * The debug category for quality-of-protection information.
	 */
	public static final int OPTS_CAT_QOP = 	 		11;

	/**
	 * The number of different debug categories supported.
	 */
	private final int categoryCount = 		12;	/* count of OPTS */

	/**
	 * Which options to set on or off.
	 */
	private BitSet options = new BitSet(categoryCount);

	/**
	 * Encoder for hex dump.
	 */
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Debug option list obtained in the static initializer.
	 */
	private static String debugProperty;

	private static String helpText;

	/**
	 * Prefixes printed before each debug line, indexed by category.
	 */
	private static final String[] categoryPrefixes = {
		decode(prepare("")),		// 0
		decode(prepare("")),		// 1
		decode(prepare("")),		// 2
		decode(prepare("")),		// 3
		decode(prepare("")),		// 4
		decode(prepare("")),		// 5
		decode(prepare("")),		// 6
		decode(prepare("")),		// 7
		decode(prepare("")),		// 8
		decode(prepare("")),		// 9
		decode(prepare("")),		// 10
		decode(prepare(""))		// 11
	};

	private static final String[] strings = {
		decode(prepare("")),	// 0
		decode(prepare("")),	// 1
		decode(prepare("")),	// 2
		decode(prepare("")),	// 3
		decode(prepare("")),	// 4
		decode(prepare("")),	// 5
		decode(prepare("")),	// 6
		decode(prepare("")),	// 7
		decode(prepare("")),	// 8
		decode(prepare("")),	// 9
		decode(prepare("")),	// 10
		decode(prepare("")),	// 11
		decode(prepare("")),	// 12
		decode(prepare("")),	// 13
		decode(prepare("")),	// 14
		decode(prepare("")),	// 15
		decode(prepare("")),	// 16
		decode(prepare("")),	// 17
		decode(prepare("")),	// 18
		decode(prepare("")),	// 19
		decode(prepare("")),	// 20
		decode(prepare("")),	// 21
		decode(prepare("")),	// 22
		decode(prepare("")),	// 23
		decode(prepare("")),	// 24
		decode(prepare("")),	// 25
		decode(prepare("")),	// 26
		decode(prepare("")),	// 27
		decode(prepare("")),	// 28
		decode(prepare("")),	// 29
		decode(prepare("")),	// 30
		decode(prepare("")),	// 31
		decode(prepare("")),	// 32
		decode(prepare("")),	// 33
		decode(prepare("")),	// 34
		decode(prepare(""))	// 35
	};

	static {

		/*
		 * Read the debug options in a privileged block.
		 */

		try {
			debugProperty = AccessController.doPrivileged(
				new DebugPropertyAction());

		} catch (Exception e) {

			System.err.println(decode(prepare("")) + e.toString());
			debugProperty = null;
		}

		/*
		 * Text printed when help is requested.
		 */

		Debug.helpText = decode(prepare(""));

		/*
		 * Message sent to System.out.
		 */

		if (strings[15].equalsIgnoreCase(debugProperty)) {
			System.out.println(decode(prepare("")));
		}

	}

        /**
         * Creates a new Debug instance.
	 * Loads the debugging options from the debug setting.
         */
        public Debug() {

                try {
                        // Set the options based on the debug setting.
                        loadOptions();
	        } catch (Exception e) {
                        System.out.println(strings[23] + e.toString());
                        options = new BitSet(categoryCount);
                }
        }

	/**
	 * Creates a new Debug with the debugging options specified in the options
	 * BitSet.  If the options BitSet is null then load the settings from
	 * the debug setting.
	 */

	public Debug(BitSet options) {

		try {
			// Set the options based on the specified array
			if (options != null)
				this.options = options;
			else									// Or create array based on the debug setting
				loadOptions();
		} catch (Exception e) {
			System.out.println(strings[23] + e.toString());
			new BitSet(categoryCount);
		}
	}

	/**
	 * Prints a String to System.out iff the debug category of
	 * the log entry is enabled.
	 *
	 * @param category desired category for debugging information
	 */
	public void out(int category, String msg) {

		String threadName = Thread.currentThread().getName();

		/*
		 * If the category is OPTS_ALL or OPTS_OFF then just
		 * return - because this function
		 * doesn't handle those.
		 */
		if ((category == OPTS_ALL) ||(category == OPTS_OFF))
			return;

		try {
			if ( on(category) ) {
				System.out.println( categoryPrefixes[category] + " " +
					(msg.indexOf(threadName) >= 0 ? "" : threadName)
					+ " " + msg );

				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(strings[25] + e.toString());
			options = new BitSet(categoryCount);
		}

	}

	/**
	 * Prints a String and the values of a byte array to System.out
	 * iff the specified category is enabled.
	 *
	 * @param category the debug category of the log entry
	 * @param array the byte array to be printed
	 */
	public void out(int category, byte [] array) {

		String threadName = Thread.currentThread().getName();

		/*
		 * If the category is OPTS_ALL or OPTS_OFF then just
		 * return - because this function
		 * doesn't handle those.
		 */
		if ((category == OPTS_ALL) ||(category == OPTS_OFF))
			return;
		try {
			if (on(category)) {
				if (array != null) {
					String byteBuffer = hexEncoder.encodeBuffer(array);

					System.out.println( categoryPrefixes[category] + " " +
						threadName + " " + byteBuffer );
					System.out.flush();
				} else {
					System.out.println( categoryPrefixes[category] +
						strings[24] );
					System.out.flush();
				}
			}
		} catch (Throwable e) {
			options = new BitSet(categoryCount);
		}

	}

	/*
	 * Outputs to System.out the hex values of the specified byte
	 * array iff the category is enabled; the String is ignored.
	 */
	void outputBytes(int category, byte [] array, String s) {
		out(category, array);
	}

	/**
	 * Test to see whether any category of debug information is enabled.
	 */
	public boolean on() {
		return (
			options.get(OPTS_ALL) ||
			options.get(OPTS_CAT_APPLICATION) ||
			options.get(OPTS_CAT_CONTEXT) ||
			options.get(OPTS_CAT_CREDENTIAL) ||
			options.get(OPTS_CAT_MARSHAL) ||
			options.get(OPTS_CAT_MIC) ||
			options.get(OPTS_CAT_PROVIDER) ||
			options.get(OPTS_CAT_WRAP) ||
			options.get(OPTS_CAT_UNMARSHAL) ||
			options.get(OPTS_CAT_QOP)
		);

	}

	/**
	 * Test to see whether a particular category of debug information is
	 * enabled.
	 */
	public boolean on(int category) {
		return (options.get(category) || options.get(OPTS_ALL));
	}

	/**
	 * Set the debug option specified.
	 */

	public void set(int category) {

		if (category == OPTS_OFF) {
			this.options = new BitSet(categoryCount);
		} else
			options.set(category);
		}

	/**
	 * Unset the debug category specified.
	 */
	public void unset(int category) {

		if (category == OPTS_OFF)
			return;
		if (category == OPTS_ALL) {
			this.options = new BitSet(categoryCount);
		} else
			options.clear(category);
	}

	/**
	 * Describes the options set in this debugging object as a String.
	 */
	@Override
	public String toString() {

		String s = this
			.getClass()
			.getName();

		/*
	 	 * If everything is set return that...
		 */

		if (options.get(OPTS_ALL)) {
			PropertyResource myPropertyResource = PropertyResource.getGeneralInstance();
			return s + myPropertyResource.getString(strings[27]) + "";
		}

		/*
		 * If it's off, return that...
		 */
		if (!on()) {
			PropertyResource myPropertyResource = PropertyResource.getGeneralInstance();
			return s + myPropertyResource.getString(strings[31]) + "";
		}

		if (options.get(OPTS_CAT_APPLICATION))
			s += strings[11];
		if (options.get(OPTS_CAT_CONTEXT))
			s += strings[34];
		if (options.get(OPTS_CAT_CREDENTIAL))
			s += strings[32];
		if (options.get(OPTS_CAT_MARSHAL))
			s += strings[26];
		if (options.get(OPTS_CAT_MIC))
			s += strings[29];
		if (options.get(OPTS_CAT_PROVIDER))
			s += strings[30];
		if (options.get(OPTS_CAT_WRAP))
			s += strings[33];
		if (options.get(OPTS_CAT_UNMARSHAL))
			s += strings[35];
		if (options.get(OPTS_CAT_QOP))
			s += strings[28];

		s += "";
		return (s);
	}

	private void loadOptions() {

		if (debugProperty == null) {
			options.set(OPTS_CAT_APPLICATION);
			return;
		}

		StringTokenizer st = null;
		String s;

		st = new StringTokenizer(debugProperty, strings[4]);

		for (; st.hasMoreTokens(); ) {

			s = st.nextToken();

			/*
			 * Turn off all flags.
			 */

			if (s.equalsIgnoreCase(strings[20])) {
				this.options = new BitSet(categoryCount);
				return;
			} else if (s.equalsIgnoreCase(strings[15])) {
				options.set(OPTS_ALL);
				return;
			} else if (s.equalsIgnoreCase(strings[18]) ||
					s.equalsIgnoreCase(strings[11])) {
				options.set(OPTS_CAT_APPLICATION);
			} else if (s.equalsIgnoreCase(strings[16]) ||
					s.equalsIgnoreCase(strings[19])) {
				options.set(OPTS_CAT_CONTEXT);
			} else if (s.equalsIgnoreCase(strings[14])) {
				options.set(OPTS_CAT_WRAP);
			} else if (s.equalsIgnoreCase(strings[7])) {
				options.set(OPTS_CAT_MIC);
			} else if (s.equalsIgnoreCase(strings[12]) ||
					s.equalsIgnoreCase(strings[2])) {
				options.set(OPTS_CAT_MARSHAL);
			} else if (s.equalsIgnoreCase(strings[10]) ||
					s.equalsIgnoreCase(strings[5])) {
				options.set(OPTS_CAT_UNMARSHAL);
			} else if (s.equalsIgnoreCase(strings[6]) ||
					s.equalsIgnoreCase(strings[17]) ||
					s.equalsIgnoreCase(strings[1]) ||
					s.equalsIgnoreCase(strings[0])) {
				options.set(OPTS_CAT_PROVIDER);
			} else if (s.equalsIgnoreCase(strings[9]) ||
					s.equalsIgnoreCase(strings[3]) ||
					s.equalsIgnoreCase(strings[21]) ||
					s.equalsIgnoreCase(strings[22])) {
				options.set(OPTS_CAT_CREDENTIAL);
			} else if (s.equalsIgnoreCase(strings[13])) {
				options.set(OPTS_CAT_QOP);
			} else if (s.equalsIgnoreCase(strings[8])) {
				System.out.println(helpText);
				System.out.flush();
				System.exit(1);
			}
		}

		if( options.isEmpty() ) {
			options.set(OPTS_CAT_APPLICATION);
		}
	}

	/*
	 * First decoding step: single-character strings get their
	 * character XORed with a fixed value.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x18;
		return chars;
	}

	/*
	 * Second decoding step: XOR with a repeating five-value key.
	 */
	private static String decode(char[] chars) {
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 91;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 24;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (length > index);
		return new String(chars).intern();
	}


}
