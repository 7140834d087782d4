package game;

import javax.microedition.lcdui.Graphics;

public final class ListItem
  extends ActionPlayer
{
  private int roleIndex;
  private int taskIndex;
  
  public ListItem(ActionData data)
  {
    super(data);
  }
  
  /**
   * Starts the given action at once.
   */
  public ListItem(ActionData data, int x, int y, int action)
  {
    super(data);
    roleIndex = 0;
    taskIndex = 0;
    start(action);
  }
  
  public final void setColumnIndex(int roleIndex)
  {
    this.roleIndex = roleIndex;
  }
  
  public final void paint(Graphics graphics)
  {
    // A base value of -1 draws the frame mirrored.
    boolean flip = getBaseValue() == -1;
    draw(graphics, actionId, actionIndex, roleIndex, taskIndex, flip, null);
  }
  
  public final void setRowIndex(int taskIndex)
  {
    this.taskIndex = taskIndex;
  }
}
