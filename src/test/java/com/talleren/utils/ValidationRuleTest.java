/*
 * Checks ValidationRule's email, password length and full-name rules on sample inputs. JUnit makes
 * a new test instance, and so a new rule, for each test method.
 */
package com.talleren.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks behind the sign-in, profile and booking forms.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationRuleTest {

	private final ValidationRule rule = new ValidationRule();

	@Test
	public void emailNeedsAUserAndADomain() {
		assertTrue(rule.isValidEmail("awa.kone@example.ci"));
		// These fail for an empty domain, a missing @ and an empty string.
		assertFalse(rule.isValidEmail("awa.kone@"));
		assertFalse(rule.isValidEmail("awa.kone.example.ci"));
		assertFalse(rule.isValidEmail(""));
	}

	@Test
	public void passwordNeedsSixCharacters() {
		assertTrue(rule.isPasswordLengthValid("abc123"));
		// Five characters fail and six pass.
		assertFalse(rule.isPasswordLengthValid("abc12"));
	}

	@Test
	public void namesAreLettersOnlyWithSpacesHyphensApostrophes() {
		// Apostrophes, hyphens and spaces between letters are accepted.
		assertTrue(rule.isValidFullName("N'Guessan Jean-Paul"));
		// Accented letters count as letters.
		assertTrue(rule.isValidFullName("Aïcha Koné"));
		assertFalse(rule.isValidFullName("Awa2"));
		// A digit fails, and so does a name made only of spaces.
		assertFalse(rule.isValidFullName("  "));
	}
}
