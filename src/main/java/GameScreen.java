/*
 * Runs everything outside actual play on one canvas. A single thread calls tick, repaint and
 * serviceRepaints in a loop and pads each pass to at least 60 ms. Both tick and paint switch on
 * the static screenState, covering the startup images, splash, menus, text dialogs, name entry,
 * the score table and a hidden cursor-trail screen, and they hand state 0 to Playfield. Menus and
 * dialogs share one slide animation (slidePos, slideTarget, slideState): a box opens, takes input,
 * closes, and only once it is fully closed is the chosen action carried out. keyPressed and
 * keyReleased fill two static bitmasks that the update code reads. The class also reads assets
 * from a packed resource file, keeps settings and scores in a record store, and posts scores over
 * HTTP on a second thread that runs through the same run method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Runnable serves twice: the first start of run() is the frame loop and later starts perform one
 * score upload. CommandListener receives the name-entry form's commands.
 */
public final class GameScreen extends MainCanvas implements Runnable, CommandListener {
	/**
	 * Static so both the name-entry Form and this canvas can be made current from anywhere in the
	 * class.
	 */
	public static Display display;
	private static GameMidlet midlet;
    private static Random random;
	/**
	 * Besides keeping the loop going, run() uses this flag to tell its first call (start the loop)
	 * from later calls (do an upload).
	 */
	public boolean running;
	private SpriteSheet currentImage;
	private SpriteSheet[] arrowImages;
	private SpriteSheet[] tipImages;
	private SpriteSheet logo1Image;
	private SpriteSheet logo2Image;
	/**
	 * Background scroll offset passed to Playfield.drawBackground; states 10 and 15 lower it by
	 * one per tick until it reaches 0.
	 */
	private int scrollY;
	/**
	 * Phase counter for the two logo screens, but a millisecond timestamp in state 20, where -1
	 * marks an image loaded but no time yet taken.
	 */
	private int timer;
	/**
	 * Diameter of the filled circle drawn over the centred image; shrinking it reveals the image
	 * and growing it covers it again.
	 */
	private int circleSize;
	/**
	 * Logo x positions and their targets are fixed point with 9 fractional bits, so x >> 9 gives
	 * pixels.
	 */
	private int logo1X;
	private int logo2X;
	private int logo1TargetX;
	private int logo2TargetX;
	/**
	 * Set to 2 or -2 on each move and stepped back toward 0 once per tick; while it is non-zero
	 * its sign picks the highlighted arrow and shifts that arrow by one pixel.
	 */
	private int scrollDirection;
	private int selectedIndex;
	/**
	 * Rows drawn around the selection, at most 3.
	 */
	private int visibleItems;
	/**
	 * Index of the first dialog line shown; ranges from 0 to lines minus 8.
	 */
	private int lineOffset;
	/**
	 * 16 px per shown line (8 at most) plus 10, and used as the dialog body's slide target.
	 */
	private int dialogHeight;
	private int slideWidth;
	private int slidePos;
	private int slideTarget;
	/**
	 * 0 while opening, 1 while closing, 2 once fully open, 3 once fully closed; updateSlide moves
	 * 0 to 2 and 1 to 3.
	 */
	public int slideState;
	/**
	 * Drives the switch in both tick and paint; a value with no case, such as 9999 during name
	 * entry, makes both do nothing.
	 */
	public static  int screenState;
	/**
	 * State to return to when the pause screen (32) is left.
	 */
	public static  int savedScreenState;
    /**
     * Level picked on the main menu; it cycles from 0 to unlockStage, and 15 or more shows a fixed
     * label instead of a number.
     */
    public static  int currentLevel;
    public static  int unlockStage;
	/**
	 * Thirty trail points in 8.8 fixed point for the hidden screen; index 29 is the newest and
	 * index 0 the oldest.
	 */
	private int[] starX;
	private int[] starY;
	private int trailX;
	private int trailY;
	private int cursorX;
	private int cursorY;
	private int cursorVelX;
	private int cursorVelY;
	private Playfield playfield;
	private String dialogTitle;
	private String[] dialogLines;
    private String[] currentMenu;
    private String[] dialogOptions;
    /**
     * The null slots are filled before the menu is shown: setMenu sets index 1 to the level label
     * and state 20 sets index 5 to the music toggle. In playMenuItems the music toggle sits at
     * index 4.
     */
    private String[] mainMenuItems = {GameMidlet.strings[0], null, GameMidlet.strings[1], GameMidlet.strings[2], GameMidlet.strings[3], null, GameMidlet.strings[5], GameMidlet.strings[6]};
    private String[] playMenuItems = {GameMidlet.strings[0], GameMidlet.strings[1], GameMidlet.strings[2], GameMidlet.strings[3], null, GameMidlet.strings[5], GameMidlet.strings[6]};
    private String[] introMenu;
    private String[] optionsMenu;
    private String[] highScoreMenu;
	/**
	 * Parent menus and their selections, four deep; setMenu with -1 pushes and a back press pops.
	 */
	private String[][] menuStack;
	private int[] menuSelectionStack;
	private int stackDepth;
	/**
	 * When true the dialog closes with the back key (256) instead of key 128, and the tip drawn in
	 * the corner changes to match.
	 */
	private boolean closeWithBack;
	/**
	 * Remembers whether the closing slide was started by back, because the action waits until the
	 * slide is fully closed.
	 */
	private boolean backSelected;
	// Input field
	private TextField nameField;
	private Command nameCommand;
	private Command confirmCommand = new Command(GameMidlet.strings[44], Command.BACK, 1);
	/**
	 * On the name form this command deletes the last character instead of leaving.
	 */
	private Command backspaceCommand = new Command(GameMidlet.strings[45], Command.BACK, 1);
	// Resource file reading
	private static DataInputStream resourceStream;
	/**
	 * Empty while no pack is open. The three arrays are the pack's table: names, absolute byte
	 * offsets and sizes. resourcePos is the stream's current byte position.
	 */
	private static String resourcePath;
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	private static int resourcePos;
	// High score management
	private static int[] highScoreValues;
	private static String[] highScoreNames;
	private static String playerName;
	/**
	 * Name and score of the best result, which is what a submit request sends.
	 */
	private static String highScorePlayer = "";
	private static int bestScore;
	/**
	 * Set after a successful server reply, so viewing the online table again reuses highscoreText
	 * without a new request.
	 */
	private boolean highscoreUploaded;
	private boolean highscoreUploadEnabled;
    /**
     * While true, the submit item shows a message instead of sending; a new best score clears it
     * and a successful reply to a submit request sets it.
     */
    public static  boolean uploadAllowed;
	private String highscoreText;
	private String highscoreUrl;
	private String gameCode;
	private String portalCode;
	private ByteArrayOutputStream uploadBuffer;
	private DataOutputStream uploadStream;
	/**
	 * Byte count of the request type and the two codes, which are sent as written; the bytes after
	 * them are XORed before sending.
	 */
	private int uploadHeaderLength;
	/**
	 * Incremented once per tick; paint uses its bits for blinking and bobbing.
	 */
	public static int frameCounter;
	/**
	 * Ticks left on a main menu with no key pressed before mode 2 starts on its own; reset to 300.
	 */
	private int idleTimer;
	// Static state flags
	private static  int heldKeys;
	private static  int pressedKeys;
	public static boolean busy;
	/**
	 * While true the loop skips tick and paint but keeps its frame pacing.
	 */
	public static  boolean suspended;
	/**
	 * Checked at the top of each loop pass; when set, music stops, keys clear and the pause screen
	 * replaces the current state.
	 */
	public static   boolean requestPause;
	/**
	 * When set, each tick retries resumeMusic until it returns true.
	 */
	public static  boolean waitingForInit;
	/**
	 * Music track to restart on resume or when music is turned back on; -1 means none.
	 */
	public static   int pendingTrack;

    static {
        // -1 so that resuming does not start any track before one is chosen.
        pendingTrack = -1;
        // Empty so the first openResource call never matches and always opens its file.
        resourcePath = "";
        random = new Random();
        playerName = GameMidlet.strings[36];
        uploadAllowed = true;
    }

	/**
	 * Resources load first because the intro menu draws arrow and tip images. screenState must be
	 * 70 before buildIntroMenu so that it builds the two-choice music prompt, and setMenu with -2
	 * starts from an empty stack. The thread starts last, once the canvas is on screen.
	 */
	public GameScreen(final GameMidlet midlet) {
		this.menuStack = new String[4][];
		this.menuSelectionStack = new int[4];
		GameScreen.midlet = midlet;
		loadResources();
		GameScreen.screenState = 70;
		buildIntroMenu();
		this.setMenu(this.introMenu, -2);
		GameScreen.display = Display.getDisplay(midlet);
		GameScreen.display.setCurrent(this);
		new Thread(this).start();
	}
	
