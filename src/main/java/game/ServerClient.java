package game;

import javax.microedition.lcdui.Display;

public final class ServerClient
  implements unnamed.GameListener
{
  public static unnamed.ResultInfo result;
  public static unnamed.PlatformClient client = null;
  private static ServerClient instance = null;
  private static byte defaultCode = 10;
  public static int panelWidth = 140;
  public static int panelHeight = 104;
  
  private ServerClient() {}
  
  public static void init()
  {
    instance = new ServerClient();
    // The panel height and width are passed in that order, after the two key codes.
    client = new unnamed.PlatformClient(CMIDlet.instance, Display.getDisplay(CMIDlet.instance), CMIDlet.gameId, instance, 400, 240, -6, -7, panelHeight, panelWidth, " ");
  }
  
  public static void sendCommand(int value)
  {
    client.send(2, value);
  }
  
  /**
   * Builds one string of fields in fixed order, each followed by '|'. extraValues are written as
   * their count and then each value, so two extras 5 and 7 give "2|5|7|", and null gives "0|".
   */
  public static final void submit(int command, String key, int first, int second, String label, String extra)
  {
    // The flag is set before the upload starts.
    CGame.submitted = true;
    StringBuffer data = new StringBuffer();
    data.append(CGame.player.baseAttributes[6]).append("|");
    data.append(CGame.player.attributes[0]).append("|");
    data.append(CGame.player.attributes[6]).append("|");
    data.append(CGame.player.attributes[7]).append("|");
    data.append(CGame.player.attributes[3]).append("|");
    data.append(CGame.player.attributes[34]).append("|");
    data.append(CGame.player.attributes[35]).append("|");
    data.append(CGame.player.attributes[36]).append("|");
    data.append(CGame.player.attributes[37]).append("|");
    data.append(CGame.player.attributes[39]).append("|");
    data.append(CGame.player.equipSlots[0][0]).append("|");
    data.append(CGame.player.equipSlots[1][0]).append("|");
    data.append(CGame.player.equipSlots[2][0]).append("|");
    data.append(CGame.player.equipSlots[3][0]).append("|");
    data.append(CGame.player.equipSlots[4][0]).append("|");
    data.append(CGame.player.equipSlots[4][1]).append("|");
    if (CGame.player.extraValues == null)
    {
      data.append("0").append("|");
    }
    else
    {
      data.append(new StringBuffer().append(CGame.player.extraValues.length).append("").toString()).append("|");
      for (int i = 0; i < CGame.player.extraValues.length; i++) {
        data.append(new StringBuffer().append(CGame.player.extraValues[i]).append("").toString()).append("|");
      }
    }
    client.upload(command, key, first, second, label, data.toString(), extra);
  }
  
  public static void openMenu()
  {
    client.open(1002);
  }
  
  @Override
  public final void onResponse(int type, unnamed.Response response)
  {
    // For other response types or codes the message stays null.
    String message = null;
    switch (type)
    {
    case 8: 
      result = client.getResult();
      break;
    case 3: 
      int code = response.getCode();
      if (code == 0) {
        message = response.getMessage();
      } else if (code == -1) {
        message = "上传失败";
      }
      break;
    }
    // The response reaches the UI only while the game waits for one. The flag is then cleared, so
    // later responses change nothing.
    if (CGame.waitingForResponse)
    {
      CGame.showLoading = false;
      CGame.showMessage = true;
      CGame.responseMessage = message;
      CGame.waitingForResponse = false;
    }
  }
}
