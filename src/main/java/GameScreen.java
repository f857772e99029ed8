import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop. state 0 shows the start menu "st0", state 1 runs the level and
 * state 2 shows the pause menu "st1" over it. Tables and levels are byte resources, one signed
 * byte per value, read with decodeLevel.
 */
public final class GameScreen extends Canvas implements Runnable {

    private static final short SCREEN_W = 240;
    private static final short SCREEN_H = 320;
    // Key codes of the soft keys
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    // Sounds /0.mid to /3.mid; the slot after them holds /mm.mid
    static int maxSounds = 4;
    static boolean soundEnabled;
    static boolean vibrateEnabled = true;
    static boolean showHud = true;
    static boolean bonusActive;

    byte tileSize = 20;
    short tileHeight = 20;
    short columns;
    short rows;
    short levelWidth;
    short levelHeight;
    // 65536 / tile size, rounded up
    int invTileWidth = (65536 + tileSize - 1) / tileSize;
    int invTileHeight = (65536 + tileHeight - 1) / tileHeight;
    /**
     * Tile types by [column][row]; tileProps[flag][type] describes a type. Flag 0 blocks movement,
     * 6 is the ground or platform value, 8 the surface (1 ladder, 2 hang, 3 water) and 9 the
     * special (1 lift call, 4 to 7 switches, 10 water surface).
     */
    short[][] tileMap;
    // 115 marks a lift stop in the left column of the car's bottom row
    short[][] tileGrid;
    // Object numbers by cell and their state; only the lifts write them
    short[][] tileIndex;
    short[][] objectState;
    short[][] tileProps;
    // The tile sheet: rows 0 to 3 give x, y, width and height of a frame, row 5 its image
    short[][] tileAttrs;
    Image[] tileImages = new Image[10];
    // 65536 / n
    int[] scaleTable = new int[64];
    // 16.16 fractions n / 12, picked by random
    int[] fractions = new int[12];
    private Random randomizer = new Random();

    Actor[] actors;
    byte heroCount;
    short[][] actorTable;
    short[][] frames;
    // Sprite sheet frames: rows 0 to 3 as in tileAttrs, row 4 a quarter of the width, row 5 the sheet
    short[][] spriteRects;
    Image[] sprites = new Image[10];
    Image[] flippedSprites = new Image[10];
    Image[] emoteImages = new Image[12];
    Image faceImage;
    Enemy[] enemies;
    byte enemyCount;
    byte[] targets;
    // The level's goal, shown when it starts paused and in the won dialog
    String goalInfo;
    Elevator[] lifts;
    byte liftCount;
    // Dust: x, y and ticks left of each particle
    byte particleCount = 8;
    private short[][] particles = new short[3][particleCount];
    private byte nextParticle;

    short cameraX;
    short cameraY;
    short viewSize = SCREEN_W;
    short viewMargin = 20;
    short viewCenterX = SCREEN_W >> 1;
    short viewCenterY = SCREEN_H >> 1;
    // Pixels the camera looks below the player; it runs down by 8 each tick
    short scrollTarget;
    boolean scrolling;
    short shakeOffset;
    short drawOffsetY;
    byte footOffset = 1;
    short playerHeight;
    short waterColumn;
    short waterRow;
    short waterWidth;
    byte margin = 4;

    long now;
    byte state;
    // 0 playing, 1 waiting for a key before the level runs, 3 the won dialog
    byte gameState;
    short stateTicks;
    byte dialogId;
    byte catchState;
    boolean gameOver;
    byte lives;
    long deathTime;
    byte deathCause;
    short deathTicks;
    boolean alarmOn;
    long alarmStart;
    byte alarmSeconds;
    String statusText;
    short[] stats = new short[4];
    short bonusCount;
    long slideTimer;
    boolean debugMode;
    boolean invincible;

