/*
 * Lets arrow keys and mouse drags walk and turn the bound viewpoint of an x3d Browser found among
 * the page's applets. start() launches a thread whose run() loop first finds a browser and
 * registers as its observer, then reads the viewpoint and navigation info through connectNodes(),
 * and afterwards calls moveCam() every 50 ms while move is set. The event handlers and moveTo()
 * only set speed and turndelta. moveCam() applies them between beginUpdate() and endUpdate(): it
 * turns about the orientation axis, steps along dir unless collide() reports nearby geometry, and
 * then sets the camera height from ground picked straight below.
 */
import java.applet.Applet;
import java.awt.Event;
import java.util.Enumeration;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;
import x3d.PickInfo;

public class walk extends Applet implements Runnable, EventObserver {
    /**
     * run() keeps looping only while this still equals its own thread, so stop() ends it by
     * writing null.
     */
    private volatile Thread mainThread;
    private Browser browser;

    private Node cam;
    private Field campos, camrot;
    private float rot[] = new float[4];
    private float pos[] = new float[3];
    /**
     * Indices 0..8 hold a 3x3 rotation and 9..11 a translation, which vMatrixMul reads.
     */
    private float rotmat[] = new float[12];
    /**
     * Pointer position at MOUSE_DOWN; drag speed and turn come from the offset to it.
     */
    private int x, y;
    /**
     * speed is the step per tick, with a positive value moving along -dir; speedfac is the
     * NavigationInfo speed.
     */
    private float speed, speedfac;
    private float turndelta;
    private boolean move = false;
    private boolean initialized = false;

    /**
     * dir is local +z rotated by the orientation, so pos -= dir*speed walks forward for positive
     * speed; yaxis points down for the ground pick.
     */
    private float dir[] = {0,0,1};
    private float zaxis[] = {0,0,1};
    private float yaxis[] = {0,-1,0};

    private static final int FORWARD=1;
    private static final int BACKWARD=2;
    private static final int LEFT=3;
    private static final int RIGHT=4;

    private boolean collisionDetection = true;
    /**
     * Added to twice avatarSize[0] to give the blocking distance; the "mindistance" parameter
     * overrides it.
     */
    private float offset = .5f;

    /**
     * Rotated into invdir, the viewing direction, which collide() probes when moving forward.
     */
    private float pickaxis[] = {0,0,-1};
    private PickInfo pickInf = new PickInfo();
    private float invdir[] = new float[3];
    private float hitpos[] = new float[3];
    private Node navInfo;
    private float avatarSize[] = {.25f, 1.6f, .75f};
    /**
     * Farthest vertical gap to picked ground at which the camera still snaps to it; connectNodes
     * sets it to 10 times the avatar height (16 for 1.6).
     */
    private float nirvana = 16;

    /**
     * Fills only m[0..8]; rotmat's m[9..11] are never written and stay 0, so vMatrixMul adds no
     * translation. The sine and cosine take the full angle negated, so the matrix rotates by -an.
     * An axis shorter than 1e-8 yields the identity.
     */
    private final void axisAngleToMatrix(float ax, float ay, float az, float an, float[] m) {
        float mag = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        if(mag < 1e-08) {
            m[0] = 1.0f; m[1] = 0.0f; m[2] = 0.0f; m[3] = 0.0f; m[4] = 1.0f; m[5] = 0.0f; m[6] = 0.0f; m[7] = 0.0f; m[8] = 1.0f;
            return;
        }
        mag = 1.0f / mag;
        ax *= mag;
        ay *= mag;
        az *= mag;
        float sinAngle = (float)Math.sin(-an);
        float cosAngle = (float)Math.cos(-an);
        float oneMinusCosAngle = 1.0f - cosAngle;
        float xx = oneMinusCosAngle * ax * ax;
        float xy = ax * ay * oneMinusCosAngle;
        float xz = ax * az * oneMinusCosAngle;
        float yy = oneMinusCosAngle * ay * ay;
        float yz = ay * az * oneMinusCosAngle;
        float zz = oneMinusCosAngle * az * az;
        m[0] = xx + cosAngle;
        m[1] = xy - sinAngle * az;
        m[2] = xz + sinAngle * ay;
        m[3] = xy + sinAngle * az;
        m[4] = yy + cosAngle;
        m[5] = yz - sinAngle * ax;
        m[6] = xz - sinAngle * ay;
        m[7] = yz + sinAngle * ax;
        m[8] = zz + cosAngle;
    }

