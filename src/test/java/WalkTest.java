import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import x3d.Field;
import x3d.Node;

/**
 * What walk does on the page that Page builds: events go to the stand-in browser's view, moveTo to
 * walk, and the bound viewpoint's fields tell where the camera is. The viewpoint starts at 0 1.6 10,
 * looking along -z.
 */
public class WalkTest {
    private static final String FLOOR = "-50 -1 -50 50 0 50"; // its top at 0
    private static final float E = 1e-4f;

    private final PrintStream stdout = System.out;
    private ByteArrayOutputStream out;
    private Page page;
    private Field position, orientation;

    private void open(String... args) throws InterruptedException {
        System.setOut(new PrintStream(out = new ByteArrayOutputStream(), true));
        String[] params = new String[args.length + 2];
        params[0] = "position=0 1.6 10";
        params[1] = "orientation=0 1 0 0";
        System.arraycopy(args, 0, params, 2, args.length);
        page = new Page(params);
        waitFor(() -> out.toString().contains("Got nodes."));
        Node viewpoint = (Node)page.browser.getProperty("BoundViewpoint");
        position = viewpoint.getField("position");
        orientation = viewpoint.getField("orientation");
    }

    @After
    public void close() {
        if(page != null) page.close();
        System.setOut(stdout);
    }

    private void view(int id, int x, int y, int key, int modifiers) {
        page.browser.handleEvent(new Event(page.browser, 0, id, x, y, key, modifiers));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(1))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /** Runs the action, then waits for the field's values to change, and returns by how much. */
    private float[] change(Field field, Runnable action) throws InterruptedException {
        float[] before = field.getValueFloatArray(0, -1);
        action.run();
        waitFor(() -> !Arrays.equals(field.getValueFloatArray(0, -1), before));
        float[] now = field.getValueFloatArray(0, -1);
        for(int i=0; i<now.length; ++i) now[i] -= before[i];
        return now;
    }

    /** Waits until the field's values stay the same for 300 ms, and returns them. */
    private float[] settled(Field field) throws InterruptedException {
        float[] last = field.getValueFloatArray(0, -1), now;
        for(long end = System.currentTimeMillis() + 10000; ; last = now) {
            Thread.sleep(300);
            now = field.getValueFloatArray(0, -1);
            if(Arrays.equals(now, last)) return now;
            assertTrue("still moving", System.currentTimeMillis() < end);
        }
    }

    /** Sends the event that ends a walk or turn, and waits until the camera stands still. */
    private void stops(int id) throws InterruptedException {
        view(id, 0, 0, 0, 0);
        settled(position);
        settled(orientation);
    }

    @Test
    public void startReadsTheBoundViewpointAndNavigationInfo() throws InterruptedException {
        open("boxes=" + FLOOR, "speed=.5", "avatarSize=.25 1 .75");
        assertTrue(out.toString().contains("Got browser: "));
        // one step of speed .5 forward, and the eye down to avatar height 1 above the floor
        assertArrayEquals(new float[] {0, -.6f, -.5f},
                          change(position, () -> view(Event.KEY_ACTION, 0, 0, Event.UP, 0)), E);
    }

    @Test
    public void arrowKeysWalkAndTurnUntilReleased() throws InterruptedException {
        open("boxes=" + FLOOR);
        assertArrayEquals(new float[] {0, 0, -1}, change(position, () -> view(Event.KEY_ACTION, 0, 0, Event.UP, 0)), E);
        stops(Event.KEY_ACTION_RELEASE);
        assertArrayEquals(new float[] {0, 0, -2},
                          change(position, () -> view(Event.KEY_ACTION, 0, 0, Event.UP, Event.SHIFT_MASK)), E);
        stops(Event.KEY_ACTION_RELEASE);
        assertArrayEquals(new float[] {0, 0, 1}, change(position, () -> view(Event.KEY_ACTION, 0, 0, Event.DOWN, 0)), E);
        stops(Event.KEY_ACTION_RELEASE);
        assertArrayEquals(new float[] {0, 0, 0, .07f},
                          change(orientation, () -> view(Event.KEY_ACTION, 0, 0, Event.LEFT, 0)), E);
        stops(Event.KEY_ACTION_RELEASE);
        assertArrayEquals(new float[] {0, 0, 0, -.07f},
                          change(orientation, () -> view(Event.KEY_ACTION, 0, 0, Event.RIGHT, 0)), E);
        stops(Event.KEY_ACTION_RELEASE);
    }

