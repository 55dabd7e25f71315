import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A group of particles sharing one set of animation frames: battle sparks and bursts, and weather.
// Each particle moves by its speed and lives a number of updates; the group is dead when all are.
public class AnimatedSprite {

    /**
     * Set by update only, so a new group reads false until its first update.
     */
    public boolean dead;

    private Image[] frames;
    private int[] x;
    private int[] y;
    private int[] vx;
    private int[] vy;
    private int[] life;
    // Updates per animation frame; 0 keeps particle i on frame i (weather mixes its images).
    private int delay;
    // 0 loops the frames, 2 plays them once and holds the last.
    private int mode;
    private int age;

    public AnimatedSprite(Image[] frames, int count, int delay) {
        this(frames, count, delay, (byte) 0);
    }

    public AnimatedSprite(Image frame, int count, int delay) {
        this(new Image[] {frame}, count, delay, (byte) 0);
    }

    public AnimatedSprite(Image[] frames, int count, int delay, byte mode) {
        this.frames = frames;
        this.delay = delay;
        this.mode = mode;
        x = new int[count];
        y = new int[count];
        vx = new int[count];
        vy = new int[count];
        life = new int[count];
    }

    public void setAnimation(int mode, int delay) {
        this.mode = mode;
        this.delay = delay;
    }

    // Particle i starts at (x, y), moves (vx, vy) per update and is drawn for life updates.
    public void setParticle(int i, int x, int y, int vx, int vy, int life) {
        this.x[i] = x;
        this.y[i] = y;
        this.vx[i] = vx;
        this.vy[i] = vy;
        this.life[i] = life;
    }

    public void update() {
        // age advances even when no particle is left; draw derives the shared frame from it, so
        // every particle shows the same frame.
        age++;
        boolean alive = false;
        for (int i = 0; i < life.length; i++) {
            if (life[i] > 0) {
                x[i] += vx[i];
                y[i] += vy[i];
                life[i]--;
                // Tested after the decrement, so a particle on its last update already counts as
                // dead. A group whose particles all start at life 0 is dead after one update.
                alive |= life[i] > 0;
            }
        }
        dead = !alive;
    }

    public void draw(Graphics g) {
        int n = frames.length;
        for (int i = 0; i < life.length; i++) {
            if (life[i] <= 0) {
                continue;
            }
            int f;
            if (delay == 0) {
                f = i % n;
            } else if (mode == 2) {
                // With delay 3 and 4 frames, age 7 gives frame 2 and age 13 gives min(4, 3) = 3,
                // the held last frame.
                f = Math.min(age / delay, n - 1);
            } else {
                // With delay 3 and 4 frames, age 13 gives 13 / 3 % 4 = 0, back to the first frame.
                f = age / delay % n;
            }
            // A null frame leaves the particle undrawn for that frame, though it still moves.
            if (frames[f] != null) {
                g.drawImage(frames[f], x[i], y[i], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