    /**
     * Casts two rays along the travel direction, from the eye and from step height, and blocks on
     * any hit nearer than minDist. With the defaults .25 and .5, minDist is 1.0.
     */
    private boolean collide() {
        if(!collisionDetection)
            return false;

        float minDist = avatarSize[0]*2 + offset;
        float[] tmppos = new float[3];
        // Backward motion probes dir and forward motion probes invdir.
        if(speed < 0) pickInf = browser.pick(FORWARD, pos, dir);
        else pickInf =  browser.pick(FORWARD, pos, invdir);
        if(pickInf != null) {
            hitpos = pickInf.hitGlobal;
            if(getDistance(pos, hitpos) < minDist)
                return true;
        }
        for(int i=0; i<3; ++i) tmppos[i] = pos[i];
        // Lowers the origin from eye height to step height: with height 1.6 and step .75, that is
        // 0.85 below the eye.
        tmppos[1] = tmppos[1] - avatarSize[1] + avatarSize[2];
        if(speed < 0) pickInf = browser.pick(FORWARD, tmppos, dir);
        else pickInf = browser.pick(FORWARD, tmppos, invdir);
        if(pickInf != null) {
            hitpos = pickInf.hitGlobal;
            if(getDistance(tmppos, hitpos) < minDist)
                return true;
        }
        return false;
    }

    public walk() {
    }

    /**
     * Returns false after a 500 ms pause while the viewpoint cannot be read yet, so run() retries
     * on its next pass.
     */
    private boolean connectNodes() {
        try {
            cam = (Node)browser.getProperty("BoundViewpoint");
            campos = cam.getField("position");
            camrot = cam.getField("orientation");
        }
        catch (Exception exc) {
            System.out.println("Try to get nodes...");
            try{Thread.sleep(500);} catch (Exception e){}
            return false;
        }
        System.out.println("Got nodes.");

        rot = camrot.getValueFloatArray(0, -1);
        // Derives both direction vectors from the current orientation before any movement happens.
        axisAngleToMatrix(rot[0], rot[1], rot[2], rot[3], rotmat);
        dir = vMatrixMul(zaxis, rotmat);
        invdir = vMatrixMul(pickaxis, rotmat);
        pos = campos.getValueFloatArray(0, -1);
        navInfo = (Node)browser.getProperty("BoundNavigationinfo");
        avatarSize = navInfo.getField("avatarSize").getValueFloatArray(0, -1);
        speedfac = navInfo.getField("speed").getValueFloat();
        nirvana = 10*avatarSize[1];

        return true;
    }

    /**
     * Takes the first applet that casts to Browser and answers getProperty; a failure on one
     * applet moves on to the next.
     */
    private boolean connectX3d() {
        Enumeration apps;
        Browser testBrowser;

        System.out.println("Trying to get x3d browser");
        try {
            apps = getAppletContext().getApplets();
            if(apps != null) {
                while(apps.hasMoreElements()) {
                    try {
                        testBrowser = (Browser)apps.nextElement();
                        System.out.println("Got browser: "+(String)testBrowser.getProperty("Version"));
                        browser = testBrowser;
                        return true;
                    }
                    catch (Exception et) {
                    }
                }
            }
        }
        catch (Exception ex) { browser = null; }
        return false;
    }

    /**
     * Unregisters both observers that run() added, so the browser stops calling back into this
     * applet.
     */
    public void destroy() {
        if(browser != null) {
            browser.removeAWTObserver(this);
            browser.removeBrowserObserver(this);
        }
        super.destroy();
    }

    private float getDistance(float[] v1, float[] v2) {
        return (float)Math.sqrt((v1[0]-v2[0])*(v1[0]-v2[0]) +
                                   (v1[1]-v2[1])*(v1[1]-v2[1]) +
                                   (v1[2]-v2[2])*(v1[2]-v2[2]));
    }

    /**
     * Collision is switched off only by exactly "off" or "OFF". A non-numeric mindistance makes
     * Float.valueOf throw NumberFormatException.
     */
    public void init() {
        String par = getParameter("collision");
        if(par != null)
            if(par.equals("off") || par.equals("OFF"))
                collisionDetection = false;
        par = getParameter("mindistance");
        if(par != null) offset = Float.valueOf(par).floatValue();

    }

    /**
     * Re-reads orientation and position each tick, so changes made by the browser between ticks
     * are kept.
     */
    private void moveCam() {
        rot = camrot.getValueFloatArray(0, -1);
        pos = campos.getValueFloatArray(0, -1);
        if(speed != 0 || turndelta != 0)
        {
            browser.beginUpdate();
            if(turndelta != 0) {
                // Flips a downward axis to +y with angle 6.28 minus the angle, so turndelta turns
                // the same way; (0,-1,0,1.0) becomes (0,1,0,5.28).
                if(rot[1] ==  -1){
                    rot[1] = 1;
                    rot[3] = 6.28f - rot[3];
                }
                axisAngleToMatrix(rot[0], rot[1], rot[2], rot[3], rotmat);
                // dir is computed before turndelta is added, so this tick's step uses the
                // orientation before the turn.
                dir = vMatrixMul(zaxis, rotmat);
                invdir = vMatrixMul(pickaxis, rotmat);
                rot[3] = rot[3]+turndelta;
                camrot.setValueFloatArray(0, -1, rot);
            }
            if(speed != 0) {
                if(!collide()) {
                    // Only x and z move; y comes from the ground pick below.
                    pos[0] -= dir[0]*speed;
                    pos[2] -= dir[2]*speed;
                    pickInf = browser.pick(FORWARD, pos, yaxis);
                    if(pickInf != null) {
                    	// Absolute vertical gap between the eye and the ground hit.
                    	float m = (float) Math.sqrt((pickInf.hitGlobal[1]-pos[1]) * (pickInf.hitGlobal[1]-pos[1]));
                        if(m < nirvana) {
                            // Rests the eye one avatar height above the ground: ground at 0 with
                            // height 1.6 gives 1.6.
                            pos[1] = pickInf.hitGlobal[1] + avatarSize[1];
                        }
                    }
                }
            }
            campos.setValueFloatArray(0, -1, pos);
            browser.endUpdate();
        }
    }

