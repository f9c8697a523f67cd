/*
 * Checks the two kinds of login challenge issued by the shared ChallengeLogin instance. Type 1
 * challenges are kept in a list, can be used once and are bound to the browser that asked for
 * them. Type 2 challenges carry a timestamp and are checked against the timeout.
 */
package lorlerex.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ChallengeLoginTest {

    /**
     * getInstance returns shared state that other tests also use, so every setting changed here is
     * put back after each test.
     */
    private final ChallengeLogin challenges = ChallengeLogin.getInstance();

    @After
    public void retablir() {
        challenges.setType(1);
        challenges.setTimeout(300);
    }

    @Test
    public void unChallengeEnListeNeSertQuUneFoisEtAuMemeNavigateur() {
        challenges.setType(1);
        String ch = challenges.getChallenge("navigateur-A");
        assertTrue(challenges.validChallenge(ch, "navigateur-A"));
        // A second use of the same challenge fails: a type 1 challenge is used up when it is
        // accepted.
        assertFalse(challenges.validChallenge(ch, "navigateur-A"));
        String autre = challenges.getChallenge("navigateur-A");
        assertFalse(challenges.validChallenge(autre, "navigateur-B"));
        // A check from the wrong browser also uses the challenge up, so the right browser can no
        // longer use it afterwards.
        assertFalse(challenges.validChallenge(autre, "navigateur-A"));
        assertFalse(challenges.validChallenge("1-0-0", "navigateur-A"));
    }

    @Test
    public void unChallengeHorodateExpire() {
        challenges.setType(2);
        challenges.setTimeout(60);
        String ch = challenges.getChallenge("navigateur-A");
        // A type 2 challenge is accepted from another browser, since only its timestamp and prefix
        // are checked.
        assertTrue(challenges.validChallenge(ch, "autre"));
        // A type 2 challenge has the form "sid=milliseconds"; the server's own sid is kept and the
        // timestamp is replaced.
        String sid = ch.substring(0, ch.indexOf('='));
        // A timestamp one hour in the future is refused even with the right sid.
        assertFalse(challenges.validChallenge(sid + "=" + (System.currentTimeMillis() + 3600000), "navigateur-A"));
        assertFalse(challenges.validChallenge("autre-sid=" + System.currentTimeMillis(), "navigateur-A"));
        // 61000 ms is just past the 60 s timeout set above.
        assertFalse(challenges.validChallenge("1-0=" + (System.currentTimeMillis() - 61000), "navigateur-A"));
        // A timestamp that is not a number, or that is empty, is refused rather than throwing.
        assertFalse(challenges.validChallenge("1-0=abc", "navigateur-A"));
        assertFalse(challenges.validChallenge("1-0=", "navigateur-A"));
    }
}
