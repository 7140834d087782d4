package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 23: what Music starts, read from Music's own players (no audio line here, so MicroEmulator's
 * MIDI players only keep their state): the title's story.mid, and in play the sounds of the hero's
 * class bank, each only while the sound setting is on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    /**
     * Key codes as Emulator.press and MainMenuTest.keys take them; -1 (up) is used inline below.
     */
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        MainMenuTest.toMainMenu();
    }

    /**
     * Reads a private static of Music by reflection; a renamed field there fails here with
     * NoSuchFieldException.
     */
    static Object field(String name) throws Exception {
        Field f = Music.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * A null player counts as not started, so a slot never made, or cleared as c_ does, adds
     * nothing.
     */
    static boolean started(Player p) {
        return p != null && p.getState() == Player.STARTED;
    }

    /** Started sounds of scene bank b (the class banks of music_0.bin / music_1.bin). */
    static int startedInBank(int b) throws Exception {
        Player[][] banks = (Player[][]) field("sceneMusic");
        int n = 0;
        // The guard gives 0 while the banks or this bank's row are not made yet, as on the title.
        for (int i = 0; banks != null && banks[b] != null && i < banks[b].length; i++) {
            n += started(banks[b][i]) ? 1 : 0;
        }
        return n;
    }

    static int startedAnywhere() throws Exception {
        // Only banks 0 and 1 are counted: the two class banks of music_0.bin and music_1.bin.
        int n = startedInBank(0) + startedInBank(1) + (started((Player) field("bgmPlayer")) ? 1 : 0);
        for (int i = 0; i < Music.bgmPlayers.length; i++) {
            n += started(Music.bgmPlayers[i]) ? 1 : 0;
        }
        return n;
    }

    static void attack(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.press(FIRE);
            Thread.sleep(300);
        }
    }

    /** In play: menu, system page (left of status), row 6 (music on) or 7 (off); back leaves the rows, then the menu. */
    static void musicInPlay(boolean on) throws Exception {
        MainMenuTest.keys(MENU);
        MainMenuTest.screen(17, MainMenu.screenState);
        MainMenuTest.keys(LEFT, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        if (!on) {
            MainMenuTest.keys(RIGHT);
        }
        MainMenuTest.keys(FIRE, FIRE);
        assertEquals(on, CGame.soundOn);
        MainMenuTest.keys(BACK, BACK);
        MainMenuTest.screen(4, MainMenu.screenState);
    }

    @Test
    public void a_titleMusicFollowsTheSoundSetting() throws Exception {
        assertTrue(CGame.soundOn);
        assertEquals("story.mid", field("currentMusicName"));
        assertTrue("the title plays its music", started((Player) field("bgmPlayer")));
        MainMenuTest.keys(DOWN, DOWN, FIRE, RIGHT, FIRE);
        assertFalse(CGame.soundOn);
        assertEquals("sound off stops it", 0, startedAnywhere());
        MainMenuTest.keys(LEFT, FIRE);
        assertTrue("sound on starts it again", started((Player) field("bgmPlayer")));
        // Sound is left off on the title, which b_ relies on when it asserts that nothing plays in
        // play.
        MainMenuTest.keys(RIGHT, FIRE, BACK);
        MainMenuTest.screen(2, 0);
        assertEquals(0, startedAnywhere());
    }

    @Test
    public void b_playSoundsComeFromTheClassBankOnlyWithSoundOn() throws Exception {
        MainMenuTest.keys(-1, -1, FIRE); // row 2 up to 0: new game, slot 1, first class
        MainMenuTest.screen(2, 1);
        // Each loop stops after 50 presses, so a stuck state fails in the waitFor below instead of
        // hanging.
        for (int i = 0; i < 50 && CGame.gameState == 2; i++) {
            Emulator.press(FIRE);
        }
        for (int i = 0; i < 50 && CGame.gameState == 17; i++) {
            Emulator.press(FIRE);
        }
        Emulator.waitFor("play (state " + CGame.gameState + ", frame " + FrameMenu.currentFrame + " after the presses)", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
        // The hero's class picks the bank; the other class's bank is 1 - bank.
        int bank = CGame.player.motion[20];
        attack(8);
        // Up to 20 more attacks until the last sound differs from the stage's track, so the
        // assertion after music on can tell the two apart.
        for (int i = 0; i < 20 && Music.lastSoundId == CGame.stageMusic; i++) {
            attack(1); // the last attack's sound, not one that is also the stage's track
        }
        assertEquals("sound off: nothing plays", 0, startedAnywhere());
        musicInPlay(true);
        assertEquals("music on plays the stage's track, not the last attack's sound", CGame.stageMusic, Music.lastSoundId);
        // The stage's track id indexes the class bank directly.
        assertTrue(started(((Player[][]) field("sceneMusic"))[bank][CGame.stageMusic]));
        attack(8);
        assertTrue("attacks sound from the class bank", startedInBank(bank) > 1);
        assertEquals("never from the other class's bank", 0, startedInBank(1 - bank));
        musicInPlay(false);
        assertEquals("music off stops them", 0, startedAnywhere());
    }

    @Test
    public void c_soundsWhosePlayersFailedAreMadeAgainFromTheArchive() throws Exception {
        // Uses the players b_ made; b_ left music off, so nothing is playing here.
        Player[] bank = ((Player[][]) field("sceneMusic"))[CGame.player.motion[20]];
        // Each player is closed before its slot is cleared, so the dropped one releases its
        // resources.
        for (int i = 0; i < 3; i++) { // the stage's track 0 and the sounds 0-2 of a missed attack
            bank[i].close();
            bank[i] = null; // as a device leaves a player that it could not make
        }
        musicInPlay(true);
        assertTrue("the stage's track is made again and plays", started(bank[CGame.stageMusic]));
        // Stops once sound 1 or 2 is made again, after at most 20 attacks.
        for (int i = 0; i < 20 && bank[1] == null && bank[2] == null; i++) {
            attack(1);
        }
        assertTrue("an attack's sound is made again and plays", started(bank[1]) || started(bank[2]));
        // Leaves music off for the tests that follow.
        musicInPlay(false);
    }
}
