/*
 * Reads a Sentry setting from the JNDI environment under java:comp/env/sentry/<key>. It returns
 * null and logs when no naming context is configured, when the name is absent, or when the lookup
 * throws a runtime error.
 */
package app.sentry;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up Sentry configuration values in JNDI.
 */
public final class SentryJndi {
    private static final Logger LOG = LoggerFactory.getLogger(SentryJndi.class);

    private SentryJndi() {
    }

    /**
     * A bound value that is not a String raises ClassCastException, which the RuntimeException
     * branch turns into a warning and a null result.
     */
    public static String lookup(String key) {
        try {
            return (String) (new InitialContext()).lookup("java:comp/env/sentry/" + key);
        } catch (NoInitialContextException e) {
            LOG.debug("JNDI not configured for Sentry (NoInitialContextEx)");
        } catch (NamingException e) {
            LOG.debug("No /sentry/" + key + " in JNDI");
        } catch (RuntimeException e) {
            LOG.warn("Odd RuntimeException while testing for JNDI", e);
        }

        return null;
    }
}
