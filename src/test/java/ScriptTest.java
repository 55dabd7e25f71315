import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {

    @Test
    public void theEldersScriptRunsEachCommandAndBranchesOnTheFlagItSet() {
        Game game = Game.start().newGame();
        GameCanvas c = game.canvas;
        // These are read before the script runs, so the checks hold whatever a new game starts
        // with.
        int money = c.cash;
        int attack = c.attackPower[0];
        int skills = c.lastSkillIndex[0];
        // At x 192 (tile 12), a walk up ends the field state and runs /elder.s.
        game.walk(Emulator.RIGHT, () -> GameCanvas.hero.posX >= 192);
        game.walk(Emulator.UP, () -> GameCanvas.gameState != 18);
        assertEquals("/elder.s", GameCanvas.currentScript);
        game.field();
        // Two talks, then money, items, equip, skills, a flag and the story quest.
        assertEquals(money + 200, c.cash);
        assertEquals(2, GameCanvas.itemCounts[45]);
        assertEquals(1, GameCanvas.itemCounts[0]);
        assertEquals("the wooden sword in the weapon slot", 0, GameCanvas.assignments[0][0]);
        assertEquals(attack + 8, c.attackPower[0]);
        assertEquals(skills + 2, c.lastSkillIndex[0]);
        // The two skills are appended after the previous last index: ids 0 and 3.
        assertEquals(0, c.roleSkills[0][skills + 1]);
        assertEquals(3, c.roleSkills[0][skills + 2]);
        assertEquals("plot", 1, GameCanvas.flagValues[1]);
        assertEquals(5, c.questIds[0]);
        // Now plot is 1: the elder's script branches to /elder1.s.
        game.press('5');
        assertEquals("/elder1.s", GameCanvas.currentScript);
        game.talk();
        game.stop();
    }
}
