/**
 * A map point (object id 100): a script item with the object's position, used as a path node
 * and as a teleport target. MapLoader.resolveLinks turns parent into the
 * entries index of the layer with that id.
 */
public class Layer extends Cell {
    public int originX;
    public int originY;
    // Index 0..5 into GameScreen.occupied.
    public byte nodeId;
}
