import java.util.function.BooleanSupplier;

/** Drives the game behind the boot check through its own screens, for the job tests. */
public class Game {
    public final Emulator emu;
    public final GameCanvas canvas;

    private Game(Emulator emu) {
        this.emu = emu;
        this.canvas = Midlet.instance.canvas;
    }

    /** A fresh start behind the boot check (record stores cleared), at the music prompt. */
    public static Game start() {
        Emulator.clean();
        return resume();
    }

    /** A start that keeps the record stores of the run before (a restart of the phone's game). */
    public static Game resume() {
        Game game = new Game(Emulator.start("BehindCheck"));
        game.waitFor("the music prompt", () -> GameCanvas.gameState == 118);
        return game;
    }

    /** From the music prompt (music on) to the title's scroll menu, its intro skipped. */
    public Game title() {
        press(Emulator.SOFT_LEFT);
        waitFor("the title", () -> GameCanvas.gameState == 110);
        press(Emulator.FIRE);
        waitFor("the title menu", () -> !canvas.busy && canvas.stageIndex > canvas.maxTurns);
        return this;
    }

    /** From the title: new game, the prologue skipped, until the field is idle (talks paged through). */
    public Game newGame() {
        title();
        press(Emulator.FIRE);
        waitFor("the prologue", () -> GameCanvas.gameState == 17);
        press(Emulator.SOFT_RIGHT);
        return field();
    }

    /** Pages through talks and messages until the field is idle: state 18, no script running. */
    public Game field() {
        long end = System.currentTimeMillis() + 20000;
        while (!(GameCanvas.gameState == 18 && canvas.loadState == 5 && !canvas.busy)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no idle field: state " + GameCanvas.gameState + ", loadState " + canvas.loadState);
            }
            if (GameCanvas.gameState == 8 || GameCanvas.gameState == 10) {
                press(Emulator.FIRE);
            }
            Emulator.sleep(50);
        }
        return this;
    }

    public void press(int... keys) {
        for (int key : keys) {
            waitFor("the game to take keys", () -> !canvas.busy && !canvas.keyPending);
            emu.press(key);
            Emulator.sleep(2 * GameCanvas.frameInterval);
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        emu.waitUntil(what, 20000, condition);
    }

    public void stop() {
        emu.stop();
    }

    /** Holds a direction key until the condition holds or the hero stands still for six frames. */
    public void walk(int key, BooleanSupplier until) {
        waitFor("the game to take keys", () -> !canvas.busy && !canvas.keyPending);
        emu.display.keyPressed(key);
        int x = GameCanvas.hero.posX, y = GameCanvas.hero.posY;
        long moved = System.currentTimeMillis();
        while (!until.getAsBoolean() && System.currentTimeMillis() - moved < 6 * GameCanvas.frameInterval) {
            Emulator.sleep(5);
            if (GameCanvas.hero.posX != x || GameCanvas.hero.posY != y) {
                x = GameCanvas.hero.posX;
                y = GameCanvas.hero.posY;
                moved = System.currentTimeMillis();
            }
        }
        emu.display.keyReleased(key);
        emu.sync();
    }

    /** A fresh new game, from the title into the town until the intro's first talk box opens. */
    public static Game intro() {
        Game game = start().title();
        game.press(Emulator.FIRE);
        game.waitFor("the prologue", () -> GameCanvas.gameState == 17);
        game.press(Emulator.SOFT_RIGHT);
        game.waitFor("the first talk", () -> GameCanvas.gameState == 8);
        return game;
    }

    /** Pages a talk box to its end. */
    public void talk() {
        while (GameCanvas.gameState == 8) {
            waitFor("the page typed", () -> canvas.textDone || GameCanvas.gameState != 8);
            press(Emulator.FIRE);
        }
    }
}
