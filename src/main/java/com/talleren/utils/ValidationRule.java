package com.talleren.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks for the text the user types in the sign-in, profile and booking forms.
 */
public class ValidationRule {

    /** Shortest password accepted. */
    private static final int PASSWORD_MIN_LENGTH = 6;

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isPasswordLengthValid(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    /**
     * Letters (accented ones included), spaces, hyphens and apostrophes, as in "N'Guessan
     * Jean-Paul", with at least one letter.
     */
    public boolean isValidFullName(String name) {
        return name != null && name.matches("[\\p{L} '-]*\\p{L}[\\p{L} '-]*");
    }
}
