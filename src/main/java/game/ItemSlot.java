/*
 * Holds fifteen byte slots, each starting at -1, and a flag word, beside a shared static array and
 * count.
 */
package game;

public final class ItemSlot {
   public byte[] slots = new byte[15];
   public short flags = 0;
   public static ItemSlot[] items;
   public static short count;

   public ItemSlot() {
      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i] = -1;
      }

   }
}
