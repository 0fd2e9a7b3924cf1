package x3d;

/**
 * Stand-in for the X3D browser's pick result, not the real browser's API: where the picked ray meets
 * the scene.
 */
public class PickInfo {
    public float[] hitGlobal;
}
