/*
 * Keeps a fixed pool of 40 projectiles that fly with a growing step and an optional vertical arc,
 * hit players or actors, then play a follow-up animation or vanish. create fills the slot at
 * nextFree from a template row and the owner's type, then searches ahead for the next free slot;
 * destroy frees a slot and pulls nextFree back to it. updateAll runs once per tick over every live
 * bullet: it animates, checks hits, moves, marks the bullet's cell in map tile layer 3, and ends
 * it on a hit, on leaving the view, or after its landing rules play out. draw renders one bullet
 * lifted by its height.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Bullet2 {
   /**
    * Per-bullet record: 0 pool slot or -1 when free, 1 phase (0 flying, 1 follow-up animation), 2
    * flag bits, 3 sprite, 4 current animation, 5 next animation or -1, 6 and 7 position, 8 height,
    * 9 to 11 x, y and vertical speeds, 14 damage, 16 life.
    */
   public int[] state;
   /**
    * Playback state advanced by the animation's update; element 0 picks the frame for the hit box
    * and drawing, and both elements at 0 in phase 1 end the bullet.
    */
   private short[] animState;
   /**
    * Passes template byte 7 from create to the new bullet's hitState, which offsets the reaction
    * state set on anything it hits.
    */
   private static int hitStateOffset = 0;
   private Actor owner;
   /**
    * Set at the first landing, so the second landing starts the life countdown instead of another
    * bounce.
    */
   private boolean hit;
   /**
    * Countdown in update ticks; -1 means not counting.
    */
   private int timer;
   /**
    * 1 for "grenade" bullets, which keep falling while height is positive even with zero vertical
    * speed.
    */
   private int kind;
   private int stepCount;
   private int curX;
   private int curY;
   private int hitState;
   /**
    * Rows of bytes: 0 animation, 1 next animation, 2 x speed, 3 y speed, 4 vertical speed, 5 life,
    * 7 hit state offset. create needs the row for its templateId to exist.
    */
   static byte[][] templates = new byte[0][];
   public static Bullet2[] pool = new Bullet2[40];
   /**
    * Slot create uses next; equals pool.length when the pool is full.
    */
   private static int nextFree = 0;
   public static int activeCount = 0;

   public Bullet2() {
      this.state = new int[17];
      this.animState = new short[2];
   }

   static {
      // All slots are built up front and marked free, so create never allocates.
      for(int i = 0; i < pool.length; ++i) {
         pool[i] = new Bullet2();
         pool[i].state[0] = -1;
      }

   }

   /**
    * Returns null when the pool is full. owner must not be null, since its motion is read before
    * the pool check.
    */
   public static Bullet2 create(String name, int templateId, boolean facingLeft, int x, int y, int height, Actor owner) {
      int flags;
      // Flag bits: 1 moves freely, 2 moves only onto unblocked cells, 4 hits players, 8 hits Enemy
      // actors, 16 hits Bomber actors, 32 faces left. Enemy owners get 21 (1, 4, 16), BattleUnit
      // owners 25 (1, 8, 16), others 29 (1, 4, 8, 16).
      if (owner instanceof Enemy) {
         flags = 21;
      } else if (owner instanceof BattleUnit) {
         flags = 25;
      } else {
         flags = 29;
      }

      hitStateOffset = templates[templateId][7];
      if (facingLeft) {
         flags |= 32;
      }

      short spriteId = CGame.effectSprite;
      byte animId = templates[templateId][0];
      byte nextAnimId = templates[templateId][1];
      byte velX = templates[templateId][2];
      int velXDirected;
      if (facingLeft) {
         // Template speed is for facing right; left negates it, so 6 becomes -6.
         velXDirected = -velX;
      } else {
         velXDirected = velX;
      }

      byte velY = templates[templateId][3];
      byte verticalSpeed = templates[templateId][4];
      byte life = templates[templateId][5];
      int damage = owner.motion[6] + 5;
      Bullet2 bullet = null;
      // Takes the slot at nextFree as is; the layer 1 cell check applies only when flag 2 is set.
      if (nextFree != pool.length && ((flags & 2) != 2 || CGame.map.getCell((byte)1, x, y) < 0)) {
         bullet = pool[nextFree];
         bullet.state[0] = nextFree;
         bullet.state[1] = 0;
         bullet.state[2] = flags;
         bullet.state[3] = spriteId;
         bullet.state[4] = animId;
         bullet.state[5] = nextAnimId;
         bullet.state[6] = x;
         bullet.state[7] = y;
         bullet.setArc(height, velXDirected, velY, verticalSpeed);
         bullet.state[16] = life;
         bullet.owner = owner;
         bullet.timer = -1;

         // search for the next free pool slot
         int i;
         // With nextFree 3, slot 4 busy and slot 5 free, i starts at 4, the busy slot bumps
         // nextFree to 5 and slot 5 ends the loop; with no free slot nextFree ends at pool.length.
         for(i = ++nextFree; i < pool.length; ++i) {
            if (pool[i].state[0] < 0) {
               nextFree = i;
               break;
            }

            ++nextFree;
         }

         ++activeCount;
      }

      if (bullet != null) {
         bullet.state[14] = damage;
         bullet.state[15] = 1;
         bullet.kind = 0;
         bullet.hit = false;
         bullet.hitState = hitStateOffset;
         // name must not be null here.
         if (name.equals("grenade")) {
            bullet.kind = 1;
         }
      }

      return bullet;
   }

   public static void destroyAll() {
      for(int i = 0; i < pool.length; ++i) {
         if (pool[i] != null && pool[i].state[0] >= 0) {
            pool[i].destroy();
         }
      }

   }

   private void setArc(int height, int speedX, int speedY, int verticalSpeed) {
      this.state[8] = height;
      this.state[9] = speedX;
      this.state[10] = speedY;
      this.state[11] = verticalSpeed;
      this.stepCount = 0;
   }

   private static boolean checkHits(Bullet2 bullet) {
      // Hit box 2 of the current frame, moved to the bullet's position and raised by its height.
      short[] collisionRect = CGame.animations[bullet.state[3]].getBox((byte)2, bullet.state[4], bullet.animState[0]);
      RandomUtil.translate(collisionRect, bullet.state[6], bullet.state[7] - bullet.state[8]);
      boolean hitAny = false;
      int i;
      // Every overlapping player in the same lane (attrs[9] within half a tile height of the
      // bullet's y) is hit, with reaction state hitState + 25.
      if ((bullet.state[2] & 4) == 4) {
         for(i = 0; i < CGame.players.length; ++i) {
            short[] box = CGame.players[i].getCollisionBox();
            if (Math.abs(CGame.players[i].attrs[9] - bullet.state[7]) < CGame.map.getTileHeight() >> 1 && RandomUtil.intersects(collisionRect, box) && CGame.players[i].canBeHit()) {
               // The target's facing follows the bullet's x direction.
               if (bullet.state[9] > 0) {
                  CGame.players[i].facing = BattleUnit.isOne((short)1);
               } else {
                  CGame.players[i].facing = BattleUnit.isOne((short)0);
               }

               CGame.players[i].setState((short)(bullet.hitState + 25));
               CGame.players[i].takeHit(bullet.owner, bullet.state[14]);
               hitAny = true;
            }
         }
      }

      if ((bullet.state[2] & 8) == 8) {
         // Only the first matching Enemy is hit per call, with reaction state hitState + 10.
         for(i = 0; i < CGame.actorCount; ++i) {
            Actor actor = CGame.actors[CGame.actorIds[i]];
            if (actor != null && !actor.hasFlag(8192) && actor.canBeHit() && Math.abs(actor.attrs[9] - bullet.state[7]) < CGame.map.getTileHeight() >> 1 && RandomUtil.intersects(collisionRect, actor.getCollisionBox()) && actor instanceof Enemy) {
               if (bullet.state[9] > 0) {
                  actor.facing = Actor.isOne((short)1);
               } else {
                  actor.facing = Actor.isOne((short)0);
               }

               actor.setState((short)(bullet.hitState + 10));
               actor.takeHit(bullet.owner, bullet.state[14]);
               hitAny = true;
               break;
            }
         }
      }

      // A Bomber hit returns true at once and sets no reaction state; players or enemies hit
      // earlier in the call keep their hits.
      if ((bullet.state[2] & 16) == 16) {
         for(i = 0; i < CGame.actorCount; ++i) {
            Actor actor = CGame.actors[CGame.actorIds[i]];
            if (actor != null && !actor.hasFlag(8192) && actor.canBeHit() && Math.abs(actor.attrs[9] - bullet.state[7]) < CGame.map.getTileHeight() >> 1 && RandomUtil.intersects(collisionRect, actor.getCollisionBox()) && actor instanceof Bomber) {
               if (bullet.state[9] > 0) {
                  actor.facing = Actor.isOne((short)1);
               } else {
                  actor.facing = Actor.isOne((short)0);
               }

               actor.takeHit(bullet.owner, bullet.state[14]);
               return true;
            }
         }
      }

      return hitAny;
   }

   public static void updateAll() {
      for(int i = pool.length - 1; i >= 0; --i) {
         if (pool[i] != null && pool[i].state[0] >= 0) {
            Bullet2 bullet = pool[i];
            CGame.animations[bullet.state[3]].update((short)bullet.state[4], bullet.animState);
            boolean finished;
            // While counting down the bullet neither moves nor hits; reaching -1 falls through to
            // advanceOrDestroy.
            if (bullet.timer >= 0) {
               --bullet.timer;
               if (bullet.timer != -1) {
                  continue;
               }
            } else {
               // Phase 1 stays in place and hits every tick until both playback values are back to
               // 0.
               if (bullet.state[1] == 1) {
                  checkHits(bullet);
                  if (bullet.animState[0] == 0 && bullet.animState[1] == 0) {
                     finished = true;
                  } else {
                     finished = false;
                  }

                  if (finished) {
                     bullet.destroy();
                  }
                  continue;
               }

               finished = false;
               // A hit while flying falls through to advanceOrDestroy.
               if (!checkHits(bullet)) {
                  // Each step moves speed times step count, so speed 3 gives positions x+3, x+9,
                  // x+18 when every move is committed.
                  bullet.curX = bullet.state[6];
                  bullet.curY = bullet.state[7];
                  ++bullet.stepCount;
                  if (bullet.state[9] != 0) {
                     bullet.curX += bullet.state[9] * bullet.stepCount;
                  }

                  if (bullet.state[10] != 0) {
                     bullet.curY += bullet.state[10] * bullet.stepCount;
                  }

                  // vertical arc: height drops under gravity until it reaches the ground
                  if (bullet.state[11] != 0 || bullet.state[8] > 0 && bullet.kind > 0) {
                     // Height changes by v·n − 4n²: vertical speed 20 from height 10 gives 26, 50,
                     // 74, 90, 90, 66, then 10 at n=7, where the check sees 10 − 56 ≤ 0 and lands.
                     bullet.state[8] += bullet.state[11] * bullet.stepCount + (bullet.stepCount * -8 * bullet.stepCount >> 1);
                     // Lands when height is at or below 0, or would be after one more change of
                     // the same size.
                     if (bullet.state[8] <= 0 || bullet.state[11] * bullet.stepCount + (bullet.stepCount * -8 * bullet.stepCount >> 1) + bullet.state[8] <= 0) {
                        bullet.setArc(0, 0, 0, 0);
                        finished = true;
                     }
                  }

                  if (finished) {
                     // The first landing bounces with fixed height 30, speeds 2 and 2 and vertical
                     // speed 3, whatever the facing.
                     if (!bullet.hit) {
                        bullet.hit = true;
                        bullet.setArc(30, 2, 2, 3);
                     } else {
                        // On the second landing life -1 ends it now; otherwise life becomes life ×
                        // 1000 / 50 ticks, so life 3 gives 60.
                        if (bullet.state[16] == -1) {
                           bullet.advanceOrDestroy();
                           continue;
                        }

                        bullet.timer = bullet.state[16] * 1000 / 50;
                     }
                  }

                  // Leaving the view rectangle ends the bullet.
                  if (RandomUtil.contains(bullet.curX, bullet.curY, CGame.viewRect)) {
                     // Flag 1 always moves; flag 2 moves only onto an unblocked cell; otherwise
                     // the bullet ends.
                     if ((bullet.state[2] & 1) == 1 || (bullet.state[2] & 2) == 2 && !CGame.map.isBlocked(bullet.curX, bullet.curY)) {
                        CGame.map.setTile((byte)3, bullet.state[6], bullet.state[7], (byte)0);
                        bullet.state[6] = bullet.curX;
                        bullet.state[7] = bullet.curY;
                        // Moves the layer 3 mark to the new cell, storing slot − 127 (slot 0 is
                        // -127, slot 39 is -88).
                        CGame.map.setTile((byte)3, bullet.state[6], bullet.state[7], (byte)(bullet.state[0] - 127));
                        continue;
                     }
                  } else {
                     bullet.advanceOrDestroy();
                     continue;
                  }
               }
            }

            bullet.advanceOrDestroy();
         }
      }

   }

   private void advanceOrDestroy() {
      // Next animation -1 ends the bullet; otherwise it switches to it and enters phase 1 where it
      // stands.
      if (this.state[5] == -1) {
         this.destroy();
      } else {
         this.state[4] = this.state[5];
         this.state[1] = 1;
      }

   }

   private void destroy() {
      // Lowers nextFree so create reuses this slot first.
      if (this.state[0] < nextFree) {
         nextFree = this.state[0];
         if (this.state[0] < 0) {
            System.out.println("destroy(): error!");
         }
      }

      this.state[0] = -1;
      this.owner = null;
      --activeCount;
      CGame.map.setTile((byte)3, this.state[6], this.state[7], (byte)0);
   }

   public final void draw(Graphics g, int anchorX, int anchorY) {
      int anchorYOffset = anchorY - this.state[8];
      CGame.animations[this.state[3]].drawFrame(g, this.state[4], this.animState[0], anchorX, anchorYOffset, (this.state[2] & 32) == 32, false);
      // Shows the remaining count scaled back by 50 / 1000 (60 ticks show 3) in red, anchored
      // bottom-center above the bullet.
      if (this.timer >= 0) {
         g.setColor(16711680);
         g.drawString(String.valueOf(this.timer * 50 / 1000), anchorX, anchorYOffset - 10, 33);
      }

   }
}