    @Test
    public void turningFromADownwardAxisTurnsTheSameWay() throws InterruptedException {
        open("boxes=" + FLOOR, "orientation=0 -1 0 1");
        // flipped to 0 1 0 5.28, then turned left: 0 1 0 5.35
        assertArrayEquals(new float[] {0, 2, 0, 4.35f},
                          change(orientation, () -> view(Event.KEY_ACTION, 0, 0, Event.LEFT, 0)), E);
    }

    @Test
    public void mouseDragWalksAndTurnsByItsLength() throws InterruptedException {
        open("boxes=" + FLOOR);
        assertArrayEquals(new float[] {0, 0, -.5f}, change(position, () -> {
            view(Event.MOUSE_DOWN, 100, 100, 0, 0);
            view(Event.MOUSE_DRAG, 100, 50, 0, 0);
        }), E);
        stops(Event.MOUSE_UP);
        assertArrayEquals(new float[] {0, 0, -1}, change(position, () -> {
            view(Event.MOUSE_DOWN, 100, 100, 0, 0);
            view(Event.MOUSE_DRAG, 100, 50, 0, Event.SHIFT_MASK);
        }), E);
        stops(Event.MOUSE_UP);
        assertArrayEquals(new float[] {0, 0, 0, .01f}, change(orientation, () -> {
            view(Event.MOUSE_DOWN, 100, 100, 0, 0);
            view(Event.MOUSE_DRAG, 50, 100, 0, 0);
        }), E);
        stops(Event.MOUSE_UP);
    }

    @Test
    public void moveToStepsAtOnceThenRepeatsUntilAnotherValue() throws InterruptedException {
        open("boxes=" + FLOOR);
        page.walk.moveTo(1);
        assertTrue(position.getValueFloatArray(2, 1)[0] < 10);
        assertTrue(change(position, () -> { })[2] < 0);
        // Each from standing. The loop may add a step to the one at once, so only the way is checked.
        page.walk.moveTo(0);
        settled(position);
        assertTrue(change(position, () -> page.walk.moveTo(2))[2] > 0);
        page.walk.moveTo(0);
        settled(position);
        assertTrue(change(orientation, () -> page.walk.moveTo(3))[3] > 0);
        page.walk.moveTo(0);
        settled(orientation);
        assertTrue(change(orientation, () -> page.walk.moveTo(4))[3] < 0);
        page.walk.moveTo(5);
        settled(position);
        settled(orientation);
    }

    @Test
    public void collisionStopsShortOfObstaclesFromTheStart() throws InterruptedException {
        // a block below the eye ahead (face at z 4.5) and a beam above the knees behind (face at z 12.5)
        open("boxes=" + FLOOR + ", -5 0 3.5 5 1 4.5, -5 1.2 12.5 5 3 13.5");
        view(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        // at z 5 the block is .5 ahead, nearer than 2*.25 + .5
        assertEquals(5, settled(position)[2], E);
        stops(Event.KEY_ACTION_RELEASE);
        view(Event.KEY_ACTION, 0, 0, Event.DOWN, 0);
        assertEquals(12, settled(position)[2], E);
    }

    @Test
    public void mindistanceMovesTheStop() throws InterruptedException {
        // a beam above the knees ahead, face at z 4.5
        open("boxes=" + FLOOR + ", -5 1.2 3.5 5 3 4.5", "mindistance=2.2");
        view(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        assertEquals(7, settled(position)[2], E);
    }

    @Test
    public void collisionOffWalksThroughWalls() throws InterruptedException {
        open("boxes=" + FLOOR + ", -5 0 3.5 5 3 4.5", "collision=off");
        view(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        waitFor(() -> position.getValueFloatArray(2, 1)[0] < 3);
    }

    @Test
    public void terrainFollowingClimbsAStepAndIgnoresFarGround() throws InterruptedException {
        // ground at 0 from z 5 on, a step .5 high from z 9.5 to 5.5, and below z 5 ground 20 down
        open("boxes=-5 -1 5 5 0 20, -5 0 5.5 5 .5 9.5, -50 -30 -50 50 -20 50");
        view(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        waitFor(() -> Math.abs(position.getValueFloatArray(1, 1)[0] - 2.1f) < E);
        waitFor(() -> position.getValueFloatArray(2, 1)[0] < 3);
        assertEquals(1.6f, position.getValueFloatArray(1, 1)[0], E);
    }

    @Test
    public void leavingThePageStopsWalking() throws InterruptedException {
        open("boxes=" + FLOOR);
        change(position, () -> view(Event.KEY_ACTION, 0, 0, Event.UP, 0));
        page.close();
        settled(position);

        open("boxes=" + FLOOR);
        float[] start = position.getValueFloatArray(0, -1);
        page.walk.destroy();
        view(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        assertArrayEquals(start, settled(position), 0);
    }
}
