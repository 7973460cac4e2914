import javax.microedition.lcdui.Graphics;

public final class Playfield
{
    /**
     * Owning screen; it supplies the options menu, the sliding text panel (startSlide,
     * updateSlide, closeSlide, slideState) and menu-style text drawing.
     */
    private GameScreen canvas;
    /**
     * 0 numbered levels, 1 challenge dial round, 2 tutorial, 3 the dial part of the tutorial;
     * setMode shows how each one starts.
     */
    public static int mode;
    private SpriteSheet boxFront;
    private SpriteSheet boxBack;
    /**
     * Static, so drawBackground can draw them without an instance; this class reads these two
     * images but does not load them.
     */
    public static SpriteSheet bgRight;
    public static SpriteSheet bgLeft;
    /**
     * One sheet of 25x25 frames per object type 0..9, filled by loadAssets; type 6 is the one the
     * thrower holds and throws, and the HUD shows the active pickup's icon from here.
     */
    private SpriteSheet[][] objectFrames;
    /**
     * Pool of falling objects; a slot whose state is -1 is free. Its length is fixed by setMode
     * and caps how many objects can exist at once.
     */
    private Projectile[] enemies;
    /**
     * One-shot flash played where a pickup was collected: state 1 while playing, and update()
     * advances one frame per tick and sets state back to 0 after the last frame.
     */
    private Sprite pickup;
    /**
     * Objects currently in the air. placeEnemy adds one; objectInBox and activatePickup each take
     * one away; spawning, pickups and the level-end check read it.
     */
    public int aliveCount;
    /**
     * Objects boxed this level, compared with levelConfig column 0 to end the level and shown in
     * the HUD as the remaining count.
     */
    private int boxedCount;
    /**
     * Ticks until the next spawn may start; set to a random value between levelConfig columns 3
     * and 4 after each spawn.
     */
    private int spawnDelay;
    /**
     * Milliseconds left of the type 7 pickup. While it is positive, objects, the spawn delay and
     * the player's extra frames advance only on odd ticks, halving their speed.
     */
    public int timeLeft;
    /**
     * Boxings left on the type 9 pickup. While nonzero, updatePlay ignores keys and calls
     * autoMove, and updateSpawnEnemy starts nothing; objectInBox counts it down.
     */
    private int freezeTimer;
    /**
     * Active pickup type drawn in the HUD, 0 for none; 7, 8 and 9 are the types handled by
     * activatePickup.
     */
    private int pickupType;
    /**
     * True for modes 1 and 3; switches the HUD to the dial and clock, and makes endRound give no
     * bonus and updateResults leave the level number alone.
     */
    public boolean challengeMode;
    public Sprite player;
    /**
     * Idle cycle of player frames. updateAnim steps through these four every fourth tick; after
     * endAnim sets animIndex to the length, frames 3 and 4 play before the cycle restarts.
     */
    private static final int[] animSeq = { 0, 1, 0, 2 };
    private int animIndex;
    /**
     * Pixel x of the dash streak drawn in place of the player for one frame after a lane change;
     * -1 means draw the player. drawWorld sets it back to -1 after drawing.
     */
    private int dashX;
    public Sprite nibbles;
    /**
     * Ticks during which nibbles shows frame 0; frame 1 is shown otherwise.
     */
    private int nibblesTimer;
    private SpriteSheet[] smokeFrames;
    /**
     * Pool of 8 smoke puffs sharing smokeFrames; state 0 marks a free puff, and spawnSmoke drops a
     * puff when all are busy.
     */
    private Sprite[] smokes;
    private SpriteSheet lifeIcon;
    /**
     * Short HUD text beside the pickup icon: points, seconds or the remaining freeze count,
     * depending on pickupType.
     */
    private String message;
    private SpriteSheet[] meterFrames;
    private SpriteSheet[] meterLabels;
    private SpriteSheet meterBack;
    /**
     * dialY is the dial's top in pixels; dialYFixed holds the same position in fixed point so
     * updateBanner can move it by fractional steps.
     */
    private int dialY;
    private int dialYFixed;
    /**
     * Needle angle in degrees, kept in 0..359. Through the sine table, with screen y growing
     * downward, 0 points the needle up, 90 right, 180 down and 270 left.
     */
    private int dialAngle;
    /**
     * Degrees added to dialAngle per tick, held between 4 and 16 by updateDial.
     */
    private int dialSpeed;
    /**
     * Challenge time left in milliseconds; it starts at 40000 and loses 60 per tick, so a round
     * lasts about 667 ticks.
     */
    private int roundTimer;
    /**
     * Wrapped lines of the text panel. In the tutorial, null means no panel is showing and the
     * current step runs; a non-null value pauses the step until the panel closes.
     */
    private String[] messageLines;
    /**
     * Whether the needle is inside the sector around 90 degrees (leftZone) or around 270 degrees
     * (rightZone), recomputed after each move in updateDial.
     */
    private boolean leftZone;
    private boolean rightZone;
    /**
     * Tutorial stage 0..8; updateTutorial advances it each time a text panel finishes closing.
     */
    private int tutorialStep;
    /**
     * One row per level 0..15. Columns: 0 boxes needed to finish (0 on level 15, which never
     * finishes by boxing and hides the HUD counter), 1 pool size in mode 0, 2 starting cap on
     * airborne objects, 3 and 4 the low and high spawn delay, 5 boxes per wave step, 6 the
     * thrower's base delay, where 0 turns the thrower off.
     */
    private static final int[][] levelConfig;
    /**
     * Object types a challenge cycle may spawn, one row per world.
     */
    private static final int[][] worldTypes;
    /**
     * Current level index 0..15; updateResults raises it after each numbered level and saves
     * progress when it passes unlockStage.
     */
    public static int level;
    /**
     * Half-width in degrees of the dial's two target sectors, per world; e.g. world 0 gives 35, so
     * leftZone spans 55..124.
     */
    private static final int[] arcSpread;
    
    /**
     * After assets are loaded it derives the player's vertical band, starts with 3 lives and score
     * 0, then enters the requested mode. buildSineTable has to run before any dial code, since
     * drawDial and updateDial read the table.
     */
    public Playfield(final GameScreen canvas, final int mode) {
        this.canvas = canvas;
        this.buildSineTable();
        loadAssets();
        // bottomY is the floor at 157696 (308 px) raised by half the player's frame height less 2
        // px, and topY is 12 px above it; e.g. a 40 px frame gives 290 and 278 px. topY marks the
        // catch band in updateTom.
        this.bottomY = 157696 - ((this.player.frames[0].height >> 1 << 9) - 1024);
        this.topY = this.bottomY - 6144;
        this.lives = 3;
        this.score = 0;
        this.setMode(mode);
    }

