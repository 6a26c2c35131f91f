/*
 * Converts values to fixed-width hex strings by taking four bits at a time from the low end and
 * filling the buffer from the right.
 */
package com.ixtevio.kwiltkit.Helper;

/**
 * Utility class for converting numbers and byte arrays to upper-case hex strings.
 */
public class Hex {

	private static final char[] HEX = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	public static String fromLong( long longNumber ) {
		char[] buffer = new char[ 16 ];

		for ( int i = 0; i < 16; i++ ) {
			buffer[ 16 - i - 1 ] = HEX[ (int) ( longNumber & 0x0F ) ];
			// The shift keeps the sign bit, but only 16 nibbles are taken, so -1 gives sixteen "F"
			// characters.
			longNumber = longNumber >> 4;
		}

		return new String( buffer );
	}

	/**
	 * The first number fills the left 16 characters and the second fills the right 16.
	 */
	public static String fromLongLong( long longNumber1, long longNumber2 ) {
		char[] buffer = new char[ 32 ];

		for ( int i = 0; i < 16; i++ ) {
			buffer[ 16 - i - 1 ] = HEX[ (int) ( longNumber1 & 0x0F ) ];
			longNumber1 = longNumber1 >> 4;

			buffer[ 32 - i - 1 ] = HEX[ (int) ( longNumber2 & 0x0F ) ];
			longNumber2 = longNumber2 >> 4;
		}

		return new String( buffer );
	}

	public static String fromBytesArray( byte[] bytes ) {
		char[] hexChars = new char[ bytes.length * 2 ];

		for ( int i = 0; i < bytes.length; i++ ) {
			// Masking with 0xFF removes the sign, so byte -1 becomes 255 and gives "FF".
			int value = bytes[ i ] & 0xFF;

			hexChars[ i * 2 ] = HEX[ value >>> 4 ];
			hexChars[ i * 2 + 1 ] = HEX[ value & 0x0F ];
		}

		return new String( hexChars );
	}
}
