package game;

import org.junit.Test;

public class ProbeTest {
    static Object f(Object o, String n) throws Exception {
        java.lang.reflect.Field fl = Enemy.class.getDeclaredField(n);
        fl.setAccessible(true);
        return fl.get(o);
    }

    @Test
    public void probe() throws Exception {
        WorldTest.newGame();
        for (int round = 0; round < 5; round++) {
            for (int slot = 2; slot <= 4; slot++) {
                if (!(CGame.actors[slot] instanceof Enemy)) { System.out.println("PROBE slot " + slot + " is " + CGame.actors[slot]); continue; }
                Enemy e = (Enemy) CGame.actors[slot];
                long end = System.currentTimeMillis() + 20000;
                while (!e.hasFlag(8192) && System.currentTimeMillis() < end) {
                    if (e.motion[2] <= 0) {
                        StringBuffer b = new StringBuffer("PROBE " + slot + ":");
                        for (int i = 0; i < 12 && !e.hasFlag(8192); i++) {
                            b.append(" s" + e.attrs[3] + " y" + e.attrs[9] + " h" + e.homeY + " r" + f(e, "rising") + " f" + e.attrs[2] + " a" + e.animIndex[0] + "/" + e.animIndex[1] + " m37 " + e.motion[37] + " hl " + f(e, "health") + " rs " + f(e, "riseSpeed") + " fs " + f(e, "fallSpeed") + " act " + e.attrs[7]);
                            Thread.sleep(50);
                        }
                        System.out.println(b);
                        if (!e.hasFlag(8192)) break;
                    }
                    if (CGame.gameState != 4) { Emulator.press(-5); continue; }
                    WorldTest.approach(e, 30);
                    Emulator.press(-5);
                    Emulator.press(-5);
                }
                System.out.println("PROBE slot " + slot + " out " + e.hasFlag(8192) + " hp " + e.motion[2]);
            }
            CGame.startStage(0); // fresh actors
            Thread.sleep(1000);
        }
    }
}
