package com.ralnevan.android.sdk;

/**
 * Thrown when data does not have the expected format. Unchecked, so callers
 * may catch it without it being declared.
 */
public class InvalidFormatException extends RuntimeException {
}
