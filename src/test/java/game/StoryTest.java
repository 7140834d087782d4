/*
 * Runs stage 0 of a single new game through dialog, choice, scripted movement, a cutscene and the
 * combo puzzle, checking CGame's static state after each step. JUnit runs the tests in name order
 * and they share that state. a_ starts the game. b_ asks the elder again after a_'s No. c_ starts
 * the puzzle at NPC 10 that d_ solves. e_ spawns a second puzzle of its own. Each waitFor polls a
 * condition while the game runs, so key presses and assertions follow the game's pace.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 and 9 in stage 0 of one new game: the elder's dialog and choice; scripted keys, cutscene, combo puzzle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    /**
     * Waits until the game is in the dialog state (8) and showing the line with this index;
     * dialogText is an int index, so it is compared with ==.
     */
    static void waitDialog(final int text) throws Exception {
        Emulator.waitFor("dialog text " + text, new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 8 && CGame.dialogText == text; }
        });
    }

    /**
     * Waits for state 4, play, so that the script has finished before a test asserts on the
     * variables it set.
     */
    static void waitPlay() throws Exception {
        Emulator.waitFor("play", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4; }
        });
    }

    /** Fire next to the elder (slot 1, beside the spawn point): his first line, then the question. */
    static void askTheElder() throws Exception {
        // Each fire moves the dialog on by one step; waiting for the expected line before the next
        // press keeps the presses in step with the dialog.
        Emulator.press(-5);
        waitDialog(0);
        Emulator.press(-5);
        waitDialog(1);
        // The second line is a question with exactly two choices, Yes at index 0 and No at index
        // 1.
        assertEquals(2, CGame.choices.length);
        assertEquals("Yes", CGame.choices[0]);
        assertEquals("No", CGame.choices[1]);
    }

    @Test
    public void a_theElderAsksAndNoGivesNothing() throws Exception {
        // Starts the single game that every later test in this class goes on using.
        WorldTest.newGame();
        int money = CGame.money;
        askTheElder();
        Emulator.press(-4);
        assertEquals("right selects No", 1, CGame.choiceIndex);
        Emulator.press(-5);
        waitPlay();
        // gameVars[10] stores the chosen index (1 for No), and gameVars[11] staying 0 shows the
        // reward branch did not run.
        assertEquals("the choice stored", 1, CGame.gameVars[10]);
        assertEquals("no reward", money, CGame.money);
        assertEquals(0, CGame.gameVars[11]);
    }

    @Test
    public void b_yesGivesGoldAndTheQuestOnce() throws Exception {
        int money = CGame.money;
        askTheElder();
        // Right and then left (-3) puts the cursor back on Yes, so gameVars[10] stores 0.
        Emulator.press(-4);
        Emulator.press(-3);
        Emulator.press(-5);
        waitDialog(4); // "Thank you!"
        Emulator.press(-5);
        waitPlay();
        assertEquals(0, CGame.gameVars[10]);
        assertEquals("100 gold", money + 100, CGame.money);
        assertEquals("quest 0 in the log", 1, ItemInfo.entries[0].groupKey);
        Emulator.press(-5); // once more: only the thanks
        waitDialog(4);
        Emulator.press(-5);
        waitPlay();
        assertEquals("given once", money + 100, CGame.money);
    }

    @Test
    public void c_scriptedKeysThenACutsceneThenThePuzzle() throws Exception {
        // NPC 10 carries the script; the hero is walked to a spot about 30 units left of it,
        // within 6 on each axis.
        final Actor npc = CGame.actors[10];
        WorldTest.walkTo(npc.attrs[8] - 30, npc.attrs[9], 6, 6);
        // The hero's x is read before fire, so the scripted keys' movement is measured from this
        // point.
        final int x = CGame.player.attrs[8];
        Emulator.press(-5);
        waitDialog(5); // "Watch me."
        Emulator.press(-5);
        Emulator.waitFor("the scripted keys walk the hero right", new Emulator.Check() {
            public boolean holds() { return CGame.player.attrs[8] > x + 8; }
        });
        Emulator.waitFor("the cutscene", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 9; }
        });
        Emulator.waitFor("the NPC walks its track to x 240", new Emulator.Check() {
            public boolean holds() { return npc.attrs[8] == 240; }
        });
        Emulator.waitFor("the puzzle in play", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && ComboPuzzle.active; }
        });
    }

    @Test
    public void d_thePuzzleTakesEachWavesKeyString() throws Exception {
        final ComboPuzzle puzzle = ComboPuzzle.instance;
        // Actor slot 9 is the puzzle that c_ started, and it is still active here.
        assertTrue(puzzle == CGame.actors[9]);
        int[] keys = { 50, 52, 51, 54, 56, 54, 54, 54, 54 }; // "2468" with a slip (3), "6666"
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
            // A slip must not end the puzzle; it may close only after the last key.
            assertTrue("still running after key " + i, ComboPuzzle.active || i == keys.length - 1);
        }
        Emulator.waitFor("the puzzle done and closed", new Emulator.Check() {
            public boolean holds() { return !ComboPuzzle.active && puzzle.hasFlag(8192); }
        });
        assertEquals(4, CGame.gameState);
        // Fire beside NPC 10 replays its script, which ends in "12 9": the solved puzzle is not started again.
        assertTrue(puzzle == CGame.actors[9]);
        CGame.activeScript = new short[]{12, 9, 0};
        CGame.scriptPc = 0;
        // Standard error is captured so that any output naming ComboPuzzle from the replayed "12
        // 9" fails the test; the finally block restores it even if waitFor times out.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            CGame.setState((byte) 8);
            Emulator.waitFor("the script's end", new Emulator.Check() {
                public boolean holds() { return CGame.gameState == 4 && CGame.activeScript == null; }
            });
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("ComboPuzzle"));
        assertFalse(ComboPuzzle.active);
    }

    /**
     * A puzzle with prompt animations (attrs[15] 0) whose wave 0 has none and wave 1 has animation 54, both keyed
     * "6666": each wave shows its own prompt (none, then 54), and the completion (42) plays once both are typed.
     */
    @Test
    public void e_eachWaveShowsItsOwnPromptThenTheCompletion() throws Exception {
        // The attributes are built by hand; attrs[1] is left unset here and read back from the
        // spawned puzzle as the script's operand.
        short[] attrs = new short[32];
        attrs[0] = 15;
        attrs[5] = -1;
        attrs[6] = 12;
        attrs[17] = 2;
        attrs[18] = 9;
        attrs[19] = 8;
        attrs[20] = 7;
        attrs[22] = 10;
        attrs[23] = 7;
        attrs[24] = 54;
        final ComboPuzzle puzzle = (ComboPuzzle) CGame.spawnActor(attrs, true);
        // slots is private, so reflection reads it to find the animations by actionIndex, 54 for
        // the prompt and 42 for the completion.
        Field slots = ComboPuzzle.class.getDeclaredField("slots");
        slots.setAccessible(true);
        SpriteAnimation prompt = null, done = null;
        for (SpriteAnimation a : (SpriteAnimation[]) slots.get(puzzle)) {
            // If several slots match, the last match is kept.
            prompt = a != null && a.actionIndex == 54 ? a : prompt;
            done = a != null && a.actionIndex == 42 ? a : done;
        }
        assertTrue("wave 1's prompt made", prompt != null && done != null);
        CGame.activeScript = new short[]{12, puzzle.attrs[1], 0};
        CGame.scriptPc = 0;
        CGame.setState((byte) 8);
        Emulator.waitFor("the puzzle in play", new Emulator.Check() {
            public boolean holds() { return CGame.gameState == 4 && ComboPuzzle.active && ComboPuzzle.instance == puzzle; }
        });
        Thread.sleep(1000);
        // Before the completion has played its loopCount is 1; after it has played once the count
        // is 0, as the final assertion checks.
        assertTrue("wave 0 shows nothing", prompt.isAtStart() && done.isAtStart() && done.loopCount == 1);
        // Key code 54 is '6'; four presses type wave 0's "6666".
        for (int i = 0; i < 4; i++) {
            Emulator.press(54);
        }
        final SpriteAnimation shown = prompt;
        Emulator.waitFor("wave 1 shows its prompt", new Emulator.Check() {
            public boolean holds() { return !shown.isAtStart(); }
        });
        Thread.sleep(1000);
        assertTrue("no completion during wave 1", ComboPuzzle.active && done.isAtStart() && done.loopCount == 1);
        for (int i = 0; i < 5; i++) { // the sixth input starts the key string again
            Emulator.press(54);
        }
        Emulator.waitFor("the puzzle closed", new Emulator.Check() {
            public boolean holds() { return !ComboPuzzle.active && puzzle.hasFlag(8192); }
        });
        assertEquals("the completion played", 0, done.loopCount);
    }
}