    /**
     * Loads every image after opening the resource pack; splitIntoColumns cuts a strip into that
     * many equal frames, while split cuts fixed-size cells.
     */
    private void loadAssets()
    {
    	GameScreen.openResource("/res_1.bin");
        this.boxFront = new SpriteSheet("boxb1.png");
        this.boxBack = new SpriteSheet("boxb2.png");
        this.dash = new SpriteSheet("dash.png");
        this.hitFrames = new SpriteSheet("die_hit.png").splitIntoColumns(2);
        this.deadJelly = new Sprite(new SpriteSheet("die_jelly.png").splitIntoColumns(3));
        this.deadJelly.halfWidth = 0;
        this.deadJerry = new Sprite(new SpriteSheet("die_jerry.png").splitIntoColumns(3));
        this.deadShadow = new SpriteSheet("die_shadow.png");
        this.fontGlyphs = new SpriteSheet("font.png").splitIntoColumns(10);
        this.glyphWidth = this.fontGlyphs[0].width;
        this.glyphHeight = this.fontGlyphs[0].height;
        this.fridge = new SpriteSheet("fridge.png");
        this.player = new Sprite(new SpriteSheet("jerry.png").splitIntoColumns(5));
        this.player.posY = 157696;
        // The player's halfWidth is three quarters of its frame width (40 px gives 30), and
        // deadJerry gets the same value; stepLeft and stepRight use it to place the dash streak.
        this.deadJerry.halfWidth = (this.player.halfWidth = this.player.frames[0].width - (this.player.frames[0].width >> 2));
        this.lifeIcon = new SpriteSheet("life.png");
        this.nibbles = new Sprite(new SpriteSheet("nibbles.png").splitIntoColumns(2));
        // Fixed-point x at half the frame width.
        this.nibbles.posX = this.nibbles.frames[0].width << 9 >> 1;
        // The shift binds looser than + and -, so the whole sum 284 - fridge height + 98 is
        // converted to fixed point; e.g. a 100 px fridge gives 282 px.
        this.nibbles.posY = 284 - this.fridge.height + 98 << 9;
        this.objectFrames = new SpriteSheet[10][];
        int i = 0;
        while (i < 10) {
            // Builds the names obj0.png to obj9.png; each sheet is cut into 25x25 frames, the
            // object size that drawHud and updateTom assume.
            this.objectFrames[i] = new SpriteSheet(new StringBuffer().append("obj").append(i).append(".png").toString()).split(25, 25);
            ++i;
        }
        this.pickup = new Sprite(new SpriteSheet("pickup.png").splitIntoColumns(4));
        this.shadow = new SpriteSheet("shadow.png");
        this.smokeFrames = new SpriteSheet("smoke.png").splitIntoColumns(3);
        this.arrowIcon = new SpriteSheet("arrow.png");
        this.clockIcon = new SpriteSheet("clock.png");
        this.meterFrames = new SpriteSheet("meter1.png").splitIntoColumns(3);
        this.meterLabels = new SpriteSheet("meter2.png").splitIntoColumns(2);
        this.meterBack = new SpriteSheet("meter3.png");
        this.tomSprite = new SpriteSheet("tom1.png");
        this.tomAnim = new SpriteSheet("tom2.png").splitIntoColumns(2);
        this.textBlue = new SpriteSheet("txt_b.png");
        this.textGreen = new SpriteSheet("txt_g.png");
        this.textRed = new SpriteSheet("txt_r.png");
        // All eight puffs share one frame array; each keeps its own position, speed and frame
        // index.
        this.smokes = new Sprite[8];
        int length = this.smokes.length;
        while (length-- != 0) {
            this.smokes[length] = new Sprite(this.smokeFrames);
        }
    }
    
    
    /**
     * Resets what a new round needs and enters the given mode's start state. Lives and score are
     * not touched here, so they carry over from round to round.
     */
    private void setMode(final int mode) {
        Playfield.mode = mode;
        this.challengeMode = (mode == 1 || mode == 3);
        // The old pool is dropped before System.gc() so it can be reclaimed before the new one is
        // allocated.
        this.enemies = null;
        System.gc();
        int numEnemies;
        // Challenge and tutorial modes use 8 slots; levels take the size from levelConfig column
        // 1, e.g. 3 on level 0.
        if (mode != 0)
        	numEnemies = 8;
        else
        	numEnemies = levelConfig[Playfield.level][1];
        
        this.enemies = new Projectile[numEnemies];
        int length = this.enemies.length;
        while (length-- != 0) {
            this.enemies[length] = new Projectile(this);
        }
        // Mode 3 is entered from inside the tutorial, so state stays 40. Other modes set it to 0:
        // after a death state is still 1, and showBanner does not switch away from state 1, so
        // without this reset the new round's banner would not start.
        if (mode != 3) {
            state = 0;
        }
        // Middle lane, 133 px.
        this.player.posX = 68096;
        this.player.frame = 0;
        // animSeq[0] is 0, so the idle cycle restarts from its first entry.
        this.animIndex = animSeq[this.player.frame];
        this.dashX = -1;
        this.nibbles.frame = 1;
        this.nibblesTimer = 0;
        int length2 = this.smokes.length;
        while (length2-- != 0) {
            this.smokes[length2].state = 0;
        }
        resetTom();
        this.boxedCount = 0;
        this.spawnDelay = 0;
        this.aliveCount = 0;
        this.waveIndex = 0;
        this.waveTimer = 0;
        // Starting cap on simultaneous objects; objectInBox raises it in wave steps.
        this.maxEnemies = levelConfig[Playfield.level][2];
        this.timeLeft = 0;
        this.freezeTimer = 0;
        this.pickup.state = 0;
        this.pickupType = 0;
        resetCooldown();
        int track;
        // Mode 2 enters the tutorial and mode 1 the dial round, both with track 2; mode 0 shows
        // the red banner that leads into state 0, with track 1. Mode 3 returns before playMusic,
        // leaving the tutorial's track playing, and any other value returns without a banner or
        // music.
        if (mode == 2) {
            startTutorial();
            track = 2;
        }
        else if (mode == 3) {
            // World 3 selects a 20-degree sector and the worldTypes row for this dial part.
            Playfield.world = 3;
            startRound(mode);
            return;
        }
        else if (mode == 1) {
            startRound(mode);
            track = 2;
        }
        else {
            if (mode != 0) {
                return;
            }
            this.showBanner(this.textRed, 0);
            track = 1;
        }
        MainCanvas.playMusic(track, true);
    }
    /**
     * Draws only the digits 0..9 of s from the font strip; any other character leaves a blank,
     * glyph-wide gap. With bit 0 of align set, x is the right edge: e.g. "120" with 8 px glyphs at
     * 232 starts at 208.
     */
    private void drawText(final Graphics graphics, final String s, int x, final int y, final int align) {
        final char[] array = s.toCharArray();
        if ((align & 0x1) != 0x0) {
            x -= array.length * this.glyphWidth;
        }
        for (int i = 0; i < array.length; ++i) {
            char c;
            if ((c = array[i]) > '/' && c < ':') {
                c -= '0';
                this.fontGlyphs[c].drawClipped(graphics, x, y);
            }
            x += this.glyphWidth;
        }
    }
    /**
     * Advances one tick for the current state. Key 256 leaves the tutorial in state 40; in every
     * other state except 30, that key or GameScreen.busy opens the options menu and the tick ends
     * there. Otherwise smoke and the pickup flash run before the state's own step.
     */
    public final void update() {
        if (state == 40) {
            if (GameScreen.consumeKey(256)) {
                GameScreen.screenState = 40;
                return;
            }
        }
        else if (state != 30 && (GameScreen.consumeKey(256) || GameScreen.busy)) {
            this.canvas.showOptionsMenu();
            return;
        }
        this.updateSmoke();
        if (this.pickup.state == 1 && ++this.pickup.frame == this.pickup.frames.length) {
            this.pickup.state = 0;
        }
        switch (state) {
            case 30: {
                this.updateResults();
                this.applyGravity();
                this.updateAnim();
                break;
            }
            case 0: {
                this.updatePlay();
                // The thrower runs only on levels whose levelConfig column 6 is nonzero.
                if (Playfield.levelConfig[Playfield.level][6] != 0) {
                	this.updateTom();
                }
                break;
            }
            case 1: {
                // Phases up to 25 animate the death; phase 26 means no lives are left and the
                // game-over banner is running. Meanwhile applyGravity brings the remaining objects
                // down to the floor.
                if (this.phase <= 25) {
                    this.updateDrop();
                    if (this.tomState != -1) {
                        this.updateTom();
                    }
                }
                else {
                    this.updateBanner();
                }
                this.applyGravity();
                break;
            }
            case 10: {
                this.updateRound();
                break;
            }
            case 20: {
                this.updateBanner();
                break;
            }
            case 40: {
                this.updateTutorial();
                break;
            }
        }
    }
    /**
     * Draws the frame for the current state; every branch starts with drawWorld, which clears the
     * whole screen, then adds the HUD and overlays.
     */
    public final void render(final Graphics graphics) {
        switch (state) {
            case 0: {
                this.drawWorld(graphics);
                this.drawHud(graphics);
                break;
            }
            case 30: {
                this.drawWorld(graphics);
                this.drawHud(graphics);
                graphics.setClip(0, 0, 240, 320);
                this.drawMessage(graphics);
                break;
            }
            case 10: {
                this.drawWorld(graphics);
                this.drawHud(graphics);
                break;
            }
            case 40: {
                this.drawWorld(graphics);
                this.drawHud(graphics);
                this.drawTextPanel(graphics);
                break;
            }
            case 20: {
                this.drawWorld(graphics);
                this.drawHud(graphics);
                this.drawBanner(graphics);
                break;
            }
            // drawWorld skips the player and the box in state 1, so the death actors are drawn
            // here, with the two box layers painted over them.
            case 1: {
                this.drawWorld(graphics);
                this.drawActors(graphics);
                this.boxBack.drawClipped(graphics, 240 - this.boxFront.width, 320 - this.boxFront.height - 3);
                this.boxFront.drawClipped(graphics, 240 - this.boxFront.width, 320 - this.boxFront.height);
                this.drawHud(graphics);
                // Phase 26 adds the game-over banner started by updateDrop.
                if (this.phase == 26) {
                    this.drawBanner(graphics);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the top-right HUD: the score on the first row, up to 4 spare-life icons below it, and
     * either the dial with a seconds countdown (challenge) or the boxes-left counter and the
     * active pickup.
     */
    private void drawHud(final Graphics graphics) {
        if (this.challengeMode) {
            this.drawDial(graphics);
            final String string = Integer.toString(this.roundTimer / 1000);
            final int n = 232 - string.length() * this.glyphWidth;
            // Y of the clock row, below the score row and the life icons.
            final int n2 = 3 + this.glyphHeight + this.lifeIcon.height + 4;
            this.drawText(graphics, string, n, n2, 0);
            // The clock icon is steady above 5 s and then blinks, shown while frameCounter bit 1
            // is set (two ticks on, two off); it is hidden on the results screen.
            if (state != 30 && (this.roundTimer > 5000 || (GameScreen.frameCounter & 0x2) != 0x0)) {
                this.clockIcon.drawClipped(graphics, n - this.clockIcon.width - 2, n2 + (this.glyphHeight - this.clockIcon.width >> 1));
            }
        }
        else {
            // Level 15 has 0 in column 0 and shows no counter.
            if (Playfield.levelConfig[Playfield.level][0] != 0) {
                final int n3 = 3 + this.glyphHeight + 5 + this.lifeIcon.height;
                this.drawText(graphics, Integer.toString(Playfield.levelConfig[Playfield.level][0] - this.boxedCount), 232, n3, 1);
                this.arrowIcon.drawClipped(graphics, 232 - (this.arrowIcon.width >> 1) - this.glyphWidth, n3 + this.glyphHeight + 1);
            }
            if (this.pickupType != 0) {
                final int n4 = this.fridge.width + 2;
                // The icon cycles through the object's frame sequence, one entry every four ticks.
                final int n5 = Projectile.frameSequences[this.pickupType][GameScreen.frameCounter >> 2 & 0x3];
                this.drawText(graphics, this.message, n4 + 25 + 2, 3, 0);
                // Centres the 25 px icon on the digit row, clamped to the top edge.
                this.objectFrames[this.pickupType][n5].drawClipped(graphics, n4, Math.max(0, 3 + (this.glyphHeight - 25 >> 1)));
                // During a freeze a big caption flashes on odd ticks, white first and then the
                // main colour 1 px up and left, which gives a drop shadow.
                if (this.pickupType == 9 && (GameScreen.frameCounter & 0x1) != 0x0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setFont(MainCanvas.bigFont);
                    graphics.setColor(16777215);
                    graphics.drawString(GameMidlet.strings[29], 121, 161, Graphics.HCENTER | Graphics.BASELINE);
                    graphics.setColor(14167609);
                    graphics.drawString(GameMidlet.strings[29], 120, 160, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
        }
        // Shows lives minus one, at most 4, right-aligned at 232; e.g. 3 lives draw 2 icons
        // starting two icon widths left of 232.
        if (this.lives > 1) {
            final int lifeCount = Math.min(4, this.lives - 1);
            int n6 = 232 - lifeCount * this.lifeIcon.width;
            for (int n7 = 3 + this.glyphHeight + 2, i = lifeCount; i != 0; --i, n6 += this.lifeIcon.width) {
                this.lifeIcon.drawClipped(graphics, n6, n7);
            }
        }
        this.drawText(graphics, Integer.toString(this.score), 232, 3, 1);
    }
    /**
     * Static backdrop for use without a Playfield instance; scrollY shifts both images vertically.
     */
    public static void drawBackground(final Graphics graphics, final int scrollY) {
        graphics.setColor(10667958);
        graphics.fillRect(0, 0, 240, 320);
        Playfield.bgRight.draw(graphics, 120, scrollY + (320 - Playfield.bgRight.height));
        Playfield.bgLeft.draw(graphics, 120 - Playfield.bgLeft.width - 2, scrollY + (320 - Playfield.bgLeft.height));
    }
    /**
     * Draws the play area back to front: backdrop, thrower, fridge and floor, shadows, nibbles,
     * player and box back, objects, box front, pickup flash and thrown object. Each layer sits in
     * its own try, so an exception in one prints a marker and the later layers still draw.
     */
    private void drawWorld(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        try {
            graphics.setColor(10667958);
            graphics.fillRect(0, 0, 240, 320);
            Playfield.bgRight.draw(graphics, 120, 320 - Playfield.bgRight.height - 4);
            final int n = 120 - Playfield.bgLeft.width - 2;
            Playfield.bgLeft.draw(graphics, n, 284 - (Playfield.bgLeft.height >> 1) - (Playfield.bgLeft.height >> 2));
        }
        catch (Exception ex2) {
            System.out.println("1");
        }
        if (this.tomState != -1) {
            this.drawTom(graphics);
        }
        try {
            this.fridge.draw(graphics, 0, 284 - this.fridge.height);
            graphics.setColor(9546187);
            // Floor band from y 285 to the bottom, with a 1 px edge line at 284.
            graphics.fillRect(0, 285, 240, 35);
            graphics.setColor(7246006);
            graphics.fillRect(0, 284, 240, 1);
        }
        catch (Exception ex3) {
            System.out.println("3");
        }
        // Each live object casts a shadow on the floor directly under its x.
        for (int length = this.enemies.length; length-- != 0;) {
            try {
                final Sprite sprite;
                if ((sprite = this.enemies[length]).state != -1) {
                    this.shadow.draw(graphics, (sprite.posX >> 9) - (this.shadow.width >> 1), 308 - this.shadow.height - 1);
                }
            }
            catch (Exception ex4) {
                System.out.println("4");
            }
        }
        try {
            this.nibbles.draw(graphics);
        }
        catch (Exception ex5) {
            System.out.println("5");
        }
        // In the death state the player, dash, box back and smoke come from render's state-1 path
        // instead.
        if (state != 1) {
            try {
                // The dash streak replaces the player for one frame; clearing dashX here makes the
                // next frame show the player again.
                if (this.dashX != -1) {
                    this.dash.drawClipped(graphics, this.dashX, 308 - this.dash.height);
                    this.dashX = -1;
                }
                else {
                    this.player.draw(graphics);
                }
                // The box back goes under the objects and the box front over them, so objects
                // appear to drop inside the box.
                this.boxBack.drawClipped(graphics, 240 - this.boxFront.width, 320 - this.boxFront.height - 3);
                for (int length2 = this.smokes.length; length2-- != 0;) {
                    if (this.smokes[length2].state != 0) {
                        this.smokes[length2].draw(graphics);
                    }
                }
            }
            catch (Exception ex6) {
                System.out.println("6");
            }
        }
        for (int length3 = this.enemies.length; length3-- != 0;) {
            try {
                final Sprite sprite2;
                if ((sprite2 = this.enemies[length3]).state != -1) {
                    sprite2.draw(graphics);
                }
            }
            catch (Exception ex7) {
                System.out.println("7");
            }
        }
        if (state != 1) {
            try {
                this.boxFront.drawClipped(graphics, 240 - this.boxFront.width, 320 - this.boxFront.height);
            }
            catch (Exception ex8) {
                System.out.println("8");
            }
        }
        if (this.pickup.state == 1) {
            try {
                this.pickup.draw(graphics);
            }
            catch (Exception ex9) {
                System.out.println("9");
            }
        }
        // While the thrown object flies (tomState 2) it is drawn in front of everything; in
        // tomState 3 the hit flash shows while tomTimer is positive.
        if (this.tomState == 2) {
            try {
                this.objectFrames[6][GameScreen.frameCounter & 0x1].drawClipped(graphics, this.tomX + (this.tomOffsetX >> 9), this.tomY + this.tomOffsetY - this.tomBob);
            }
            catch (Exception ex10) {
                System.out.println("10");
            }
        }
        else if (this.tomState == 3 && this.tomTimer > 0) {
            this.hitFrames[GameScreen.frameCounter & 0x1].drawClipped(graphics, this.tomX + (this.tomOffsetX >> 9), this.tomY + this.tomOffsetY);
        }
    }
    /**
     * One tick of normal play: move the player (keys, or autoMove during a freeze), spawn, run
     * pickup timers, then update live objects and the player's animation. At most one lane change
     * is taken per tick, left first.
     */
    private void updatePlay() {
        if (this.freezeTimer == 0) {
            if (GameScreen.consumeKey(8)) {
                this.stepLeft();
            }
            else if (GameScreen.consumeKey(16)) {
                this.stepRight();
            }
        }
        else {
            this.autoMove();
        }
        this.updateSpawnEnemy();
        // The score message of a type 8 pickup stays for 25 ticks; the type 7 timer instead counts
        // down in milliseconds, 60 per tick.
        if (this.pickupType == 8) {
            if (--this.bonusTimer == 0) {
                this.pickupType = 0;
            }
        }
        else if (this.timeLeft > 0) {
            this.timeLeft -= 60;
            if (this.timeLeft <= 0) {
                this.timeLeft = 0;
                this.pickupType = 0;
            }
            this.message = Integer.toString(this.timeLeft / 1000);
        }
        // Slow motion: while timeLeft is positive, objects move only on odd ticks.
        if (this.timeLeft == 0 || (GameScreen.frameCounter & 0x1) != 0x0) {
            int length = this.enemies.length;
            while (length-- != 0) {
                if (this.enemies[length].state != -1) {
                    this.enemies[length].update();
                }
            }
        }
        this.updateAnim();
    }
    
    /**
     * Moves one lane left, from 133 to 74 px or from 192 to 133 px; in the left lane nothing
     * happens. The dash streak's right edge is the old x plus the part of the frame right of
     * halfWidth, and a smoke puff is left near the old position at floor height.
     */
    private void stepLeft() {
        if (this.player.posX == 68096) {
            this.player.posX = 37888;
            this.dashX = 133 + (this.player.frames[0].width - this.player.halfWidth) - this.dash.width;
            this.spawnSmoke(68096 - (this.player.frames[0].width - this.player.halfWidth << 9), 157696, 0, -1);
        }
        else {
            if (this.player.posX != 98304) {
                return;
            }
            this.player.posX = 68096;
            this.dashX = 192 + (this.player.frames[0].width - this.player.halfWidth) - this.dash.width;
            this.spawnSmoke(98304 - (this.player.frames[0].width - this.player.halfWidth << 9), 157696, 0, -1);
        }
    }
    /**
     * Mirror of stepLeft: 74 to 133 px or 133 to 192 px, nothing in the right lane; the dash
     * streak starts halfWidth left of the new x.
     */
    private void stepRight() {
        if (this.player.posX == 37888) {
            this.player.posX = 68096;
            this.dashX = 74 - this.player.halfWidth;
            this.spawnSmoke(37888 - (this.player.frames[0].width - this.player.halfWidth << 9), 157696, 0, -1);
        }
        else {
            if (this.player.posX != 68096) {
                return;
            }
            this.player.posX = 98304;
            this.dashX = 133 - this.player.halfWidth;
            this.spawnSmoke(68096 - (this.player.frames[0].width - this.player.halfWidth << 9), 157696, 0, -1);
        }
    }
    /**
     * One tick of the challenge round: run the clock, update objects, spin the dial and spawn on
     * each completed cycle, then let autoMove steer the player. When the clock drops below zero it
     * is clamped and endRound takes over.
     */
    private void updateRound() {
        if ((this.roundTimer -= 60) < 0) {
            this.roundTimer = 0;
            this.endRound();
        }
        else {
            int length = this.enemies.length;
            while (length-- != 0) {
                if (this.enemies[length].state != -1) {
                    this.enemies[length].update();
                }
            }
            // A completed left-then-right press cycle spawns one object of a random type for this
            // world into the highest free slot; if no slot is free, that spawn is lost. nibbles
            // shows frame 0 for 10 ticks.
            if (this.updateDial()) {
                int type = Playfield.worldTypes[Playfield.world][GameScreen.randomInt(Playfield.worldTypes[Playfield.world].length)];
                int length2 = this.enemies.length;
                while (length2-- != 0) {
                    if (this.enemies[length2].state == -1) {
                        this.placeEnemy(length2, type);
                        this.nibblesTimer = 10;
                        this.nibbles.frame = 0;
                        break;
                    }
                    
                }
            }
            if (this.nibblesTimer > 0 && --this.nibblesTimer == 0) {
                this.nibbles.frame = 1;
            }
            this.autoMove();
            this.updateAnim();
        }
    }
    // Moves the player on its own, based on the object that arrives soonest.
    private void autoMove() {
        // Only objects with fewer than 10 ticks remaining count, and the smallest wins; a -1 from
        // getRemaining is skipped.
        int soonest = 10;
        int nearest = -1;
        int length = this.enemies.length;
        int remaining;
        while (length-- != 0) {
            if ((remaining = this.enemies[length].getRemaining()) != -1 && remaining < soonest) {
                nearest = length;
                soonest = remaining;
            }
        }
        if (nearest != -1) {
            final Sprite sprite;
            // The chosen object's state picks the move: state 0 one lane left, state 2 one lane
            // right, any other state toward the middle. A move is refused when the lane it heads
            // for equals tomTarget while tomWait is -2, meaning the thrown object has landed
            // there.
            if ((sprite = this.enemies[nearest]).state == 0) {
                if (this.tomWait == -2 && this.tomTarget == 37888) {
                    return;
                }
            }
            else {
                if (sprite.state == 2) {
                    if (this.tomWait == -2 && this.tomTarget == 98304) {
                        return;
                    }
                    this.stepRight();
                    return;
                }
                else {
                    if (this.tomWait == -2 && this.tomTarget == 68096) {
                        return;
                    }
                    if (this.player.posX == 37888) {
                        this.stepRight();
                        return;
                    }
                    if (this.player.posX != 98304) {
                        return;
                    }
                }
            }
            this.stepLeft();
        }
        else {
            if (this.tomWait != -2 && this.tomTarget == this.player.posX) {
                if (this.player.posX == 37888) {
                    this.stepRight();
                    return;
                }
            }
            else if (this.aliveCount != 0 || this.player.posX != 98304 || this.tomWait == -2 || this.tomTarget == 68096) {
                return;
            }
            this.stepLeft();
        }
    }
    /**
     * Two-part animation. The idle part moves to the next animSeq entry when frameCounter & 3
     * equals 2, once every four ticks. The extra part, started by endAnim, shows frame 3 and then
     * frame 4, one per tick (every other tick in slow motion); after the last entry animIndex
     * returns to 0.
     */
    private void updateAnim() {
        if (this.animIndex < Playfield.animSeq.length) {
            if ((GameScreen.frameCounter & 0x3) != 0x2) {
                return;
            }
            this.player.frame = Playfield.animSeq[this.animIndex];
            ++this.animIndex;
            if (this.animIndex != Playfield.animSeq.length) {
                return;
            }
        }
        else {
            if (this.timeLeft != 0 && (GameScreen.frameCounter & 0x1) == 0x0) {
                return;
            }
            this.player.frame = ((this.animIndex == Playfield.animSeq.length + 1) ? 4 : 3);
            ++this.animIndex;
            if (this.animIndex != Playfield.animSeq.length + 2) {
                return;
            }
        }
        this.animIndex = 0;
    }
    
    /**
     * Death animation for state 1, driven by phase. Phases 0 and 1 show the hit flash and each
     * advances on an odd tick. Phase 2 drops deadJerry with gravity of 1 px per tick squared,
     * flipping between frames 0 and 1 in the air; at the floor it snaps to frame 2 and, on the odd
     * tick that moves it to phase 3, sends two puffs sideways. Phase 3 adds one puff, then phases
     * 4..25 only count ticks.
     */
    private void updateDrop() {
        if (this.phase == 0 || this.phase == 1) {
            this.advancePhase();
        }
        else if (this.phase == 2) {
            this.deadJerry.posY += this.deadJerry.velocity;
            this.deadJerry.velocity += 512;
            if (this.deadJerry.posY < 157696) {
                this.deadJerry.frame ^= 0x1;
            }
            else {
                if (this.advancePhase()) {
                    this.spawnSmoke(this.deadJerry.getCenterX() + (this.deadJerry.frames[0].width >> 2) << 9, 157696 + (this.smokeFrames[0].height >> 1 << 9), 3, -1);
                    this.spawnSmoke(this.deadJerry.getCenterX() << 9, 157696 + (this.smokeFrames[0].height >> 1 << 9), -3, -1);
                }
                this.deadJerry.posY = 157696;
                this.deadJerry.frame = 2;
            }
        }
        else if (this.phase == 3) {
            if (this.advancePhase()) {
                this.spawnSmoke(this.deadJerry.getCenterX() << 9, 157696, 0, -1);
            }
        }
        // From phase 2 the jelly bounces: each tick at the floor steps its frame 0, 1, 2, and on
        // the step after 2 it halves speedX, rebounds at half speed and raises state; after two
        // rebounds (state 2) it stops moving.
        if (this.phase >= 2) {
            if (this.deadJelly.state < 2) {
                this.deadJelly.posX += this.deadJelly.speedX;
                this.deadJelly.velocity += 512;
                this.deadJelly.posY += this.deadJelly.velocity;
                if (this.deadJelly.posY >= 157696) {
                    this.deadJelly.posY = 157696;
                    if (this.deadJelly.frame == 0) {
                        this.deadJelly.frame = 1;
                    }
                    else if (this.deadJelly.frame == 1) {
                        this.deadJelly.frame = 2;
                    }
                    else {
                        this.deadJelly.frame = 0;
                        this.deadJelly.speedX >>= 1;
                        this.deadJelly.velocity = -(this.deadJelly.velocity >> 1);
                        ++this.deadJelly.state;
                    }
                }
            }
            // When the count reaches 25 the sequence ends: with no lives left, phase becomes 26
            // and the green banner leads to screenState 40 (nextState 100); otherwise setMode(0)
            // restarts the level.
            if (this.phase > 3 && this.phase < 25 && ++this.phase == 25) {
                if (this.lives == 0) {
                    this.phase = 26;
                    this.showBanner(this.textGreen, 100);
                    return;
                }
                this.setMode(0);
            }
        }
    }
    /**
     * Lets live objects fall after play stops, at 1 px per tick squared; past the line half a
     * shadow height above 308 px they are clamped there and rebound at half speed.
     */
    private void applyGravity() {
        for (int length = this.enemies.length; length-- != 0;) {
            final Sprite sprite;
            if ((sprite = this.enemies[length]).state != -1) {
                sprite.velocity += 512;
                sprite.posY += sprite.velocity;
                if (sprite.posY > 157696 - (this.shadow.height >> 1 << 9)) {
                    sprite.posY = 157696 - (this.shadow.height >> 1 << 9);
                    sprite.velocity >>= 1;
                    sprite.velocity = -sprite.velocity;
                }
            }
        }
    }
    private int waveTimer;
    private int specialCount;
    private int nextState;
    
    private int bonusTimer;
    /**
     * Number of normal spawns before a pickup type is offered: 6, plus a random amount, plus the
     * objects currently in the air.
     */
    private void resetCooldown() {
        this.specialCount = 6 + GameScreen.randomInt(12) + this.aliveCount;
    }
    /**
     * Starts one object when allowed and sets the next delay; also drives nibbles, which shows
     * frame 0 while nibblesTimer runs.
     */
    private void updateSpawnEnemy() {
        // The delay counts down at half rate in slow motion.
        if (this.spawnDelay > 0 && (this.timeLeft == 0 || (GameScreen.frameCounter & 0x1) != 0x0)) {
            --this.spawnDelay;
        }
        // A spawn needs more boxes still to come (not checked on level 15), no freeze, fewer than
        // maxEnemies in the air and the delay used up.
        if ((Playfield.level == 15 || this.boxedCount + this.aliveCount < Playfield.levelConfig[Playfield.level][0]) && this.freezeTimer == 0 && this.aliveCount < this.maxEnemies && this.spawnDelay == 0) {
            int freeSlot = -1;
            int slot;
            // Scans from the top index down; the assignment inside the condition records the first
            // free slot and, because comparing it with -1 is false, stops the loop there.
            for (slot = this.enemies.length; slot-- != 0 && (this.enemies[slot].state != -1 || (freeSlot = slot) == -1);) {}
            if (freeSlot != -1) {
                int type = 0;
                boolean special = false;
                // With no pickup active and the countdown at zero, a pickup type is chosen
                // instead: 8 always, 9 once at least one object is up, 7 once two or more are. The
                // same list expression appears twice, once for the lookup and once for its length.
                if (this.pickupType == 0 && this.specialCount == 0) {
                    type = ((this.aliveCount > 1) ? new int[] { 8, 7, 9 } : ((this.aliveCount > 0) ? new int[] { 8, 9 } : new int[] { 8 }))[GameScreen.randomInt(((this.aliveCount > 1) ? new int[] { 8, 7, 9 } : ((this.aliveCount > 0) ? new int[] { 8, 9 } : new int[] { 8 })).length)];
                    special = true;
                    this.resetCooldown();
                }
                // A normal spawn draws a type from the level's list; if any live object not in
                // state 4 collidesWith that type, the method returns without resetting the delay,
                // so the spawn is tried again next tick.
                if (!special) {
                    final int count = Playfield.spawnTypes[Playfield.level].length;
                    type = Playfield.spawnTypes[Playfield.level][GameScreen.randomInt(count)];
                    int other = this.enemies.length;
                    while (other-- != 0) {
                        if (this.enemies[other].state != -1 && this.enemies[other].state != 4 && this.enemies[other].collidesWith(type)) {
                            return;
                        }
                    }
                }
                // Every successful spawn, pickup or not, takes one off the countdown.
                if (this.specialCount > 0) {
                    --this.specialCount;
                }
                this.placeEnemy(freeSlot, type);
                // Random delay starting at column 3, below column 4; e.g. level 0 gives 30 plus
                // randomInt(25). nibblesTimer covers seven eighths of it, so a delay of 40 gives
                // 35.
                this.spawnDelay = Playfield.levelConfig[Playfield.level][3] + GameScreen.randomInt(Playfield.levelConfig[Playfield.level][4] - Playfield.levelConfig[Playfield.level][3]);
                this.nibblesTimer = this.spawnDelay - (this.spawnDelay >> 3);
            }
        }
        if (this.nibblesTimer > 0) {
            --this.nibblesTimer;
            this.nibbles.frame = 0;
        }
        else {
            this.nibbles.frame = 1;
        }
    }
    /**
     * Prepares the dial for a challenge round: parked above the screen at -56 (its 56 px height),
     * slowest speed 4, this world's sector width, no mark or armed cycle, 40 s on the clock. Mode
     * 1 also starts the blue banner, which slides the dial in and then enters state 10; in mode 3
     * updateTutorial slides it in.
     */
    private void startRound(final int mode) {
        this.dialY = -56;
        this.dialYFixed = this.dialY << 9;
        this.dialAngle = 0;
        this.dialSpeed = 4;
        this.dialSpread = Playfield.arcSpread[Playfield.world];
        this.dialHit = 0;
        this.rightZone = (this.leftZone = false);
        this.dialWaiting = 0;
        this.roundTimer = 40000;
        if (mode == 1) {
            this.showBanner(this.textBlue, 10);
        }
    }
    /**
     * Draws a 56 px dial centred at x 120: a full disc, two gold sectors of twice dialSpread
     * degrees around 180 and 0 in Graphics arc angles (left and right), the face, and the needle
     * tip 25 px from the centre. In states 10 and 40 it also shows the last hit or miss mark and a
     * label on the side the needle is moving toward.
     */
    private void drawDial(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // Table values are scaled by 1024, so 25 * value >> 10 is a pixel offset of at most 25;
        // adding 270 makes angle 0 point up.
        final int needleX = 25 * cos(this.dialAngle + 270) >> 10;
        final int needleY = 25 * sin(this.dialAngle + 270) >> 10;
        final int centerY = this.dialY + 28;
        graphics.setColor(4880032);
        graphics.fillArc(92, this.dialY, 56, 56, 0, 360);
        graphics.setColor(16501272);
        graphics.fillArc(92, dialY, 56, 56, 180 - dialSpread, dialSpread << 1);
        graphics.fillArc(92, dialY, 56, 56, -dialSpread, dialSpread << 1);
        this.meterBack.draw(graphics, 120 - (this.meterBack.width >> 1), this.dialY + 28 - (this.meterBack.height >> 1));
        this.meterFrames[0].drawClipped(graphics, 120 + needleX - (this.meterFrames[0].width >> 1), centerY + needleY - (this.meterFrames[0].height >> 1));
        if (state == 10 || state == 40) {
            if (this.dialHit != 0) {
                this.meterFrames[this.dialHit].drawClipped(graphics, this.hitX - (this.meterFrames[1].width >> 1), this.hitY - (this.meterFrames[1].height >> 1));
            }
            if (dialAngle >= 180) {
                this.meterLabels[0].drawClipped(graphics, 92 - this.meterLabels[0].width - 2, dialY + 28 - (meterLabels[0].height >> 1));
            }
            else {
                this.meterLabels[1].drawClipped(graphics, 92 + 56 + 2, this.dialY + 28 - (this.meterLabels[1].height >> 1));
            }
        }
    }
    /**
     * Handles one dial tick and returns true when a press completes a cycle. A press is taken only
     * while dialHit is 0, once per half turn. Key 16 while leftZone holds arms a cycle; key 8
     * while rightZone holds then completes it and adds 2 to the speed, up to 16. Any other press
     * disarms and halves the speed, down to 4; e.g. 10 becomes 5 and 6 becomes 4.
     */
    private boolean updateDial() {
        boolean b = false;
        boolean b2;
        boolean b3;
        // In the tutorial the presses come from the zone flags left by the previous tick, so the
        // dial presses itself inside the sectors.
        if (state == 40) {
            b2 = this.rightZone;
            b3 = this.leftZone;
        }
        else {
            b2 = GameScreen.consumeKey(8);
            b3 = GameScreen.consumeKey(16);
        }
        if ((b2 || b3) && this.dialHit == 0) {
            if (this.leftZone && b3) {
                this.dialHit = 1;
                this.dialWaiting = 1;
            }
            else if (this.rightZone && b2) {
                this.dialHit = 1;
                if (this.dialWaiting == 1) {
                    this.dialWaiting = 0;
                    b = true;
                    this.dialSpeed += 2;
                    if (this.dialSpeed > 16) {
                        this.dialSpeed = 16;
                    }
                }
            }
            else {
                this.dialHit = 2;
                this.dialWaiting = 0;
                this.dialSpeed >>= 1;
                if (this.dialSpeed < 4) {
                    this.dialSpeed = 4;
                }
            }
            // Records where the needle was, for the hit or miss mark.
            this.hitX = 120 + (25 * cos(this.dialAngle + 270) >> 10);
            this.hitY = 28 + this.dialY + (25 * sin(this.dialAngle + 270) >> 10);
        }
        this.dialAngle += this.dialSpeed;
        // e.g. spread 35 puts leftZone at 55..124 and rightZone at 235..304.
        this.leftZone = (this.dialAngle < 90 + this.dialSpread && this.dialAngle >= 90 - this.dialSpread);
        this.rightZone = (this.dialAngle < 270 + this.dialSpread && this.dialAngle >= 270 - this.dialSpread);
        if (this.dialAngle > 359) {
            this.dialAngle -= 360;
        }
        // Crossing 45 - dialSpread or 225 - dialSpread, the points between the sectors, clears
        // dialHit so the next half turn takes a new press; if no press was made before the
        // crossing at 45 - dialSpread, the speed drops by 2, down to 4. E.g. with spread 35 and
        // speed 4, moving from 8 to 12 crosses 10.
        if ((this.dialAngle >= 225 - this.dialSpread && this.dialAngle - this.dialSpeed < 225 - this.dialSpread) || (this.dialAngle >= 45 - this.dialSpread && this.dialAngle - this.dialSpeed < 45 - this.dialSpread)) {
            if (this.dialHit != 0) {
                this.dialHit = 0;
            }
            else if (this.dialAngle >= 45 - this.dialSpread && this.dialAngle - this.dialSpeed < 45 - this.dialSpread) {
                this.dialSpeed -= 2;
                if (this.dialSpeed < 4) {
                    this.dialSpeed = 4;
                }
            }
        }
        return b;
    }
    
    /**
     * Death-scene actors: in phases 0 and 1 the player with hit-flash frame 0 or 1 over its top,
     * later the shadow, deadJerry and deadJelly; smoke puffs go on top.
     */
    private void drawActors(final Graphics graphics) {
        if (this.phase == 0) {
            this.player.draw(graphics);
            this.hitFrames[0].drawClipped(graphics, this.player.getLeft(), (this.player.posY >> 9) - this.player.frames[0].height);
        }
        else if (this.phase == 1) {
            this.player.draw(graphics);
            this.hitFrames[1].drawClipped(graphics, this.player.getLeft(), (this.player.posY >> 9) - this.player.frames[0].height);
        }
        else {
            this.deadShadow.drawClipped(graphics, this.deadJerry.getCenterX() - (this.shadow.width >> 1) - 2, (this.player.posY >> 9) - this.shadow.height);
            this.deadJerry.draw(graphics);
            this.deadJelly.draw(graphics);
        }
        for (int length = this.smokes.length; length-- != 0;) {
            if (this.smokes[length].state != 0) {
                this.smokes[length].draw(graphics);
            }
        }
    }
    
    /**
     * Draws the thrower: tomAnim frame tomFrame, the held object while tomState is below 2, then
     * the body; the body's bob is not applied while tomState is 2.
     */
    private void drawTom(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.tomAnim[this.tomFrame].drawClipped(graphics, this.tomX, this.tomY + (this.tomSprite.height >> 2) + (this.tomSprite.height >> 3) - this.tomBob);
        if (this.tomState < 2) {
            this.objectFrames[6][GameScreen.frameCounter & 0x1].drawClipped(graphics, this.tomX + (this.tomOffsetX >> 9), this.tomY + this.tomOffsetY - this.tomBob);
        }
        graphics.setClip(0, 0, 240, 320);
        this.tomSprite.draw(graphics, this.tomX, this.tomY + ((this.tomState != 2) ? this.tomBob : 0));
    }
    /**
     * The thrower's state machine: -1 waits tomTimer ticks; 0 walks right 2 px per tick to a spot
     * set by tomTarget; 1 holds until no falling object is due in that lane near the same time; 2
     * flies the object; 3 shows the impact flash; 4 walks back and resets. tomOffsetX is fixed
     * point, while tomOffsetY is plain pixels.
     */
    private void updateTom() {
        if (this.tomState == -1) {
            if (--this.tomTimer > 0) {
                return;
            }
            this.tomOffsetX = this.tomAnim[0].width - 25 - 5 << 9;
            this.tomOffsetY = 40 - this.tomBob;
            // Only the left or middle lane is chosen here.
            this.tomTarget = ((GameScreen.randomInt(2) == 0) ? 37888 : 68096);
            this.tomFrame = 1;
            // Starts tucked behind the fridge, which drawWorld paints over it.
            this.tomX = this.fridge.width - this.tomAnim[0].width;
            this.tomY = Math.max(0, 284 - this.fridge.height);
            this.tomState = 0;
        }
        else if (this.tomState == 0) {
            // Stop x: 59 px short of the fridge's right edge for the left lane, at that edge for
            // the middle lane.
            int n = this.fridge.width;
            if (this.tomTarget == 37888) {
                n -= 59;
            }
            else if (this.tomTarget != 68096) {
                n = 0;
            }
            if (this.tomX < n) {
                this.tomBob = (GameScreen.frameCounter & 0x2) >> 1;
                if ((this.tomX += 2) < n) {
                    return;
                }
                this.tomX = n;
                this.tomBob = 0;
                this.tomState = 1;
                this.tomTimer = 0;
            }
        }
        else if (this.tomState == 1) {
            int steps = 0;
            // Counts the 7 px steps the object needs to fall from its current y to 283; e.g. from
            // 200 that is 12 steps.
            for (int i = this.tomY + this.tomOffsetY; i < 283; i += 7) {
                ++steps;
            }
            int length = this.enemies.length;
            while (length-- != 0) {
                int remainingFor;
                // Holds while any falling object's remainingFor this lane is within 14 ticks of
                // that count; the thrower bobs while waiting.
                if ((remainingFor = this.enemies[length].remainingFor(this.tomTarget)) != -1 && Math.abs(steps - remainingFor) < 14) {
                    this.tomBob = (GameScreen.frameCounter & 0x2) >> 1;
                    return;
                }
            }
            this.tomStepY = 7;
            this.tomWait = 0;
            // Fixed-point x step so x and y arrive together: the horizontal distance to the lane's
            // x minus 12, shifted, divided by the vertical distance and multiplied by 7. E.g. 40
            // px across and 140 px down give (20480 / 140) * 7 = 1022, about 2 px per tick for 20
            // ticks.
            this.tomStepX = ((this.tomTarget >> 9) - 12 - (this.tomX + (this.tomOffsetX >> 9)) << 9) / (283 - (this.tomY + this.tomOffsetY)) * this.tomStepY;
            this.tomTimer = 0;
            this.tomState = 2;
        }
        else {
            if (this.tomState == 2) {
                // tomTimer counts down from 0 during flight; tomFrame stays 0 for the first 8
                // ticks after the throw and then switches to 1.
                --this.tomTimer;
                this.tomFrame = ((this.tomTimer < -8) ? 1 : 0);
                this.tomOffsetX += this.tomStepX;
                this.tomOffsetY += this.tomStepY;
                this.tomBob = 0;
                // A positive tomWait counts the bounce-back ticks after a catch; at zero it
                // becomes -1 and the object turns into the flash.
                if (this.tomWait > 0 && --this.tomWait == 0) {
                    this.tomWait = -1;
                    this.startTomFall();
                    return;
                }
                // Reaching y 283 without a catch marks the landing with -2, which state 3 and
                // autoMove check.
                if (this.tomY + this.tomOffsetY > 283) {
                    this.tomWait = -2;
                    this.startTomFall();
                    return;
                }
                // A catch needs the player in the target lane and the object's bottom (y + 25)
                // inside the 25 px band starting at topY. It snaps the object onto topY, plays the
                // player's extra frames and sends the object back 5 px right and 7 px up per tick
                // for 13 ticks.
                if (this.tomTarget != this.player.posX || this.tomY + this.tomOffsetY + 25 < this.topY >> 9 || this.tomY + this.tomOffsetY + 25 >= (this.topY >> 9) + 25) {
                    return;
                }
                this.tomOffsetY = (this.topY >> 9) - 25 - this.tomY;
                this.endAnim();
                this.tomWait = 13;
                this.tomStepX = 2560;
                this.tomStepY = -7;
                return;
            }
            else if (this.tomState == 3) {
                // The flash lasts 4 ticks; on the last one it is re-centred, three puffs spread
                // out and the thrower walks back.
                if (this.tomTimer > 0) {
                    if (--this.tomTimer == 0) {
                        this.tomOffsetX += this.hitFrames[0].width >> 1 << 9;
                        this.tomOffsetY += this.hitFrames[0].height + this.smokeFrames[0].height >> 1;
                        final int n4 = (this.tomX << 9) + this.tomOffsetX;
                        final int n5 = this.tomY + this.tomOffsetY << 9;
                        this.spawnSmoke(n4, n5, -3, -1);
                        this.spawnSmoke(n4, n5, 0, -1);
                        this.spawnSmoke(n4, n5, 3, -1);
                        this.tomWait = 0;
                        this.tomState = 4;
                        return;
                    }
                    else if (this.tomWait == -2 && this.tomTarget == this.player.posX) {
                        this.die(false);
                        return;
                    }
                }
            }
            else if (this.tomState == 4) {
                final int n6 = this.fridge.width - this.tomAnim[0].width;
                if (this.tomX > n6) {
                    this.tomBob = (GameScreen.frameCounter & 0x2) >> 1;
                    if ((this.tomX -= 2) > n6) {
                        return;
                    }
                    this.tomX = n6;
                    this.resetTom();
                }
            }
        }
    }
    /**
     * Moves the offset by half the size difference between the 25 px object and the flash so the
     * flash is centred on it, then starts a 4-tick flash.
     */
    private void startTomFall() {
        this.tomOffsetX += 25 - this.hitFrames[0].width >> 1 << 9;
        this.tomOffsetY += 25 - this.hitFrames[0].height >> 1;
        this.tomTimer = 4;
        this.tomState = 3;
    }
    /**
     * Puts the thrower back to waiting with a delay of column 6 plus a random part of it, e.g. 300
     * plus randomInt(300) on level 3.
     */
    private void resetTom() {
        this.tomBob = 0;
        this.tomState = -1;
        if (Playfield.levelConfig[Playfield.level][6] != 0) {
            this.tomTimer = Playfield.levelConfig[Playfield.level][6] + GameScreen.randomInt(Playfield.levelConfig[Playfield.level][6]);
        }
    }
    /**
     * Advances phase only on odd ticks, so the death phases move at half the tick rate; the return
     * value lets callers spawn their smoke once, on the advancing tick.
     */
    private boolean advancePhase() {
        if ((GameScreen.frameCounter & 0x1) != 0x0) {
            ++this.phase;
            return true;
        }
        return false;
    }
    /**
     * Starts the slot's object with that type's frames and counts it as airborne.
     */
    private void placeEnemy(final int slot, final int type) {
        this.enemies[slot].start(this.objectFrames[type], type);
        ++this.aliveCount;
    }
    /**
     * Handles a boxed object: one fewer in the air, one less on the freeze count, a puff at the
     * box, wave growth and the level-end check.
     */
    public final void objectInBox() {
        --this.aliveCount;
        if (this.freezeTimer > 0) {
            if (--this.freezeTimer == 0) {
                this.pickupType = 0;
            }
            this.message = Integer.toString(this.freezeTimer);
        }
        this.spawnSmoke(240 - (this.boxFront.width >> 2) << 9, 320 - (this.boxFront.height >> 1) - 1 << 9, 0, -1);
        // Wave steps get longer: the cap rises after column 5 times (waveIndex + 1) boxings, e.g.
        // after 2, then 4, then 6 with column 5 at 2, and it stops growing one below the pool
        // size.
        if (++this.waveTimer >= Playfield.levelConfig[Playfield.level][5] * (this.waveIndex + 1)) {
            this.waveTimer = 0;
            if (this.maxEnemies < this.enemies.length - 1) {
                ++this.waveIndex;
                ++this.maxEnemies;
            }
        }
        // Level 15 never finishes this way, and because of the short-circuit its boxedCount is not
        // raised. Other levels end once the target is met and the air is empty.
        if (Playfield.level != 15 && ++this.boxedCount >= Playfield.levelConfig[Playfield.level][0] && this.aliveCount == 0) {
            this.endRound();
        }
    }
    /**
     * Starts the player's two extra frames at the next updateAnim.
     */
    public final void endAnim() {
        this.animIndex = Playfield.animSeq.length;
    }
    /**
     * Applies a collected pickup at the given fixed-point position. aliveCount still includes the
     * collected object, hence the minus one below.
     */
    public final void activatePickup(final int pickupType, final int posX, final int posY) {
        if (pickupType == 8) {
            // 250 points per other object in the air; e.g. with 3 airborne, 500.
            final int points = 250 * (this.aliveCount - 1);
            this.message = Integer.toString(points);
            this.score += points;
            this.bonusTimer = 25;
        }
        else if (pickupType == 7) {
            // 7 s of slow motion.
            this.timeLeft = 7000;
            this.message = Integer.toString(7);
        }
        else if (pickupType == 9) {
            // Freeze for as many boxings as there are other objects in the air.
            this.message = Integer.toString(this.freezeTimer = this.aliveCount - 1);
        }
        // a freeze with nothing else in the air has nothing to count down
        this.pickupType = (pickupType == 9 && this.freezeTimer == 0) ? 0 : pickupType;
        // Starts the flash where the pickup was; the collected object then leaves the count.
        this.pickup.frame = 0;
        this.pickup.state = 1;
        this.pickup.posX = posX;
        this.pickup.posY = posY;
        --this.aliveCount;
    }
    /**
     * Starts the death sequence; a call while already dying is ignored. dropped begins at the hit
     * flash (phase 0), otherwise at the fall (phase 2). deadJerry is thrown up 6 px per tick from
     * a shadow height above the player; the jelly goes up 2 px per tick from 12 px up, drifting
     * right about 1 px per tick. Timed pickups are cleared and a life is taken.
     */
    public final void die(final boolean dropped) {
        if (state == 1) {
            return;
        }
        this.deadJerry.posX = this.player.posX;
        this.deadJerry.posY = this.player.posY - (this.shadow.height << 9);
        this.deadJerry.velocity = -3072;
        this.deadJerry.frame = 0;
        this.deadJelly.posX = this.player.getRight() - this.deadJelly.frames[0].width << 9;
        this.deadJelly.posY = this.player.posY - 6144;
        this.deadJelly.speedX = 528;
        this.deadJelly.velocity = -1024;
        this.deadJelly.frame = 0;
        this.deadJelly.state = 0;
        this.phase = (dropped ? 0 : 2);
        this.pickupType = 0;
        this.freezeTimer = 0;
        this.timeLeft = 0;
        --this.lives;
        MainCanvas.playMusic(4, false);
        // Set last, so any further call returns at the guard above.
        state = 1;
    }
    /**
     * Takes the first free puff from the top index; x and y are already fixed point, while the
     * speeds are whole pixels per tick and are shifted here. With all 8 busy, nothing is spawned.
     */
    private void spawnSmoke(final int x, final int y, final int speedX, final int speedY) {
        int length = this.smokes.length;
        while (length-- != 0) {
            if (this.smokes[length].state == 0) {
                this.smokes[length].posX = x;
                this.smokes[length].posY = y;
                this.smokes[length].speedX = speedX << 9;
                this.smokes[length].velocity = speedY << 9;
                this.smokes[length].state = 1;
                this.smokes[length].frame = 0;
                break;
            }
        }
    }
    /**
     * Each puff moves every tick and advances a frame on odd ticks, freeing itself after its last
     * frame, about 6 ticks for 3 frames.
     */
    private void updateSmoke() {
        int length = this.smokes.length;
        while (length-- != 0) {
            final Sprite sprite;
            if ((sprite = this.smokes[length]).state != 0) {
                sprite.posX += sprite.speedX;
                sprite.posY += sprite.velocity;
                if ((GameScreen.frameCounter & 0x1) != 0x0 && ++sprite.frame == sprite.frames.length) {
                    sprite.state = 0;
                }
            }
        }
    }

    /**
     * Starts a banner; nextState is 0 or 10 for the state that follows it, or 100 to leave through
     * screenState 40. In state 1 the state is kept, because update's death branch runs the banner
     * itself at phase 26.
     */
    private void showBanner(final SpriteSheet banner, final int nextState) {
        this.banner = banner;
        this.nextState = nextState;
        this.bannerStep = 0;
        this.bannerOffset = 0;
        if (state != 1) {
            state = 20;
        }
    }
    private void updateBanner() {
        // During the challenge intro the dial slides in so that it arrives as step 0 ends: step 0
        // lasts a quarter of the banner width in ticks, and the dial covers 108 px in that time.
        // E.g. width 160 gives 40 ticks at 55296 / 40 = 1382 fixed-point units per tick.
        if (this.nextState == 10 && this.dialY < 52) {
            this.dialYFixed += ((84 + 24 << 9) / (this.banner.width >> 2));
            this.dialY = this.dialYFixed >> 9;
            if (this.dialY >= 52) {
                this.dialY = 52;
            }
        }
        // Step 0 opens the two halves from the centre line, 2 px per tick per side, until they
        // meet at the centred position.
        if (this.bannerStep == 0) {
            this.bannerOffset += 2;
            if (this.bannerOffset >= this.banner.width >> 1) {
                this.bannerOffset = (240 - this.banner.width >> 1) - 10;
                this.bannerStep = 1;
            }
        }
        else if (this.bannerStep == 1) {
            this.bannerOffset += 3;
            if (this.bannerOffset > 240 + this.banner.width >> 1) {
                this.bannerStep = 2;
                this.bannerOffset = this.banner.height >> 1;
            }
        }
        else if (this.bannerStep == 2) {
            if (this.bannerOffset > 0) {
                --this.bannerOffset;
                return;
            }
            GameScreen.clearKeys();
            if (this.nextState == 100) {
                GameScreen.screenState = 40;
                return;
            }
            state = this.nextState;
        }
    }
    private void drawBanner(final Graphics graphics) {
        // x and y centre the banner; the shift binds looser than the minus.
        final int x = 240 - this.banner.width >> 1;
        final int y = 320 - this.banner.height >> 1;
        if (this.bannerStep == 0) {
            graphics.setClip(0, 0, 120, 320);
            this.banner.draw(graphics, 120 - this.bannerOffset, y);
            graphics.setClip(120, 0, 120, 320);
            this.banner.draw(graphics, 120 - this.banner.width + this.bannerOffset, y);
        }
        else if (this.bannerStep == 1) {
            graphics.setClip(0, 0, this.bannerOffset, 320);
            this.banner.draw(graphics, x, y);
            graphics.setClip(this.bannerOffset, 0, 10, 320);
            this.banner.draw(graphics, x, y - 2);
            graphics.setClip(this.bannerOffset + 10, 0, 240, 320);
            this.banner.draw(graphics, x, y);
        }
        else {
            if (this.bannerStep != 2) {
                return;
            }
            graphics.setClip(0, 0, 240, 160);
            // Subtracting the low bit keeps both halves level for odd heights; e.g. height 21 at
            // offset 10 gives y 149 for both.
            this.banner.draw(graphics, x, 160 - this.bannerOffset - (this.banner.height & 0x1));
            graphics.setClip(0, 160, 240, 320);
            this.banner.draw(graphics, x, 160 + this.bannerOffset - this.banner.height);
        }
    }
    /**
     * Ends a level or dial round: sets the bonus, builds the results text and opens the panel;
     * updateResults does the rest in state 30.
     */
    private void endRound() {
        String format;
        if (this.challengeMode) {
            this.bonus = 0;
            format = GameMidlet.formatString(27, new String[] { Integer.toString(Playfield.world + 1) });
            if (Playfield.level == 15) {
                format = new StringBuffer().append(format).append("\n").append(GameMidlet.strings[28]).toString();
            }
        }
        else {
            // e.g. level 2, shown as 3, earns 3000.
            this.bonus = (Playfield.level + 1) * 1000;
            format = GameMidlet.formatString(26, new String[] { Integer.toString(Playfield.level + 1) });
        }
        this.setMessage(format);
        this.startTime = 0;
        MainCanvas.playMusic(3, false);
        state = 30;
    }
    /**
     * Results tick: slide the dial away, walk the player back to the middle and run the panel.
     * slideState 0 opens it, 2 counts the bonus into the score at 200 per tick and then waits for
     * a key or 4 s, 1 closes it, and 3 moves on to the next round.
     */
    private void updateResults() {
        if (this.dialY > -56) {
            this.dialY -= 4;
        }
        if (this.player.posX == 37888) {
            this.stepRight();
        }
        else if (this.player.posX == 98304) {
            this.stepLeft();
        }
        if (this.canvas.slideState == 0) {
            if (this.canvas.updateSlide()) {
                this.startTime = (int)System.currentTimeMillis();
                GameScreen.clearKeys();
            }
        }
        else if (this.canvas.slideState == 2) {
            if (this.bonus > 0) {
                this.bonus -= 200;
                this.score += 200;
                // The last step may overshoot; adding the negative rest gives the exact total,
                // e.g. 300 is paid as +200, +200, -100.
                if (this.bonus < 0) {
                    this.score += this.bonus;
                    this.bonus = 0;
                }
            }
            else if (GameScreen.consumeAnyKey() || (int)System.currentTimeMillis() - this.startTime > 4000) {
                if (this.bonus > 0) {
                    this.score += this.bonus;
                    this.bonus = 0;
                }
                this.canvas.closeSlide();
            }
        }
        else if (this.canvas.slideState == 1) {
            this.canvas.updateSlide();
        }
        else if (this.canvas.slideState == 3) {
            // world is taken from the level before it is raised. After level 2 this gives world 0
            // and level 3, and 3 % 3 == 0 starts the world-0 dial round; after that round level
            // stays 3 and world becomes 1, so level 3 is played next.
            Playfield.world = Playfield.level / 3;
            if (!this.challengeMode) {
                ++Playfield.level;
            }
            // Progress is written to the record store only when the new level passes the unlocked
            // one.
            if (GameScreen.unlockStage < Playfield.level) {
                GameScreen.currentLevel = (GameScreen.unlockStage = Playfield.level);
                GameScreen.saveRecordStore("TJ2");
            }
            this.setMode((!this.challengeMode && Playfield.level % 3 == 0) ? 1 : 0);
            return;
        }
    }
    /**
     * Results text drawn from y 139.
     */
    private void drawMessage(final Graphics graphics) {
        this.canvas.drawMenuItems(graphics, this.messageLines, 139, 0, this.messageLines.length);
    }
    /**
     * Starts the tutorial in state 40 with a 15-tick pause before the first text.
     */
    private void startTutorial() {
        this.tutorialTimer = 15;
        this.tutorialStep = 0;
        state = 40;
    }
    /**
     * Tutorial tick. While no panel is open, the current step runs, then objects, animation and
     * nibbles update; while a panel is open only the panel moves, and once it has closed the step
     * advances.
     */
    private void updateTutorial() {
        if (this.messageLines == null) {
            // Step 0 waits, then shows the controls with the key names.
            if (this.tutorialStep == 0) {
                if (--this.tutorialTimer <= 0) {
                    this.setMessage(GameMidlet.formatString(9, MainCanvas.keyNames));
                    this.tutorialTimer = 1;
                }
            }
            else if (this.tutorialStep == 1) {
                if (this.tutorialTimer == 1) {
                    this.placeEnemy(0, 0);
                    this.nibblesTimer = 20;
                    this.tutorialTimer = 0;
                }
                else if (this.aliveCount == 0) {
                    this.setMessage(GameMidlet.strings[10]);
                    this.tutorialTimer = 75;
                }
                this.autoMove();
            }
            else if (this.tutorialStep == 2) {
                this.autoMove();
                if (this.tutorialTimer == 75) {
                    this.placeEnemy(0, 2);
                    this.nibblesTimer = 20;
                }
                else if (this.tutorialTimer == 0) {
                    this.placeEnemy(1, 1);
                    this.nibblesTimer = 20;
                }
                else if (this.tutorialTimer < 0 && this.aliveCount == 0) {
                    this.setMessage(GameMidlet.strings[11]);
                    this.tutorialTimer = 0;
                    return;
                }
                --this.tutorialTimer;
            }
            else if (this.tutorialStep == 3) {
                if (this.tutorialTimer == 0) {
                    this.setMode(3);
                    this.tutorialTimer = 1;
                    return;
                }
                if (this.dialY < 52) {
                    this.dialY += 4;
                    if (this.dialY >= 52) {
                        this.dialY = 52;
                        this.setMessage(GameMidlet.strings[12]);
                    }
                }
            }
            else if (this.tutorialStep == 4) {
                this.roundTimer -= 60;
                this.updateDial();
                this.autoMove();
                if (this.dialAngle + this.dialSpeed > 179) {
                    this.setMessage(GameMidlet.formatString(13, new String[] { MainCanvas.keyNames[1] }));
                }
            }
            else if (this.tutorialStep == 5) {
                this.roundTimer -= 60;
                if (this.updateDial()) {
                    this.placeEnemy(0, 4);
                    this.nibblesTimer = 20;
                }
                this.autoMove();
                if (this.dialAngle + this.dialSpeed > 359) {
                    this.setMessage(GameMidlet.formatString(14, new String[] { MainCanvas.keyNames[0] }));
                    this.tutorialTimer = 1;
                }
            }
            else if (this.tutorialStep == 6) {
                this.roundTimer -= 60;
                this.autoMove();
                if (this.updateDial()) {
                    final int n = Playfield.spawnTypes[15][GameScreen.randomInt(Playfield.spawnTypes[15].length)];
                    this.placeEnemy(this.tutorialTimer, n);
                    this.nibblesTimer = 20;
                    if (++this.tutorialTimer >= this.enemies.length / 2) {
                        this.setMessage(GameMidlet.strings[15]);
                        // Clearing dialHit removes the mark while the text shows.
                        this.dialHit = 0;
                    }
                }
            }
            else if (this.tutorialStep == 7) {
                this.roundTimer -= 60;
                this.autoMove();
                if (this.dialY > -56) {
                    this.dialY -= 4;
                }
                if (this.aliveCount == 0) {
                    this.tutorialStep = 8;
                    GameScreen.screenState = 40;
                }
            }
            int length = this.enemies.length;
            while (length-- != 0) {
                if (this.enemies[length].state != -1) {
                    this.enemies[length].update();
                }
            }
            this.updateAnim();
            if (this.nibblesTimer > 0) {
                --this.nibblesTimer;
                this.nibbles.frame = 0;
            }
            else {
                this.nibbles.frame = 1;
            }
            return;
        }
        // Panel handling as in updateResults but without a bonus; closing clears messageLines,
        // which lets the steps run again.
        if (this.canvas.slideState == 0) {
            if (this.canvas.updateSlide()) {
                this.startTime = (int)System.currentTimeMillis();
                GameScreen.clearKeys();
            }
        }
        else if (this.canvas.slideState == 2) {
            if (GameScreen.consumeAnyKey() || (int)System.currentTimeMillis() - this.startTime > 4000) {
                this.canvas.closeSlide();
            }
        }
        else if (this.canvas.slideState == 1 && this.canvas.updateSlide()) {
            this.messageLines = null;
            ++this.tutorialStep;
        }
    }
    /**
     * Centres the panel vertically using messageHeight.
     */
    private void drawTextPanel(final Graphics graphics) {
        if (this.messageLines != null) {
            graphics.setClip(0, 0, 240, 320);
            this.canvas.drawMenuItems(graphics, this.messageLines, 320 - this.messageHeight >> 1, 0, this.messageLines.length);
        }
    }
    /**
     * Wraps s to 220 px and opens a 230 px panel 26 px plus 16 per line high, e.g. 74 px for 3
     * lines.
     */
    private void setMessage(final String s) {
        this.messageLines = GameScreen.wrapText(s, 220, MainCanvas.smallFont);
        this.messageHeight = 26 + this.messageLines.length * 16;
        this.canvas.startSlide(230, this.messageHeight);
    }
    private static short[] sineTable;
    // Integer sine table scaled by 1024, one entry per degree.
    private static void buildSineTable() {
        // n and n2 carry an extra factor of 57 on top of the table's 1024: each loop stores n2 /
        // 57, subtracts it from n and adds n / 57 to n2, turning one table step. The first entries
        // come out as 0, 17, 35.
        Playfield.sineTable = new short[360];
        int n = 1024 * 57;
        int n2 = 0;
        for (int i = 0; i < 360; ++i) {
            final int value = n2 / 57;
            Playfield.sineTable[i] = (short)value;
            n -= value;
            n2 += n / 57;
        }
    }
    /**
     * The remainder keeps the sign, so angle must not be negative; the callers here pass dialAngle
     * + 270.
     */
    private static int sin(final int angle) {
        return Playfield.sineTable[angle % 360];
    }
    /**
     * Shifts by 90 entries; e.g. cos(0) reads entry 90.
     */
    private static int cos(final int angle) {
        return Playfield.sineTable[(angle + 90) % 360];
    } 
    /**
     * Fixed-point floor line for the player, set in the constructor; topY, 12 px above it, bounds
     * the catch band in updateTom.
     */
    public int bottomY;
    public int topY;
    private SpriteSheet fridge;
    private SpriteSheet[] fontGlyphs;
    private int glyphWidth;
    private int glyphHeight;
    private int lives;
    /**
     * Death sequence step 0..26; see updateDrop.
     */
    private int phase;
    /**
     * Millisecond timestamp, cut to int, taken when a panel finished opening; the 4-second
     * auto-close measures from it.
     */
    private int startTime;
    private SpriteSheet clockIcon;
    private SpriteSheet arrowIcon;
    /**
     * Cap on objects in the air; starts at levelConfig column 2 and objectInBox grows it up to one
     * below the pool size.
     */
    private int maxEnemies;
    /**
     * Wave steps taken so far; each makes the next step longer.
     */
    private int waveIndex;
    /**
     * Static total; the constructor resets it to 0.
     */
    public static int score;
    public SpriteSheet dash;
    private SpriteSheet[] hitFrames;
    /**
     * Sprites for the death scene, placed by die and moved by updateDrop.
     */
    public Sprite deadJerry;
    public Sprite deadJelly;
    private SpriteSheet deadShadow;
    public SpriteSheet shadow;
    /**
     * Level bonus still to be counted into the score by updateResults.
     */
    private int bonus;
    private SpriteSheet tomSprite;
    private SpriteSheet[] tomAnim;
    /**
     * Thrower state -1..4; see updateTom.
     */
    private int tomState;
    private int tomTimer;
    private int tomX;
    private int tomY;
    private int tomBob;
    private int tomFrame;
    private int tomTarget;
    private int tomOffsetX;
    private int tomOffsetY;
    /**
     * Thrown object status: 0 flying, positive while bouncing back after a catch, -1 after that
     * bounce, -2 landed in its lane.
     */
    private int tomWait;
    private int tomStepY;
    private int tomStepX;
    private SpriteSheet textBlue;
    private SpriteSheet textGreen;
    private SpriteSheet textRed;
    /**
     * Banner animation step 0..2 and that step's offset in pixels.
     */
    private int bannerStep;
    private int bannerOffset;
    private SpriteSheet banner;
    private int dialSpread;
    /**
     * Dial mark: 0 none yet this half turn, 1 hit, 2 miss; also the meterFrames index drawn for
     * it.
     */
    private int dialHit;
    /**
     * 1 while a cycle armed by a leftZone press waits for the rightZone press.
     */
    private int dialWaiting;
    /**
     * Pixel position of the last press mark.
     */
    private int hitX;
    private int hitY;
    /**
     * Tutorial counter whose meaning depends on tutorialStep: a delay, a spawn tick or the next
     * slot.
     */
    private int tutorialTimer;
    /**
     * Object types for normal spawns, one row per level; row 15 also feeds tutorial step 6.
     */
    private static final int[][] spawnTypes;
    private int messageHeight;
    /**
     * World index 0..4 into worldTypes and arcSpread; updateResults sets it to level / 3.
     */
    public static int world;
    /**
     * Current state code, as listed for update().
     */
    public static int state;
    
    static {
        spawnTypes = new int[][] { { 2 }, { 2, 0 }, { 2, 1, 0 }, { 2, 1, 0 }, { 2, 4, 0 }, { 4, 5, 0 }, { 4, 5, 3, 2 }, { 4, 5, 3, 2, 1 }, { 4, 5, 3, 0, 2, 1 }, { 3, 1 }, { 4, 5, 3 }, { 4, 3, 0, 2 }, { 4, 5, 3, 0, 2 }, { 4, 5, 3, 0, 2, 1 }, { 4, 5, 3, 0, 2, 1 }, { 4, 5, 3, 0, 2, 1 } };
        // e.g. level 0: 8 boxes, pool of 3, 1 at a time, delay 30..55, wave step 2, no thrower.
        levelConfig = new int[][] { { 8, 3, 1, 30, 55, 2, 0 }, { 15, 4, 1, 25, 50, 2, 0 }, { 20, 5, 2, 20, 45, 2, 0 }, { 25, 5, 1, 20, 45, 1, 300 }, { 25, 5, 2, 20, 45, 2, 0 }, { 25, 5, 3, 20, 45, 2, 300 }, { 25, 5, 3, 15, 45, 2, 0 }, { 25, 5, 3, 15, 45, 2, 300 }, { 25, 6, 3, 15, 40, 2, 0 }, { 20, 6, 2, 10, 30, 1, 200 }, { 30, 6, 3, 15, 35, 1, 400 }, { 30, 7, 4, 15, 30, 1, 250 }, { 35, 7, 4, 15, 25, 1, 0 }, { 35, 7, 4, 10, 25, 1, 350 }, { 40, 7, 4, 10, 20, 1, 250 }, { 0, 8, 2, 15, 35, 6, 400 } };
        worldTypes = new int[][] { { 2, 1, 0 }, { 4, 5, 3 }, { 4, 5, 0, 2 }, { 4, 5, 3, 2, 1 }, { 4, 5, 3, 0, 2, 1 } };
        arcSpread = new int[] { 35, 30, 25, 20, 15 };
    }
}
