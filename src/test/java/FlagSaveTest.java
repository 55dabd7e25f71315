import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class FlagSaveTest {

    @Test
    public void flagsSetByAScriptAreSavedWithTheGame() throws Exception {
        Game game = Game.start().newGame();
        assertEquals("f1, set by the intro", 1, GameCanvas.flagValues[10]);
        // Saved through the system menu (tab 4, "保存进度", slot one): the record begins with the flags.
        game.press(Emulator.SOFT_RIGHT, Emulator.LEFT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        game.waitFor("游戏已保存", () -> GameCanvas.gameState == 10);
        // With false, the store must already exist, so the save above must have created it.
        RecordStore store = RecordStore.openRecordStore("WXJS0", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Record layout: a short count, then one int per flag, in DataOutput's big-endian order.
        assertEquals(GameCanvas.flagValues.length, in.readShort());
        for (int flag : GameCanvas.flagValues) {
            assertEquals(flag, in.readInt());
        }
        store.closeRecordStore();
        game.stop();
    }
}
