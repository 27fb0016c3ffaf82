package app.norlanor;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import base.RangeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteLinkTest {
    @Test
    public void inviteCodeTakesBothSchemesOnly() {
        assertEquals("AB12", RangeUtils.inviteCode(Uri.parse("klyk://invite?code=%20AB12%20")));
        assertEquals("CD34", RangeUtils.inviteCode(Uri.parse("examplevpn://invite?code=CD34")));
        String[] refused = {"https://invite?code=AB12", "klyk://other?code=AB12", "klyk://invite", "klyk://invite?code="};
        for (String link : refused) {
            assertEquals(link, "", RangeUtils.inviteCode(Uri.parse(link)));
        }
        assertEquals("", RangeUtils.inviteCode(null));
    }
}
