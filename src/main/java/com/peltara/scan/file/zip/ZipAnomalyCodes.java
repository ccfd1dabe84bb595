/*
 * Maps the anomaly codes 1 to 19 carried by ZipAnomalyDetected to the names that prefix its
 * messages.
 */
package com.peltara.scan.file.zip;

public final class ZipAnomalyCodes {
    /**
     * Codes are tested in ascending order; for example nameOf(16) returns TRUNCATED_ZIP_ENTRY, the
     * code DeflatedEntryInputStream raises when an entry ends early.
     */
    public static String nameOf(int code) {
        if (code == 1) {
            return "MASTERKEY_B";
        } else if (code == 2) {
            return "INVALID_CENTRAL_DIRECTORY_TERMINATOR";
        } else if (code == 3) {
            return "INVALID_CENTRAL_DIRECTORY_FILE_HEADER";
        } else if (code == 4) {
            return "INVALID_CENTRAL_DIRECTORY_FILE_SIGNATURE";
        } else if (code == 5) {
            return "INVALID_END_OF_CENTRAL_DIRECTORY_SIGNATURE";
        } else if (code == 6) {
            return "INVALID_LOCAL_FILE_HEADER";
        } else if (code == 7) {
            return "HAS_ENCRYPTED_ENTRY";
        } else if (code == 8) {
            return "MISMATCHED_COMPRESSION_FLAG";
        } else if (code == 9) {
            return "MISMATCHED_ENCRYPTION_FLAG";
        } else if (code == 10) {
            return "MISMATCHED_SIZES";
        } else if (code == 11) {
            return "INVALID_COMPRESSION_METHOD";
        } else if (code == 12) {
            return "MISMATCHED_ENTRY_COUNTS";
        } else if (code == 13) {
            return "DUPLICATE_ENTRY_FOR_FILENAME";
        } else if (code == 14) {
            return "UNEXPECTED_ZIP_RECORD";
        } else if (code == 15) {
            return "TRUNCATED_ZIP_FILE";
        } else if (code == 16) {
            return "TRUNCATED_ZIP_ENTRY";
        } else if (code == 17) {
            return "UNEXPECTED_BYTES_BETWEEN_ZIP_RECORDS";
        } else if (code == 18) {
            return "UNEXPECTED_BYTES_AFTER_EOCD_RECORD";
        } else if (code == 19) {
            return "UNEXPECTED_BYTES_BEFORE_ZIP_FILE";
        } else {
            // Any other code, including 0 and negatives, yields the four-character text null
            // rather than a null reference, so a message built from it still concatenates.
            return "null";
        }
    }
}
