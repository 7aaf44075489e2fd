/*
 * Checks the Extras screens and the online score screens by driving the running game, then feeds
 * ScoreForm's answer and log callbacks directly. rows reads the values GameScreen fills in for the
 * open screen, so the assertions compare what a screen shows. The online tests set hasScores as
 * the application descriptor would. The end-to-end flows rely on the score service answering
 * within their waits. The form tests stop a form's polling once it connects, so only the test's
 * own calls change its statuses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Extras (statistics, online scores) and ScoreForm's reading of the score service's answers. */
public class ExtrasTest {

    private static String[] rows() {
        // GameScreen's private menuValues holds one string per row of the current Extras screen.
        return (String[]) Emu.peek(GameScreen.class, "menuValues");
    }

    private static void onlineMenu() {
        Emu.mainMenu();
        Emu.pressUntil(Emu.DOWN, "Extras", () -> SpriteMenu.selectedIndex == 1);
        Emu.pressUntil(Emu.FIRE, 8);
        // Extras is main-menu item 1, state 8; its item 4 opens the online scores, state 25.
        Emu.pressUntil(Emu.DOWN, "online scores", () -> SpriteMenu.selectedIndex == 4);
        Emu.pressUntil(Emu.FIRE, 25);
    }

    @Test
    public void extrasShowTheProgressAndTheScoreIsSubmittedThenListed() {
        GameLoop.hasScores = true; // the JAD's URL-Scores: true
        Emu.mainMenu();
        // Statistics row 1 sums the best scores: 1500 + 250 = 1750.
        RaceView.bestScore[0] = 1500;
        RaceView.bestScore[3] = 250;
        GameScreen.playerName = "TESTER   ";
        Emu.pressUntil(Emu.DOWN, "Extras", () -> SpriteMenu.selectedIndex == 1);
        Emu.pressUntil(Emu.FIRE, 8);
        assertEquals("statistics, unlocks, skills, achievements, online", 5, SpriteMenu.itemCount);
        Emu.pressUntil(Emu.FIRE, 16);
        assertEquals("total score", "1750", rows()[1]);
        Emu.pressUntil(Emu.RSOFT, 8);
        // Trick level 2 opens the first two grabs; the third grab's row shows the locked text,
        // string 105.
        RaceView.levelRank = 2;
        Emu.pressUntil(Emu.DOWN, "Tricks", () -> SpriteMenu.selectedIndex == 1);
        Emu.pressUntil(Emu.FIRE, 19);
        assertEquals("first grab open", GameLoop.strings[GameScreen.labelKeys[5][1]], rows()[5]);
        assertEquals("second grab open", GameLoop.strings[GameScreen.labelKeys[6][1]], rows()[6]);
        assertEquals("third grab locked", GameLoop.strings[105], rows()[7]);
        Emu.pressUntil(Emu.RSOFT, 8);
        // An earned achievement shows its text in its row; one not yet earned shows an empty
        // string.
        GameScreen.seenPrompts[0] = true;
        GameScreen.seenPrompts[1] = false;
        Emu.pressUntil(Emu.DOWN, "Achievements", () -> SpriteMenu.selectedIndex == 3);
        Emu.pressUntil(Emu.FIRE, 18);
        assertEquals(GameLoop.strings[191], rows()[0]);
        assertEquals("not earned yet", "", rows()[1]);
        Emu.pressUntil(Emu.RSOFT, 8);
        Emu.pressUntil(Emu.DOWN, "online scores", () -> SpriteMenu.selectedIndex == 4);
        Emu.pressUntil(Emu.FIRE, 25);

        Emu.pressUntil(Emu.DOWN, "Submit score", () -> SpriteMenu.selectedIndex == 1);
        Emu.pressUntil(Emu.FIRE, 29);
        Emu.pressUntil(Emu.RIGHT, "Yes", () -> GameScreen.dialogChoice);
        // The check accepts either the sending screen 30 or the result screen 31.
        Emu.pressUntil(Emu.FIRE, "the submission", () -> GameLoop.state == 30 || GameLoop.state == 31);
        Emu.waitFor(31, 10000);
        assertEquals(0, ScoreForm.submitStatus);
        // Status 0 selects the success texts, and the result screen then returns to the online
        // menu by itself.
        assertEquals("Score sent!", GameLoop.strings[Emu.field(GameScreen.class, "failTitleIndex")]);
        assertEquals("Back to the menu shortly", GameLoop.strings[Emu.field(GameScreen.class, "failDetailIndex")]);
        Emu.waitFor(25, 15000);

        Emu.pressUntil(Emu.UP, "View top scores", () -> SpriteMenu.selectedIndex == 0);
        Emu.pressUntil(Emu.FIRE, 26);
        Emu.pressUntil(Emu.RIGHT, "Yes", () -> GameScreen.dialogChoice);
        Emu.pressUntil(Emu.FIRE, "the list request", () -> GameLoop.state == 27 || GameLoop.state == 28);
        Emu.waitFor(28, 10000);
        // The listed row comes from the name and the 1750 total just sent; rows past the answer
        // hold dashes.
        assertArrayEquals(new String[] {"1.", "TESTER   ", "1750"}, ScoreForm.table[0]);
        assertArrayEquals(new String[] {"2.", "-", "-"}, ScoreForm.table[1]);
        Emu.pressUntil(Emu.RSOFT, 25);
    }

