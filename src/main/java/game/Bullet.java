/*
 * Drives a dropped pickup. setPosition clamps it onto a free map tile and starts state 1, where
 * update moves attrs[9] by a velocity that gravity reverses until the drop returns to its launch
 * height and enters state 0. collidesWith reports contact only in state 0. pickUp turns the drop
 * into an equipment or storage item and bumps the saved collection counters. After 400 updates the
 * drop enters state 2, blinks in paint and, once idle, removes itself from Companion.drops.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Bullet extends Actor {

    /**
     * Shared by all instances; each pickUp overwrites it with the item it creates.
     */
    private static Item droppedItem;
    public int[] bonusStats = null;
    short age = 0;

    private int velocityX;

    private int gravity;

    private int groundY;

    @Override
    public void initState() {
        // Slot 14 is the drop kind: 1 for equipment, 0 for storage, and pickUp never places any
        // other value. Slot 15 is the item id. Slot 16 starts at -1, so pickUp skips its bonus
        // branch until something sets it to 0.
        this.motion = new short[17];
        this.motion[14] = attrs[15];
        this.motion[15] = attrs[16];	//ID
        this.motion[16] = -1;
        resetPhase((short) 0);
        attrs[3] = 0;
    }

    public void pickUp(BattleUnit unit) {
        boolean placed;
        if(this.motion[14] == 1) {
            if(this.motion[16] == 0) {
                // Only reserved values 90 and 190 set bonus stats; any other value keeps
                // bonusStats as it was, which is null unless an earlier pickup set it.
                switch(CGame.player.reserved) {
                    case 90:
                        bonusStats = new int[] {1000, 0, 0};
                            break;
                    case 190:
                        bonusStats = new int[] {1000, 1000, 0};
                            break;
                }
            }
            droppedItem = Item.create((short) 1, this.motion[15], bonusStats);
            // Equipment counts as placed whatever addEquipment does, while a storage drop depends
            // on the result of addToStorage.
            CGame.players[0].addEquipment(droppedItem, true, this);
            placed = true;
        } else if(this.motion[14] == 0) {
            droppedItem = Item.create((short) 0, this.motion[15], null);
            placed = CGame.players[0].addToStorage(droppedItem, true, this);
        } else {
            placed = false;
        }

        if(placed) {
            clearFlag(16);
            clearFlag(8);
            setFlag(8192);
        }

        // savedEntries holds records of five strings: kind at i+1, id at i+2, a limit at i+3 and a
        // count at i+4. A matching record gains one, and the count is written back only while it
        // stays within the limit, so with limit 3 a count of 2 becomes 3 but a count of 3 stays 3.
        if(placed && CGame.savedEntries != null) {
            for(int i = 0; i < CGame.savedEntries.size(); i += 5) {
                short kind = Short.parseShort((String) CGame.savedEntries.elementAt(i + 1));
                short id = Short.parseShort((String) CGame.savedEntries.elementAt(i + 2));
                int collected = Short.parseShort((String) CGame.savedEntries.elementAt(i + 4));
                if(droppedItem.properties[0] == kind && droppedItem.properties[1] == id) {
                    collected++;
                }

                if(collected <= Short.parseShort((String) CGame.savedEntries.elementAt(i + 3))) {
                    CGame.savedEntries.setElementAt(collected + "", i + 4);
                }
            }
        }
    }

    @Override
    public void paint(Graphics g, int offsetX, int offsetY) {
        switch(attrs[3]) {
            case 0:
                super.paint(g, offsetX, offsetY);
                return;

            case 1:
                super.paint(g, offsetX, offsetY);
                return;

            case 2:
                // State 2 draws only when idleTimer is a multiple of 3, which makes the drop
                // blink; states other than 0 to 2 draw nothing.
                if(idleTimer % 3 == 0) {
                    super.paint(g, offsetX, offsetY);
                }
                return;
        }
    }

    @Override
    public final void setState(short state) {
        super.setState(state);
    }

    @Override
    public final void setPosition(short x, short y) {
        if(x < 0) {
            x = (short) (CGame.map.getTileWidth() >> 1);
        }
        if(x > CGame.map.getWidth()) {
            x = (short) (CGame.map.getWidth() - (CGame.map.getTileWidth() >> 1));
        }
        if(y < 0) {
            y = (short) (CGame.map.getTileHeight() >> 1);
        }
        if(y > CGame.map.getHeight()) {
            y = (short) (CGame.map.getHeight() - (CGame.map.getTileHeight() >> 1));
        }
        int tileW = CGame.map.getTileWidth();
        int tileH = CGame.map.getTileHeight();
        // A drop in the two tiles left of cameraX, or at cameraX itself, moves half a tile right
        // of it. A drop just past cameraX + 400 moves back half a tile height.
        if(x <= CGame.cameraX && x > CGame.cameraX - (tileW << 1)) {
            x = (short) (CGame.cameraX + (tileW >> 1));
        } else if(x >= CGame.cameraX + 400 && x < CGame.cameraX + 400 + (tileH << 1)) {
            x = (short) (CGame.cameraX + 400 - (tileH >> 1));
        }
        // Scan order for a blocked spot (x0, y0) with tile size w by h: (x0+w, y0+h), (x0, y0+h),
        // (x0-w, y0+h), then the row y0 without its centre, then the row y0-h. Each row runs right
        // to left, and the scan stops at the first free tile.
        if(CGame.map.isBlocked(x, y)) {
            // search the surrounding 3x3 tiles for a free spot
            x += tileW;
            y += tileH;
            boolean found = false;
            search:
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 3; j++) {
                    if(i == 1 && j == 1 || CGame.map.isBlocked(x, y)) {
                        x -= tileW;
                        continue;
                    }
                    found = true;
                    break search;
                }

                y -= tileH;
                x += 3 * tileW;
            }

        }
        super.setPosition(x, y);
        setFlag(8);
        setFlag(16);
        setFlag(16);
        super.setState((short) 1);
    }

    @Override
    public boolean update() {
        age++;
        // Expiry is checked first, so a drop still in flight at age 400 also switches to state 2.
        if(age >= 400 && attrs[3] != 2) {
            super.setState((short) 2);
        } else {
            switch(attrs[3]) {
                case 1:
                    // A step is applied only if attrs[9] stays non-negative; a step that would
                    // reach groundY sets state 0 instead of moving.
                    if(attrs[9] + velocityX < 0) {
                    } else {
                        if(attrs[9] + velocityX >= groundY) {
                            super.setState((short) 0);
                        } else {
                            attrs[9] += velocityX;
                        }
                        velocityX += gravity;
                    }
                    if(attrs[9] >= groundY) {
                        attrs[9] = (short) groundY;
                        super.setState((short) 0);
                        return false;
                    }
                    break;

                case 2:
                    // After more than 10 blinking updates, and once isIdle() holds, the drop
                    // clears its flags and deletes its own Companion.drops entry, found by
                    // hashCode.
                    if(idleTimer++ > 10 && isIdle()) {
                        clearFlag(16);
                        clearFlag(8);
                        setFlag(8192);
                        for(int j = 0; j < Companion.drops.size(); j++) {
                            Bullet b = (Bullet) Companion.drops.elementAt(j);
                            if(b != null && b.hashCode() == this.hashCode()) {
                                Companion.drops.removeElementAt(j);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        return false;
    }

    public final boolean collidesWith(Actor actor) {
        // Only a landed drop in state 0 collides, and only the actor's point attrs[8], attrs[9] is
        // tested against the box.
        return attrs[3] == 0 && RandomUtil.contains(actor.attrs[8], actor.attrs[9], getCollisionBox());
    }

    @Override
    public final byte[][] getFrameBoxes() {
        return null;
    }

    @Override
    public final void onHit() {
        clearFlag(16);
        clearFlag(8);
        setFlag(8192);
    }

    @Override
    public final boolean canBeHit() {
        return false;
    }

    @Override
    public void refreshAnim() {
        switch(attrs[3]) {
            case 0:
                attrs[4] = 0;
                break;

            case 1:
                // Worked example: from 200 with velocityX -14 and gravity 2, attrs[9] runs 186,
                // 174, 164, 156, 150, 146, 144, 144. It then climbs back through the same values
                // until the step to 200 sets state 0.
                age = 0;
                velocityX = RandomUtil.nextInt(9) - 18;
                gravity = 2;
                groundY = attrs[9];
                attrs[4] = 100;

                break;
        }
    }

    static {
        byte abyte0[] = {
        };
    }
    public static int ITEM_DROP_BLUEPRINT = 26;
    public static int GOLD_DROP_BLUEPRINT = 27;
}
