/*
 * Calls ContactUtil's phone helpers directly with the application context, whose SIM country is
 * expected to give the code "1". It covers building a profile key from a number, completing local
 * numbers, turning avatar paths into file URIs and checking a number against every region of a
 * country code.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.app;
import static org.junit.Assert.*;

import com.ralvolin.rtt.util.ContactUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Phone numbers as keys, and the country checks, on a phone whose SIM is from the US. */
@RunWith(RobolectricTestRunner.class)
public class ContactUtilTest {

    @Test
    public void normalizePhoneMakesTheProfileKey() {
        // With a "+" and country code in the number no context is needed: punctuation and spaces
        // are dropped and "p" is put in front of the digits.
        assertEquals("p12015550101", ContactUtil.normalizePhone(null, "+1 (201) 555-0101"));
        // A number without a country code gets the SIM's code 1, giving "p1" followed by the ten
        // digits.
        assertEquals("p12015550102", ContactUtil.normalizePhone(app(), "(201) 555-0102"));
        // Empty input stays empty; it does not become a bare "p".
        assertEquals("", ContactUtil.normalizePhone(app(), ""));
    }

    @Test
    public void fixPhoneCompletesOnlyValidLocalNumbers() {
        // A number already in international form comes back as its digits with no plus sign.
        assertEquals("442079460958", ContactUtil.fixPhone(app(), "+44 20 7946 0958"));
        // A valid ten-digit US number without a code is completed and formatted with +1; the short
        // local number and plain words below come back unchanged.
        assertEquals("+1 201-555-0103", ContactUtil.fixPhone(app(), "201 555 0103"));
        assertEquals("555 0103", ContactUtil.fixPhone(app(), "555 0103"));
        assertEquals("call me", ContactUtil.fixPhone(app(), "call me"));
    }

    @Test
    public void groupAvatarStoredAsFileUriIsLoadedAsIs() {
        assertEquals("file:///data/GroupChat/g1.jpeg", ContactUtil.getSecuredAvatar(app(), "file:///data/GroupChat/g1.jpeg"));
        assertEquals("file:///data/avatar.png", ContactUtil.getSecuredAvatar(app(), "/data/avatar.png"));
    }

    @Test
    public void numberIsCheckedAgainstEveryCountryOfItsCode() {
        assertEquals("1", ContactUtil.getCountryCode(app()));
        // Code 44 maps to four region IDs in this order.
        assertEquals(Arrays.asList("GB", "GG", "IM", "JE"), ContactUtil.getCountryIDsByCode(app(), "44"));
        assertTrue(ContactUtil.isValidPhoneNumberForCountry(app(), "1", "12015550100"));
        // The number needs to be valid for only one of the code's regions to pass.
        assertTrue(ContactUtil.isValidPhoneNumberForCountry(app(), "44", "447624123456"));
        assertFalse(ContactUtil.isValidPhoneNumberForCountry(app(), "44", "12015550100"));
        // A country code with no regions gives false.
        assertFalse(ContactUtil.isValidPhoneNumberForCountry(app(), "999", "9995550100"));
    }
}
