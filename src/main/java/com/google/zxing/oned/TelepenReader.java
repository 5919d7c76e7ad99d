package com.google.zxing.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;

import java.util.Map;

/**
 * Decodes one Telepen row. It finds the start guard left to right and the end guard by scanning
 * the reversed row. It then reads black/white pairs between the two guards and verifies the
 * trailing checksum character.
 */
public class TelepenReader extends OneDReader {
	private static final int MAX_AVG_VARIANCE = 256;
	private static final int MAX_INDIVIDUAL_VARIANCE = 256;

	// Defining endcaps. Using "1" for narrow line, "3" for wide.
	private static final int DIGIT_PATTERN_COUNT = 2;
	private static final int N = 1;
	private static final int W = 3;

	/**
	 * Ten narrow runs plus two wide ones make 16 narrow widths in total, and decodeStart relies on
	 * that sum.
	 */
	private static final int[] START_PATTERN =
			{ N, N, N, N, N, N, N, N, N, N, W, W };
	/**
	 * The end guard as read from the right edge of the row, so its runs are listed in reversed
	 * order.
	 */
	private static final int[] END_PATTERN_REVERSED =
			{ N, N, N, N, N, N, N, N, N, W, W };

	/**
	 * Index order matters, because decodeMiddle turns the index of the best match into bits.
	 */
	static final int[][] PATTERNS = {
			{N, N},
			{W, N},
			{W, W},
			{N, W}
	};

	public boolean NUMERIC_MODE = true;

	// Width of a narrow line in pixels, derived from the start pattern
	private int narrowLineWidth = -1;


	public Result decodeRow(int rowNumber, BitArray row, Map<DecodeHintType,
	?> hints) throws FormatException, NotFoundException, ChecksumException {
		// Must run before decodeEnd: it sets narrowLineWidth, which the end guard's quiet-zone
		// check and all pair matching depend on.
		int[] start = decodeStart(row);
		System.out.println("--------------------Using Telepen Reader; " +
				"Found START pattern");
		int[] end = decodeEnd(row);
		System.out.println("--------------------Using Telepen Reader; " +
				"Found END pattern");

		StringBuilder result = new StringBuilder(20);


		// The payload lies between the end of the start guard and the start of the end guard.
		decodeMiddle(row, start[1], end[0], result);
		String resultString = result.toString();
		System.out.println("--------------------Using Telepen RESULT:" +
				resultString);


		return new Result(resultString, null, new ResultPoint[]{
				new ResultPoint(start[1], rowNumber),
				new ResultPoint(end[0], rowNumber)},
				BarcodeFormat.TELEPEN);
	}


