package game;

import javax.microedition.lcdui.Graphics;

public final class ListItem
  extends ActionPlayer
{
  private int posX;
  private int posY;
  
  public ListItem(Animator data)
  {
    super(data);
  }
  
  /**
   * Starts the given action at once.
   */
  public ListItem(Animator data, int x, int y, int action)
  {
    super(data);
    posX = x;
    posY = y;
    setIndex(action);
  }
  
  public final void setX(int posX)
  {
    this.posX = posX;
  }
  
  public final void paint(Graphics graphics)
  {
    // A base value of -1 draws the frame mirrored.
    boolean flip = getBaseValue() == -1;
    draw(graphics, actionId, sequenceIndex, posX, posY, flip, null);
  }
  
  public final void setY(int posY)
  {
    this.posY = posY;
  }
  
  /**
   * Drops the data reference; the data is shared with other items, so it is not released.
   */
  public final void release()
  {
    data = null;
  }
}
