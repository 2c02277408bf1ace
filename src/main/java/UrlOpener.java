import javax.microedition.midlet.MIDlet;

final class UrlOpener implements Runnable
{
    private Canvas game;

    UrlOpener(Canvas game)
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
