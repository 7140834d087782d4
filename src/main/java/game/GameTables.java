package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Projectile and patrol tables shared by every stage, read once from /bin/tables.bin.
 * spawnGroups[group][i][0] is a spawn table id; spawnTables[id][j] is one projectile (13 shorts,
 * read by Missile.spawnProjectiles); pathSteps[set] holds dx,dy pairs; patrolRoutes[route][i] is
 * {stepSet, repeat, sequence} (Enemy.initPatrol). The same file also fills the state -> action
 * tables of BattleUnit and Enemy, and last Bullet2's templates (one row of bytes per bullet id, an
 * Enemy's attrs[22]: sequence, next sequence, x speed, y speed, vertical speed, linger seconds or
 * -1, unused, hit state offset).
 */
public final class GameTables {

    public static short[][][] spawnGroups;

    public static short[][][] spawnTables;

    public static short[][] pathSteps;

    public static short[][][] patrolRoutes;

    /**
     * The tables follow each other in the order below. A failed read is printed and leaves the
     * tables not yet read as they were, as GameData.load does.
     */
    public static void load() {
        try {
            DataInputStream in = new DataInputStream(RandomUtil.openStream("/bin/tables.bin"));
            // The file has no headers, so these reads must stay in this order. Swapping or
            // dropping one misreads every table after it.
            spawnGroups = readTable(in);
            spawnTables = readTable(in);
            pathSteps = readRows(in);
            patrolRoutes = readTable(in);
            // state -> action rows ([0] = action; BattleUnit keeps its action on -1); empty in the code
            BattleUnit.stateAnim = readRows(in);
            Enemy.stateFrames = readRows(in);
            Bullet2.templates = readByteRows(in);
            in.close();
        } catch (Exception e) {
            // Tables read before the failure keep their new values. Later ones keep their old
            // values, which are null on the first load.
            e.printStackTrace();
        }
    }

    // short count, then count rows of (short length, length shorts)
    private static short[][] readRows(DataInputStream in) throws IOException {
        // Counts and lengths are signed shorts. One read as negative throws, and load catches it.
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    // short count, then count rows of (short length, length bytes)
    private static byte[][] readByteRows(DataInputStream in) throws IOException {
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readShort()];
            // Throws EOFException if the file ends inside the row.
            in.readFully(rows[i]);
        }
        return rows;
    }

    // short count, then count row lists as read by readRows
    private static short[][][] readTable(DataInputStream in) throws IOException {
        // A count of 0 gives an empty table, not null.
        short[][][] table = new short[in.readShort()][][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readRows(in);
        }
        return table;
    }
}
