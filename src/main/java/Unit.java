import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A figure of the game: the hero, followers and NPCs on the map, and the party members and
 * enemies of a battle. Its type is its row of spr.tbd, which gives its name and stats.
 *
 * Two direction codes are kept together: moveDirection uses the input and camera code (1 up,
 * 2 right, 3 down, 4 left) and facing the collision and movement code (1 down, 2 left, 3 up,
 * 4 right).
 */
public class Unit {
    // Battle origins: the enemy side (start) and the party side (end); slots add unitX/unitY. The
    // enemies stand right of the command menu (initCombatMenu: x 10, 44 wide).
    public static final int ENEMY_X = 60;
    public static final int ENEMY_Y = 80;
    public static final int PARTY_X = 160;
    public static final int PARTY_Y = 80;

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    // Columns of a sheet shown over one walk cycle.
    private static final int[] WALK = {0, 1, 0, 2};

    public int typeId;
    public int id;
    public String name;
    // The label a script gives a placed figure; name stays the spr.tbd name that talks and menus find.
    public String label;
    public int hp;
    public int maxHp;
    // Enemy stats from spr.tbd: gauge fill (column 4), gauge cap (5), reward (6), attack (7),
    // defence (8).
    public int gaugeRate;
    public int gaugeMax;
    public int expReward;
    public int attack;
    public int defense;
    public int delay;

    // Map position, screen position, frame size and collision box (relative to posX/posY).
    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int speed = 4;
    public int moveDirection = 3;
    public int requestedDirection;
    public byte facing = 1;
    public int stepCount;
    public int homeX;
    public int homeY;
    public int interval;
    public int timer;
    // One chance in turnChance per tick to turn at random.
    public int turnChance = 30;
    public int groupId;

    public Image image;
    public String imagePath;
    public String bodyImagePath;
    public String armorImagePath;
    public String weaponImagePath;
    private Image armorImage;
    private Image weaponImage;
    // Ticks per walk cycle.
    public int frames = 4;
    public int animFrame;

    // 2 while an action plays, 3 while hit; both end at stateEnd.
    public int state;
    private long stateEnd;
    public int hidden;
    public int offsetY;

    public String script;
    public boolean inParty;
    public boolean interactive;
    public boolean active;
    public boolean stationary;
    public boolean touchTrigger;
    public boolean controlled;
    public boolean assigned;
    public boolean ready;
    public boolean alive = true;
    public boolean dead;
    public boolean selected;
    public boolean acting;
    private boolean enemy;

    public Unit(int type, int id, boolean isEnemy) {
        typeId = type;
        this.id = id;
        enemy = isEnemy;
        name = GameCanvas.sprNames[type];
        // Column 2 of spr.tbd is the starting and maximum hp, for both sides.
        hp = maxHp = GameCanvas.getSprTableValue(type, 2);
        if (isEnemy) {
            gaugeRate = GameCanvas.getSprTableValue(type, 4);
            gaugeMax = GameCanvas.getSprTableValue(type, 5);
            expReward = GameCanvas.getSprTableValue(type, 6);
            attack = GameCanvas.getSprTableValue(type, 7);
            defense = GameCanvas.getSprTableValue(type, 8);
            // An enemy is drawn as three layers: body, armour and weapon.
            bodyImagePath = "/e" + type + ".png";
            armorImagePath = "/e" + type + "a.png";
            weaponImagePath = "/e" + type + "w.png";
            image = GameCanvas.loadImage(false, bodyImagePath);
            armorImage = GameCanvas.loadImage(false, armorImagePath);
            weaponImage = GameCanvas.loadImage(false, weaponImagePath);
            // An enemy's size is its body image; the armour and weapon layers are drawn at the
            // same origin.
            width = image.getWidth();
            height = image.getHeight();
        } else {
            // A map figure is a 3x3 sheet: rows face down, up and left (mirrored for right),
            // columns are the walk frames. Its box is the feet.
            imagePath = "/r" + type + ".png";
            // Must run before the box is set, since reset sets width and height from the sheet.
            reset();
            boxX = 3;
            // A 24 x 32 frame gets a box at (3, 16), 18 wide and 10 high (32 / 3).
            boxY = height / 2;
            boxWidth = width - 6;
            boxHeight = height / 3;
        }
    }

    // Back on the map: reloads the sheet if it was dropped and clears the battle marks.
    public void reset() {
        if (image == null) {
            image = GameCanvas.loadImage(false, imagePath);
        }
        // One cell of the 3 x 3 sheet; any remainder pixels of the sheet are ignored.
        width = image.getWidth() / 3;
        height = image.getHeight() / 3;
        state = 0;
        hidden = 0;
        offsetY = 0;
        animFrame = 0;
    }

    // dir is an input code; facing takes the same way in the collision code.
    public void setDirection(int dir) {
        moveDirection = dir;
        // 1 up gives 3, 2 right gives 4, 3 down gives 1 and 4 left gives 2.
        facing = (byte) ((dir + 1) % 4 + 1);
    }

