package com.google.zxing;

/**
 * zxing core's barcode formats, in the jar's order, with TELEPEN appended for the project's
 * TelepenReader and TelepenWriter. This class shadows the enum of the zxing core jar.
 */
public enum BarcodeFormat {
	AZTEC,
	CODABAR,
	CODE_39,
	CODE_93,
	CODE_128,
	DATA_MATRIX,
	EAN_8,
	EAN_13,
	ITF,
	MAXICODE,
	PDF_417,
	QR_CODE,
	RSS_14,
	RSS_EXPANDED,
	UPC_A,
	UPC_E,
	UPC_EAN_EXTENSION,
	TELEPEN
}
