/*
 * Holds entries read from a stream into a static table addressed by a stored id byte, and formats
 * one entry as display text. readAll fills entries, and describe joins two labels, the description
 * and any present rewards, using & as a line separator. Rewards and items whose type or id is
 * -32768 are treated as absent and left out, and item names come from Item.create.
 */
package game;

import java.io.DataInputStream;

public final class ItemInfo
{
  /**
   * Slots 0 to 126 are addressed by the id byte read in readAll. A later entry with the same id
   * replaces the earlier one.
   */
  public static ItemInfo[] entries = new ItemInfo[127];
  public static int lastIndex = -1;
  /**
   * Both labels are copied once at class initialization, so later changes to the GameTexts fields
   * are not seen here.
   */
  private static String briefLabel = GameTexts.questBriefLabel;
  private static String bonusLabel = GameTexts.questBonusLabel;
  public String name;
  public short groupKey;
  public String note;
  public String remark;
  public short firstRewardAmount;
  private String description;
  public short secondRewardAmount;
  private short firstItemCount;
  private short secondItemCount;
  /**
   * -32768 marks a reward or item that is absent, and describe skips those.
   */
  public short firstRewardType = -32768;
  public short secondRewardType = -32768;
  public short firstItemId = -32768;
  public short secondItemId = -32768;
  
  public static void readAll(DataInputStream in)
  {
    try
    {
      short count = in.readShort();
      for (int i = 0; i < count; i++)
      {
        // Each entry is an id byte, one skipped byte, four UTF strings, then four optional blocks.
        byte id = in.readByte();
        in.readByte();
        entries[id] = new ItemInfo();
        entries[id].name = in.readUTF();
        entries[id].description = in.readUTF();
        entries[id].note = in.readUTF();
        entries[id].remark = in.readUTF();
        // A block is read only when its flag byte is exactly 1. Otherwise nothing more is consumed
        // for it and the field keeps -32768.
        byte flag = in.readByte();
        if (flag == 1)
        {
          entries[id].firstRewardType = in.readShort();
          // One byte between the reward type and its amount is skipped.
          in.readByte();
          entries[id].firstRewardAmount = in.readShort();
        }
        flag = in.readByte();
        if (flag == 1)
        {
          entries[id].secondRewardType = in.readShort();
          in.readByte();
          entries[id].secondRewardAmount = in.readShort();
        }
        flag = in.readByte();
        if (flag == 1)
        {
          entries[id].firstItemId = in.readShort();
          entries[id].firstItemCount = in.readShort();
        }
        flag = in.readByte();
        if (flag == 1)
        {
          entries[id].secondItemId = in.readShort();
          entries[id].secondItemCount = in.readShort();
        }
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }
  
  public final String describe()
  {
    StringBuffer text = new StringBuffer();
    // The result has the form brief label, &, description, &&, bonus label, space, rewards. For
    // example, a type 2 reward of 50 adds HP+50&.
    text.append(new StringBuffer().append(briefLabel).append("&").toString());
    text.append(new StringBuffer().append(description).append("&&").toString());
    text.append(new StringBuffer().append(bonusLabel).append(" ").toString());
    StringBuffer rewards = new StringBuffer();
    if (firstRewardType != -32768)
    {
      // A type outside the listed cases adds no prefix, so only the amount and & appear.
      switch (firstRewardType)
      {
      case 4: 
        rewards.append("SP+");
        break;
      case 5: 
        rewards.append("MAX SP+");
        break;
      case 2: 
        rewards.append("HP+");
        break;
      case 3: 
        rewards.append("MAX HP+");
        break;
      case 9: 
        rewards.append("EXP+");
        break;
      case 0: 
        rewards.append("Level+");
        break;
      case 10: 
        rewards.append("Money+");
        break;
      }
      rewards.append(new StringBuffer().append(firstRewardAmount).append("&").toString());
    }
    if (secondRewardType != -32768)
    {
      switch (secondRewardType)
      {
      case 5: 
        rewards.append("MAX SP+");
        break;
      case 2: 
        rewards.append("HP+");
        break;
      case 3: 
        rewards.append("MAX HP+");
        break;
      case 9: 
        rewards.append("EXP+");
        break;
      case 0: 
        rewards.append("Level+");
        break;
      case 10: 
        rewards.append("Money+");
        break;
      case 4: 
        rewards.append("SP+");
        break;
      }
      rewards.append(new StringBuffer().append(secondRewardAmount).append("&").toString());
    }
    if (firstItemId != -32768)
    {
      // The first item is created with 0 as the first argument, and the second with 1.
      rewards.append(Item.create((short)0, firstItemId, null).getName());
      rewards.append(" * ");
      rewards.append(firstItemCount);
      rewards.append("&");
    }
    if (secondItemId != -32768)
    {
      rewards.append(Item.create((short)1, secondItemId, null).getName());
      rewards.append(" * ");
      rewards.append(secondItemCount);
      rewards.append("&");
    }
    if (rewards.length() == 0) {
      rewards.append("");
    }
    // trim removes only surrounding whitespace, so the trailing & of the last reward stays.
    text.append(rewards.toString().trim());
    return text.toString();
  }
  
  // Rethrows any throwable without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
