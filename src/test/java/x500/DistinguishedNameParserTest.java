/*
 * Checks DistinguishedNameParser on a single name that repeats CN and has an escaped comma, a
 * multi-valued part joined by '+', a numeric type with a '#' value, and no C.
 */
package x500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class DistinguishedNameParserTest {

    @Test
    public void givesTheMostSpecificValueOfAType() {
        DistinguishedNameParser parser = new DistinguishedNameParser(new X500Principal(
                "CN=rx.example.com, OU=Refills\\, Web + L=Chicago, 1.2.3.4=#04024869, CN=Maple Root CA"));
        // Types match whatever their case, and of the two CN values the first one written is
        // returned.
        assertEquals("rx.example.com", parser.getValue("cn"));
        assertEquals("Refills, Web", parser.getValue("OU"));
        assertEquals("Chicago", parser.getValue("l"));
        // The '#' value comes back as written, not decoded.
        assertEquals("#04024869", parser.getValue("1.2.3.4"));
        assertNull(parser.getValue("C"));
    }
}