    /**
     * Sets a steady motion for any caller; turns are ±0.07 rad per tick, and an unknown code stops
     * all motion.
     */
    public void moveTo(int direction) {
        move = true;
        switch(direction){
        case FORWARD:speed = speedfac; turndelta = 0; break;
        case BACKWARD:speed = -speedfac; turndelta = 0; break;
        case LEFT:	speed = 0; turndelta = .07f; break;
        case RIGHT:	speed = 0; turndelta = -.07f; break;
        default: move = false;
        	 speed = 0; turndelta = 0;
        }

        moveCam();
    }

    public boolean onEvent(int element, Object source, Object userobj) {
        return false;
    }

    /**
     * Arrow keys set a constant speed, which shift doubles. Drags scale with the distance from the
     * press point: 50 px up without shift gives 0.5*speedfac per tick, and 50 px left gives 0.01
     * rad.
     */
    public boolean onEvent(Event e) {
        switch(e.id){
        case Event.KEY_ACTION: 	move = true;
                                switch(e.key) {
                                case Event.UP: if(e.shiftDown()) speed = speedfac*2;
                                           	else speed = speedfac;
                                           	break;
                                case Event.DOWN: if(e.shiftDown()) speed = -2.0f*speedfac;
                                              else speed = -speedfac;
                                              break;
                                case Event.LEFT: turndelta = .07f;
                                              break;
                                case Event.RIGHT: turndelta = -.07f;
                                               break;
                                }
                                break;
        // Releasing a key or the mouse zeroes both speed and turn.
        case Event.KEY_ACTION_RELEASE: move = false;
        	 		speed = 0; turndelta = 0;
                                break;
        case Event.MOUSE_DOWN: try {
                               // Refetches the bound viewpoint on every press, so drags act on
                               // whichever viewpoint is bound now.
                               cam = (Node)browser.getProperty("BoundViewpoint");
                               campos = cam.getField("position");
                               camrot = cam.getField("orientation");
                              }
                              catch (Exception ee) {
                                 System.out.println(ee);
                              }
                          move = true;
                          x = e.x;
                          y = e.y;
                          break;
        case Event.MOUSE_UP: move = false;
        			speed = 0; turndelta = 0;
                             break;
        case Event.MOUSE_DRAG: if(e.shiftDown()) {
                                   speed = (float)(y-e.y)*speedfac/50;
                                   turndelta = (float)(x-e.x)/1000;
                               }
                               else {
                                   speed = (float)(y-e.y)*speedfac/100;
                                   turndelta = (float)(x-e.x)/5000;
                               }
                               break;
        case Event.MOUSE_ENTER: break;
        case Event.MOUSE_EXIT: break;
        case Event.MOUSE_MOVE: break;
        }
        return false;
    }

    public void run() {
        // Browser lookup and node setup are retried on every pass until each one succeeds.
        while (mainThread == Thread.currentThread()) {
            if(browser == null)
                if(connectX3d()) {			// Browser found
                    browser.addAWTObserver(this);
                    browser.addBrowserObserver(this);
                }
            if(!initialized)
                initialized = connectNodes();
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                System.out.println(e.toString());
                // Clears mainThread, so the loop ends after this pass.
                stop();
            }
            // Nothing moves until connectNodes() has filled pos, rot and navigation data.
            if(initialized && move) moveCam();
        }
    }

    public void start() {
        // A second start() while the thread runs does not create another thread.
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.setPriority(Thread.MAX_PRIORITY);
            mainThread.start();
        }
    }

    public void stop() {
        // run() ends after the step it is in, never between beginUpdate() and endUpdate().
        if (mainThread != null) {
            mainThread = null;
        }
    }

    /**
     * Multiplies v as a row vector by mx and adds the translation. It returns a new array, so
     * callers replace dir and invdir instead of mutating them.
     */
    private float[] vMatrixMul(float[] v, float[] mx) {
        float[] ret = new float[3];
        ret[0] = v[0]*mx[0] + v[1]*mx[3] + v[2]*mx[6] + mx[9];
        ret[1] = v[0]*mx[1] + v[1]*mx[4] + v[2]*mx[7] + mx[10];
        ret[2] = v[0]*mx[2] + v[1]*mx[5] + v[2]*mx[8] + mx[11];
        return ret;
    }
}
