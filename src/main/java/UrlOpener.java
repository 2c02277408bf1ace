import javax.microedition.midlet.MIDlet;

final class UrlOpener implements Runnable
{
    private GameScreen game;

    UrlOpener(GameScreen game)
    {
        this.game = game;
    }

    public final void run()
    {
        try
        {
            ((MIDlet) CatMID.instance).platformRequest(game.url);
        }
        catch (Exception exception)
        {
        }
    }
}
