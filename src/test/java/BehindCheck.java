import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test-only MIDlet: instead of the boot canvas, whose protected payload does not ship, it puts
 * GameCanvas in the state a genuine copy has after its boot (dataCursor 1, keyOffset 2048, the
 * string table filled and the twenty guard constants matching it), then starts the game canvas
 * the way startGame() does.
 */
public class BehindCheck extends Midlet {

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        try {
            set("midlet", this);
            set("dataCursor", Integer.valueOf(1));
            set("keyOffset", Long.valueOf(2048));
            String[] table = (String[]) field("stringTable").get(null);
            Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
            hash.setAccessible(true);
            for (int i = 0, n = 1; i < table.length; i++, n++) {
                table[i] = String.valueOf(7919 * n);
                long value = ((Integer) hash.invoke(null, table[i])).intValue() - 2048L;
                if (value < Integer.MIN_VALUE) {
                    i--;
                    continue;
                }
                Field constant = field((i % 2 == 0 ? "checkInt" : "checkLong") + i);
                if (constant.getType() == long.class) {
                    constant.setLong(null, value);
                } else {
                    constant.setInt(null, (int) value);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        prepareFirst();
        prepareSecond();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }
}
