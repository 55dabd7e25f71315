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

    /** Runs script records (opcode char, then operands split by '|') as a script the game loaded. */
    public void script(String... records) throws ReflectiveOperationException {
        field();
        java.lang.reflect.Field root = GameCanvas.class.getDeclaredField("menuRoot");
        root.setAccessible(true);
        ItemList list = (ItemList) root.get(null);
        list.clear();
        for (String record : records) {
            list.add(record);
        }
        GameCanvas.loadProgress = 0;
        GameCanvas.loadState = 3;
        waitFor("the script to run", () -> GameCanvas.loadState != 3);
    }

    /** Whether the battle command menu takes keys. */
    public boolean commandMenu() {
        Menu menu = canvas.actionMenu2;
        return GameCanvas.gameState == 15 && menu != null && menu.visible && menu.active && !canvas.busy;
    }

    /**
     * Waits for the battle command menu, then picks command n (0 attack, 1 skill, 2 defend, 3 item,
     * 4 flee; the menu wraps). An enemy's turn that starts meanwhile closes the menu: then the
     * choice is lost, as a player's would be.
     */
    public void command(int n) {
        waitFor("the command menu", this::commandMenu);
        for (int i = 0; i < Math.min(n, 5 - n); i++) {
            press(n < 3 ? Emulator.DOWN : Emulator.UP);
        }
        press(Emulator.FIRE);
    }

    /** Attacks the first living enemy at each turn until the battle is over. */
    public void attackUntilOver() {
        while (!canvas.gameOver) {
            waitFor("a turn", () -> canvas.gameOver || commandMenu());
            if (!canvas.gameOver) {
                command(0);
                press(Emulator.FIRE);
            }
        }
    }
}
