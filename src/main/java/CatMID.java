/*
 * Starts the application: the constructor creates the canvas, reads a channel file and shows the
 * canvas with the title from it, or exits when loading fails. The file is a resource XOR-decoded
 * with a repeating key and read as a fixed run of fields. startApp and pauseApp pass resume and
 * pause to the canvas, and exitApp ends the MIDlet through the static instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    public static CatMID instance;  
    private Canvas canvas;

    private static String title = "";
    public static String contactInfo = "";
    private static boolean trialMode = false;

    public CatMID() {
        this.canvas = new Canvas();
        instance = this;
        // Exits before any screen is shown when the channel file cannot be read.
        if (!loadChannelConfig()) {
            exitApp();
            return;
        }
        this.canvas.title = title;
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new Canvas();
        }
        if (this.canvas != null) {
            this.canvas.resume();
        }
    }

    public void pauseApp() {
        // No pause is passed on while Canvas.pauseState is 102.
        if (this.canvas != null && Canvas.pauseState != 102) {
            this.canvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clears instance after use, so it must be called only once.
     */
    public static void exitApp() {

        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private static boolean loadChannelConfig() {
        try {

            // A missing resource gives null, and the read below then throws; the catch turns that
            // into false.
            InputStream is = "".getClass().getResourceAsStream("/channel");
            String key = "CHANNEL_XOR_KEY";

            byte[] kb = key.getBytes();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int ri;
            while ((ri = is.read(buf)) > 0) {
                bos.write(buf, 0, ri);
            }
            byte[] ba = bos.toByteArray();
            bos.close();

// 异或解码
            for (int i = 0; i < ba.length; i++) {
                // Byte i is XORed with key byte i modulo the key length, so the key repeats over
                // the whole file.
                ba[i] ^= kb[i % kb.length];
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(ba);
            DataInputStream dis = new DataInputStream(bais);
            // Skips a leading short; a flag byte of 1 sets trial mode and is followed by three
            // strings that are skipped.
            dis.readShort();

            if (dis.readByte() == 1) {
                trialMode = true;    //试用
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
            }
            title = dis.readUTF();    //标题

            contactInfo = dis.readUTF();

            // The contact text read above is replaced by this fixed text.
            contactInfo =
                    "示例互动娱乐\n" +
                    "工作室\n" +
                    "客服电话 ：\n" +
                    "000-0000-0000\n" +
                    "EMAIL：\n" +
                    "service@studio.example\n";

            // Trailing fields are read and dropped; a file that ends early throws here, so the
            // whole load returns false.
            dis.readShort();
            dis.readUTF();
            dis.readUTF();
            dis.readInt();

            dis.close();
            bais.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