    Font font;
    String[][] startMenuTexts = {
        {"Со звуком", "Без звука"},
        {"Новая игра", "Уровни", "Продолжить", "Другие игры", "Настройки", "Помощь", "Об игре", "Выход"},
        {"Музыка", "Вибрация", "Диалоги", "Назад"},
        {"Уровень ", "Назад"},
        {"Назад"},
        {"вкл", "выкл"},
        {"Меню"},
        {"?", "Да", "Нет"},
        {"Выход"},
        {": "},
        {"?"},
        {"Начать", "Без паузы"}
    };
    String[][] stateTexts = {
        {"Продолжить", "Музыка", "Вибрация", "Диалоги", "Заново", "Главное меню", "Выход"},
        {"Пауза"},
        {"вкл", "выкл"},
        {"?", "Да", "Нет"},
        {": "},
        {"?"}
    };
    String[] endingTexts;
    boolean running;
    byte unlockedLevel;
    byte levelNo = 1;
    // Vibration can be set on this device
    boolean vibrationAvailable = true;
    boolean freeMode;
    // A level is loaded, so the start menu can resume it
    boolean levelLoaded;
    boolean hasUrl;
    String siteUrl;
    boolean musicAvailable = true;
    boolean dialogsAvailable = true;
    boolean dialogEnabled = true;
    boolean finished;
    boolean modeCode;
    String[] messageLines;
    long menuTimer;

    private MenuScreen menu;
    private MenuScreen pauseMenu;
    private boolean panelShown;
    // Game actions held down, and those pressed since the last tick, one bit each
    private int keys;
    private int pressedKeys;
    private int tableOffset;