	/**
	 * Opens the pack first, then creates each sprite sheet by file name; arrows and tips are cut
	 * into 4 and 2 equal columns.
	 */
	private void loadResources() {
		openResource("/res_0.bin");
		this.arrowImages = new SpriteSheet("arrows.png").splitIntoColumns(4);
		Playfield.bgLeft = new SpriteSheet("chest.png");
		Playfield.bgRight = new SpriteSheet("door.png");
		this.logo1Image = new SpriteSheet("logo1.png");
		this.logo2Image = new SpriteSheet("logo2.png");
		this.tipImages = new SpriteSheet("tips.png").splitIntoColumns(2);
    }

	/**
	 * Starts an opening slide from zero height; target is the final box height and width stays
	 * fixed.
	 */
	public final void startSlide(final int width, final int target) {
		this.slidePos = 0;
		this.slideTarget = target;
		this.slideWidth = width;
        this.slideState = 0;
	}
	
	/**
	 * Starts the closing slide from full height.
	 */
	public final void closeSlide() {
		this.slidePos = this.slideTarget;
        this.slideState = 1;
	}
	
	/**
	 * Returns true only on the tick the slide finishes. Each tick moves max(2, target/8) px. With
	 * target 26 the step is 3, so opening goes 0, 3, …, 24, then 27 is clamped to 26 after 9
	 * ticks.
	 */
	public final boolean updateSlide() {
		if (this.slideState == 0) {
			if (this.slidePos < this.slideTarget) {
				this.slidePos += Math.max(2, this.slideTarget >> 3);
			}
			if (this.slidePos >= this.slideTarget) {
				this.slidePos = this.slideTarget;
                this.slideState = 2;
				return true;
			}
		}
		else if (this.slideState == 1) {
			if (this.slidePos > 0) {
				this.slidePos -= Math.max(2, this.slideTarget >> 3);
			}
			if (this.slidePos <= 0) {
				this.slidePos = 0;
                this.slideState = 3;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Draws a box of the current slide height centred inside a slot of full height, so it grows
	 * from its middle. For a 26 px slot at slidePos 10 the box is pushed down (26 − 10) / 2 = 8
	 * px. The filled rectangles stacked over the round rect give the edge shading. The text is
	 * drawn only when the box is fully open, centred, 16 px per line.
	 */
	public final void drawMenuItems(final Graphics g, final String[] texts, int y, final int startIndex, final int endIndex) {
		final int n = this.slidePos;
		final int x = (240 - this.slideWidth) >> 1;
		y += (this.slideTarget - this.slidePos) >> 1;
		g.setColor(590354);
		g.fillRoundRect(x, y, this.slideWidth, n, 5, 5);
		g.setColor(9456140);
		g.fillRect(x + 1, y + 1, this.slideWidth - 2, n - 3);
		g.setColor(16757346);
		g.fillRect(x + 2, y + 1, this.slideWidth - 4, n - 3);
		g.setColor(16501272);
		g.fillRect(x + 1, y + 2, this.slideWidth - 2, n - 5);
		g.setColor(16645264);
		g.fillRect(x + 1, y + 4, this.slideWidth - 2, n - 5 - 4);
		if (this.slideState == 2) {
			// Centres the text block vertically; for one line in a 26 px box this gives y + (26 −
			// 16) / 2 − 3 = y + 2.
			int ty = y + ((n - (endIndex - startIndex) * 16) >> 1) - 3;
			// In menu states, text takes the second colour while the selection is still moving.
			g.setColor(((GameScreen.screenState == 10 || GameScreen.screenState == 11) && this.scrollDirection != 0) ? 15906490 : 14167609);
            g.setFont(smallFont);
            for (int i = startIndex; i < endIndex; ++i) {
				g.drawString(texts[i], x + (this.slideWidth >> 1), ty, Graphics.HCENTER | Graphics.TOP);
				ty += 16;
			}
		}
	}
	
	/**
	 * Same growing frame in other colours with one line of text; used for the menu rows that are
	 * not selected.
	 */
	private void drawTitleBox(final Graphics g, final String text, int y) {
		final int n = this.slidePos;
		final int x = (240 - this.slideWidth) >> 1;
		y += (this.slideTarget - this.slidePos) >> 1;
		g.setColor(590354);
		g.fillRoundRect(x, y, this.slideWidth, n, 5, 5);
		g.setColor(279670);
		g.fillRect(x + 1, y + 1, this.slideWidth - 2, n - 3);
		g.setColor(4880032);
		g.fillRect(x + 2, y + 1, this.slideWidth - 4, n - 3);
		g.setColor(9546187);
		g.fillRect(x + 1, y + 2, this.slideWidth - 2, n - 5);
		if (this.slideState == 2) {
			int ty = y + ((n - 16) >> 1) - 3;
			g.setColor(279670);
            g.setFont(smallFont);
            g.drawString(text, x + (this.slideWidth >> 1), ty, Graphics.HCENTER | Graphics.TOP);
		}
	}

	
	/**
	 * Reloads the logos if they were freed. logo1 starts fully off the left edge and logo2 at x
	 * 240 (122880 is 240 << 9), and both targets centre their image.
	 */
	private void layoutLogos() {
		if (this.logo1Image == null) {
			openResource("/res_0.bin");
			this.logo1Image = new SpriteSheet("logo1.png");
			this.logo2Image = new SpriteSheet("logo2.png");
		}
		this.logo1X = -(this.logo1Image.width << 9);
		this.logo2X = 122880;
		this.logo1TargetX = ((240 - this.logo1Image.width) >> 1) << 9;
		this.logo2TargetX = ((240 - this.logo2Image.width) >> 1) << 9;
	}

	
	private void drawLogos(final Graphics g) {
		this.logo1Image.draw(g, this.logo1X >> 9, 3);
		this.logo2Image.draw(g, this.logo2X >> 9, 3 + this.logo1Image.height + 2);
	}

	
	/**
	 * Each step is one twentieth of the whole distance, so both logos arrive after about 20 ticks.
	 * For a 100 px logo the target is 70 << 9 = 35840 and the start is −51200, so the step is
	 * 87040 / 20 = 4352 and 20 steps land exactly on the target. Each x is clamped so it never
	 * passes its target.
	 */
	private void moveLogos() {
		if (this.logo1X < this.logo1TargetX) {
			final int step = (this.logo1TargetX + (this.logo1Image.width << 9)) / 20;
			this.logo1X += step;
			if (this.logo1X > this.logo1TargetX) {
				this.logo1X = this.logo1TargetX;
			}
		}
		if (this.logo2X > this.logo2TargetX) {
			final int step = (122880 - this.logo2TargetX) / 20;
			this.logo2X -= step;
			if (this.logo2X < this.logo2TargetX) {
				this.logo2X = this.logo2TargetX;
			}
		}
	}
	
	/**
	 * Wraps text to 220 px and shows at most 8 lines at a time. With 12 lines the body height is
	 * 16 × 8 + 10 = 138. When opened from state 11 it goes to 16, over the playfield; otherwise it
	 * goes to 15, over the scrolling background. dialogOptions is the menu restored once the
	 * dialog closes.
	 */
	private void showDialog(final String title, final String s, final String[] dialogOptions, final boolean closeWithBack) {
		this.dialogTitle = title;
		this.dialogLines = wrapText(s, 220, smallFont);
		this.dialogHeight = 16 * Math.min(this.dialogLines.length, 8) + 10;
		this.startSlide(230, this.dialogHeight);
		this.closeWithBack = closeWithBack;
		this.dialogOptions = dialogOptions;
		this.scrollDirection = 0;
		this.lineOffset = 0;
		GameScreen.screenState = ((GameScreen.screenState == 11) ? 16 : 15);
	}
	
	/**
	 * The arrow sign fades by one step per tick. Scrolling checks held keys rather than consumed
	 * ones, so holding a key moves one line per tick. Key 64 always closes; the second close key
	 * depends on closeWithBack.
	 */
	private void updateDialog() {
	this.updateSlide();
		if (this.slideState == 3) {
			if (this.dialogOptions != null) {
	// Returns to the menu it came from and keeps the current selectedIndex, which handleMenuSelect
	// left on the item that opened the dialog.
	this.setMenu(this.dialogOptions, this.selectedIndex);
			}
		}
		else {
			if (this.scrollDirection > 0) {
				--this.scrollDirection;
			}
			else if (this.scrollDirection < 0) {
				++this.scrollDirection;
			}
			if (this.slideState != 2) {
				return;
			}
			if ((GameScreen.heldKeys & 0x4) != 0x0) {
				if (this.lineOffset < this.dialogLines.length - 8) {
					++this.lineOffset;
					this.scrollDirection = 2;
				}
			}
			else if ((GameScreen.heldKeys & 0x2) != 0x0) {
				if (this.lineOffset > 0) {
					--this.lineOffset;
					this.scrollDirection = -2;
				}
			}
			else if (consumeKey(64)) {
	this.closeSlide();
			}
			else if (this.closeWithBack ? consumeKey(256) : consumeKey(128)) {
	this.closeSlide();
			}
		}
	}
	
	/**
	 * Draws a header up to 28 px tall at y 5 and centres the body in the space below it. With a
	 * header of 28 and body height 138, top = 33 + ((320 − 33 − 138) >> 1) = 107. The header grows
	 * together with the body's slide.
	 */
	private void drawDialog(final Graphics g) {
		final int startIndex = this.lineOffset;
		// Shows up to 8 lines from lineOffset, cut off at the last line.
		final int endIndex = Math.min(this.dialogLines.length, this.lineOffset + Math.min(this.dialogLines.length, 8));
		final int x = (240 - this.slideWidth) >> 1;
		final int headerHeight = Math.min(28, this.slidePos);
		final int top = 5 + headerHeight + ((320 - (5 + headerHeight) - this.dialogHeight) >> 1);
		g.setColor(590354);
		g.fillRoundRect(x, 5, this.slideWidth, headerHeight, 5, 5);
		g.setColor(9456140);
		g.fillRect(x + 1, 6, this.slideWidth - 2, headerHeight - 3);
		g.setColor(16757346);
		g.fillRect(x + 2, 6, this.slideWidth - 4, headerHeight - 3);
		g.setColor(16501272);
		g.fillRect(x + 1, 7, this.slideWidth - 2, headerHeight - 5);
		if (this.slideState == 2) {
			int ty = 5 + ((headerHeight - 16) >> 1) - 3;
			g.setColor(14167609);
            g.setFont(smallFont);
            g.drawString(this.dialogTitle, x + (this.slideWidth >> 1), ty, Graphics.HCENTER | Graphics.TOP);
		}
		this.drawMenuItems(g, this.dialogLines, top, startIndex, endIndex);
		if (this.slideState == 2) {
			if (this.lineOffset > 0) {
				// An up arrow appears while lines are hidden above and a down arrow while lines
				// remain below; the arrow for the current scroll direction is highlighted and
				// shifted by a pixel.
				this.arrowImages[(this.scrollDirection < 0) ? 3 : 2].drawClipped(g, (240 - this.arrowImages[0].width) >> 1, top - this.arrowImages[0].height - 1 - ((this.scrollDirection < 0) ? 1 : 0));
			}
			if (this.lineOffset < this.dialogLines.length - Math.min(this.dialogLines.length, 8)) {
				this.arrowImages[(this.scrollDirection > 0) ? 1 : 0].drawClipped(g, (240 - this.arrowImages[0].width) >> 1, top + this.dialogHeight + 1 + ((this.scrollDirection > 0) ? 1 : 0));
			}
		}
		// Bit 1 draws the right-corner tip and bit 2 the left one.
		this.drawTips(g, this.closeWithBack ? 1 : 2);
	}
	
	/**
	 * selectedIndex −1 pushes the current menu and starts at the first item, −2 empties the stack,
	 * and any other value selects that item directly, as when popping or returning from a dialog.
	 * Opening one of the two main menus refreshes the level label and resets the idle countdown.
	 */
	private void setMenu(final String[] currentMenu, final int selectedIndex) {
        if (selectedIndex == -1) {
            this.menuStack[this.stackDepth] = this.currentMenu;
            this.menuSelectionStack[this.stackDepth++] = this.selectedIndex;
            this.selectedIndex = 0;
        } else if (selectedIndex == -2) {
            this.stackDepth = 0;
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = selectedIndex;
        }
        if (currentMenu == this.mainMenuItems || currentMenu == this.playMenuItems) {
            if (currentMenu == this.mainMenuItems) {
                this.mainMenuItems[1] = (currentLevel < 15) ? GameMidlet.formatString(25, new String[] { Integer.toString(currentLevel + 1) }) : GameMidlet.strings[7];
    	}
            if (selectedIndex == -2) {
                // Simplifies to Playfield.bgRight.height; scrollY then counts down from there on
                // each menu tick.
                this.scrollY = 320 - (320 - Playfield.bgRight.height);
            }
            this.idleTimer = 300;
        }
		this.currentMenu = currentMenu;
        this.scrollDirection = 0;
        this.visibleItems = Math.min(this.currentMenu.length, 3);
        // Every menu row uses a 150 × 26 slide.
        this.startSlide(150, 26);
        // State 70 is left alone so the intro prompt stays in its own state. The options menu uses
        // 11, drawn over the paused playfield; every other menu uses 10.
        if (GameScreen.screenState != 70)
            GameScreen.screenState = (currentMenu == this.optionsMenu) ? 11 : 10;
    }
	
	/**
	 * Draws rows from selectedIndex − visibleItems/2 to selectedIndex + visibleItems/2, 33 px
	 * apart, starting just below the top arrow. Indexes past either end wrap around. With 7 items,
	 * item 0 selected and 3 visible, the rows are the last item, item 0 and item 1. The selected
	 * row uses the highlight box. The intro prompt always shows rows 0 and 1 without wrapping.
	 */
	private void drawMenu(final Graphics g) {
		int top = 141 + this.arrowImages[0].height + 1;
		int startIndex = this.selectedIndex - (this.visibleItems >> 1);
		int endIndex = this.selectedIndex + (this.visibleItems >> 1);
        if (GameScreen.screenState == 70) {
            startIndex = 0;
            endIndex = 1;
        }
        for (int i = startIndex; i <= endIndex; ++i) {
            final String text = (i < 0) ? this.currentMenu[this.currentMenu.length + i] : ((i >= this.currentMenu.length && GameScreen.screenState != 70) ? this.currentMenu[i - this.currentMenu.length] : this.currentMenu[i]);
            if (i == this.selectedIndex) {
                this.drawMenuItems(g, new String[] { text }, top, 0, 1);
            }
            else {
                this.drawTitleBox(g, text, top);
            }
            top += 33;
        }
        if (this.slideState == 2 && this.currentMenu.length > 1 && GameScreen.screenState != 70) {
            // Up and down arrows appear only when there is more than one item to move between;
            // they sit just above the first row and just below the last.
            this.arrowImages[(this.scrollDirection < 0) ? 3 : 2].drawClipped(g, (240 - this.arrowImages[0].width) >> 1, 141 - ((this.scrollDirection < 0) ? 1 : 0));
            this.arrowImages[(this.scrollDirection > 0) ? 1 : 0].drawClipped(g, (240 - this.arrowImages[0].width) >> 1, top - 7 + 1 + ((this.scrollDirection > 0) ? 1 : 0));
        }
		// The back tip is shown only when back has somewhere to go.
		this.drawTips(g, (this.stackDepth > 0 || this.currentMenu == this.optionsMenu) ? 3 : 2);
	}
	
	private void drawMenuScreen(final Graphics g) {
		g.setColor(10667958);
		g.fillRect(0, 0, 240, 320);
		this.drawMenu(g);
	}
	
	/**
	 * Runs handleMenuSelect once the slide has fully closed. On either main menu, 300 ticks with
	 * no key start mode 2 on their own. Up (2) and down (4) wrap around the list. Music toggles
	 * and the level item change in place without closing the menu; any other item closes the
	 * slide.
	 */
	private void updateMenu() {
		this.updateSlide();
		if (this.slideState == 3) {
	this.handleMenuSelect();
		}
		else {
			if (this.currentMenu == this.mainMenuItems || this.currentMenu == this.playMenuItems) {
				if (GameScreen.pressedKeys != 0) {
					this.idleTimer = 300;
				}
				else if (--this.idleTimer <= 0) {
					this.idleTimer = 300;
	this.showLoading();
					this.startLevel(2);
					return;
				}
			}
			if (this.scrollDirection > 0) {
				--this.scrollDirection;
			}
			else if (this.scrollDirection < 0) {
				++this.scrollDirection;
			}
			if (this.slideState != 2) {
				return;
			}
			// consumeKey clears every pending key bit, so at most one menu action happens per
			// tick.
			if (consumeKey(2) && this.currentMenu.length > 1) {
				if (--this.selectedIndex < 0) {
					this.selectedIndex = this.currentMenu.length - 1;
				}
				this.scrollDirection = -2;
			}
			else if (consumeKey(4) && this.currentMenu.length > 1) {
				if (++this.selectedIndex >= this.currentMenu.length) {
					this.selectedIndex = 0;
				}
				this.scrollDirection = 2;
			}
			else if (consumeKey(64) || consumeKey(128)) {
				final String s;
				if ((s = this.currentMenu[this.selectedIndex]) == GameMidlet.strings[21]) {
                    // On the intro prompt the choice sets the music flag and moves to state 20,
                    // the startup image, without closing the slide.
                    if (GameScreen.screenState == 70) {
						MainCanvas.musicEnabled = true;
                        GameScreen.screenState = 20;
                    } else {
                        this.currentMenu[this.selectedIndex] = GameMidlet.strings[22];
                        // Keeps the toggle label the same in both main menus: index 5 in one and
                        // index 4 in the other.
                        this.mainMenuItems[5] = this.playMenuItems[4] = this.currentMenu[this.selectedIndex];
                        MainCanvas.musicEnabled = false;
						MainCanvas.stopMusic();
                    }
                    return;
                }
                if (s == GameMidlet.strings[22]) {
                    if (GameScreen.screenState == 70) {
						MainCanvas.musicEnabled = false;
                        GameScreen.screenState = 20;
                    } else {
                        this.currentMenu[this.selectedIndex] = GameMidlet.strings[21];
                        this.mainMenuItems[5] = this.playMenuItems[4] = this.currentMenu[this.selectedIndex];
						MainCanvas.musicEnabled = true;
                        if (GameScreen.pendingTrack != -1)
							MainCanvas.playMusic(GameScreen.pendingTrack, true);
                    }
	return;
                }
                // Cycles levels up to the unlocked stage. With unlockStage 3 the sequence is 0, 1,
                // 2, 3, 0; the label shows level + 1.
                if (this.currentMenu == this.mainMenuItems && this.selectedIndex == 1) {
                    if (++currentLevel > unlockStage)
                        currentLevel = 0;
                    this.mainMenuItems[this.selectedIndex] = (currentLevel < 15) ? GameMidlet.formatString(25, new String[] { Integer.toString(currentLevel + 1) }) : GameMidlet.strings[7];
                    return;
                }
                this.backSelected = false;
	this.closeSlide();
			}
			else if (consumeKey(256) && (this.stackDepth > 0 || this.currentMenu == this.optionsMenu)) {
				this.backSelected = true;
	this.closeSlide();
			}
		}
	}
	
	/**
	 * Items are compared by reference with GameMidlet.strings entries, so every menu entry must be
	 * the same String object from that array. Back from options resumes play in state 0; otherwise
	 * back pops the stack. A forward choice starts play, opens a submenu, sends a request or opens
	 * a dialog that returns to previousMenu.
	 */
	private void handleMenuSelect() {
        if (this.backSelected) {
            this.backSelected = false;
            if (this.currentMenu == this.optionsMenu) {
				GameScreen.busy = false;
                GameScreen.screenState = 0;
                return;
            }
            --this.stackDepth;
            this.setMenu(this.menuStack[this.stackDepth], this.menuSelectionStack[this.stackDepth]);
            return;
        } else {
            String title = null;
            String text = null;
            String[] previousMenu = null;
            String selected = this.currentMenu[this.selectedIndex];
            if (this.currentMenu == this.mainMenuItems || this.currentMenu == this.playMenuItems) {
                // The first item plays from the chosen level in mode 0, and the second item starts
                // mode 2.
                if (selected == GameMidlet.strings[0]) {
					this.showLoading();
					Playfield.level = currentLevel;
					this.startLevel(0);
                    return;
                }
                if (selected == GameMidlet.strings[1]) {
					this.showLoading();
					this.startLevel(2);
                    return;
                }
                if (selected == GameMidlet.strings[21] || selected == GameMidlet.strings[22]) {
					this.mainMenuItems[5] = this.playMenuItems[4] = MainCanvas.musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22];
                    return;
                }
                if (GameScreen.screenState == 70) {
					MainCanvas.musicEnabled = (selected == GameMidlet.strings[21]);
					this.mainMenuItems[5] = this.playMenuItems[4] = (MainCanvas.musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22]);
                    return;
                }
                // When uploads are configured, the score item opens a submenu on the stack;
                // otherwise it shows the local table straight away.
                if (selected == GameMidlet.strings[3]) {
                    if (this.highscoreUploadEnabled) {
                        this.setMenu(this.highScoreMenu, -1);
                        return;
                    }
                    title = GameMidlet.strings[3];
                    text = formatHighScores(highScoreNames, highScoreValues);
                    previousMenu = this.currentMenu;
                } else if (selected == GameMidlet.strings[2]) {
                    title = GameMidlet.strings[2];
                    text = GameMidlet.formatString(16, MainCanvas.keyNames);
                    previousMenu = this.currentMenu;
                } else {
                    if (selected != GameMidlet.strings[5]) {
                        if (selected == GameMidlet.strings[6]) {
                            // Ends the frame loop; run() then destroys the midlet.
                            this.stopRunning();
                        }
                        return;
                    }
                    title = GameMidlet.strings[5];
                    text = GameMidlet.strings[46];
                    previousMenu = this.currentMenu;
                }
            } else if (this.currentMenu == this.highScoreMenu) {
                // The local-table item formats the stored scores. The view item reuses the cached
                // reply or sends request type 2 with an empty name and score. The submit item
                // sends type 1 with the best score unless uploadAllowed is set, in which case a
                // message is shown instead.
                if (selected == GameMidlet.strings[30]) {
                    title = GameMidlet.strings[3];
                    text = formatHighScores(highScoreNames, highScoreValues);
                    previousMenu = this.highScoreMenu;
                } else if (selected == GameMidlet.strings[31]) {
                    this.dialogOptions = this.highScoreMenu;
                    if (this.highscoreUploaded) {
                        title = GameMidlet.strings[31];
                        text = this.highscoreText;
                        previousMenu = this.highScoreMenu;
                    } else {
						// State 31 shows the waiting text until the upload thread calls
						// showDialog, which moves to state 15 because 31 is not 11.
						GameScreen.screenState = 31;
						this.submitHighScore(2, this.gameCode, this.portalCode, "", "");
						return;
                    }
                } else {
                    if (selected != GameMidlet.strings[32]) {
                        return;
                    }
                    this.dialogOptions = this.highScoreMenu;
                    if (uploadAllowed) {
                        title = GameMidlet.strings[31];
                        text = GameMidlet.strings[34];
                        previousMenu = this.highScoreMenu;
                    } else {
						GameScreen.screenState = 31;
						this.submitHighScore(1, this.gameCode, this.portalCode, highScorePlayer, String.valueOf(bestScore));
						return;
                    }
                }
            } else {
                if (this.currentMenu != this.optionsMenu) {
                    return;
                }
                // In the options menu this item stops music and enters state 40, which leaves play
                // and returns to the menus.
                if (selected == GameMidlet.strings[8]) {
					MainCanvas.stopMusic();
                    GameScreen.screenState = 40;
                    return;
                }
                if (selected != GameMidlet.strings[2]) {
                    return;
                }
                title = GameMidlet.strings[2];
                text = GameMidlet.formatString(16, MainCanvas.keyNames);
                previousMenu = this.optionsMenu;
            }
            this.showDialog(title, text, previousMenu, true);
        }
    }

	/**
	 * In the first intro (state 70) both music choices are offered; afterwards there is one entry
	 * showing the current setting.
	 */
	private void buildIntroMenu() {
        if (GameScreen.screenState == 70) {
			this.introMenu = new String[2];
            this.introMenu[0] = GameMidlet.strings[21];
            this.introMenu[1] = GameMidlet.strings[22];
        } else {
			this.introMenu = new String[1];
            this.introMenu[0] = MainCanvas.musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22];
        }
	}
	
