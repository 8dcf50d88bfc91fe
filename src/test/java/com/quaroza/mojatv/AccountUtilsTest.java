/*
 * Checks AccountUtils under Robolectric, which provides the android.util.Base64 that encode and
 * decode need: cleaning of user names, the Base64 round trip of credentials, and the masking of
 * stored names.
 */
package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.AccountUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

    @Test
    public void userNamesAreCleanedAndCredentialsSurviveTheRoundTrip() {
        assertEquals("ana.k@mail.ba", AccountUtils.cleanUsername("  Ana.K@Mail.BA \n"));
        // Non-ASCII letters and the characters +, / and = must come back unchanged through UTF-8
        // and Base64.
        assertEquals("šifra đž+/= ", AccountUtils.decode(AccountUtils.encode("šifra đž+/= ")));
        assertEquals("", AccountUtils.decode(AccountUtils.encode("")));
    }

    @Test
    public void theMaskedNameKeepsTwoLettersAndTheDomain() {
        assertEquals("an***@mail.ba", AccountUtils.formatUsername(AccountUtils.encode("ana.k@mail.ba")));
        // A local part of two characters or fewer is shown whole, with no mask.
        assertEquals("ab@mail.ba", AccountUtils.formatUsername(AccountUtils.encode("ab@mail.ba")));
        // Without an "@" the whole name is the local part and the domain is empty, so "korisnik"
        // becomes "ko***".
        assertEquals("ko***", AccountUtils.formatUsername(AccountUtils.encode("korisnik")));
    }
}