    public GameScreen() {
        setFullScreenMode(true);
        running = true;
        font = new Font();
        for (int i = 1; i < scaleTable.length; ++i) {
            scaleTable[i] = 65536 / i;
        }
        for (int i = 0; i < fractions.length; ++i) {
            fractions[i] = (i << 16) / 12;
        }
        // Header: frame, tile type, sprite, tile frame and actor column counts, then the tables
        byte[] data = ResourceLoader.loader.readBytes("tb", -1);
        tableOffset = 5;
        actorTable = readTable(data, 27, data[4]);
        frames = readTable(data, 18, data[0] & 0xff);
        spriteRects = readTable(data, 6, data[2] & 0xff);
        tileProps = readTable(data, 10, data[1] & 0xff);
        tileAttrs = readTable(data, 6, data[3] & 0xff);
        for (int i = 0; i < 10; ++i) {
            sprites[i] = ResourceLoader.loadImage(new StringBuffer().append("/s").append(i).append(".png").toString());
            if (sprites[i] != null) {
                flippedSprites[i] = Image.createImage(sprites[i], 0, 0, sprites[i].getWidth(), sprites[i].getHeight(), Sprite.TRANS_MIRROR);
            }
            tileImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/t").append(i).append(".png").toString());
        }
        for (int i = 0; i < emoteImages.length; ++i) {
            emoteImages[i] = ResourceLoader.loadImage(new StringBuffer().append("/e").append(i + 1).append(".png").toString());
        }
        siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
        hasUrl = siteUrl != null;
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] saved = store.getRecord(1);
                unlockedLevel = saved[0];
                levelNo = saved[1];
                soundEnabled = saved[2] != 0;
                vibrateEnabled = saved[3] != 0;
                dialogEnabled = saved[4] != 0;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        menu = new MenuScreen(SCREEN_W, SCREEN_H, "st0", this);
    }

    /**
     * Fills table[row][column] from one signed byte per value, row after row, starting at offset.
     * False when data is too short.
     */
    static boolean decodeLevel(int rowCount, int count, byte[] data, short[][] table, int offset) {
        if (data == null || offset + rowCount * count > data.length) {
            return false;
        }
        for (int row = 0; row < rowCount; ++row) {
            for (int i = 0; i < count; ++i) {
                table[row][i] = data[offset + row * count + i];
            }
        }
        return true;
    }

    // The next table of "tb"
    private short[][] readTable(byte[] data, int rowCount, int count) {
        short[][] table = new short[rowCount][count];
        decodeLevel(rowCount, count, data, table, tableOffset);
        tableOffset += rowCount * count;
        return table;
    }

    static void playMusic() {
        if (soundEnabled) {
            Music.play(maxSounds);
        }
    }

    void play(int sound) {
        if (soundEnabled) {
            Music.play(sound);
        }
    }

    /**
     * Draws frame id of its sheet (rects row 5) with its top left corner at x, y. A missing sheet or
     * an empty frame draws nothing. The callers' mode (-1 tiles, -2 sprites) changes nothing here.
     */
    static void drawSprite(Graphics g, int id, int x, int y, short[][] rects, Image[] images, int mode) {
        Image image = images[rects[5][id]];
        if (image != null && rects[2][id] > 0) {
            g.drawRegion(image, rects[0][id], rects[1][id], rects[2][id], rects[3][id], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * As drawSprite, from mirrored sheets, so the frame's x is counted from the sheet's right edge.
     */
    static void drawSpriteFlipped(Graphics g, int id, int x, int y, short[][] rects, Image[] images, int mode) {
        Image image = images[rects[5][id]];
        if (image != null && rects[2][id] > 0) {
            g.drawRegion(image, image.getWidth() - rects[0][id] - rects[2][id], rects[1][id], rects[2][id], rects[3][id], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawImageAt(Graphics g, int x, int y, Image image) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blends rgb over the area with alpha 0 to 255.
     */
    static void drawTint(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = alpha << 24 | rgb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * v for 20-pixel tiles, scaled to tileSize.
     */
    short scale(int v) {
        return (short) (v * tileSize / 20);
    }

    // 1 to n
    byte random(byte n) {
        return (byte) (randomizer.nextInt(n) + 1);
    }

    int randomInt() {
        return randomizer.nextInt() >>> 1;
    }

    private short typeAt(int x, int y) {
        int column = x * invTileWidth >> 16;
        int row = y * invTileHeight >> 16;
        if (column >= columns) {
            column = columns - 1;
        }
        if (row >= rows) {
            row = rows - 1;
        }
        if (column < 0) {
            column = 0;
        }
        if (row < 0) {
            row = 0;
        }
        return tileMap[column][row];
    }

    // The surface at a point: 0 none, 1 ladder, 2 hang, 3 water
    byte tileAt(int x, int y) {
        return (byte) tileProps[8][typeAt(x, y)];
    }

    // type, the asking actor's type, changes nothing here: every actor sees the same tiles
    byte tileFlag(int x, int y, short flag, byte type) {
        return (byte) tileProps[flag][typeAt(x, y)];
    }

    boolean isPassable(int x, int y, int type) {
        return tileProps[0][typeAt(x, y)] == 0;
    }

    // Ground or a platform to stand on at the point (flag 6)
    int supportAt(int x, int y, int type) {
        return tileProps[6][typeAt(x, y)];
    }

    boolean isAir(int x, int y, int type) {
        return supportAt(x, y, type) == 0;
    }

    /**
     * True when the point, or the h pixels above it, is on screen.
     */
    boolean isInView(short x, short y, short h) {
        return x >= cameraX && x < cameraX + SCREEN_W && y >= cameraY && y - h < cameraY + SCREEN_H;
    }

    // The first girl within range of x, y on both axes, or -1
    byte findEnemyAt(short x, short y, short range) {
        for (byte i = 0; i < enemyCount; ++i) {
            if (!enemies[i].removed && Math.abs(enemies[i].x - x) < range && Math.abs(enemies[i].y - y) < range) {
                return i;
            }
        }
        return -1;
    }

    // The first lift within range of x, or -1
    byte findPlatformAt(short x, short range) {
        for (byte i = 0; i < liftCount; ++i) {
            if (Math.abs(lifts[i].x - x) < range) {
                return i;
            }
        }
        return -1;
    }

    byte findPlayerNear(short x, short range) {
        return (byte) (Math.abs(actors[0].x - x) < range ? 0 : -1);
    }

    // A girl still showing an icon, upset after a failed catch or watching a guard, slips away
    boolean canCatch(byte enemyIndex) {
        return enemies[enemyIndex].image == null;
    }

    // Only a living actor rides or calls a lift
    boolean canPlace(short x, short y, byte actorId) {
        return actors[actorId] != null && actors[actorId].alive;
    }

    /**
     * Switch tiles: the connected tiles with special flag 'flag' become the next tile type (the
     * door opens).
     */
    void triggerTile(short x, short y, byte flag) {
        switchTiles(x * invTileWidth >> 16, y * invTileHeight >> 16, flag, 1);
    }

    // The connected tiles with that flag become the previous tile type (the door closes)
    void triggerTileReverse(short x, short y, byte flag) {
        switchTiles(x * invTileWidth >> 16, y * invTileHeight >> 16, flag, -1);
    }

    private void switchTiles(int column, int row, byte flag, int step) {
        if (column >= 0 && row >= 0 && column < columns && row < rows && tileProps[9][tileMap[column][row]] == flag) {
            tileMap[column][row] += step;
            switchTiles(column - 1, row, flag, step);
            switchTiles(column + 1, row, flag, step);
            switchTiles(column, row - 1, flag, step);
            switchTiles(column, row + 1, flag, step);
        }
    }

    void spawnParticle(int x, int y) {
        particles[0][nextParticle] = (short) x;
        particles[1][nextParticle] = (short) y;
        particles[2][nextParticle] = 8;
        nextParticle = (byte) ((nextParticle + 1) % particleCount);
    }

    /**
     * The bar over an actor of that height: progress out of target.
     */
    void drawCatchBar(Graphics g, int height, int x, int y, int progress, int target) {
        int left = x - cameraX - 12;
        int top = y - cameraY - height - 8;
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x400000);
        g.fillRect(left, top, 24, 4);
        g.setColor(0xff4080);
        g.fillRect(left, top, 24 * progress / target, 4);
    }

    void drawBackground(short x, short y, short w, short h, Graphics g) {
        g.setClip(x, y, w, h);
        g.setColor(panelShown ? 0x101828 : 0x283850);
        g.fillRect(x, y, w, h);
    }

    // The text pages draw on a darker panel
    void loadPanel(boolean on) {
        panelShown = on;
    }

    // A level that starts paused waits for a key
    void setPaused(boolean on) {
        gameState = (byte) (on ? 1 : 0);
    }

    void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            byte[] data = {unlockedLevel, levelNo, (byte) (soundEnabled ? 1 : 0), (byte) (vibrateEnabled ? 1 : 0), (byte) (dialogEnabled ? 1 : 0)};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads level levelNo ("l" and its number). Header: columns, rows, the player's column and row,
     * alarmSeconds, guard, girl and lift counts and the target girl; then tileMap and tileGrid by
     * column; each guard as type, column, row and its Actor.readState record; each girl as
     * column, row, size, range in tiles and sheet column; each lift as column and floor row; the
     * rest is the goal text in UTF-8. A column and row place an actor's feet on that cell's floor.
     */
    void startLevel() {
        byte[] data = ResourceLoader.loader.readBytes(new StringBuffer().append("l").append(levelNo).toString(), -1);
        columns = data[0];
        rows = data[1];
        levelWidth = (short) (columns * tileSize);
        levelHeight = (short) (rows * tileHeight);
        tileMap = new short[columns][rows];
        decodeLevel(columns, rows, data, tileMap, 9);
        tileGrid = new short[columns][rows];
        decodeLevel(columns, rows, data, tileGrid, 9 + columns * rows);
        tileIndex = new short[columns][rows];
        objectState = new short[2][1];
        int pos = 9 + 2 * columns * rows;
        heroCount = (byte) (data[5] + 1);
        actors = new Actor[heroCount];
        // Actor adds a tile to startY, so it is given the foot line of the row above.
        actors[0] = new Actor(footX(data[2]), footY(data[3] - 1), (short) 0, (byte) 0, this);
        for (byte i = 1; i < heroCount; ++i) {
            actors[i] = new Actor(footX(data[pos + 1]), footY(data[pos + 2] - 1), data[pos], i, this);
            pos = actors[i].readState(data, (short) (pos + 3));
        }
        playerHeight = actors[0].height;
        cameraX = (short) Math.max(0, Math.min(actors[0].x - viewCenterX, levelWidth - SCREEN_W));
        cameraY = (short) Math.max(0, Math.min(actors[0].y - viewCenterY, levelHeight - SCREEN_H));
        enemyCount = data[6];
        enemies = new Enemy[enemyCount];
        for (byte i = 0; i < enemyCount; ++i, pos += 5) {
            enemies[i] = new Enemy(footX(data[pos]), footY(data[pos + 1]), data[pos + 2], (short) (data[pos + 3] * tileSize), data[pos + 4], i, this);
        }
        now = System.currentTimeMillis();
        liftCount = data[7];
        lifts = new Elevator[liftCount];
        for (byte i = 0; i < liftCount; ++i, pos += 2) {
            lifts[i] = new Elevator((short) (data[pos] * tileSize), (short) (data[pos + 1] * tileHeight - 1), i, this);
        }
        targets = new byte[] {data[8]};
        try {
            goalInfo = new String(data, pos, data.length - pos, "UTF-8");
        } catch (Exception e) {
            goalInfo = null;
        }
        messageLines = null;
        for (byte i = 0; i < enemyCount; ++i) {
            enemies[i].reset();
        }
        alarmSeconds = data[4];
        alarmOn = false;
        gameOver = false;
        deathCause = 0;
        deathTicks = 0;
        stateTicks = 0;
        statusText = null;
        faceImage = null;
        keys = 0;
        pressedKeys = 0;
        levelLoaded = true;
        state = 1;
        Music.stopAllPlayers();
    }

    private short footX(int column) {
        return (short) (column * tileSize + (tileSize >> 1));
    }

    private short footY(int row) {
        return (short) (row * tileHeight + tileHeight - 1);
    }

    /**
     * After the won dialog: the next level, or, after the last, the ending in the start menu.
     */
    private void nextLevel() {
        if (ResourceLoader.loader.readBytes(new StringBuffer().append("l").append(levelNo + 1).toString(), 1) == null) {
            finished = true;
            openStartMenu();
            return;
        }
        ++levelNo;
        if (levelNo > unlockedLevel) {
            unlockedLevel = levelNo;
        }
        saveProgress();
        gameState = 1;
        startLevel();
    }

    private void openStartMenu() {
        if (gameOver || finished) {
            levelLoaded = false;
        }
        state = 0;
        menu.rebuildItems();
        menu.topIndex = 0;
        menu.firstRow = 0;
        menu.page = 1;
        menu.cursor = 0;
        menu.textMode = finished;
        if (finished) {
            // The ending: the "about" text scrolls by itself
            menu.cursor = 6;
            menu.onSelect();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (Exception e) {
            }
        }
        NET_Lizard.instance.destroyApp(true);
    }

    /**
     * One step of the level. The menus move on key presses only.
     */
    void tick() {
        now = System.currentTimeMillis();
        if (state != 1) {
            return;
        }
        // The shake swings to the other side and shrinks: -5, 4, -3, 2, -1, 0.
        if (shakeOffset != 0) {
            shakeOffset = (short) (shakeOffset < 0 ? -shakeOffset - 1 : -shakeOffset + 1);
        }
        // A key tapped between two ticks still counts once.
        int tapped = pressedKeys;
        int down = keys | tapped;
        pressedKeys = 0;
        if (gameState == 3) {
            ++stateTicks;
            if (!dialogEnabled || (tapped & 1 << FIRE) != 0 && stateTicks > 10) {
                nextLevel();
            }
            return;
        }
        if (gameState == 1) {
            return;
        }
        Actor player = actors[0];
        // A fall that kills ends in the death animation too, and costs a life.
        if (!player.alive && player.anim != 21) {
            player.die();
        }
        if (gameOver && stateTicks++ > 40) {
            if (!player.alive && lives > 0) {
                startLevel();
            } else {
                openStartMenu();
            }
            return;
        }
        if ((down & 1 << LEFT) != 0) {
            player.moveLeft();
        }
        if ((down & 1 << RIGHT) != 0) {
            player.moveRight();
        }
        if ((down & 1 << UP) != 0) {
            player.moveUp((byte) 0);
        }
        if ((down & 1 << DOWN) != 0) {
            player.moveDown((byte) 0);
        }
        if ((tapped & 1 << FIRE) != 0) {
            // act() asks for a vibration through vibrateEnabled; the setting itself stays.
            boolean vibrate = vibrateEnabled;
            vibrateEnabled = false;
            player.act();
            if (vibrateEnabled && vibrate) {
                Music.vibrateShort();
            }
            vibrateEnabled = vibrate;
        }
        for (byte i = 0; i < heroCount; ++i) {
            actors[i].think();
            actors[i].update(true);
        }
        for (byte i = 0; i < enemyCount; ++i) {
            enemies[i].move();
            enemies[i].fall();
        }
        for (byte i = 0; i < liftCount; ++i) {
            lifts[i].applyPending();
            lifts[i].scrollWorld();
        }
        // The camera closes a quarter of the way to the player each tick.
        cameraX += (player.x - viewCenterX - cameraX) >> 2;
        cameraY += (player.y - viewCenterY + (scrollTarget >> 1) - cameraY) >> 2;
        cameraX = (short) Math.max(0, Math.min(cameraX, levelWidth - SCREEN_W));
        cameraY = (short) Math.max(0, Math.min(cameraY, levelHeight - SCREEN_H));
        if (scrollTarget > 0) {
            scrollTarget -= 8;
        }
    }

    protected void paint(Graphics g) {
        if (state == 0) {
            menu.paint(g);
            return;
        }
        paintLevel(g);
        if (state == 2) {
            pauseMenu.paint(g);
        }
    }

    private void paintLevel(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x182028);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        cameraX += shakeOffset;
        int firstColumn = Math.max(0, cameraX / tileSize);
        int firstRow = Math.max(0, cameraY / tileHeight);
        for (int column = firstColumn; column <= firstColumn + SCREEN_W / tileSize && column < columns; ++column) {
            for (int row = firstRow; row <= firstRow + SCREEN_H / tileHeight && row < rows; ++row) {
                drawSprite(g, tileMap[column][row], column * tileSize - cameraX, row * tileHeight - cameraY, tileAttrs, tileImages, -1);
            }
        }
        // Ripples along the water surface the player is in
        g.setColor(0xc0e0ff);
        for (int column = waterColumn - waterWidth + 1; column < waterColumn + waterWidth; ++column) {
            g.fillRect(column * tileSize - cameraX, waterRow * tileHeight - cameraY + (int) ((now / 150 + column) % 3), tileSize, 2);
        }
        // A lift paints itself only while it moves
        for (byte i = 0; i < liftCount; ++i) {
            if (lifts[i].travel == 0) {
                drawSprite(g, 116, lifts[i].x - tileSize - cameraX, lifts[i].y - 5 * tileSize - cameraY, tileAttrs, tileImages, -1);
            }
            lifts[i].paint(g);
        }
        // Only girls in view are painted: a girl moves on only after she has been seen.
        for (byte i = 0; i < enemyCount; ++i) {
            if (isInView(enemies[i].x, enemies[i].y, (short) (tileSize * 3))) {
                enemies[i].paint(g);
            }
        }
        for (byte i = 0; i < heroCount; ++i) {
            actors[i].paint(g);
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0xa09080);
        for (int i = 0; i < particleCount; ++i) {
            if (particles[2][i] > 0) {
                g.fillRect(particles[0][i] - cameraX - (particles[2][i] >> 1), particles[1][i] - cameraY - (8 - particles[2][i]), 2, 2);
                g.fillRect(particles[0][i] - cameraX + (particles[2][i] >> 1), particles[1][i] - cameraY - (8 - particles[2][i]), 2, 2);
                --particles[2][i];
            }
        }
        cameraX -= shakeOffset;
        // HUD: lives, the alarm's time left and statusText
        for (int i = 0; i < lives; ++i) {
            g.setColor(0xff4080);
            g.fillRect(margin + i * 10, margin, 8, 8);
        }
        if (alarmOn) {
            long left = alarmStart + alarmSeconds * 1000 - now;
            g.setColor(0xff0000);
            g.fillRect(SCREEN_W - margin - 60, margin, (int) Math.max(0, left * 60 / (alarmSeconds * 1000)), 8);
        }
        if (statusText != null) {
            font.drawString(g, statusText, (SCREEN_W >> 1) - (font.stringWidth(statusText) >> 1), margin + 12, Graphics.TOP | Graphics.LEFT);
        }
        if (gameState == 1 || gameState == 3) {
            drawTint(g, 0, 0, SCREEN_W, SCREEN_H, 0, 160);
            int y = SCREEN_H >> 2;
            if (gameState == 3 && faceImage != null) {
                g.drawImage(faceImage, (SCREEN_W >> 1) - (faceImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
                y += faceImage.getHeight() + margin;
            } else {
                String title = new StringBuffer().append(startMenuTexts[3][0]).append(levelNo).toString();
                font.drawString(g, title, (SCREEN_W >> 1) - (font.stringWidth(title) >> 1), y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() * 2;
            }
            if (goalInfo != null) {
                if (messageLines == null) {
                    messageLines = ResourceLoader.wrapText(goalInfo, font, SCREEN_W - margin * 4, true);
                }
                for (int i = 0; i < messageLines.length; ++i, y += font.getHeight()) {
                    font.drawString(g, messageLines[i], (SCREEN_W >> 1) - (font.stringWidth(messageLines[i]) >> 1), y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (state != 1) {
            MenuScreen current = state == 0 ? menu : pauseMenu;
            if (action == UP) {
                current.moveUp();
            } else if (action == DOWN) {
                current.moveDown();
            } else if (action == LEFT) {
                current.pageUp();
            } else if (action == RIGHT) {
                current.pageDown();
            } else if (action == FIRE) {
                carryOut(current.onSelect());
            } else if (keyCode == SOFT_RIGHT) {
                carryOut(current.jumpToLast());
            }
            return;
        }
        if (keyCode == SOFT_LEFT) {
            pauseMenu = new MenuScreen(SCREEN_W, SCREEN_H, "st1", this);
            state = 2;
            keys = 0;
            return;
        }
        if (gameState == 1) {
            gameState = 0;
            return;
        }
        keys |= 1 << action;
        pressedKeys |= 1 << action;
    }

    protected void keyReleased(int keyCode) {
        try {
            keys &= ~(1 << getGameAction(keyCode));
        } catch (Exception e) {
        }
    }

    /**
     * Carries out an action word of the menus.
     */
    void carryOut(String action) {
        MenuScreen current = state == 0 ? menu : pauseMenu;
        if (action.equals("UpDown")) {
            current.moveUp();
            current.moveDown();
        } else if (action.equals("SelectedEnter") || action.equals("sel_fire")) {
            carryOut(current.onSelect());
        } else if (action.equals("muz_on_of") || action.equals("muz_on_of_m")) {
            soundEnabled = !soundEnabled;
            if (!soundEnabled) {
                Music.stopAllPlayers();
            } else if (action.equals("muz_on_of_m")) {
                playMusic();
            }
            saveProgress();
        } else if (action.equals("vibrator_on_of")) {
            vibrateEnabled = !vibrateEnabled;
            saveProgress();
        } else if (action.equals("dialog_on_of")) {
            dialogEnabled = !dialogEnabled;
            saveProgress();
        } else if (action.equals("start_game") || action.equals("continue")) {
            lives = 3;
            startLevel();
        } else if (action.equals("exit_menu")) {
            state = 1;
        } else if (action.equals("open_start_menu")) {
            openStartMenu();
        } else if (action.equals("end")) {
            running = false;
        }
    }
}
