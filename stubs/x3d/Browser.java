package x3d;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the X3D browser applet, not the real browser or its renderer. Its scene comes from its
 * applet parameters: the bound viewpoint (position, orientation), the bound navigation info
 * (avatarSize, speed) and axis-aligned boxes (boxes: "minx miny minz maxx maxy maxz" each, parted by
 * commas); a missing one takes the X3D default. It picks in the boxes and draws them from above.
 */
public class Browser extends Applet {
    private static final int SCALE = 10; // pixels a metre in the view

    private Vector<EventObserver> awtObservers = new Vector<>();
    private Vector<EventObserver> browserObservers = new Vector<>();
    private float[][] boxes = new float[0][];
    private Node navigationInfo, viewpoint;

    public void init() {
        String par = getParameter("boxes");
        StringTokenizer list = new StringTokenizer(par == null ? "" : par, ",");
        boxes = new float[list.countTokens()][];
        for(int i=0; i<boxes.length; ++i) boxes[i] = floats(list.nextToken());
        navigationInfo = new Node().field("avatarSize", floats("avatarSize", ".25 1.6 .75"))
                                   .field("speed", floats("speed", "1"));
        viewpoint = new Node().field("position", floats("position", "0 0 10"))
                              .field("orientation", floats("orientation", "0 0 1 0"));
    }

    private float[] floats(String name, String missing) {
        String par = getParameter(name);
        return floats(par == null ? missing : par);
    }

    private static float[] floats(String numbers) {
        StringTokenizer tokens = new StringTokenizer(numbers);
        float[] values = new float[tokens.countTokens()];
        for(int i=0; i<values.length; ++i) values[i] = Float.parseFloat(tokens.nextToken());
        return values;
    }

    /** "Version", "BoundViewpoint" and "BoundNavigationinfo"; null for any other name. */
    public Object getProperty(String name) {
        if(name.equals("Version")) return "X3D browser stand-in";
        if(name.equals("BoundViewpoint")) return viewpoint;
        if(name.equals("BoundNavigationinfo")) return navigationInfo;
        return null;
    }

    public void addAWTObserver(EventObserver observer) {
        awtObservers.addElement(observer);
    }

    public void removeAWTObserver(EventObserver observer) {
        awtObservers.removeElement(observer);
    }

    public void addBrowserObserver(EventObserver observer) {
        browserObservers.addElement(observer);
    }

    public void removeBrowserObserver(EventObserver observer) {
        browserObservers.removeElement(observer);
    }

    /** Hands each event of the view to the AWT observers. */
    public boolean handleEvent(Event e) {
        for(EventObserver observer : awtObservers) observer.onEvent(e);
        return false;
    }

    /**
     * The nearest point, t >= 0, where the ray from + t*dir meets the surface of a box, as hitGlobal;
     * null where it meets none.
     */
    public PickInfo pick(int type, float[] from, float[] dir) {
        float nearest = Float.POSITIVE_INFINITY;
        for(float[] box : boxes) {
            // the slabs between each pair of faces: the ray is in all of them from near to far
            float near = Float.NEGATIVE_INFINITY, far = Float.POSITIVE_INFINITY;
            for(int i=0; i<3; ++i) {
                if(dir[i] == 0) {
                    if(from[i] < box[i] || from[i] > box[i+3]) far = -1; // never in this slab
                }
                else {
                    float t1 = (box[i] - from[i]) / dir[i], t2 = (box[i+3] - from[i]) / dir[i];
                    near = Math.max(near, Math.min(t1, t2));
                    far = Math.min(far, Math.max(t1, t2));
                }
            }
            float t = near >= 0 ? near : far; // from inside a box, the ray meets it where it leaves
            if(near <= far && t >= 0 && t < nearest) nearest = t;
        }
        if(nearest == Float.POSITIVE_INFINITY) return null;
        PickInfo info = new PickInfo();
        info.hitGlobal = new float[3];
        for(int i=0; i<3; ++i) info.hitGlobal[i] = from[i] + nearest*dir[i];
        return info;
    }

    /** The stand-in draws only at endUpdate(), so nothing is held back here. */
    public void beginUpdate() {
    }

    public void endUpdate() {
        repaint();
    }

    /** The boxes and the camera from above, x to the right and z down, with the viewpoint as text. */
    public void paint(Graphics g) {
        if(viewpoint == null) return;
        int cx = getSize().width/2, cy = getSize().height/2;
        for(float[] box : boxes)
            g.drawRect(cx + (int)(box[0]*SCALE), cy + (int)(box[2]*SCALE),
                       (int)((box[3]-box[0])*SCALE), (int)((box[5]-box[2])*SCALE));
        float[] pos = viewpoint.getField("position").getValueFloatArray(0, -1);
        float[] rot = viewpoint.getField("orientation").getValueFloatArray(0, -1);
        int x = cx + (int)(pos[0]*SCALE), z = cy + (int)(pos[2]*SCALE);
        // The camera looks along -z turned by the orientation (a unit axis and an angle).
        float cos = (float)Math.cos(rot[3]), sin = (float)Math.sin(rot[3]);
        float lookx = -rot[1]*sin - rot[0]*rot[2]*(1-cos), lookz = -cos - rot[2]*rot[2]*(1-cos);
        g.fillOval(x-3, z-3, 6, 6);
        g.drawLine(x, z, x + (int)(lookx*2*SCALE), z + (int)(lookz*2*SCALE));
        g.drawString("position " + pos[0] + " " + pos[1] + " " + pos[2], 5, 15);
        g.drawString("orientation " + rot[0] + " " + rot[1] + " " + rot[2] + " " + rot[3], 5, 30);
    }
}