	/**
	 * Rebuilt on each call so the music label matches the current flag. Keys are cleared so the
	 * press that opened the menu is not taken as a choice, and setMenu picks state 11 for this
	 * array.
	 */
	public final void showOptionsMenu() {
        this.optionsMenu = new String[3];
        this.optionsMenu[0] = GameMidlet.strings[8];
        this.optionsMenu[1] = GameMidlet.strings[2];
        this.optionsMenu[2] = MainCanvas.musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22];
        this.setMenu(this.optionsMenu, -2);
        clearKeys();
    }
	
	/**
	 * Building the Playfield happens before state 0 is set, since state 0 hands tick and paint to
	 * it.
	 */
	private void startLevel(final int mode) {
        MainCanvas.stopMusic();
        GameScreen.busy = false;
        this.playfield = new Playfield(this, mode);
        GameScreen.screenState = 0;
	}
    
    /**
     * Bit 1 draws the second tip image at the bottom right and bit 2 the first at the bottom left;
     * 3 draws both.
     */
    private void drawTips(final Graphics g, final int tips) {
        if ((tips & 0x1) != 0x0) {
            this.tipImages[1].drawClipped(g, 240 - this.tipImages[0].width, 320 - this.tipImages[0].height);
        }
        if ((tips & 0x2) != 0x0) {
            this.tipImages[0].drawClipped(g, 0, 320 - this.tipImages[0].height);
        }
    }
	
	/**
	 * Paints the loading text synchronously so it is on screen before the slow Playfield
	 * construction that follows.
	 */
	private void showLoading() {
        GameScreen.screenState = 30;
        this.repaint();
        this.serviceRepaints();
	}

	
	/**
	 * Starts the first logo screen. The circle starts at 1.25 × the image's larger side plus 6, so
	 * after its first 6 px shrink it still covers the image. A 100 × 40 image gives max(125, 50) +
	 * 6 = 131.
	 */
	private void startGluLogo() {
		this.currentImage = new SpriteSheet("glu.png");
		this.timer = 0;
		this.circleSize = Math.max(this.currentImage.width + (this.currentImage.width >> 2), this.currentImage.height + (this.currentImage.height >> 2)) + 6;
		GameScreen.screenState = 21;
	}
	
	/**
	 * Phase 0 shrinks the circle 6 px per tick. When it reaches 0, a paint runs first so the image
	 * is visible before resources and saved data load. Phases 1 to 34 hold. Phase 35 grows the
	 * circle until it covers the image, and phase 36 moves on to the splash.
	 */
	private void updateGluLogo() {
		if (this.timer == 0) {
			this.circleSize -= 6;
			if (this.circleSize <= 0) {
				this.circleSize = 0;
				this.timer = 1;
				clearKeys();
				this.repaint();
				this.serviceRepaints();
	loadResources();
				// initHighScores has already run in state 20, so the score arrays exist for the
				// loaded record to fill.
				loadRecordStore("TJ2");
			}
		}
		else if (this.timer < 35) {
			++this.timer;
		}
		else if (this.timer == 35) {
			this.circleSize += 6;
			if (this.circleSize > Math.max(this.currentImage.width + (this.currentImage.width >> 2), this.currentImage.height + (this.currentImage.height >> 2))) {
				this.timer = 36;
			}
		}
		else if (this.timer == 36) {
	this.startSplashScreen();
		}
	}
	
	/**
	 * The circle is filled in the same colour as the background, so it hides the image except
	 * where it is not drawn.
	 */
	private void drawGluLogo(final Graphics g) {
		final int x = (240 - this.currentImage.width) >> 1;
		final int y = (320 - this.currentImage.height) >> 1;
		final int centreX = x + (this.currentImage.width >> 1);
		final int centreY = y + (this.currentImage.height >> 1);
		g.setColor(262660);
		g.fillRect(0, 0, 240, 320);
		this.currentImage.draw(g, x, y);
		if (this.timer == 0 || this.timer >= 35) {
			g.fillArc(centreX - (this.circleSize >> 1), centreY - (this.circleSize >> 1), this.circleSize, this.circleSize, 0, 360);
		}
	}
	
	/**
	 * Same reveal as the first logo with 8 px steps; the title music (track 0) starts here and
	 * loops.
	 */
	private void startSplashScreen() {
		this.currentImage = new SpriteSheet("splash.png");
		this.timer = 0;
		this.circleSize = Math.max(this.currentImage.width + (this.currentImage.width >> 2), this.currentImage.height + (this.currentImage.height >> 2)) + 8;
		MainCanvas.playMusic(0, true);
		GameScreen.screenState = 22;
	}
	
	/**
	 * Phase 0 reveals the splash and then places the logos off screen. Phase 1 waits for any key.
	 * Phase 2 covers the splash again. Phase 3 opens the full menu if any stage is unlocked, or
	 * the shorter one otherwise. The logos slide in during every phase after 0.
	 */
	private void updateSplashScreen() {
		if (this.timer == 0) {
			this.circleSize -= 8;
			if (this.circleSize <= 0) {
				this.circleSize = 0;
				this.timer = 1;
	this.layoutLogos();
				clearKeys();
			}
		}
		else if (this.timer == 1) {
			if (consumeAnyKey()) {
				this.timer = 2;
			}
		}
		else if (this.timer == 2) {
			this.circleSize += 8;
			if (this.circleSize > Math.max(this.currentImage.width + (this.currentImage.width >> 2), this.currentImage.height + (this.currentImage.height >> 2))) {
				this.timer = 3;
			}
		}
		else if (this.timer == 3) {
	clearKeys();
	this.setMenu((unlockStage > 0) ? this.mainMenuItems : this.playMenuItems, -2);
			// setMenu has already changed the state, so this phase runs only once and the image
			// can be released.
			this.currentImage = null;
		}
		if (this.timer > 0) {
	this.moveLogos();
		}
	}
	
	/**
	 * The circle is white while revealing and the menu background colour while covering. The
	 * prompt blinks on bit 1 of frameCounter: two frames on, two off.
	 */
	private void drawSplashScreen(final Graphics g) {
		final int x = (240 - this.currentImage.width) >> 1;
		final int y = (320 - this.currentImage.height) >> 1;
		final int centreX = x + (this.currentImage.width >> 1);
		final int centreY = y + (this.currentImage.height >> 1);
		this.currentImage.draw(g, x, y);
		if (this.timer == 0 || this.timer >= 2) {
			g.setColor(this.timer == 0 ? 16777215 : 10667958);
			g.fillArc(centreX - (this.circleSize >> 1), centreY - (this.circleSize >> 1), this.circleSize, this.circleSize, 0, 360);
		}
		else if ((frameCounter & 0x2) != 0x0) {
			drawShadowText(g, GameMidlet.strings[43], 120, 279, Graphics.HCENTER | Graphics.TOP);
		}
		if (this.timer > 0) {
	this.drawLogos(g);
		}
	}
	
	/**
	 * State 9999 has no case in tick or paint, so the canvas does nothing while the form is up.
	 * Names are limited to 15 characters.
	 */
	private void showNameInput(final String title, final String text) {
        GameScreen.screenState = 9999;
        GameScreen.pendingTrack = -1;
        final Form form = new Form(title);
        this.nameField = new TextField(null, text, 15, TextField.ANY);
        form.append(this.nameField);
        form.addCommand(this.nameCommand = new Command(GameMidlet.strings[44], Command.OK, 1));
        form.addCommand(this.backspaceCommand);
        form.setCommandListener(this);
        GameScreen.display.setCurrent(form);
	}
	
	/**
	 * The confirm commands store the trimmed name and return to the canvas in state 50, which
	 * processes it on the next tick. A pause request raised while the form was up is dropped.
	 * Backspace removes one character and does nothing on an empty field.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.nameCommand || command == this.confirmCommand) {
            playerName = this.nameField.getString().trim();
            this.nameField = null;
            this.nameCommand = null;
            GameScreen.screenState = 50;
            GameScreen.display.setCurrent(this);
            GameScreen.requestPause = false;
        } else if (command == this.backspaceCommand) {
            final String string = this.nameField.getString();
            if (string.length() > 0) {
                this.nameField.setString(string.substring(0, string.length() - 1));
            }
        }
	}
	
	/**
	 * A black copy one pixel down and right sits behind white text.
	 */
	private static void drawShadowText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        g.setFont(smallFont);
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * A score has to beat the tenth entry strictly; a tie with it does not qualify.
	 */
	private static boolean qualifiesForHighScore(final int score) {
		if (score > GameScreen.highScoreValues[9]) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shifts the entries below the slot down one place and drops the tenth. With the default 1000
	 * to 100 table, 550 lands at index 5: the old 500 moves to index 6 and the old 100 is dropped.
	 */
	private void insertHighScore(final int score, final String name) {
		final int rank = findHighScoreSlot(score);
		for (int i = 9; i > rank; --i) {
			GameScreen.highScoreValues[i] = GameScreen.highScoreValues[i - 1];
			GameScreen.highScoreNames[i] = GameScreen.highScoreNames[i - 1];
		}
		GameScreen.highScoreValues[rank] = score;
		GameScreen.highScoreNames[rank] = name;
	}
	
	/**
	 * Returns the first index whose entry the score beats while not beating the entry above it, so
	 * a tie ranks below the existing score. It also returns 0 for a new top score and when no slot
	 * matches.
	 */
	private static int findHighScoreSlot(final int score) {
		for (int i = 9; i > 0; --i) {
			if (score > GameScreen.highScoreValues[i] && score <= GameScreen.highScoreValues[i - 1]) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Names are cut to 15 characters. The final trim removes the trailing newline left after the
	 * tenth line.
	 */
	private static String formatHighScores(final String[] names, final int[] scores) {
		String text = "";
		String name = null;
		for (int i = 0; i < scores.length; ++i) {
			name = names[i];
			if (name.length() > 15) {
				name = name.substring(0, 15);
			}
			text = text + (i + 1) + ". " + name + " - " + scores[i] + "\n";
		}
		return text.trim();
	}
	
	/**
	 * Default scores run from 1000 down to 100 in steps of 100, with three default names in
	 * rotation. Uploading is enabled only when the property reads exactly "1" after trimming, and
	 * only then are the URL, both codes and the score submenu set up.
	 */
	private void initHighScores() {
        GameScreen.highScoreValues = new int[10];
        GameScreen.highScoreNames = new String[10];
        for (int i = 0; i < 10; ++i) {
            GameScreen.highScoreValues[i] = (10 - i) * 100;
            GameScreen.highScoreNames[i] = GameMidlet.strings[37 + i % 3];
        }
        String value = GameScreen.midlet.getAppProperty("ms-highscoreUpload");
        if (value != null) {
            this.highscoreUploadEnabled = value.trim().equals("1");
        }
        if (this.highscoreUploadEnabled) {
            value = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (value != null) {
                this.highscoreUrl = new String(value.trim());
            }
            value = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (value != null) {
                this.gameCode = new String(value.trim());
            }
            value = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (value != null) {
                this.portalCode = new String(value.trim());
            }
            this.highScoreMenu = new String[] { GameMidlet.strings[30], GameMidlet.strings[31], GameMidlet.strings[32] };
        }
	}
	
	/**
	 * Writes the request type, then the two codes as modified UTF, which is the part left as
	 * written, then name and score as key/value string pairs. The new thread sees running already
	 * true, so run() performs the upload on it. If building the request throws, an error dialog is
	 * shown and, for a submit, uploadAllowed is cleared.
	 */
	private void submitHighScore(final int requestType, final String gameCode, final String portalCode, final String name, final String scoreText) {
		try {
			this.uploadBuffer = new ByteArrayOutputStream();
			this.uploadStream = new DataOutputStream(this.uploadBuffer);
			this.uploadStream.writeInt(requestType);
			this.uploadStream.writeUTF(portalCode);
			this.uploadStream.writeUTF(gameCode);
			this.uploadHeaderLength = this.uploadBuffer.size();
			this.uploadStream.writeUTF("playerName");
			this.uploadStream.writeUTF(name);
			this.uploadStream.writeUTF("score");
			this.uploadStream.writeUTF(scoreText);
			new Thread(this).start();
		}
		catch (Exception ex) {
			this.showDialog(GameMidlet.strings[31], GameMidlet.strings[35], this.highScoreMenu, true);
			if (requestType == 1) {
				GameScreen.uploadAllowed = false;
			}
		}
	}
	
	/**
	 * XORs each byte after the header with key byte (absolute index mod key length), then POSTs
	 * the body. A 200 reply is read whole and parsed as: a long (skipped), a status int where 1
	 * means success, the player's rank (−1 for none), a string (skipped), an entry count capped at
	 * 10, then pairs of strings. Every other outcome, including exceptions, shows the error text;
	 * the stream and connection are closed either way.
	 */
	private void uploadHighScore() {
		HttpConnection httpConnection = null;
		DataInputStream in = null;
		try {
			final byte[] byteArray = this.uploadBuffer.toByteArray();
			// Everything after the header is XOR-obfuscated with a shared key
			if ("XOR_KEY_PLACEHOLDER".length() > 0) {
				final byte[] bytes = "XOR_KEY_PLACEHOLDER".getBytes();
				for (int i = this.uploadHeaderLength; i < byteArray.length; ++i) {
					byteArray[i] ^= bytes[i % bytes.length];
				}
			}
			this.uploadBuffer.close();
			this.uploadStream.close();
			httpConnection = (HttpConnection)Connector.open(this.highscoreUrl);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(byteArray.length));
			httpConnection.setRequestProperty("Connection", "close");
			final OutputStream openOutputStream = httpConnection.openOutputStream();
			openOutputStream.write(byteArray);
			openOutputStream.flush();
			openOutputStream.close();
			in = httpConnection.openDataInputStream();
			if (httpConnection.getResponseCode() == 200) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int read = 0;
				while ((read = in.read()) != -1) {
					byteArrayOutputStream.write(read);
				}
				final byte[] byteArray2 = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.close();
				in.close();
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray2));
				dataInputStream.readLong();
				if ((read = dataInputStream.readInt()) == 1) {
					final int rank = dataInputStream.readInt();
					dataInputStream.readUTF();
					if ((read = dataInputStream.readInt()) > 10) {
						read = 10;
					}
					// The rank line comes first only when the server returns a rank.
					this.highscoreText = ((rank != -1) ? (GameMidlet.strings[40] + rank + "\n\n") : "");
					for (int j = 0; j < read; ++j) {
						this.highscoreText = this.highscoreText + (j + 1) + ". " + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + "\n";
					}
					this.highscoreUploaded = true;
					// the request's first int: 1 submitted the best score, which is now on the server
					if (byteArray[3] == 1) {
						GameScreen.uploadAllowed = true;
					}
					this.showDialog(GameMidlet.strings[31], this.highscoreText, this.highScoreMenu, true);
					return;
				}
			}
			this.showDialog(GameMidlet.strings[31], GameMidlet.strings[35], this.highScoreMenu, true);
		}
		catch (Exception ex2) {
			this.showDialog(GameMidlet.strings[31], GameMidlet.strings[35], this.highScoreMenu, true);
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (httpConnection != null) {
					httpConnection.close();
				}
			}
			catch (Exception ex3) {}
		}
	}
	
	/**
	 * The pack starts with a short header size, a short entry count, then for each entry a UTF
	 * name, an int offset from the end of the header, and a short size. Offsets are stored as
	 * absolute by adding the header size. The stream is then taken to be positioned at that header
	 * size, so the size has to equal the table's byte length. Reopening the current path does
	 * nothing.
	 */
	public static void openResource(final String resourcePath) {
		try {
			if (GameScreen.resourcePath.equals(resourcePath)) {
				return;
			}
			closeResource(true);
			GameScreen.resourcePath = resourcePath;
	GameScreen.resourceStream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream(GameScreen.resourcePath));
			final int skip = GameScreen.resourceStream.readShort();
			GameScreen.resourceNames = new String[GameScreen.resourceStream.readShort()];
			GameScreen.resourceOffsets = new int[GameScreen.resourceNames.length];
			GameScreen.resourceSizes = new short[GameScreen.resourceNames.length];
			for (int i = 0; i < GameScreen.resourceNames.length; ++i) {
				GameScreen.resourceNames[i] = GameScreen.resourceStream.readUTF();
				GameScreen.resourceOffsets[i] = GameScreen.resourceStream.readInt() + skip;
				GameScreen.resourceSizes[i] = GameScreen.resourceStream.readShort();
			}
			GameScreen.resourcePos = skip;
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Finds the entry by a linear name search. The stream only moves forward: a later entry is
	 * reached by skipping the gap, and an earlier one by reopening and skipping from the start.
	 * From position 500, offset 800 skips 300 bytes, while offset 200 reopens and skips 200. Sizes
	 * are shorts, so one entry holds at most 32767 bytes. Returns null for an unknown name or a
	 * read error.
	 */
	public static byte[] readResource(final String s) {
		try {
			for (int i = 0; i < GameScreen.resourceNames.length; ++i) {
				if (s.equals(GameScreen.resourceNames[i])) {
					if (GameScreen.resourceStream == null || GameScreen.resourcePos > GameScreen.resourceOffsets[i]) {
						closeResource(false);
	GameScreen.resourceStream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream(GameScreen.resourcePath));
	GameScreen.resourceStream.skipBytes(GameScreen.resourceOffsets[i]);
					}
					else if (GameScreen.resourcePos <= GameScreen.resourceOffsets[i]) {
	GameScreen.resourceStream.skip(GameScreen.resourceOffsets[i] - GameScreen.resourcePos);
					}
					final byte[] array = new byte[GameScreen.resourceSizes[i]];
	GameScreen.resourceStream.readFully(array);
					GameScreen.resourcePos = GameScreen.resourceOffsets[i] + GameScreen.resourceSizes[i];
					return array;
				}
			}
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * true also forgets the path and table, as when switching files; false keeps them so
	 * readResource can reopen the same file.
	 */
	private static void closeResource(final boolean b) {
		if (GameScreen.resourceStream != null) {
			if (b) {
GameScreen.resourcePath = "";
GameScreen.resourceNames = null;
GameScreen.resourceOffsets = null;
GameScreen.resourceSizes = null;
			}
			try {
GameScreen.resourceStream.close();
	GameScreen.resourceStream = null;
			}
			catch (Exception ex) {}
			System.gc();
		}
	}
	
	/**
	 * Reads record 1 in exactly the order saveRecordStore writes it, scores from index 9 down to
	 * 0. The score arrays must already exist. Returns true only when a record was present and
	 * fully read.
	 */
	private static boolean loadRecordStore(final String recordStoreName) {
		boolean b = false;
		try {
			final RecordStore open = RecordStore.openRecordStore(recordStoreName, true);
			if (open.getNumRecords() > 0) {
				final byte[] record = open.getRecord(1);
				final ByteArrayInputStream in = new ByteArrayInputStream(record);
				final DataInputStream dataInputStream = new DataInputStream(in);
                // Stored music flag is read but not restored
                dataInputStream.readBoolean();
                MainCanvas.sfxEnabled = dataInputStream.readBoolean();
                GameScreen.unlockStage = dataInputStream.readInt();
                uploadAllowed = dataInputStream.readBoolean();
                GameScreen.bestScore = dataInputStream.readInt();
                GameScreen.highScorePlayer = dataInputStream.readUTF();
                playerName = dataInputStream.readUTF();
				int i = 10;
				while (i-- != 0) {
                    GameScreen.highScoreNames[i] = dataInputStream.readUTF();
                    GameScreen.highScoreValues[i] = dataInputStream.readInt();
				}
				dataInputStream.close();
				in.close();
				b = true;
			}
			open.closeRecordStore();
			return b;
		}
		catch (Exception ex) {
            System.out.println("RMS probs : " + ex);
			return false;
		}
	}
	
	/**
	 * Always writes record 1: adds it to an empty store and replaces it otherwise. The field order
	 * must stay in step with loadRecordStore.
	 */
	public static boolean saveRecordStore(final String recordStoreName) {
		try {
			final RecordStore open = RecordStore.openRecordStore(recordStoreName, true);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeBoolean(MainCanvas.musicEnabled);
			dataOutputStream.writeBoolean(MainCanvas.sfxEnabled);
			dataOutputStream.writeInt(GameScreen.unlockStage);
			dataOutputStream.writeBoolean(GameScreen.uploadAllowed);
			dataOutputStream.writeInt(GameScreen.bestScore);
			dataOutputStream.writeUTF(GameScreen.highScorePlayer);
			dataOutputStream.writeUTF(GameScreen.playerName);
			int i = 10;
			while (i-- != 0) {
				dataOutputStream.writeUTF(GameScreen.highScoreNames[i]);
				dataOutputStream.writeInt(GameScreen.highScoreValues[i]);
			}
			final byte[] byteArray = out.toByteArray();
			dataOutputStream.close();
			out.close();
			if (open.getNumRecords() <= 0) {
				open.addRecord(byteArray, 0, byteArray.length);
			}
			else {
				open.setRecord(1, byteArray, 0, byteArray.length);
			}
			open.closeRecordStore();
			return true;
		}
		catch (Exception ex) {
            System.out.println("RMS probs : " + ex);
			return false;
		}
	}
	
	/**
	 * Splits text into lines no wider than n pixels in the given font, also breaking at every
	 * newline. Each line grows one break candidate at a time; when a candidate is too wide the
	 * line falls back to the previous one. If even the first candidate is too wide, it is cut to
	 * the longest prefix that fits. For "hello world" where only "hello" fits, the second
	 * candidate fails and the line stays "hello".
	 */
	public static String[] wrapText(final String s, final int n, final Font font) {
	final Vector vector = new Vector();
		final int length = s.length();
		int n2 = 0;
	String s2 = null;
		while (true) {
			final int beginIndex = n2;
			final int indexOf = s.indexOf('\n', n2);
			while (true) {
				final int n3 = n2;
	final String s3 = s2;
	n2 = findLineBreak(s, n2);
				if (indexOf > -1 && indexOf < n2) {
					n2 = indexOf;
				}
	s2 = s.substring(beginIndex, n2).trim();
				if (font.stringWidth(s2) > n) {
					if (n3 == beginIndex) {
						for (int i = s2.length() - 1; i > 0; --i) {
	final String substring = s2.substring(0, i);
							if (font.stringWidth(substring) <= n) {
								n2 = n3 + i;
	s2 = substring;
								break;
							}
						}
						break;
					}
					n2 = n3;
	s2 = s3;
					break;
				}
				// A newline ends the line and is skipped, so the next line starts after it.
				if (n2 == indexOf) {
					++n2;
					break;
				}
				if (n2 >= length) {
					break;
				}
			}
	vector.addElement(s2);
			if (n2 >= length) {
				break;
			}
		}
		final String[] array = new String[vector.size()];
	vector.copyInto(array);
		return array;
	}
	
	/**
	 * Returns the index just after the next space, or the end of the text, unless a character in
	 * the wide ranges comes first; the break then falls before that character. A wide character at
	 * the start forms a break unit on its own.
	 */
	private static int findLineBreak(final String s, int n) {
		if (isWideChar(s.charAt(n))) {
			return n + 1;
		}
		int i = 0;
		int indexOf;
		while ((indexOf = s.indexOf(' ', n)) == 0) {
			++n;
		}
		i = indexOf;
		if (i == -1) {
			i = s.length();
		}
		else {
			++i;
		}
		for (int j = n + 1; j < i; ++j) {
			if (isWideChar(s.charAt(j))) {
				return j;
			}
		}
		return i;
	}
	
	/**
	 * Characters in these code-point ranges count as break points on both sides, so text in them
	 * can wrap without any spaces.
	 */
	private static boolean isWideChar(final int c) {
		return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
	}
	
	/**
	 * A match clears every pending key bit, not just the matched one, so two keys pressed in one
	 * tick yield only one action.
	 */
	public static boolean consumeKey(final int key) {
		if ((GameScreen.pressedKeys & key) != 0x0) {
			GameScreen.pressedKeys = 0;
			return true;
		}
		return false;
	}
	
	public static boolean consumeAnyKey() {
		if (GameScreen.pressedKeys != 0) {
			GameScreen.pressedKeys = 0;
			return true;
		}
		return false;
	}
	
	public static void clearKeys() {
		GameScreen.pressedKeys = 0;
		GameScreen.heldKeys = 0;
	}
	
	/**
	 * keyToAction maps the device key code to an action bit that is added to both masks.
	 */
	public final void keyPressed(final int keyCode) {
		final int action = this.keyToAction(keyCode);
		GameScreen.heldKeys |= action;
		GameScreen.pressedKeys |= action;
	}
	
	public final void keyReleased(final int keyCode) {
		GameScreen.heldKeys &= ~this.keyToAction(keyCode);
	}
	
	/**
	 * Advances the current screen by one frame, then counts the frame.
	 */
	private void tick() {
		if (waitingForInit) {
	waitingForInit = !resumeMusic();
		}
		switch (GameScreen.screenState) {
            case 10: {
                if (this.scrollY > 0) {
                    --this.scrollY;
                }
                this.updateMenu();
                this.moveLogos();
                break;
            }
            case 15: {
                if (this.scrollY > 0) {
                    --this.scrollY;
                }
	this.updateDialog();
	this.moveLogos();
                break;
            }
            case 21: {
                updateGluLogo();
                break;
            }
            case 20: {
                // The first tick loads and shows the startup image. The second stores the time,
                // sets up scores and loads music. After 2500 ms the first logo screen starts.
                if (this.currentImage == null) {
                    openResource("/res_0.bin");
                    this.currentImage = new SpriteSheet("cn.png");
                    this.timer = -1;
                    break;
                }
                if (this.timer == -1) {
                    this.timer = (int)System.currentTimeMillis();
	this.initHighScores();
					MainCanvas.loadMusic();
					this.mainMenuItems[5] = this.playMenuItems[4] = (MainCanvas.musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22]);
                    break;
                }
                if ((int)System.currentTimeMillis() - this.timer > 2500) {
	this.startGluLogo();
                    break;
                }
                break;
            }
            case 22: {
                this.updateSplashScreen();
                break;
            }
            case 40: {
                // Drops the playfield before building menus. Modes 2 and 3 go straight back to the
                // menu, and other modes ask for a name only when the score makes the table.
                this.playfield = null;
                System.gc();
	this.layoutLogos();
                if (Playfield.mode == 2 || Playfield.mode == 3) {
	this.setMenu((unlockStage > 0) ? this.mainMenuItems : this.playMenuItems, -2);
					MainCanvas.playMusic(0, true);
                }
                else if (qualifiesForHighScore(Playfield.score)) {
	this.showNameInput(GameMidlet.strings[33], playerName);
                }
                else {
	this.setMenu((unlockStage > 0) ? this.mainMenuItems : this.playMenuItems, -2);
					MainCanvas.playMusic(0, true);
                }
                break;
            }
            case 60: {
	this.updateEgg();
                break;
            }
            case 30:
            case 31: {
                break;
            }
            case 32: {
                // Any key resumes the saved state and, if one is set, its music track.
                if (consumeAnyKey()) {
                    GameScreen.screenState = GameScreen.savedScreenState;
                    if (GameScreen.pendingTrack != -1)
						MainCanvas.playMusic(GameScreen.pendingTrack, true);
                    break;
                }
                break;
            }
            case 16: {
                this.updateDialog();
                break;
            }
            case 11: {
	this.updateMenu();
                break;
            }
            case 70: {
	this.updateMenu();
                break;
            }
            case 0: {
                this.playfield.update();
                break;
            }
            // The names "unlock" and "egg", in any case, unlock all levels or open the hidden
            // screen instead of storing a score. Otherwise the score goes into the table, and a
            // score equal to or above the best replaces it and clears uploadAllowed so it can be
            // sent. The table dialog returns to a fresh main menu and everything is saved.
            case 50: {
                this.scrollY = 320;
				this.selectedIndex = 0;
				this.stackDepth = 0;
                if (playerName.toLowerCase().equals("unlock")) {
                    unlockStage = 15;
                }
                else {
                    if (playerName.toLowerCase().equals("egg")) {
	this.startEgg();
                        return;
                    }
	this.insertHighScore(Playfield.score, playerName);
                    if (Playfield.score >= GameScreen.bestScore) {
                        GameScreen.uploadAllowed = false;
                        GameScreen.bestScore = Playfield.score;
                        GameScreen.highScorePlayer = new String(playerName);
                    }
                }
				this.showDialog(GameMidlet.strings[3], formatHighScores(GameScreen.highScoreNames, GameScreen.highScoreValues), (unlockStage > 0) ? this.mainMenuItems : this.playMenuItems, false);
	saveRecordStore("TJ2");
				MainCanvas.playMusic(0, true);
                break;
            }
            default: {
                break;
            }
		}
		++frameCounter;
	}
	
	/**
	 * Any exception while drawing is swallowed, so a bad frame is skipped and the loop goes on.
	 * The clip is reset after playfield.render so the overlays drawn after it can cover the whole
	 * screen.
	 */
	public final void paint(final Graphics graphics) {
		try {
		switch (GameScreen.screenState) {
            case 22: {
                this.drawSplashScreen(graphics);
                break;
            }
            case 15: {
                Playfield.drawBackground(graphics, this.scrollY);
	this.drawDialog(graphics);
                break;
            }
            case 21: {
                this.drawGluLogo(graphics);
                break;
            }
            case 20: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                if (this.currentImage != null)
                    this.currentImage.drawClipped(graphics, (240 - this.currentImage.width) >> 1, (320 - this.currentImage.height) >> 1);
                break;
            }
            case 10: {
                Playfield.drawBackground(graphics, this.scrollY);
	this.drawMenu(graphics);
				graphics.setClip(0, 0, 240, 320);
	this.drawLogos(graphics);
                break;
            }
            case 30:
            case 31:
            case 40:
            case 50: {
                graphics.setColor(10667958);
                graphics.fillRect(0, 0, 240, 320);
                // The four transition states share one message screen, with a different text while
                // an upload is waiting.
                drawShadowText(graphics, (GameScreen.screenState == 31) ? GameMidlet.strings[42] : GameMidlet.strings[41], 120, 152, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 11: {
                this.playfield.render(graphics);
				graphics.setClip(0, 0, 240, 320);
	this.drawMenu(graphics);
                break;
            }
            case 0: {
                this.playfield.render(graphics);
                if (Playfield.state != 30) {
                    // (frameCounter >> 3) & 1 lifts the arrow by one pixel for 8 frames in every
                    // 16.
                    this.arrowImages[1].drawClipped(graphics, 240 - this.arrowImages[0].width, 320 - this.arrowImages[0].height - (frameCounter >> 3 & 0x1));
                }
                break;
            }
            case 16: {
                this.playfield.render(graphics);
				graphics.setClip(0, 0, 240, 320);
	this.drawDialog(graphics);
                break;
            }
            case 60: {
	this.drawEgg(graphics);
                break;
            }
            case 32: {
                graphics.setColor(10667958);
                graphics.fillRect(0, 0, 240, 320);
                drawShadowText(graphics, GameMidlet.strings[43], 120, 152, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 70: {
	this.drawMenuScreen(graphics);
            }
		}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Each pass handles any pause request, then ticks and paints unless suspended, then sleeps the
	 * rest of 60 ms; a 25 ms frame sleeps 35. Exceptions are caught per pass so the loop keeps
	 * going. When running turns false, music stops and the midlet is destroyed.
	 */
	public final void run() {
		if (this.running) {
	this.uploadHighScore();
		}
		else {
			this.running = true;
			while (this.running) {
				final long currentTimeMillis = System.currentTimeMillis();
				try {
					if (GameScreen.requestPause) {
						GameScreen.requestPause = false;
						MainCanvas.stopMusic();
						clearKeys();
                        GameScreen.savedScreenState = GameScreen.screenState;
                        GameScreen.screenState = 32;
					}
					if (!GameScreen.suspended) {
	this.tick();
	this.repaint();
	this.serviceRepaints();
					}
					final long elapsed;
					if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 60L) {
						Thread.sleep(60L - elapsed);
					}
				}
				catch (Exception ex) {
				}
			}
			MainCanvas.stopMusic();
			GameScreen.midlet.destroyApp(true);
			GameScreen.midlet.notifyDestroyed();
		}
	}
	
	private void stopRunning() {
		this.running = false;
	}
	
	/**
	 * The star arrays start at zero, so the trail begins at the top-left corner and eases toward
	 * the cursor at screen centre.
	 */
	private void startEgg() {
		this.starX = new int[30];
		this.starY = new int[30];
		this.trailX = (this.trailY = 0);
		this.cursorX = 120;
		this.cursorY = 160;
		this.cursorVelX = (this.cursorVelY = 0);
		clearKeys();
		GameScreen.screenState = 60;
	}
	
	/**
	 * Star n is drawn with diameter n, so the newest points are the largest and the trail tapers
	 * toward its oldest end.
	 */
	private void drawEgg(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int n = 30;
		while (n-- != 0) {
			g.setColor(16776960 + (n << 3));
			g.fillArc(this.starX[n] >> 8, this.starY[n] >> 8, n, n, 0, 360);
		}
		g.setColor(16711680);
		g.fillRect(this.cursorX - 6, this.cursorY - 1, 12, 2);
		g.fillRect(this.cursorX - 1, this.cursorY - 6, 2, 12);
	}
	
	/**
	 * Keys 128 or 256 leave for the menu. Held directions add 2 px per tick of speed, up to 10.
	 * Releasing halves the speed, and −1 is zeroed first because −1 >> 1 stays −1. The cursor is
	 * clamped to the screen. The trail head moves one eighth of the way toward a point 15 px
	 * up-left of the cursor each tick, in 8.8 fixed point, and older points shift down one slot.
	 */
	private void updateEgg() {
		if (consumeKey(128) || consumeKey(256)) {
	this.setMenu((unlockStage > 0) ? this.mainMenuItems : this.playMenuItems, -2);
			return;
		}
		if ((GameScreen.heldKeys & 0x2) != 0x0) {
			this.cursorVelY -= 2;
			if (this.cursorVelY < -10) {
				this.cursorVelY = -10;
			}
		}
		else if ((GameScreen.heldKeys & 0x4) != 0x0) {
			this.cursorVelY += 2;
			if (this.cursorVelY > 10) {
				this.cursorVelY = 10;
			}
		}
		else {
			if (this.cursorVelY == -1) {
				this.cursorVelY = 0;
			}
			this.cursorVelY >>= 1;
		}
		if ((GameScreen.heldKeys & 0x8) != 0x0) {
			this.cursorVelX -= 2;
			if (this.cursorVelX < -10) {
				this.cursorVelX = -10;
			}
		}
		else if ((GameScreen.heldKeys & 0x10) != 0x0) {
			this.cursorVelX += 2;
			if (this.cursorVelX > 10) {
				this.cursorVelX = 10;
			}
		}
		else {
			if (this.cursorVelX == -1) {
				this.cursorVelX = 0;
			}
			this.cursorVelX >>= 1;
		}
		this.cursorX += this.cursorVelX;
		this.cursorY += this.cursorVelY;
		if (this.cursorX < 0) {
			this.cursorX = 0;
			this.cursorVelX = 0;
		}
		else if (this.cursorX > 240) {
			this.cursorX = 240;
			this.cursorVelX = 0;
		}
		if (this.cursorY < 0) {
			this.cursorY = 0;
			this.cursorVelY = 0;
		}
		else if (this.cursorY > 320) {
			this.cursorY = 320;
			this.cursorVelY = 0;
		}
		System.arraycopy(this.starX, 1, this.starX, 0, 29);
		System.arraycopy(this.starY, 1, this.starY, 0, 29);
		this.trailX += (this.cursorX - 15 << 8) - this.trailX >> 3;
		this.trailY += (this.cursorY - 15 << 8) - this.trailY >> 3;
		this.starX[29] = this.trailX;
		this.starY[29] = this.trailY;
	}
	
	/**
	 * nextInt % n keeps nextInt's sign, so abs gives 0 to n − 1; n must not be 0.
	 */
	public static int randomInt(final int n) {
		return Math.abs(GameScreen.random.nextInt() % n);
	}

}
