/*
 * Walks the game from launch: the splash screen, the language and sound questions, then the main
 * menu's Help, About, More games and Exit items. The test methods are run in name order, so the a_
 * test, which sees the first start with nothing saved, runs before the b_ test, which ends by
 * quitting. States are reached by pressing a key until a state number or a condition holds.
 * Private fields of the screen, such as page indexes, are read through Emu.field.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, help pages, credits, more games and exit. Exit ends the MIDlet, so that test runs last (name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startShowsSplashThenLanguageAndSoundQuestionThenMainMenu() {
        Emu.start(false);
        // State 0 is the splash screen, and it is checked right after the start.
        assertEquals("splash first", 0, GameLoop.state);
        Emu.waitFor(1, 20000); // the language choice: nothing saved yet
        // FIRE picks a language, which leads to state 2, the sound question.
        Emu.pressUntil(Emu.FIRE, 2);
        Emu.pressUntil(Emu.DOWN, "Sound: on", () -> SpriteMenu.selectedIndex == 1);
        Emu.pressUntil(Emu.FIRE, 3);
        assertTrue("sound was answered on", Manager.enabled);
        // The seven items listed here give the indexes the other tests select, such as 3 for
        // Options and 6 for Exit.
        assertEquals("Play, Extras, rider, Options, Help, About, Exit", 7, SpriteMenu.itemCount);
    }

    @Test
    public void b_helpAndAboutPagesTurnMoreGamesAsksThenExitAsksAndQuits() {
        Emu.mainMenu();
        Emu.pressUntil(Emu.DOWN, "Help", () -> SpriteMenu.selectedIndex == 4);
        Emu.pressUntil(Emu.FIRE, 10);
        // Emu.field reads a private int field by reflection; the help screen opens on page 0 with
        // some wrapped text.
        assertEquals(0, Emu.field(GameScreen.class, "pageIndex"));
        assertTrue(Emu.field(GameScreen.class, "pageTextLines") > 0);
        // FIRE turns the help page forward, and LEFT turns it back.
        Emu.pressUntil(Emu.FIRE, "help page 2", () -> Emu.field(GameScreen.class, "pageIndex") == 1);
        Emu.pressUntil(Emu.LEFT, "help page 1", () -> Emu.field(GameScreen.class, "pageIndex") == 0);
        Emu.pressUntil(Emu.RSOFT, 3);

        Emu.pressUntil(Emu.DOWN, "About", () -> SpriteMenu.selectedIndex == 5);
        Emu.pressUntil(Emu.FIRE, 11);
        // RIGHT turns the credits page forward.
        Emu.pressUntil(Emu.RIGHT, "credits page 2", () -> Emu.field(GameScreen.class, "endingIndex") == 1);
        Emu.pressUntil(Emu.RSOFT, 3);

        GameLoop.hasMoreGames = true; // the JAD's URL-GetMoreGames
        // Going back to state 3 rebuilds the menu, which now has an eighth item, More games, at
        // index 7.
        Emu.go(3);
        assertEquals("More games", 8, SpriteMenu.itemCount);
        Emu.pressUntil(Emu.UP, "More games", () -> SpriteMenu.selectedIndex == 7);
        Emu.pressUntil(Emu.FIRE, 13);
        Emu.pressUntil(Emu.FIRE, 3); // "No" is the first answer

        Emu.pressUntil(Emu.DOWN, "Exit", () -> SpriteMenu.selectedIndex == 6);
        Emu.pressUntil(Emu.FIRE, 12);
        // FIRE on the first answer, No, returns to the menu, and quit stays false.
        Emu.pressUntil(Emu.FIRE, 3);
        assertFalse(GameLoop.quit);
        Emu.pressUntil(Emu.DOWN, "Exit", () -> SpriteMenu.selectedIndex == 6);
        Emu.pressUntil(Emu.FIRE, 12);
        // RIGHT moves the answer until dialogChoice is true, the Yes answer.
        Emu.pressUntil(Emu.RIGHT, "Yes", () -> GameScreen.dialogChoice);
        Emu.key(Emu.FIRE);
        // The loop reference becomes null once the loop has ended and the MIDlet has been
        // destroyed.
        Emu.waitUntil("the loop to end and the MIDlet to be destroyed", 5000, () -> Amped.loop == null);
        assertTrue(GameLoop.quit);
    }
}
