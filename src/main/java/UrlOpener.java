import javax.microedition.midlet.MIDlet;

final class UrlOpener implements Runnable
{
    private Canvas canvas;

    UrlOpener(Canvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        try
        {
            ((MIDlet) CatMID.instance).platformRequest(canvas.url);
        }
        catch (Exception exception)
        {
        }
    }
}