	private void decodeMiddle(BitArray row, int payloadStart,
	                          int payloadEnd,
	                          StringBuilder resultString)
			throws NotFoundException, ChecksumException {

		int[] blackWhitePair = new int[DIGIT_PATTERN_COUNT];
		StringBuilder binaryResult = new StringBuilder(20);
		boolean check = false;

		while (
				payloadStart < payloadEnd) {


			recordPattern(row, payloadStart, blackWhitePair);
			int bestMatch = findPattern(blackWhitePair);
			System.out.println("-----best match: " + bestMatch);
			if (bestMatch == 0) {
				binaryResult.append("1");
			} else if (bestMatch == 1) {
				binaryResult.append("00");
			} else if (bestMatch == 2) {
				binaryResult.append("010");
			} else if (bestMatch == 3) {
				// Each occurrence of pattern 3 alternates between "01" and "10", starting with
				// "01".
				if (check) {
					binaryResult.append("10");
				} else {
					binaryResult.append("01");
				}
				// swap check
				if (check) {
					check = false;
				} else {
					check = true;
				}
			}

			// Only the first seven bits of each eight are kept, read least significant first, and
			// the eighth is dropped. For "1000001x" the byte is "01000001", which is 65, or 'A'.
			if (binaryResult.length() >= 8) {
				String littleEndian = binaryResult.substring(0, 7).concat("0");
				String resultByte =
						new StringBuilder(littleEndian).reverse().toString();
				resultString.append((char) Integer.parseInt(resultByte, 2));

				binaryResult.delete(0, 8);
			}

			// Advance by the pixel width of the pair just read.
			payloadStart += blackWhitePair[0] + blackWhitePair[1];
		}


		// The last item in resultString is the checksum. Calculating and
		// verifying that.
		int resultLength = resultString.length();
		// Without a whole character between the guards there is no checksum to read.
		if (resultLength == 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		// c counts up the sum of each character of result, minus the checksum.
		int c = 0;
		for (
				int i = 0; i < resultLength - 1; i++) {
			c += resultString.charAt(i);
		}
		// Finds the checksum on the result (the current hypothesized output
		// of the read of the barcode)
		int checkSum = 127 - c % 127;
		// check against the actual checksum char at end of result:
		c = resultString.charAt(resultLength - 1);
		// The expected value is 127 minus the sum mod 127. A sum of 200 gives 200 % 127 = 73, so
		// 54, and a sum that is a multiple of 127 gives 127.
		if (checkSum != c) {
			throw ChecksumException.getChecksumInstance();
		} else {
			resultString.deleteCharAt(resultLength - 1);

			if (NUMERIC_MODE) {
				// A 0x10 character ends the numeric section; everything
				// after it is copied as is
				boolean numericOff = false;
				char[] numerals = resultString.toString().toCharArray();
				resultString.delete(0, resultString.length());


				// For every char in resultString, turn it into digits while
				// numeric mode is still on
				for (char c2 : numerals) {
					// After 0x10, later characters are copied unchanged and the 0x10 itself is not
					// output.
					if (c2 == 0x10) {
						numericOff = true;
					} else if (!numericOff) {
						// Subtract 27 to get the two-digit value the
						// character stands for
						int ndx = c2;
						ndx -= 27;

						// If the current char is an X-digit...
						// This appends the digit, then the X-digit marker
						// directly after
						if (ndx >= -10 && ndx < 0) {
							// Values 17 to 26 stand for one digit followed by X. For example, 20
							// gives -7, then 3, written as "3X".
							ndx += 10;
							resultString.append(ndx).append('X');
						} else if (ndx >= 0 && ndx < 10) {
							// Adding a 0 in front of 1 digit numbers
							resultString.append('0').append(ndx);
						} else {
							// Values of 10 and up are written as they are, so 72 gives "45".
							resultString.append(ndx);
						}
					} else {
						resultString.append(c2);
					}
				}
			}
		}
	}


	// x and y go with each other when you check pattern[]'s values, to check variance
	protected int patternMatch(int[] x, int[] y, int maxIndividualVariance) {
		int totalRunLength = x[0] + x[1];
		int patternLength = y[0] + y[1];
		// Rejects the pair when its pixel total is smaller than the pattern's width in narrow
		// units.
		if (totalRunLength < patternLength) {
			return Integer.MAX_VALUE;
		}


		// Fixed point with 8 fractional bits: one narrow width scaled by 256.
		int unitBarWidth = narrowLineWidth << 8;

		// With MAX_INDIVIDUAL_VARIANCE of 256, each run may differ from the pattern by up to one
		// narrow width.
		int maxRunVariance = maxIndividualVariance * unitBarWidth >> 8;
		int totalVariance = 0;

		for (int index = 0; index < DIGIT_PATTERN_COUNT; index++) {
			// Again, think about variance in terms of black and white. The
			// goal is to see if x's blacks match y's, and x's whites match
			// y's, to good enough a degree.
			int singleRunLength = x[index] << 8;
			int scaledSinglePatternLength = y[index] * unitBarWidth;
			int variance;
			if (singleRunLength > scaledSinglePatternLength) {
				variance = singleRunLength - scaledSinglePatternLength;
			} else {
				variance = scaledSinglePatternLength - singleRunLength;
			}


			if (variance > maxRunVariance) {
				return Integer.MAX_VALUE;
			}
			totalVariance += variance;
		}


		// Average variance per pixel, still scaled by 256. With a narrow width of 3, the pair {9,
		// 3} against W,N scores 0.
		return totalVariance / totalRunLength;
	}


	// Gets the number that corresponds to the best bit pattern.
	private int findPattern(int[] blackWhitePair)
			throws NotFoundException {
		// Only scores below MAX_AVG_VARIANCE count, and on a tie the lower index wins. Throws when
		// no pattern qualifies.
		int bestVariance = MAX_AVG_VARIANCE;
		int bestMatch = -1;
		for (
				int i = 0; i < PATTERNS.length; i++) {
			int[] pattern = PATTERNS[i];

			int variance =
					patternMatch(blackWhitePair, pattern, MAX_INDIVIDUAL_VARIANCE);


			if (variance < bestVariance) {
				bestVariance = variance;
				bestMatch = i;
			}
		}


		if (bestMatch >= 0) {
			return bestMatch;
		} else {

			throw NotFoundException.getNotFoundInstance();
		}
	}


	private int[] decodeStart(BitArray row)
			throws NotFoundException {
		int endStart = skipWhiteSpace(row);

		// The span found here is divided by 16, the guard's width in narrow units, so a 48 pixel
		// span gives a narrow width of 3.
		int[] startPattern =
				findGuardPattern(row, endStart, START_PATTERN);


		// Determine the width of a narrow line in pixels. We can do this by
		// getting the width of the start pattern and dividing by 16 to
		// account for the length of the start pattern.
		narrowLineWidth = (startPattern[1] - startPattern[0]) >> 4;


		validateQuietZone(row, startPattern[0]);

		return startPattern;
	}


	/**
	 * Requires 10 narrow widths of white directly before the guard, and reaching the row edge
	 * first also fails. A narrow width of 0 passes.
	 */
	private void validateQuietZone(BitArray row, int startPattern)
			throws NotFoundException {
		// Quiet zone is 10 times as large as the narrow line width
		int quietCount = narrowLineWidth * 10;

		for (
				int i = startPattern - 1; quietCount > 0 && i >= 0;
				i--) {
			if (row.get(i)) {
				break;
			}
			quietCount--;
		}
		if (quietCount != 0) {
			// found not enough quiet zone
			throw NotFoundException.getNotFoundInstance();
		}
	}


	private static int skipWhiteSpace(BitArray row)
			throws NotFoundException {
		int width = row.getSize();

		// Start right at the beginning
		int endStart = row.getNextSet(0);
		// getNextSet returns the row size when no black pixel remains.
		if (endStart == width) {
			throw NotFoundException.getNotFoundInstance();
		}
		return endStart;
	}


	/**
	 * Slides a window of pattern.length runs from rowOffset, which must be a black pixel, so even
	 * counters hold black runs. Returns the first pixel and the pixel just after the last run.
	 */
	private static int[] findGuardPattern(BitArray row, int rowOffset,
	                                      int[] pattern)
			throws NotFoundException {


		int patternLength = pattern.length;

		// An array to record the counts of each black & white run. So,
		// counters[0] counts the length of the first black, counters[1]
		// counts length of the first white and so on.
		int[] counters = new int[patternLength];


		int width = row.getSize();
		boolean isWhite = false;

		// 0 <= counterPosition < counters.length
		int counterPosition = 0;

		int patternStart = rowOffset;

		for (
				int x = rowOffset; x < width; x++) {
			if (row.get(x) ^ isWhite) // pixel has the current run's color
			{
				// Counts the number of pixels that are the same as the
				// current color (White if isWhite = true, and vice versa)
				counters[counterPosition]++;
			} else {

				// A full window is tested only once its last run has ended.
				if (counterPosition == patternLength - 1) {

					// All runs are recorded; check that they match the
					// pattern closely enough.


					if (patternMatchVariance(counters, pattern,
							MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
						return new int[]{patternStart, x};
					}

					//adds black & white run counters
					patternStart += counters[0] + counters[1];


					// On a mismatch, drop the first black/white pair so the window still starts on
					// black.
					System.arraycopy(counters, 2, counters, 0, patternLength - 2);


					counters[patternLength - 2] = 0;
					counters[patternLength - 1] = 0;
					counterPosition--;
				} else {
					counterPosition++;
				}

				counters[counterPosition] = 1;
				isWhite = !isWhite;
			}
		}

		throw NotFoundException.getNotFoundInstance();
	}


	private int[] decodeEnd(BitArray row) throws NotFoundException {
		// The row is reversed in place, and the finally block restores it even when no guard is
		// found.
		row.reverse();
		try {
			int endStart = skipWhiteSpace(row);

			int[] endPattern =
					findGuardPattern(row, endStart, END_PATTERN_REVERSED);

			validateQuietZone(row, endPattern[0]);

			// Map the range back to positions in the unreversed row
			int temp = endPattern[0];
			// A range [a, b) in the reversed row maps to [size - b, size - a) in the original.
			endPattern[0] = row.getSize() - endPattern[1];
			endPattern[1] = row.getSize() - temp;

			return endPattern;
		} finally {
			row.reverse();
		}
	}

}
