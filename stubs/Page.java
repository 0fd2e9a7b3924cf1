import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import x3d.Browser;

/**
 * Stand-in for the web page and its Java plug-in, the host's part and no more: a window with the X3D
 * browser's view, and walk beside it. Each argument name=value is a param of the page, given to both
 * applets, and one applet context lists both.
 *
 *     java -cp target/classes Page name=value ...
 */
public class Page implements AppletStub, AppletContext {
    final Browser browser = new Browser();
    final walk walk = new walk();
    private Frame frame = new Frame("walk");
    private Hashtable<String, String> parameters = new Hashtable<>();
    private Vector<Applet> applets = new Vector<>();

    public Page(String[] args) {
        for(String arg : args) {
            int eq = arg.indexOf('=');
            parameters.put(arg.substring(0, eq), arg.substring(eq+1));
        }
        applets.addElement(walk);
        applets.addElement(browser);
        for(Applet applet : applets) {
            applet.setStub(this);
            applet.init();
        }
        for(Applet applet : applets) applet.start();
        frame.add(browser);
        frame.setSize(400, 400);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        new Page(args);
    }

    /** Leaving the page: stops and destroys each applet, and closes the window. */
    public void close() {
        for(Applet applet : applets) {
            applet.stop();
            applet.destroy();
        }
        frame.dispose();
    }

    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public Enumeration<Applet> getApplets() { return applets.elements(); }
    public Applet getApplet(String name) { return null; }
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
