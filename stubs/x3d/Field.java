package x3d;

/**
 * Stand-in for a field of the X3D browser's scene, not the real browser's API: it holds float values.
 */
public class Field {
    private float[] values;

    public Field(float[] values) {
        this.values = values;
    }

    /** A copy of count values from start; a count of -1 takes them to the end. */
    public synchronized float[] getValueFloatArray(int start, int count) {
        if(count < 0) count = values.length - start;
        float[] copy = new float[count];
        System.arraycopy(values, start, copy, 0, count);
        return copy;
    }

    /** Sets count values from start; a count of -1 sets them to the end. */
    public synchronized void setValueFloatArray(int start, int count, float[] newValues) {
        if(count < 0) count = values.length - start;
        System.arraycopy(newValues, 0, values, start, count);
    }

    public synchronized float getValueFloat() {
        return values[0];
    }
}
