package com.google.zxing.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Turns the content into a bit string, cuts it greedily into bar/space pairs, and places them
 * between fixed start and end guards. Each pattern character is one module.
 */
public class TelepenWriter extends OneDimensionalCodeWriter {

    /**
     * Narrow is one module and wide is three. "10" is N,N, "1110" W,N, "111000" W,W and "1000"
     * N,W, in the same order as the reader's PATTERNS.
     */
    private static final String[] PATTERNS = new String[]{"10",
	    "1110", "111000", "1000"};
    /**
     * Five N,N pairs then W,W give 16 modules, which the reader divides by to find the narrow
     * width.
     */
    private static final String start = "1010101010111000";
    private static final String end = "1110001010101010";
    private boolean numericMode = true;
    private int checksum;




    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
	if (format != BarcodeFormat.TELEPEN) {
	    throw new IllegalArgumentException("Can only encode TELEPEN, but got " + format);
	}
	return super.encode(contents, format, width, height, hints);
    }
    public boolean[] encode(String contents) {
	checksum = 0;
	int length = contents.length();
	StringBuilder binaryString;
	if (numericMode) {
	    // Numeric mode - 40 digits
	    if (length > 40) {
		throw new IllegalArgumentException(
			"Content arbitrarily limited to 40 characters for "
				+ "numeric mode, but got " + length);
	    }
	    binaryString = encodeNumeric(contents);
	}
	else {
	    // Alpha Numeric mode - 20 chars
	    if (length > 20) {
		throw new IllegalArgumentException(
			"Content arbitrarily limited to 20 characters for "
				+ "full alpha-numeric mode, but got " + length);
	    }
	    binaryString = encodeAlphaNumeric(contents);
	}

	// the checksum character, as TelepenReader checks it
	appendCharacter(binaryString, 127 - checksum % 127);
	return createBarcodePattern(binaryString);
    }

    // Seven bits, least significant first, then the even parity bit that TelepenReader drops.
    private void appendCharacter(StringBuilder binaryString, int c) {
	checksum += c;
	binaryString.append(new StringBuilder(Integer.toBinaryString(c | 0x80).substring(1)).reverse())
		.append(Integer.bitCount(c) % 2);
    }

    // Converting string into stringbuilder of binary characters
    private StringBuilder encodeNumeric(String contents) {
	StringBuilder binaryString = new StringBuilder("");
	StringBuilder contentsBuffer = new StringBuilder(contents);
	while (contentsBuffer.length() > 0) {
	    if (contentsBuffer.length() > 1) {
		// Now we need to convert from a base 10 ASCII pair
		// to a single binary character
		String digitPair = contentsBuffer.substring(0, 2);
		// A digit pair maps to its value plus 27, so "45" gives 72.
		int charCode = Integer.parseInt(digitPair);
		charCode += 27;
		appendCharacter(binaryString, charCode);
		contentsBuffer.delete(0, 2);
		// Telpen only works with series of numbers of an even number
		// length, so converting the last character individually
	    }
	    else {
		int c = contentsBuffer.charAt(0);

		if (!(c >= 48 && c < 58)) {
		    throw new IllegalArgumentException(
			    "Non-numeric character encountered in TELEPEN numeric mode");
		}
		// A lone final digit maps to 17 to 26. '3' gives 20, which the reader turns back into
		// "3X".
		c -= 31;
		appendCharacter(binaryString, c);
		contentsBuffer.delete(0, 1);
	    }
	}
	return binaryString;
    }

    private StringBuilder encodeAlphaNumeric(String contents) {
	StringBuilder binaryString = new StringBuilder("");
	int contentsLength = contents.length();
	for (int i = 0; i < contentsLength; i++) {
	    char c = contents.charAt(i);
	    appendCharacter(binaryString, c);
	}
	return binaryString;
    }

    private boolean[] createBarcodePattern(StringBuilder binaryString) {
	StringBuilder patternString = new StringBuilder(start);
	// As in TelepenReader, pattern 3 stands for "01" and "10" in turn.
	boolean check = false;
	while (binaryString.length() > 0) {
	    // The prefix tests are ordered "1" before "00" and "010" before "01", so each prefix takes
	    // the first pattern that fits.
	    if (binaryString.toString().startsWith("1") && !(check && binaryString.toString().startsWith("10"))) {
		// Interpreting the PATTERNS array
		patternString.append(PATTERNS[0]);
		binaryString.delete(0, 1);
	    }
	    else if (binaryString.toString().startsWith("00")) {
		patternString.append(PATTERNS[1]);
		binaryString.delete(0, 2);
	    }
	    else if (binaryString.toString().startsWith("010")) {
		patternString.append(PATTERNS[2]);
		binaryString.delete(0, 3);
	    }
	    else if (binaryString.toString().startsWith(check ? "10" : "01")) {
		check = !check;
		patternString.append(PATTERNS[3]);
		binaryString.delete(0, 2);
	    }
	}

	patternString.append(end);

	int patternLength = patternString.length();
	boolean[] booleanPattern = new boolean[patternLength];
	for (int i = 0; i < patternLength; i++) {
	    char c = patternString.charAt(i);

	    switch (c) {
	    case '0': {
		booleanPattern[i] = false;
		break;
	    }
	    case '1': {
		booleanPattern[i] = true;
		break;
	    }
	    // Only '0' and '1' occur, so any other character would keep the default false.
	    default:
		break;
	    }
	}
	return booleanPattern;
    }

}