    @Test
    public void aFailedConnectionEndsOnTheFailureScreen() {
        GameLoop.hasScores = true;
        onlineMenu();
        Emu.pressUntil(Emu.FIRE, 26);
        Emu.pressUntil(Emu.RIGHT, "Yes", () -> GameScreen.dialogChoice);
        // The key is held through the state change so the test reaches state 27 before any list
        // answer; then the connection is cut and an IOException log line is reported.
        GameCanvas.instance.keyPressed(Emu.FIRE);
        Emu.waitUntil("the score form", 3000, () -> GameLoop.state == 27 && GameLoop.targetState == 27
                && !GameLoop.changingState);
        GameCanvas.instance.keyReleased(Emu.FIRE);
        NetConnection.shutdown(true); // before the list could come
        ((ScoreForm) Emu.peek(GameScreen.class, "scoreBoard")).onLog("<> IOException: no route");
        Emu.waitFor(32, 5000);
        // Status 203 marks the failure, which leads to the failure screen, state 32.
        assertEquals(203, ScoreForm.listStatus);
        assertEquals("Connection failed", GameLoop.strings[Emu.field(GameScreen.class, "failTitleIndex")]);
        ScoreForm.otherStatus = 0; // skip the wait on the failure screen
        Emu.waitFor(25, 5000);
    }

    /** A form past its connection, with its polling stopped, so only the calls below reach it. */
    private static ScoreForm connectedForm(int mode) {
        Emu.mainMenu();
        ScoreForm form = new ScoreForm(mode);
        // Waits for connectionStatus 0, then close stops the polling.
        Emu.waitUntil("the connection", 3000, () -> ScoreForm.connectionStatus == 0);
        form.close();
        return form;
    }

    @Test
    public void scoreListAnswersFillTheTableAndFailuresLeaveIt() {
        ScoreForm form = connectedForm(1);
        // Answers alternate a rank and "NN.NAME (SCORE)"; the digits and dot before the name and
        // the brackets are stripped, while spaces inside a name stay, as in "BO B".
        String[] entries = {"1", "01.ANNA (500)", "2", "02.BO B (40)"};
        // Statuses 0, 68 and 114 all fill the table, and rows past the answer go back to dashes,
        // which overwrites "old" in row 6.
        for (int status : new int[] {0, 68, 114}) {
            ScoreForm.table[5][1] = "old";
            form.onScoresReceived(status, entries);
            assertEquals(status, ScoreForm.listStatus);
            assertArrayEquals(new String[] {"1.", "ANNA", "500"}, ScoreForm.table[0]);
            assertArrayEquals(new String[] {"2.", "BO B", "40"}, ScoreForm.table[1]);
            assertArrayEquals(new String[] {"6.", "-", "-"}, ScoreForm.table[5]);
        }
        // A null list empties the table; an error status such as 101 keeps the previous rows.
        form.onScoresReceived(0, null);
        assertArrayEquals(new String[] {"1.", "-", "-"}, ScoreForm.table[0]);
        form.onScoresReceived(0, entries);
        form.onScoresReceived(101, new String[] {"1", "01.X (1)"});
        assertEquals(101, ScoreForm.listStatus);
        assertEquals("an error answer leaves the list", "ANNA", ScoreForm.table[0][1]);

        // Only some log lines count: a "<<" line changes nothing, while an HTTP response code of
        // 500 sets all three statuses to 203.
        form.onLog("<< something else");
        assertEquals(101, ScoreForm.listStatus);
        form.onLog(">> HTTP-ResponseCode: 500");
        assertEquals(203, ScoreForm.connectionStatus);
        assertEquals(203, ScoreForm.submitStatus);
        assertEquals(203, ScoreForm.listStatus);
    }

    @Test
    public void aRefusedSubmissionIsReportedAsFailed() {
        ScoreForm form = connectedForm(0); // mode 0 submitted on connecting
        // A non-zero result marks the submission failed with 203; a result of 0 clears the status
        // to 0.
        form.onSubmitResult(7);
        assertEquals(203, ScoreForm.submitStatus);
        form.onSubmitResult(0);
        assertEquals("no submission pending any more", 0, ScoreForm.submitStatus);
    }
}
