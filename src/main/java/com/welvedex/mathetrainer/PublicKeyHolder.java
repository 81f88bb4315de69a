/*
 * Holds a key split into eleven static string parts and joins them whenever it is asked for.
 */
package com.welvedex.mathetrainer;

public class PublicKeyHolder {

    static String keyPart1 = "YOUR_PUBLIC_KEY_PART_1";
    static String keyPart2 = "YOUR_PUBLIC_KEY_PART_2";
    static String keyPart3 = "YOUR_PUBLIC_KEY_PART_3";
    static String keyPart4 = "YOUR_PUBLIC_KEY_PART_4";
    static String keyPart5 = "YOUR_PUBLIC_KEY_PART_5";
    static String keyPart6 = "YOUR_PUBLIC_KEY_PART_6";
    static String keyPart7 = "YOUR_PUBLIC_KEY_PART_7";
    static String keyPart8 = "YOUR_PUBLIC_KEY_PART_8";
    static String keyPart9 = "YOUR_PUBLIC_KEY_PART_9";
    static String keyPart10 = "YOUR_PUBLIC_KEY_PART_10";
    static String keyPart11 = "YOUR_PUBLIC_KEY_PART_11";

    /**
     * returns the key
     *
     * @return the key assembled from its parts
     */
    public static String getPublicKey() {
        // Concatenates the parts in order from 1 to 11, with no separator, on every call. Because
        // the fields are non-final package-level statics, code in this package can change a part
        // before it is read.
        return keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5 + keyPart6 + keyPart7 + keyPart8 + keyPart9 + keyPart10 + keyPart11;
    }

}
