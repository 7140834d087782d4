package game;

final class PreloadThread extends Thread
{
  @Override
  public final void run()
  {
    // A failed step is printed and retried, so the loop ends only when progress reaches 100.
    while (CGame.getLoadProgress() < 100) {
      try
      {
        CGame.loadNextStep();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
