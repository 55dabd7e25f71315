import java.util.Vector;

/**
 * The game's growable list: map units, the party, battle particles and script records.
 */
public class ItemList {
    private Vector items;

    public ItemList(int capacity) {
        items = new Vector(capacity);
    }

    public void add(Object item) {
        items.addElement(item);
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public void remove(int index) {
        items.removeElementAt(index);
    }

    public void clear() {
        items.removeAllElements();
    }

    // Advances every unit and particle group by one frame; other entries are left alone.
    public void update() {
        // Dead particle groups are not removed here; they stay in the list until the owner removes
        // them.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Unit) {
                ((Unit) item).update();
            } else if (item instanceof AnimatedSprite) {
                ((AnimatedSprite) item).update();
            }
        }
    }
}
