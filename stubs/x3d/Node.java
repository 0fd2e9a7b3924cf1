package x3d;

import java.util.Hashtable;

/**
 * Stand-in for a node of the X3D browser's scene, not the real browser's API: its fields by name.
 */
public class Node {
    private Hashtable<String, Field> fields = new Hashtable<>();

    /** Adds a field that holds the values, and returns this node. */
    Node field(String name, float[] values) {
        fields.put(name, new Field(values));
        return this;
    }

    public Field getField(String name) {
        return fields.get(name);
    }
}
