import java.util.function.BooleanSupplier;

/** Drives the game behind the boot check through its own screens, for the job tests. */
public class Game {
    public final Emulator emu;
    public final GameCanvas canvas;

    private Game(Emulator emu) {
        this.emu = emu;
        // The canvas is read from Midlet.instance, so a Game is built only after Emulator.start
        // has run the midlet.
        this.canvas = Midlet.instance.canvas;
    }

    /** A fresh start behind the boot check (record stores cleared), at the music prompt. */
    public static Game start() {
        // Clearing first means no save or setting from an earlier test carries over.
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
        // FIRE skips the intro; the menu takes keys only once titleFrame is past titleIntroEnd and
        // the canvas is not busy.
        waitFor("the title menu", () -> !canvas.busy && canvas.titleFrame > canvas.titleIntroEnd);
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
        // Idle needs all three: state 18, scriptState 5 and not busy. A talk that ends but leaves
        // a script running is not idle.
        while (!(GameCanvas.gameState == 18 && canvas.scriptState == 5 && !canvas.busy)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no idle field: state " + GameCanvas.gameState + ", scriptState " + canvas.scriptState);
            }
            // Only talks (8) and messages (10) are paged; any other state is waited out until the
            // deadline.
            if (GameCanvas.gameState == 8 || GameCanvas.gameState == 10) {
                press(Emulator.FIRE);
            }
            Emulator.sleep(50);
        }
        return this;
    }

    public void press(int... keys) {
        for (int key : keys) {
            // Each key waits until the game is free and no key is pending, so none is lost. Two
            // frames then let it take effect.
            waitFor("the game to take keys", () -> !canvas.busy && !canvas.keyPending);
            emu.press(key);
            Emulator.sleep(2 * GameCanvas.frameInterval);
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        emu.waitUntil(what, 20000, condition);
    }

    /** Ends the game loop and the emulator, so that no loop of this game runs into the next start. */
    public void stop() {
        quit();
    }

    /** A light grey to white pixel, as text drawn in white is (anti-aliased) on a dark screen. */
    public static final java.util.function.IntPredicate LIGHT = c -> (c & 0xFF) > 0xB0 && (c >> 8 & 0xFF) > 0xB0 && (c >> 16 & 0xFF) > 0xB0;

    /** Whether a pixel of the rectangle on the screen has a colour (0xRRGGBB) that matches. */
    public static boolean shows(java.awt.image.BufferedImage screen, int x, int y, int w, int h,
            java.util.function.IntPredicate colour) {
        // The rectangle must lie inside the screen image.
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Alpha is masked off so that predicates compare plain 0xRRGGBB.
                if (colour.test(screen.getRGB(i, j) & 0xFFFFFF)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Holds a key down until the condition holds, then lets it go (walking on the field). */
    public void hold(int key, BooleanSupplier until) {
        waitFor("the game to take keys", () -> !canvas.busy && !canvas.keyPending);
        emu.display.keyPressed(key);
        waitFor("the walk to end", until);
        emu.display.keyReleased(key);
        // sync after the release so the next action sees the game with the key up.
        emu.sync();
    }

    /** Holds a direction key until the condition holds or the hero stands still for six frames. */
    public void walk(int key, BooleanSupplier until) {
        waitFor("the game to take keys", () -> !canvas.busy && !canvas.keyPending);
        emu.display.keyPressed(key);
        int x = GameCanvas.hero.posX, y = GameCanvas.hero.posY;
        long moved = System.currentTimeMillis();
        // The stall timer restarts on every move, so only six frames without a move end the walk.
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

    /** Pages through talks and messages until the condition holds. */
    public void talkUntil(BooleanSupplier condition) {
        waitFor("the talk to end", () -> {
            // FIRE is pressed inside the polled condition, so each poll can page once while the
            // condition is still false.
            if (!condition.getAsBoolean() && (GameCanvas.gameState == 8 || GameCanvas.gameState == 10)) {
                press(Emulator.FIRE);
            }
            return condition.getAsBoolean();
        });
    }

    /** The text of the message box, closed by the action key or, if it has one, by its time. */
    public String message() {
        waitFor("a message", () -> GameCanvas.gameState == 10);
        String text = String.join("", GameCanvas.messageBoxLines);
        // A message with a duration closes by itself, so FIRE is pressed only for one without.
        if (canvas.messageDuration <= 0) {
            press(Emulator.FIRE);
        }
        waitFor("the message to close", () -> GameCanvas.gameState != 10);
        return text;
    }

    /** From the new game's first tile into the village elder, his talk paged through (quest 5, gear, money). */
    public Game elder() {
        hold(Emulator.RIGHT, () -> GameCanvas.hero.posX >= 192);
        hold(Emulator.UP, () -> GameCanvas.gameState != 18);
        return field();
    }

    /** Holds a direction key until the hero has gone px pixels or stops, or a script takes over (a bump). */
    public Game walk(int key, int px) {
        waitFor("the game to take keys", () -> !canvas.busy && !canvas.keyPending);
        // x and y start at -1 so that the first pass counts as a move.
        int x0 = GameCanvas.hero.posX, y0 = GameCanvas.hero.posY, x = -1, y = -1;
        emu.display.keyPressed(key);
        // Stops when a script or state change takes over, when the distance (|dx| + |dy|) reaches
        // px, or when the hero has not moved over the last three frames.
        while (GameCanvas.gameState == 18 && canvas.scriptState == 5
                && Math.abs(GameCanvas.hero.posX - x0) + Math.abs(GameCanvas.hero.posY - y0) < px
                && (GameCanvas.hero.posX != x || GameCanvas.hero.posY != y)) {
            x = GameCanvas.hero.posX;
            y = GameCanvas.hero.posY;
            Emulator.sleep(3 * GameCanvas.frameInterval);
        }
        emu.display.keyReleased(key);
        emu.sync();
        return this;
    }

    /** A new game, then the elder's gifts (money, two herbs, a worn sword, skills) and 青儿 joins. */
    public Game party() {
        newGame().walk(Emulator.UP, 104).walk(Emulator.RIGHT, 52).walk(Emulator.UP, 999).field();
        return walk(Emulator.DOWN, 160).walk(Emulator.LEFT, 999).field();
    }

    /** From the field: the main menu's tab n (0 equipment, 1 bag, 2 skills, 3 quests, 4 system). */
    public Game tab(int n) {
        press(Emulator.SOFT_RIGHT);
        for (int i = 0; i < n; i++) {
            press(Emulator.RIGHT);
        }
        press(Emulator.FIRE);
        return this;
    }

    /** Ends the game loop as the title's exit does (run() sees exitRequested), then the emulator: no loop runs on. */
    public void quit() {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("thread");
            f.setAccessible(true);
            // exitRequested is set before the join so that run() leaves its loop.
            canvas.exitRequested = true;
            Thread t = (Thread) f.get(canvas);
            t.join(5000);
            // After five seconds a loop still running fails with its stack, rather than running
            // into the next test.
            if (t.isAlive()) throw new IllegalStateException("game loop still runs: " + java.util.Arrays.toString(t.getStackTrace()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The emulator stops only after the game loop has ended.
        emu.stop();
    }

    /** Runs script records (opcode char, then operands split by '|') as a script the game loaded. */
    public void script(String... records) throws ReflectiveOperationException {
        // Waiting for the idle field first keeps the records from replacing a script that is
        // running.
        field();
        java.lang.reflect.Field root = GameCanvas.class.getDeclaredField("scriptRecords");
        root.setAccessible(true);
        ItemList list = (ItemList) root.get(null);
        list.clear();
        for (String record : records) {
            list.add(record);
        }
        // scriptState 3 makes the loop load scriptRecords from the start; the wait ends once it
        // leaves 3.
        GameCanvas.loadProgress = 0;
        GameCanvas.scriptState = 3;
        waitFor("the script to run", () -> GameCanvas.scriptState != 3);
    }

    /** Whether the battle command menu takes keys. */
    public boolean commandMenu() {
        Menu menu = canvas.combatMenu;
        return GameCanvas.gameState == 15 && menu != null && menu.visible && menu.active && !canvas.busy;
    }

    /**
     * Waits for the battle command menu, then picks command n (0 attack, 1 skill, 2 defend, 3 item,
     * 4 flee; the menu wraps). An enemy's turn that starts meanwhile closes the menu: then the
     * choice is lost, as a player's would be.
     */
    public void command(int n) {
        waitFor("the command menu", this::commandMenu);
        // Takes the shorter way round the five-row ring: n = 2 is two DOWN presses, n = 3 is two
        // UP, n = 4 is one UP.
        for (int i = 0; i < Math.min(n, 5 - n); i++) {
            press(n < 3 ? Emulator.DOWN : Emulator.UP);
        }
        press(Emulator.FIRE);
    }

    /** Attacks the first living enemy at each turn until the battle is over. */
    public void attackUntilOver() {
        while (!canvas.battleOver) {
            waitFor("a turn", () -> canvas.battleOver || commandMenu());
            if (!canvas.battleOver) {
                command(0);
                // The second FIRE takes the first target offered.
                press(Emulator.FIRE);
            }
        }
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
            // A page is advanced only once it is fully typed, or when the box has already closed.
            waitFor("the page typed", () -> canvas.textDone || GameCanvas.gameState != 8);
            press(Emulator.FIRE);
        }
    }
}
