/*
 * Connects the game to an unnamed.MobileClient. init must run first, because it creates the single
 * listener instance and the client that every other method calls through. submit packs player
 * state into a pipe-separated string for the client. onResponse receives replies and, when CGame
 * is waiting, hands the reply text to CGame's message fields.
 */
package game;

import javax.microedition.lcdui.Display;

public final class ServerClient
  implements unnamed.GameListener
{
  public static unnamed.ResultInfo result;
  public static unnamed.MobileClient client = null;
  private static ServerClient instance = null;
  private static byte defaultCode = 10;
  public static int panelWidth = 140;
  public static int panelHeight = 104;
  
  private ServerClient() {}
  
  public static void init()
  {
    instance = new ServerClient();
    // The panel sizes are passed height first, then width.
    client = new unnamed.MobileClient(CMIDlet.instance, Display.getDisplay(CMIDlet.instance), CMIDlet.gameScreen, instance, 400, 240, -6, -7, panelHeight, panelWidth, " ");
  }
  
  public static void sendCommand(int value)
  {
    client.onResult(2, value);
  }
  
  /**
   * Builds one string of fields in fixed order, each followed by '|'. frameOffsets are written as
   * their count and then each value, so two extras 5 and 7 give "2|5|7|", and null gives "0|".
   */
  public static final void submit(int command, String key, int first, int second, String label, String extra)
  {
    // This is set before any field is read, so it stays set even if building the string throws.
    CGame.submitted = true;
    StringBuffer data = new StringBuffer();
    // The fixed part has sixteen fields: one attrs value, nine motion values, then five slot
    // owners with two taken from slot 4.
    data.append(CGame.player.attrs[6]).append("|");
    data.append(CGame.player.motion[0]).append("|");
    data.append(CGame.player.motion[6]).append("|");
    data.append(CGame.player.motion[7]).append("|");
    data.append(CGame.player.motion[3]).append("|");
    data.append(CGame.player.motion[34]).append("|");
    data.append(CGame.player.motion[35]).append("|");
    data.append(CGame.player.motion[36]).append("|");
    data.append(CGame.player.motion[37]).append("|");
    data.append(CGame.player.motion[39]).append("|");
    data.append(CGame.player.slotOwners[0][0]).append("|");
    data.append(CGame.player.slotOwners[1][0]).append("|");
    data.append(CGame.player.slotOwners[2][0]).append("|");
    data.append(CGame.player.slotOwners[3][0]).append("|");
    data.append(CGame.player.slotOwners[4][0]).append("|");
    data.append(CGame.player.slotOwners[4][1]).append("|");
    if (CGame.player.frameOffsets == null)
    {
      data.append("0").append("|");
    }
    else
    {
      data.append(new StringBuffer().append(CGame.player.frameOffsets.length).append("").toString()).append("|");
      for (int i = 0; i < CGame.player.frameOffsets.length; i++) {
        data.append(new StringBuffer().append(CGame.player.frameOffsets[i]).append("").toString()).append("|");
      }
    }
    client.submitScore(command, key, first, second, label, data.toString(), extra);
  }
  
  public static void openMenu()
  {
    client.request(1002);
  }
  
  @Override
  public final void onResponse(int type, unnamed.Response response)
  {
    // This stays null for types other than 8 and 3, and for type 3 codes other than 0 and -1, so
    // responseMessage becomes null.
    String message = null;
    switch (type)
    {
    case 8: 
      // The challenge's opponent, or none with the reason (no upload, or no connection).
      result = response.getCode() == 0 ? client.getLastResult() : null;
      if (result == null) {
        message = response.getMessage();
      }
      break;
    case 3: 
      int code = response.getCode();
      if (code == 0) {
        message = response.getMessage();
      } else if (code == -1) {
        // A fixed failure text replaces the server message when the code is -1.
        message = "上传失败";
      }
      break;
    }
    // When no request is pending, a reply changes nothing in CGame, although result may still be
    // updated.
    if (CGame.waitingForResponse)
    {
      CGame.showLoading = false;
      CGame.showMessage = true;
      CGame.responseMessage = message;
      CGame.waitingForResponse = false;
    }
  }
}
