/*
 * Runs AuthenticateTask's private static checkConnection and getCsrfToken through reflection, with
 * no network involved. ScriptedConnector replaces each send with the next canned Location, page or
 * exception, and it records every address asked. A test can therefore assert both the CheckResult
 * code and the exact order of requests. Every test builds its own connectors, so no state is
 * shared between tests.
 */
package com.lanvelin.automosmetrowifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The probe's redirect chain and retries, and the scraping of the portal's form values. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateTaskTest {
    private static final String CHECK = "http://ya.ru/";
    private static final IOException REFUSED = new IOException("refused");

    /** Answers each send with the next scripted Location (null for a page) or exception. */
    private static final class ScriptedConnector extends HttpConnector {
        private final List<Object> answers;
        /**
         * Recorded before the answer is taken, so failed sends are counted too, which
         * failedSendsAreRetried relies on.
         */
        final List<String> asked = new ArrayList<String>();

        ScriptedConnector(Object... answers) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
            // remove(0) on it would throw UnsupportedOperationException.
            this.answers = new ArrayList<Object>(Arrays.asList(answers));
        }

        @Override
        protected void execute() throws Throwable {
            asked.add(address);
            // A probe that sends more often than the script has answers hits an
            // IndexOutOfBoundsException here, so each script also limits how many sends a test
            // allows.
            Object answer = answers.remove(0);
            if (answer instanceof Throwable) {
                throw (Throwable) answer;
            }
            location = (String) answer;
        }
    }

    /**
     * Finds the method by its exact parameter types and invokes it with a null receiver, so it
     * only suits static methods; anything the method throws arrives wrapped in
     * InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = AuthenticateTask.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static int check(ScriptedConnector connector, int attempts, boolean redirect) throws Exception {
        return (Integer) call("checkConnection", new Class<?>[] {HttpConnector.class, int.class, boolean.class}, connector, attempts, redirect);
    }

    @Test
    public void redirectChain() throws Exception {
        assertEquals(CheckResult.ONLINE, check(new ScriptedConnector((Object) null), 5, true));

        ScriptedConnector portal = new ScriptedConnector("http://portal/a", "http://portal/login", null);
        // Two redirects followed by a page count as REDIRECTED, and each Location is asked for in
        // turn after the check address.
        assertEquals(CheckResult.REDIRECTED, check(portal, 5, true));
        assertEquals(Arrays.asList(CHECK, "http://portal/a", "http://portal/login"), portal.asked);

        // A page that redirects to its own address gives OFFLINE.
        assertEquals(CheckResult.OFFLINE, check(new ScriptedConnector("http://portal/a", "http://portal/a"), 5, true));

        // Even slots hold other and odd slots next, so the chain bounces between two addresses and
        // never reaches a page; twelve answers leave room beyond the five attempts.
        Object[] loop = new Object[12];
        Arrays.fill(loop, "http://portal/next");
        for (int i = 0; i < loop.length; i += 2) {
            loop[i] = "http://portal/other";
        }
        assertEquals(CheckResult.OFFLINE, check(new ScriptedConnector(loop), 5, true));

        // Without following, a redirect re-asks the check address, which counts as online once it answers.
        ScriptedConnector confirm = new ScriptedConnector("http://portal/login", null);
        assertEquals(CheckResult.ONLINE, check(confirm, 3, false));
        assertEquals(Arrays.asList(CHECK, CHECK), confirm.asked);
        // Every ask of the check address redirects, and redirects are not followed, so the
        // attempts run out on OFFLINE.
        assertEquals(CheckResult.OFFLINE, check(new ScriptedConnector("x", "x", "x", "x"), 3, false));
    }

    @Test
    public void failedSendsAreRetried() throws Exception {
        ScriptedConnector flaky = new ScriptedConnector(REFUSED, null);
        // Even with one attempt, the refused send is tried again, and the page on the second send
        // gives ONLINE after exactly two asks.
        assertEquals(CheckResult.ONLINE, check(flaky, 1, true));
        assertEquals(2, flaky.asked.size());

        // Each new address gets its own retry budget.
        ScriptedConnector moved = new ScriptedConnector(REFUSED, "http://portal/login", REFUSED, null);
        assertEquals(CheckResult.REDIRECTED, check(moved, 1, true));

        ScriptedConnector down = new ScriptedConnector(REFUSED, REFUSED);
        // Two refusals with one attempt give OFFLINE, and the count of 2 shows that retries for
        // one address stop there.
        assertEquals(CheckResult.OFFLINE, check(down, 1, true));
        assertEquals(2, down.asked.size());
    }

    private static CsrfToken token(String page) throws Exception {
        return (CsrfToken) call("getCsrfToken", new Class<?>[] {String.class}, page);
    }

    @Test
    public void csrfTokenNeedsBothFields() throws Exception {
        // Sign and timestamp are compared as one array, so swapped fields also fail.
        CsrfToken token = token("<input name=\"csrf.sign\" value=\"s1\"><input name=\"csrf.ts\" value=\"42\">");
        assertArrayEquals(new String[] {"s1", "42"}, new String[] {token.sign, token.timestamp});
        // A missing field, or an empty sign value, yields null rather than a half-filled token.
        assertNull(token("<input name=\"csrf.sign\" value=\"s1\">"));
        assertNull(token("<input name=\"csrf.ts\" value=\"42\">"));
        assertNull(token("<input name=\"csrf.sign\" value=\"\"><input name=\"csrf.ts\" value=\"42\">"));
    }
}
