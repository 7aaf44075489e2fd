/*
 * Rides a free ride and then a race to their end states, with the game loop sped up, and checks
 * what each run records: the best free-ride score, and the race placing, which also goes into
 * saved record 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Free ride and race, each ridden to its end (the game runs fast meanwhile). */
public class RaceTest {

    /**
     * Reaches state 4 from the main menu, selects mode item 1 (free ride) or 2 (race), and enters
     * the state that mode leads to before loading and riding the track.
     */
    private static void start(int item, int mapState) {
        Emu.mainMenu();
        Emu.pressUntil(Emu.FIRE, 4);
        Emu.pressUntil(Emu.DOWN, "mode", () -> SpriteMenu.selectedIndex == item);
        Emu.pressUntil(Emu.FIRE, mapState);
        Emu.loadAndRide();
    }

    @Test
    public void freeRideAndRaceEndWithTheirResults() {
        start(1, 6);
        assertEquals(1, RaceView.trackType);
        assertEquals(1, RaceView.carCount);
        RaceView.score = 777;
        // At 250 frames per second the run ends within the 30000 ms that waitFor allows for state
        // 116.
        GameLoop.setFps(250);
        Emu.waitFor(116, 30000);
        assertEquals("best free ride kept", 777, RaceView.freeRideBest[0][0]);
        Emu.pressUntil(Emu.FIRE, 6);

        GameLoop.setFps(30);
        start(2, 7);
        assertEquals(2, RaceView.trackType);
        assertEquals("four riders", 4, RaceView.carCount);
        // A race begins in state 101, its countdown, and waits there for state 102.
        assertEquals("countdown", 101, GameLoop.state);
        GameLoop.setFps(250);
        Emu.waitFor(102, 10000);
        Emu.waitFor(119, 30000);
        // The rank is 0-based, so adding one gives a place from 1 to 4 among the four riders.
        int place = RaceView.cars[0].rank + 1;
        assertTrue(place >= 1 && place <= 4);
        assertEquals(place, RaceView.starRatings[0]);
        // Clearing the value and reloading record 3 shows that the placing was written to the
        // saved record, not only held in memory.
        RaceView.starRatings[0] = 0;
        assertTrue(Config.load(3));
        assertEquals("placing saved", place, RaceView.starRatings[0]);
        Emu.pressUntil(Emu.FIRE, 7);
    }
}
