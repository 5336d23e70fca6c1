/*
 * Maps the text tokens "OK" and "AUTH" to values and back; fromText throws
 * IllegalArgumentException for any other text, null included.
 */
package com.brilarix.airtunes.android;

/**
 * Authentication result
 */
public enum AuthResult {
    OK("OK"), AUTH("AUTH");

    public static AuthResult fromText(String value) {
        for (AuthResult v : values()) {
            if (v.text.equals(value))
                return v;
        }
        throw new IllegalArgumentException("Unknown result " + value);
    }

    private String text;

    private AuthResult(String text) {
        this.text = text;
    }

    @Override
    public final String toString() {
        return text;
    }
}
