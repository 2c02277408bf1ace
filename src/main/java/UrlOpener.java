/**
 * Runnable that asks the MIDlet platform to open canvas.url, ignoring any exception thrown.
 */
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
            CatMID.instance.platformRequest(canvas.url);
        }
        catch (Exception exception)
        {
        }
    }
}