    // One step on the map while the camera scrolls, so the screen position stays.
    public void stepInPlace(int dir) {
        // Any other code leaves the position as it is.
        switch (dir) {
            case 1:
                posY -= speed;
                break;
            case 2:
                posX += speed;
                break;
            case 3:
                posY += speed;
                break;
            case 4:
                posX -= speed;
                break;
            default:
                break;
        }
    }

    // One step on the map and on the screen, kept inside the screen rectangle x0,y0-x1,y1.
    public void moveInBounds(int dir, int x0, int y0, int x1, int y1) {
        int x = screenX;
        int y = screenY;
        switch (dir) {
            case 1:
                y -= speed;
                break;
            case 2:
                x += speed;
                break;
            case 3:
                y += speed;
                break;
            case 4:
                x -= speed;
                break;
            default:
                break;
        }
        // The whole frame stays in bounds. The map position moves only by the clamped amount, so
        // at an edge the step shrinks or is lost.
        x = Math.max(x0, Math.min(x, x1 - width));
        y = Math.max(y0, Math.min(y, y1 - height));
        posX += x - screenX;
        posY += y - screenY;
        screenX = x;
        screenY = y;
    }

    public void resetScreenPosition() {
        screenX = screenY = 0;
        posX = posY = 0;
    }

    // Whether the map pixel (x, y) lies in the collision box.
    public boolean contains(int x, int y) {
        // Both edges are included, so the box covers boxWidth + 1 by boxHeight + 1 pixels.
        return x >= posX + boxX && x <= posX + boxX + boxWidth
                && y >= posY + boxY && y <= posY + boxY + boxHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void update() {
        animFrame++;
    }

    // Hit reaction for s == 3.
    public void setState(int s) {
        state = s;
        // The end is always 300 ms away, whatever s is.
        stateEnd = System.currentTimeMillis() + 300;
    }

    // Plays battle action 'action' (0 = strike) for at most 'time' ms.
    public void startAction(int action, int time) {
        // Action 0 gives state 2 (strike), and action 1 gives state 3, drawn like a hit.
        state = 2 + action;
        stateEnd = System.currentTimeMillis() + time;
    }

    public void finishAction() {
        state = 0;
    }

    public void switchGroup(int group) {
        groupId = group;
    }

    /**
     * On the map (x, y) is the camera offset; in battle it is the slot offset from the side
     * origin. Party members in battle show pose GameCanvas.actImages[typeId][0..2]: stand, hit,
     * strike. Battle figures get the /up.png cursor when selected and the arrow while acting.
     */
    public void draw(Graphics g, int x, int y) {
        if (hidden == 1) {
            return;
        }
        long now = System.currentTimeMillis();
        // States expire only when drawn; a figure that is not drawn keeps its state past stateEnd.
        if (state > 1 && now >= stateEnd) {
            state = 0;
        }
        int w;
        if (enemy) {
            x += ENEMY_X;
            y += ENEMY_Y + offsetY;
            // A hit enemy recoils away from the party.
            if (state == 3) {
                x -= 3;
            }
            g.drawImage(image, x, y, TOP_LEFT);
            g.drawImage(armorImage, x, y, TOP_LEFT);
            g.drawImage(weaponImage, x, y, TOP_LEFT);
            w = width;
        } else if (GameCanvas.battleMode == -1) {
            // State 3 shows the hit pose and state 2 the strike; any other state shows the stand
            // pose.
            Image pose = GameCanvas.actImages[typeId][state == 3 ? 1 : state == 2 ? 2 : 0];
            x += PARTY_X;
            y += PARTY_Y + offsetY;
            g.drawImage(pose, x, y, TOP_LEFT);
            w = pose.getWidth();
        } else {
            int row = 0;
            int transform = Sprite.TRANS_NONE;
            // Facing 1 (down) keeps row 0.
            if (facing == 3) {
                row = 1;
            } else if (facing == 2 || facing == 4) {
                row = 2;
                if (facing == 4) {
                    transform = Sprite.TRANS_MIRROR;
                }
            }
            // With frames 4, animFrame 0 to 3 shows columns 0, 1, 0, 2; with frames 8 each column
            // holds two ticks.
            int column = WALK[animFrame * 4 / frames % 4];
            g.drawRegion(image, column * width, row * height, width, height, transform,
                    posX + x, posY + y, TOP_LEFT);
            // Map figures return here, so they never get the cursor or arrow.
            return;
        }
        if (selected) {
            Image cursor = GameCanvas.cursorImage;
            // The cursor is centred over the figure, ending just above its top.
            g.drawImage(cursor, x + (w - cursor.getWidth()) / 2, y - cursor.getHeight(), TOP_LEFT);
        }
        if (acting) {
            Image[] arrows = GameCanvas.actArrowImages;
            // The arrow frame follows the clock, changing every 200 ms whatever the frame rate.
            Image arrow = arrows[(int) (now / 200 % arrows.length)];
            g.drawImage(arrow, x + (w - arrow.getWidth()) / 2, y - arrow.getHeight(), TOP_LEFT);
        }
    }
}
