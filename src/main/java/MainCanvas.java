/*
 * Drives the whole game from one canvas: a thread in run measures each frame's time, calls
 * updateFrame to advance the active screen (1 splash, 2 menu, 3 gameplay, 4 ending), then repaints
 * synchronously, and paint switches on the same screenId. Nearly all state is held in static
 * fields that update and draw code share: key flags set by keyPressed and cleared once consumed,
 * the centred viewport, menu cursors and the player's progress. A screen change takes two frames:
 * an update method returns a non-zero screen id, updateFrame calls leaveScreen for the old screen
 * and resets screenPhase, and the next frame calls enterScreen to load resources before updates
 * resume. It also plays MIDI music, copies progress between GameData save bytes and the loaded
 * level, and draws the HUD, shop, dialog and menu overlays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable for the frame loop and PlayerListener so looping music can restart at end of
 * media; the constructor stores itself in instance so the many static methods can repaint it.
 */
public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener
{
	/**
	 * Application object, used to read the version property, to get the Display for vibration and
	 * to end the app once the loop stops.
	 */
	public static OpalQuest midlet;
	public static MainCanvas instance;
	/**
	 * The loop in run keeps going while this is non-null; stopGameThread sets it to null, and run
	 * then calls destroyApp.
	 */
	public static Thread gameThread = null;
	/**
	 * Cleared once Core.png has been loaded in loadCoreImage.
	 */
	static boolean showLogo = true;
	// Integrity values: each method only runs when its value matches the matching SplashCanvas.keyWords entry.
	public static int guardA = 9505;
	/**
	 * Direction flags, set from number keys 2, 4, 6 and 8 or from the matching game actions; each
	 * key press or release clears all flags first.
	 */
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	/**
	 * The two fire flags are always set together (soft key -7, key 5 or FIRE); handlers that act
	 * on a press clear both, so one press acts once.
	 */
	public static boolean fireHeld;
	public static boolean fireTapped;
	/**
	 * Set by soft key -6; closes or steps back through menus and dialogs.
	 */
	public static boolean backPressed;
	/**
	 * Set by the raw key codes 1 and 6; menu code treats them like up and down.
	 */
	public static boolean altUpPressed;
	public static boolean altDownPressed;
	/**
	 * Pound toggles the in-game pause dialog.
	 */
	public static boolean poundPressed;
	public static boolean key0Pressed;
	public static boolean key3Pressed;
	public static int guardB = 64147;
	/**
	 * Timestamp in milliseconds of the start of the current frame.
	 */
	public static long lastFrameTime;
	/**
	 * Sum of frameDelta since the last reset to 0 (enterScreen, or a menu change in updateMenu);
	 * blink and bob animations read its low bits.
	 */
	public static long gameTime;
	// Duration of the last frame in 1/1024 seconds, clamped to 32..127.
	public static int frameDelta;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Viewport rectangle centred in the screen and at most 176x208; drawing is clipped to it, and
	 * dialogs centre on viewCenterX and viewCenterY.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewCenterX;
	public static int viewCenterY;
	public static int guardC = 48388;
	/**
	 * In gameplay, the restart menu toggled by back; startMenu sets it and startGameplay clears
	 * it.
	 */
	public static boolean subMenuOpen;
	/**
	 * In gameplay, the pause dialog toggled by pound; while it is open the level does not update.
	 */
	public static boolean menuOpen;
	/**
	 * Set by hideNotify; updateFrame then skips frames until fire is pressed.
	 */
	public static boolean paused;
	/**
	 * 1 paints the loading screen, 2 paints a black frame, 0 paints the current screen normally.
	 */
	public static byte drawMode;
	/**
	 * Makes the next paint clear the whole screen, not just the viewport, to black.
	 */
	public static boolean needsRepaint = false;
	public static int guardD = 36602;
	public static String versionText;
	public static boolean drawLeftKey;
	public static boolean drawMiddleKey;
	public static boolean drawRightKey;
	/**
	 * Swaps the side of the screen on which each soft-key image and each dialog footer label is
	 * drawn.
	 */
	public static boolean softKeysSwapped;
	/**
	 * When false, the volume row of the settings menu is greyed and cannot be changed.
	 */
	public static boolean musicEnabled;
	/**
	 * Same role as musicEnabled, for the vibration row.
	 */
	public static boolean vibrationOptionEnabled;
	public static boolean vibrationOn;
	/**
	 * Read by playerUpdate to decide whether to restart or release the player at end of media.
	 */
	public static boolean loopMusic;
	public static Image softKeysImage;
	public static Image splashImage;
	public static Player player;
	/**
	 * endGameplay saves progress when this is true, and otherwise takes one consumable from the
	 * saved inventory.
	 */
	public static boolean mapChanged;
	public static boolean areaCleared;
	public static boolean chapterFinished;
	public static GameLevel currentMap;
	/**
	 * Single ScrollText shared by every dialog, confirm box and the ending scroller; callers reset
	 * scrollLine when a dialog closes so the next one starts at its top.
	 */
	public static ScrollText textBox;
	/**
	 * Progress indices; restoreState fills them from the save and saveState writes them back.
	 */
	public static int levelIndex;
	public static int subLevelIndex;
	public static int previousSubLevelIndex;
	public static int questStep;
	public static byte questStepTaken;
	/**
	 * Index into volumeLabels; 0 means no music, and playMusic sets the level to musicVolume * 25.
	 */
	public static byte musicVolume;
	/**
	 * screenId is the active screen, nextScreenId what this frame's update returned, and
	 * screenPhase 0 means enterScreen is still due.
	 */
	public static byte screenId;
	public static byte nextScreenId;
	public static byte screenPhase;
	/**
	 * In the main menu: 0 list, 1 chapter select, 2 settings, 3 help, 4 about or ending, 5 quit, 6
	 * language, 7 reset. In the backpack it is the item category 0..4.
	 */
	public static byte menuState;
	public static byte menuCursor;
	/**
	 * Cursor restored when backing out of a sub-page; updateMenu also uses it as scratch for the
	 * new volume or vibration value.
	 */
	public static byte menuCursorSaved;
	/**
	 * Backpack stage: 0 action choice, 1 item list, 2 confirm box.
	 */
	public static byte dialogStep;
	/**
	 * Backpack action: applySelection charges the full price for 0, refunds half for 1, and only
	 * equips or uses for 2.
	 */
	public static byte dialogMode;
	/**
	 * Number of valid entries in selectionIndices, as filled by fillSelectionList.
	 */
	public static byte selectionCount;
	public static int guardE = 4641;
	/**
	 * Ending scroller page; page 0 shows winText and every later page shows creditsText, capped at
	 * 2.
	 */
	public static byte endingTextPage;
	/**
	 * Scroll positions in pixels with 8 fractional bits; scrollSpeed is shared by the ending text
	 * and the item-name marquee.
	 */
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int scrollSpeed;
	public static int guardF = 64147;
	/**
	 * Set when leaving the splash so the menu first shows images[0] for 8 seconds or until fire.
	 */
	public static boolean titleShown;
	public static int guardG = 7889;
	public static PixelImage tileSheet;
	public static PixelImage frameSheet;
	/**
	 * Maps item-list rows to item indices within the current category; 16 entries, allocated in
	 * startGameplay.
	 */
	public static byte[] selectionIndices;
	/**
	 * Per endingParade entry: current frame (0 or 1) and time in frameDelta units since its last
	 * change.
	 */
	public static byte[] animFrames;
	public static int[] animTimers;
	/**
	 * Makes the next drawEnding set up a new text page instead of scrolling.
	 */
	public static boolean needsScrollInit;
	public static int guardH = 10426;

	/**
	 * Called when the canvas is hidden: the game pauses until fire, music stops, and needsRepaint
	 * forces a full black clear when it is shown again.
	 */
	protected final void hideNotify()
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		paused = true;
		needsRepaint = true;
		stopMusic();
	}

	/**
	 * Music resumes only on the menu screen with a non-zero volume. In gameplay the pause dialog
	 * opens only when no other overlay is up: no restart menu, backpack, message or conversation,
	 * no level pause and no win or lose state.
	 */
	protected final void showNotify()
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		paused = false;
		needsRepaint = true;
		if (screenId == 2 && musicVolume != 0)
		{
			playMusic(0, true);
		}
		if (screenId == 3 && !subMenuOpen && currentMap != null && GameLevel.player != null && !GameLevel.player.backpackOpen && GameLevel.player.messageIndex == -1 && GameLevel.player.talkPartner == 127 && !GameLevel.paused && GameLevel.state == 0)
		{
			menuOpen = true;
		}
	}

	/**
	 * Clamps the request to the screen and centres it. Example: a 240x320 screen with 176x208
	 * gives viewX = 64 >> 1 = 32, viewY = 112 >> 1 = 56 and centre (120, 160); a 128x160 screen
	 * clamps to 128x160 at (0, 0).
	 */
	public static final void setViewport(int width, int height)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		if (width > screenWidth) width = screenWidth;
		if (height > screenHeight) height = screenHeight;
		viewWidth = width;
		viewHeight = height;
		viewX = screenWidth - viewWidth >> 1;
		viewY = screenHeight - viewHeight >> 1;
		viewCenterX = viewX + (viewWidth >> 1);
		viewCenterY = viewY + (viewHeight >> 1);
	}

	/**
	 * Stores the new screen size and always asks for a 176x208 viewport, which setViewport clamps.
	 */
	public static final void setScreenSize(int width, int height)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		screenWidth = width;
		screenHeight = height;
		setViewport(176, 208);
	}

	protected final void sizeChanged(int width, int height)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		setScreenSize(width, height);
	}

	/**
	 * Order matters: GameData.loadGame must run before restoreState reads save bytes, and
	 * setScreenSize must run before anything uses the viewport. An image that fails to load leaves
	 * its field null.
	 */
	public MainCanvas(OpalQuest app)
	{
		super(false);
		setFullScreenMode(true);
		midlet = app;
		instance = this;
		try
		{
			splashImage = Image.createImage("/splash.png");
		}
		catch (Exception ex)
		{
		}
		// Starts the frame clock so the first frameDelta is small instead of huge.
		lastFrameTime = System.currentTimeMillis();
		versionText = new StringBuffer().append("Ver. ").append(app.getAppProperty("MIDlet-Version")).toString();
		softKeysSwapped = false;
		setScreenSize(getWidth(), getHeight());
		GameData.loadGame();
		// Sets levelIndex to the furthest reached level and its quest progress; currentMap is
		// still null, so player fields are left alone.
		restoreState(true, true);
		musicEnabled = true;
		musicVolume = GameData.getSaveByte(GameData.musicVolumeOffset);
		vibrationOptionEnabled = true;
		vibrationOn = GameData.getSaveByte(GameData.vibrationOffset) != 0;
		// Splash screen with phase 0, so the first frame calls enterScreen(1).
		screenId = 1;
		screenPhase = 0;
		textBox = new ScrollText();
		try
		{
			softKeysImage = Image.createImage("/SoftKeys.png");
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Clears the pause flag and starts run on a new thread.
	 */
	public final void startGameThread()
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		paused = false;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * The loop in run leaves at its next check and then destroys the app; music stops at once.
	 */
	public static final void stopGameThread()
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		gameThread = null;
		stopMusic();
	}

	/**
	 * Each pass: measure the time since the last frame, update, repaint and wait for the paint,
	 * then sleep so a pass takes at least 32 ms.
	 */
	public final void run()
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		while (gameThread != null)
		{
			long currentTime;
			// Milliseconds are scaled by 1024/1000 into 1/1024 s units. Example: 40 ms gives 40960
			// / 1000 = 40; 20 ms gives 20, raised to 32; 200 ms gives 204, lowered to 127. The
			// game never advances more than about 124 ms per frame.
			frameDelta = (int) ((currentTime = System.currentTimeMillis()) - lastFrameTime << 10) / 1000;
			if (frameDelta > 127) frameDelta = 127;
			if (frameDelta < 32) frameDelta = 32;
			lastFrameTime = currentTime;
			updateFrame();
			// serviceRepaints blocks until paint has run, so drawing always sees the state this
			// update just produced.
			instance.repaint(0, 0, getWidth(), getHeight());
			instance.serviceRepaints();
			long elapsed;
			// Measured from this frame's start, so update and paint time count towards the 32 ms.
			if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 32)
			{
				try
				{
					Thread.sleep(32 - elapsed);
				}
				catch (InterruptedException ex)
				{
				}
			}
			Thread.yield();
		}
		// Reached only after stopGameThread has cleared gameThread.
		midlet.destroyApp(true);
	}

	/**
	 * Soft keys -7 and -6 and raw codes 1 and 6 are matched first. Star and keys 1, 7 and 9 are
	 * listed with no action so they never reach the game-action lookup in default.
	 */
	public final void setKeyState(int keyCode, boolean pressed)
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		switch (keyCode)
		{
			case -7:
				fireHeld = pressed;
				fireTapped = pressed;
				break;
			case -6:
				backPressed = pressed;
				break;
			case 1:
				altUpPressed = pressed;
				break;
			case 6:
				altDownPressed = pressed;
				break;
			case Canvas.KEY_POUND:
				poundPressed = pressed;
				break;
			case Canvas.KEY_STAR:
				break;
			case Canvas.KEY_NUM0:
				key0Pressed = pressed;
				break;
			case Canvas.KEY_NUM1:
				break;
			case Canvas.KEY_NUM2:
				upPressed = pressed;
				break;
			case Canvas.KEY_NUM3:
				key3Pressed = pressed;
				break;
			case Canvas.KEY_NUM4:
				leftPressed = pressed;
				break;
			case Canvas.KEY_NUM5:
				fireHeld = pressed;
				fireTapped = pressed;
				break;
			case Canvas.KEY_NUM6:
				rightPressed = pressed;
				break;
			case Canvas.KEY_NUM7:
				break;
			case Canvas.KEY_NUM8:
				downPressed = pressed;
				break;
			case Canvas.KEY_NUM9:
				break;
			default:
				// Any other code, such as a joystick key, is mapped through getGameAction.
				switch (getGameAction(keyCode))
				{
					case Canvas.UP:
						upPressed = pressed;
						break;
					case Canvas.LEFT:
						leftPressed = pressed;
						break;
					case Canvas.RIGHT:
						rightPressed = pressed;
						break;
					case Canvas.DOWN:
						downPressed = pressed;
						break;
					case Canvas.FIRE:
						fireHeld = pressed;
						fireTapped = pressed;
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Clears every flag first, so only the most recent key is ever reported as down.
	 */
	protected final void keyPressed(int keyCode)
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		clearKeyStates();
		setKeyState(keyCode, true);
	}

	/**
	 * Releasing any key clears all flags, not only the one for the released key.
	 */
	protected final void keyReleased(int keyCode)
	{
		if (guardE != SplashCanvas.keyWords[4]) return;
		clearKeyStates();
	}

	/**
	 * Also called by enterScreen and at the end of updateMenu, so a press is acted on in a single
	 * update.
	 */
	public static final void clearKeyStates()
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		fireHeld = false;
		fireTapped = false;
		backPressed = false;
		altUpPressed = false;
		altDownPressed = false;
		poundPressed = false;
		key0Pressed = false;
		key3Pressed = false;
	}

	/**
	 * 1 left, 2 middle, 3 right, 4 left and middle, 5 left and right; any other value hides all
	 * three. paint and the draw methods call this each frame for the screen state they draw.
	 */
	public static final void setSoftKeyVisibility(int mode)
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		drawMiddleKey = false;
		drawLeftKey = false;
		drawRightKey = false;
		switch (mode)
		{
			case 1:
				drawLeftKey = true;
				break;
			case 2:
				drawMiddleKey = true;
				break;
			case 3:
				drawRightKey = true;
				break;
			case 4:
				drawMiddleKey = true;
				drawLeftKey = true;
				break;
			case 5:
				drawRightKey = true;
				drawLeftKey = true;
				break;
			default:
				break;
		}
	}

	/**
	 * SoftKeys.png is cut into three equal cells. Cell 0 is drawn on the right unless
	 * softKeysSwapped, and cells 1 and 2 on the left unless swapped, so cell 0 always sits
	 * opposite the others. Example: a 60 px wide image with viewX 32 and viewWidth 176 gives 20 px
	 * cells, leftX 33 and rightX 187.
	 */
	public static final void drawSoftKeys(Graphics graphics)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		int buttonWidth = softKeysImage.getWidth() / 3;
		int height = softKeysImage.getHeight();
		int leftX = viewX + 1;
		int rightX = viewX + viewWidth - 1 - buttonWidth;
		int keyY = viewY + viewHeight - 1 - height;
		if (drawLeftKey)
		{
			if (!softKeysSwapped)
			{
				PixelImage.drawImageRegion(graphics, softKeysImage, 0 * buttonWidth, 0, rightX, keyY, buttonWidth, softKeysImage.getHeight(), 0);
			}
			else
			{
				PixelImage.drawImageRegion(graphics, softKeysImage, 0 * buttonWidth, 0, leftX, keyY, buttonWidth, softKeysImage.getHeight(), 0);
			}
		}
		if (drawMiddleKey)
		{
			if (softKeysSwapped)
			{
				PixelImage.drawImageRegion(graphics, softKeysImage, 1 * buttonWidth, 0, rightX, keyY, buttonWidth, softKeysImage.getHeight(), 0);
			}
			else
			{
				PixelImage.drawImageRegion(graphics, softKeysImage, 1 * buttonWidth, 0, leftX, keyY, buttonWidth, softKeysImage.getHeight(), 0);
			}
		}
		if (drawRightKey)
		{
			if (softKeysSwapped)
			{
				PixelImage.drawImageRegion(graphics, softKeysImage, 2 * buttonWidth, 0, rightX, keyY, buttonWidth, softKeysImage.getHeight(), 0);
			}
			else
			{
				PixelImage.drawImageRegion(graphics, softKeysImage, 2 * buttonWidth, 0, leftX, keyY, buttonWidth, softKeysImage.getHeight(), 0);
			}
		}
	}

	/**
	 * Paints the loading screen synchronously, runs the screen's setup (loadCoreImage blocks for 4
	 * s), then paints a black frame. Clearing keys and gameTime afterwards means presses made
	 * during loading are dropped and the screen's timers start at zero.
	 */
	public static final void enterScreen(int screen)
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		try
		{
			// A failure during this first paint is ignored so setup still runs.
			drawMode = 1;
			instance.repaint(0, 0, screenWidth, screenHeight);
			instance.serviceRepaints();
		}
		catch (Exception ex)
		{
		}
		switch (screen)
		{
			case 1:
				loadCoreImage();
				break;
			case 2:
				startMenu();
				break;
			case 3:
				startGameplay();
				break;
			case 4:
				startEnding();
				break;
			default:
				break;
		}
		drawMode = 2;
		instance.repaint(0, 0, screenWidth, screenHeight);
		instance.serviceRepaints();
		clearKeyStates();
		gameTime = 0L;
		// Back to normal drawing for the following frames.
		drawMode = 0;
	}

	/**
	 * Tears down whatever the matching enterScreen case set up.
	 */
	public static final void leaveScreen(int screen)
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		switch (screen)
		{
			case 1:
				skipSplash();
				break;
			case 2:
				closeMenu();
				break;
			case 3:
				endGameplay();
				break;
			case 4:
				closeEnding();
				break;
			default:
				break;
		}
	}

	/**
	 * During loading only drawMode 1 or 2 draws; with drawMode 0 nothing is drawn until
	 * screenPhase shows that enterScreen has run.
	 */
	public final void paint(Graphics graphics)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		if (needsRepaint)
		{
			needsRepaint = false;
			// Fills the full screen, because the viewport may leave borders that no other code
			// paints.
			fillRectColored(graphics, 0, 0, screenWidth, screenHeight, 0, 0, 0, 255);
		}
		graphics.setFont(GameData.smallFont);
		switch (drawMode)
		{
			case 1:
				graphics.setColor(255, 255, 0);
				drawSplash(graphics);
				// The loading text is anchored 2 px from the bottom-right corner: x = screenWidth
				// - 2 - text width.
				drawShadowText(graphics, GameData.localize(GameData.loadingText), screenWidth - 2 - graphics.getFont().stringWidth(GameData.localize(GameData.loadingText)), screenHeight - 2 - graphics.getFont().getHeight(), 255, 255, 0);
				break;
			case 2:
				fillRectColored(graphics, 0, 0, screenWidth, screenHeight, 0, 0, 0, 255);
				break;
			default:
				// Screen code draws only inside the viewport unless it widens the clip itself.
				graphics.setClip(viewX, viewY, viewWidth, viewHeight);
				if (showLogo)
				{
					System.out.println("Morwen");
				}
				if (screenPhase != 0)
				{
					switch (screenId)
					{
						case 1:
							setSoftKeyVisibility(1);
							drawSplash(graphics);
							break;
						case 2:
							drawCurrentScreen(graphics);
							break;
						case 3:
							setSoftKeyVisibility(3);
							drawGameplay(graphics);
							break;
						case 4:
							setSoftKeyVisibility(1);
							drawEnding(graphics);
							break;
						default:
							break;
					}
					if (drawMode == 0)
					{
						// Soft keys are drawn last so they sit on top of the screen.
						drawSoftKeys(graphics);
					}
				}
				break;
		}
	}

	/**
	 * One step of the screen state machine. When paused, frames are skipped until fire; the same
	 * press then reaches this frame's update as input.
	 */
	public static final void updateFrame()
	{
		if (guardB != SplashCanvas.keyWords[1]) return;
		if (paused)
		{
			if (!(fireHeld || fireTapped)) return;
			paused = false;
		}
		gameTime += frameDelta;
		nextScreenId = 0;
		if (screenPhase == 0)
		{
			// A screen's setup gets its own frame; its first update runs on the next frame.
			enterScreen(screenId);
			screenPhase++;
		}
		else
		{
			switch (screenId)
			{
				case 1:
					nextScreenId = checkSplashDone();
					break;
				case 2:
					nextScreenId = updateMenu();
					break;
				case 3:
					nextScreenId = updateGameplay();
					break;
				case 4:
					nextScreenId = updateEnding();
					break;
				default:
					break;
			}
			// Leaving runs now and entering on the next frame, so the old screen's resources are
			// released before the new ones are requested.
			if (nextScreenId != 0)
			{
				leaveScreen(screenId);
				screenId = nextScreenId;
				screenPhase = 0;
			}
		}
	}

	/**
	 * The first argument is ignored; nothing happens unless vibration is on, and platform errors
	 * are swallowed.
	 */
	public static final void vibrate(int unused, int duration)
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		try
		{
			if (vibrationOn)
			{
				Display.getDisplay(midlet).vibrate(duration);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Stops any previous track, then builds a MIDI player from GameData.rawData[index]. Any
	 * exception is swallowed, so a failed track just stays silent.
	 */
	public static final void playMusic(int index, boolean loop)
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		stopMusic();
		loopMusic = loop;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(GameData.rawData[index]), "audio/midi");
			if (player.getState() == Player.PREFETCHED)
			{
				player.deallocate();
			}
			player.addPlayerListener(instance);
			// UNREALIZED falls through to prefetch on purpose; a STARTED or CLOSED player returns
			// without starting.
			switch (player.getState())
			{
				case Player.UNREALIZED:
					player.realize();
				case Player.REALIZED:
					player.prefetch();
					break;
				case Player.PREFETCHED:
					break;
				default:
					return;
			}
			// The level is set after start; musicVolume 4, for example, gives level 100.
			player.start();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(musicVolume * 25);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The listener is removed first so no later event reaches playerUpdate for this player. Errors
	 * while stopping are ignored, and player is always cleared.
	 */
	public static final void stopMusic()
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		if (player != null)
		{
			try
			{
				player.removePlayerListener(instance);
				player.stop();
				player.deallocate();
			}
			catch (Exception ex)
			{
			}
			player = null;
		}
	}

	/**
	 * On END_OF_MEDIA a looping track restarts from the listener callback; otherwise the player is
	 * stopped and its resources released.
	 */
	public final void playerUpdate(Player source, String event, Object data)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		try
		{
			if (event.equals(PlayerListener.END_OF_MEDIA))
			{
				if (loopMusic)
				{
					source.start();
				}
				else
				{
					source.stop();
					source.deallocate();
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * True once fire is down or gameTime is above seconds * 1000. gameTime counts 1/1024 s units,
	 * so hasElapsed(8) needs more than 8000 units, about 7.8 s.
	 */
	public static final boolean hasElapsed(int seconds)
	{
		if (guardA != SplashCanvas.keyWords[0]) return false;
		if (!fireHeld && !fireTapped && gameTime <= seconds * 1000) return false;
		return true;
	}

	/**
	 * A dark copy offset by (2, 2) is drawn first, then the coloured text on top; both are
	 * anchored top-left.
	 */
	public static final void drawShadowText(Graphics graphics, String text, int x, int y, int red, int green, int blue)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		graphics.setColor(32, 32, 32);
		graphics.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(red, green, blue);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs on the game thread while drawMode is 1: it paints the splash, sleeps 4 s, then swaps
	 * splashImage to Core.png and repaints. It returns true even if loading failed, in which case
	 * splashImage keeps the old image.
	 */
	public static final boolean loadCoreImage()
	{
		if (guardG != SplashCanvas.keyWords[6]) return false;
		try
		{
			instance.repaint();
			instance.serviceRepaints();
			Thread.sleep(4000L);
			instance.serviceRepaints();
			splashImage = Image.createImage("/Core.png");
			instance.repaint();
			instance.serviceRepaints();
			showLogo = false;
		}
		catch (Exception ex)
		{
		}
		return true;
	}

	/**
	 * Drops the splash image and makes the menu start on its title picture.
	 */
	public static final void skipSplash()
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		splashImage = null;
		titleShown = true;
	}

	/**
	 * Fills the screen with a solid colour first, so the screen is covered even when the image is
	 * null or smaller than the screen.
	 */
	public static final void drawSplash(Graphics graphics)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		fillRectColored(graphics, 0, 0, screenWidth, screenHeight, 114, 44, 44, 255);
		if (splashImage != null) graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Goes to the menu (2) after 1000 time units or on fire; otherwise stays (0).
	 */
	public static final byte checkSplashDone()
	{
		if (guardF != SplashCanvas.keyWords[5]) return 0;
		if (hasElapsed(1)) return 2;
		return 0;
	}

	/**
	 * Resources are requested before GameData.loadResources is called by startEnding or startMenu.
	 * The per-entry arrays start at zero, so every parade entry begins on frame 0 with its timer
	 * at 0.
	 */
	public static final void loadEndingData()
	{
		if (guardB != SplashCanvas.keyWords[1]) return;
		GameData.requestResource(194, false);
		GameData.requestResource(209, false);
		GameData.requestResource(219, false);
		GameData.requestResource(224, false);
		GameData.requestResource(213, false);
		GameData.requestResource(208, false);
		GameData.requestResource(204, false);
		GameData.requestResource(207, false);
		GameData.requestResource(211, false);
		GameData.requestResource(220, false);
		GameData.requestResource(221, false);
		GameData.requestResource(222, false);
		GameData.requestResource(214, false);
		GameData.requestResource(215, false);
		GameData.requestResource(216, false);
		GameData.requestResource(217, false);
		GameData.requestResource(218, false);
		GameData.requestResource(223, false);
		GameData.requestResource(212, false);
		GameData.requestResource(210, false);
		animFrames = new byte[GameData.endingParade.length];
		animTimers = new int[GameData.endingParade.length];
		endingTextPage = 0;
		needsScrollInit = true;
	}

	public static final void unloadEndingData()
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		animFrames = null;
		animTimers = null;
	}

	/**
	 * Also used by startMenu through loadEndingData, because the about entry can show the parade.
	 */
	public static final boolean startEnding()
	{
		if (guardH != SplashCanvas.keyWords[7]) return false;
		loadEndingData();
		GameData.loadResources();
		return true;
	}

	public static final void closeEnding()
	{
		if (guardB != SplashCanvas.keyWords[1]) return;
		GameData.unloadResources();
		unloadEndingData();
	}

	/**
	 * Draws the parade of characters over images[1], then the scrolling text below y = 120. Each
	 * parade entry holds a kind ([0], through categoryTable to frameTable), an image id ([1],
	 * minus 193 gives the images index), an x offset from the centre ([2]) and a height above the
	 * 120 px baseline ([3]).
	 */
	public static final void drawEnding(Graphics graphics)
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		drawImageCentered(graphics, GameData.images[1]);
		short[] sprite;
		for (int index = 0; index < GameData.endingParade.length; index++)
		{
			// A kind whose first animation row has one frame alternates between row 4 and row 0;
			// otherwise frames 1 and 0 of row 0 alternate.
			if (GameData.frameTable[GameData.categoryTable[GameData.endingParade[index][0]]][0].length == 1)
			{
				if (animFrames[index] == 0)
				{
					sprite = GameData.frameTable[GameData.categoryTable[GameData.endingParade[index][0]]][4][0];
				}
				else
				{
					sprite = GameData.frameTable[GameData.categoryTable[GameData.endingParade[index][0]]][0][0];
				}
			}
			else
			{
				if (animFrames[index] == 0)
				{
					sprite = GameData.frameTable[GameData.categoryTable[GameData.endingParade[index][0]]][0][1];
				}
				else
				{
					sprite = GameData.frameTable[GameData.categoryTable[GameData.endingParade[index][0]]][0][0];
				}
			}
			int bounce;
			switch (index)
			{
				case 18:
					// Entry 18 sways: sweep runs 0..2557 over each 1024 units; bounce goes from
					// 1280 down to -1277 in even blocks and back up in odd ones, so bounce >> 8
					// moves the sprite between about -5 and +5 px. Example: gameTime 512 in an
					// even block gives sweep 1280 and bounce 0.
					int sweep = 2560 * ((int) gameTime & 1023) / 1024;
					if ((gameTime / 1024L & 1L) == 0L)
					{
						bounce = 1280 - sweep;
					}
					else
					{
						bounce = sweep - 1280;
					}
					graphics.setColor(255, 255, 255);
					// Line from the top of the view to the swaying sprite's top, drawn with the
					// same sway.
					graphics.drawLine(viewCenterX + GameData.endingParade[index][2], viewY, viewCenterX + GameData.endingParade[index][2] + (bounce >> 8), viewY + 120 - GameData.endingParade[index][3] - sprite[5]);
					break;
				default:
					bounce = 0;
					break;
			}
			// sprite[0..1] and sprite[2..3] are the source position and size; sprite[4] and
			// sprite[5] are subtracted from the destination so the sprite is placed by its anchor
			// point.
			GameData.images[GameData.endingParade[index][1] - 193].drawPart(graphics, sprite[0], sprite[1], viewCenterX + GameData.endingParade[index][2] - sprite[4] + (bounce >> 8), viewY + 120 - GameData.endingParade[index][3] - sprite[5] + 0, sprite[2], sprite[3], sprite[6], false);
		}
		if (needsScrollInit)
		{
			if (endingTextPage == 0)
			{
				textBox.text = GameData.localize(GameData.winText);
			}
			else
			{
				textBox.text = GameData.localize(GameData.creditsText);
			}
			// Wraps to a box 16 px narrower than the view and as tall as the area under the
			// parade, less 8 px.
			textBox.setBounds(0, 0, viewWidth - 16, viewHeight - 120 - 8);
			textBox.wrapText(graphics);
			// Starts the page with its first line just below the bottom of the view.
			scrollOffsetY = viewHeight << 8;
			scrollSpeed = 8;
			needsScrollInit = false;
			if (endingTextPage < 2)
			{
				endingTextPage++;
			}
		}
		else
		{
			graphics.setClip(viewX, viewY + 120, viewWidth, viewHeight - 120);
			// scrollSpeed is in pixels per 1024 time units. Example: speed 8 and frameDelta 64
			// give (2048 * 64) >> 10 = 128, half a pixel per frame.
			scrollOffsetY -= (scrollSpeed << 8) * frameDelta >> 10;
			int line = 0;
			int y = scrollOffsetY >> 8;
			while (line < textBox.lineCount)
			{
				// Only lines at least partly inside the band from 120 to viewHeight are drawn.
				if (y + graphics.getFont().getHeight() >= 120 && y < viewHeight)
				{
					int shade;
					// Dims lines by their distance from the band's middle. With viewHeight 208 the
					// middle is 164 and the half-height 44; a line at y 120 gets shade 64 (grey
					// 191) and one at 164 is white.
					if ((shade = 64 * (y - (viewHeight + 120) / 2) / ((viewHeight - 120) / 2)) < 0)
					{
						shade = -shade;
					}
					if (shade > 64)
					{
						shade = 64;
					}
					graphics.setColor(255 - shade, 255 - shade, 255 - shade);
					int tx = viewCenterX - graphics.getFont().stringWidth(textBox.lines[line]) / 2;
					graphics.drawString(textBox.lines[line], tx, viewY + y, Graphics.TOP | Graphics.LEFT);
				}
				else if (line == textBox.lineCount - 1 && y < 120)
				{
					// Once the last line has scrolled fully above the band, the next frame starts
					// the next page.
					needsScrollInit = true;
				}
				line++;
				y += graphics.getFont().getHeight() + 1;
			}
			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		}
	}

	/**
	 * Animates the parade and handles input. Entry 15 flips frames every 1024 units; the others
	 * are rolled every 2048 units on frame 0 (1 in 5 to switch) and every 1024 units on frame 1 (1
	 * in 2 to switch back). In frame 0 the break skips the frame 1 check for that frame.
	 * updateMenu also calls this and ignores the result.
	 */
	public static final byte updateEnding()
	{
		if (guardH != SplashCanvas.keyWords[7]) return 0;
		for (int index = 0; index < GameData.endingParade.length; index++)
		{
			animTimers[index] += frameDelta;
			switch (index)
			{
				case 15:
					if (animTimers[index] >= 1024)
					{
						animTimers[index] = 0;
						if (animFrames[index] == 0)
						{
							animFrames[index] = 1;
						}
						else
						{
							animFrames[index] = 0;
						}
					}
					break;
				default:
					if (animFrames[index] == 0 && animTimers[index] >= 2048)
					{
						animTimers[index] = 0;
						if (GameData.nextRandom() % 5 == 0)
						{
							animFrames[index] = 1;
						}
						break;
					}
					if (animFrames[index] == 1 && animTimers[index] >= 1024)
					{
						animTimers[index] = 0;
						if (GameData.nextRandom() % 2 == 0)
						{
							animFrames[index] = 0;
						}
					}
					break;
			}
		}
		// Up or down toggles the text speed between 8 and 16.
		if (upPressed || altUpPressed || downPressed || altDownPressed)
		{
			altDownPressed = false;
			downPressed = false;
			altUpPressed = false;
			upPressed = false;
			if (scrollSpeed == 8)
			{
				scrollSpeed = 16;
			}
			else
			{
				scrollSpeed = 8;
			}
		}
		// Fire returns to the menu (2).
		if (fireHeld || fireTapped) return 2;
		return 0;
	}

	/**
	 * Clears the whole screen to black, then centres the image in the view. Example: viewHeight
	 * 208 and an image 200 high give y = viewY + 4.
	 */
	public static final void drawImageCentered(Graphics graphics, PixelImage image)
	{
		if (guardE != SplashCanvas.keyWords[4]) return;
		int y = viewY + (viewHeight - image.height >> 1);
		fillRectColored(graphics, 0, 0, screenWidth, screenHeight, 0, 0, 0, 255);
		image.draw(graphics, viewCenterX - (image.width >> 1), y, 0, false);
	}

	public static final void drawMenuList(Graphics graphics)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		// Rows start 10 px below the point that would centre n rows of fh + 1, but advance by fh +
		// 3. Example: 5 labels with fh 12 and viewCenterY 160 give 160 - 32 + 10 = 138.
		int y = viewCenterY - GameData.localize(GameData.mainMenuLabels).length * (graphics.getFont().getHeight() + 1) / 2 + 10;
		int index = 0;
		while (index < GameData.localize(GameData.mainMenuLabels).length)
		{
			int stringWidth = graphics.getFont().stringWidth(GameData.localize(GameData.mainMenuLabels)[index]);
			if (index == menuCursor)
			{
				graphics.setColor(150, 87, 85);
				// The highlight bar is 32 px wider than the label and centred on it.
				graphics.fillRect(viewCenterX - (stringWidth + 32) / 2, y - 1, stringWidth + 32, graphics.getFont().getHeight() + 3);
			}
			drawShadowText(graphics, GameData.localize(GameData.mainMenuLabels)[index], viewCenterX - stringWidth / 2, y, 255, 255, 255);
			index++;
			y += graphics.getFont().getHeight() + 3;
		}
	}

	/**
	 * Uses main menu label 2 as the title and gives no footer labels.
	 */
	public static final void drawHelp(Graphics graphics)
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		drawDialog(graphics, GameData.localize(GameData.mainMenuLabels)[2], GameData.localize(GameData.storyText), "", "");
	}

	public static final void drawAbout(Graphics graphics)
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		drawDialog(graphics, GameData.localize(GameData.mainMenuLabels)[3], GameData.localize(GameData.creditsText), "", "");
	}

	/**
	 * Blinks the chapter icon over the centred map image: it shows while bit 256 of gameTime is
	 * set, i.e. 256 units out of every 512. The icon strip images[32] has four equal frames, and
	 * offsets holds one x,y pair per chapter relative to the image's top-left corner.
	 */
	public static final void drawChapterMarker(Graphics graphics)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		int x = viewCenterX - GameData.images[2].width / 2;
		int y = viewCenterY - GameData.images[2].height / 2;
		int[] offsets = {76, 149, 95, 118, 56, 88, 94, 59};
		PixelImage icon = GameData.images[32];
		if ((gameTime & 256L) != 0L)
		{
			icon.drawPart(graphics, menuCursor * icon.width / 4, 0, x + offsets[(menuCursor << 1) + 0], y + offsets[(menuCursor << 1) + 1], icon.width / 4, icon.height, 0, false);
		}
	}

	/**
	 * Four rows spaced fh + 2 apart: volume, vibration, language and reset. Volume and vibration
	 * are greyed when their option flag is off, and language when only one language exists.
	 */
	public static final void drawSettingsMenu(Graphics graphics)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		int y = viewCenterY - GameData.localize(GameData.optionMenuLabels).length * (graphics.getFont().getHeight() + 2) / 2 + 10;
		String text1 = new StringBuffer().append(GameData.localize(GameData.optionMenuLabels)[0]).append(" ").append(GameData.localize(GameData.volumeLabels)[musicVolume]).toString();
		int w1 = graphics.getFont().stringWidth(text1);
		if (menuCursor == 0)
		{
			graphics.setColor(150, 87, 85);
			graphics.fillRect(viewCenterX - (w1 + 32) / 2, y - 1, w1 + 32, graphics.getFont().getHeight() + 3);
			if (!musicEnabled)
			{
				drawShadowText(graphics, text1, viewCenterX - w1 / 2, y, 192, 192, 192);
			}
			else
			{
				drawShadowText(graphics, text1, viewCenterX - w1 / 2, y, 255, 255, 255);
			}
		}
		else if (!musicEnabled)
		{
			drawShadowText(graphics, text1, viewCenterX - w1 / 2, y, 192, 192, 192);
		}
		else
		{
			drawShadowText(graphics, text1, viewCenterX - w1 / 2, y, 255, 255, 255);
		}
		int y2 = y + (graphics.getFont().getHeight() + 2);
		String text2 = new StringBuffer().append(GameData.localize(GameData.optionMenuLabels)[1]).append(" ").append(vibrationOn ? GameData.localize(GameData.onOffLabels)[0] : GameData.localize(GameData.onOffLabels)[1]).toString();
		int w2 = graphics.getFont().stringWidth(text2);
		if (menuCursor == 1)
		{
			graphics.setColor(150, 87, 85);
			graphics.fillRect(viewCenterX - (w2 + 32) / 2, y2 - 1, w2 + 32, graphics.getFont().getHeight() + 3);
			if (!vibrationOptionEnabled)
			{
				drawShadowText(graphics, text2, viewCenterX - w2 / 2, y2, 192, 192, 192);
			}
			else
			{
				drawShadowText(graphics, text2, viewCenterX - w2 / 2, y2, 255, 255, 255);
			}
		}
		else if (!vibrationOptionEnabled)
		{
			drawShadowText(graphics, text2, viewCenterX - w2 / 2, y2, 192, 192, 192);
		}
		else
		{
			drawShadowText(graphics, text2, viewCenterX - w2 / 2, y2, 255, 255, 255);
		}
		int y3 = y2 + (graphics.getFont().getHeight() + 2);
		String text3 = GameData.localize(GameData.optionMenuLabels)[2];
		int w3 = graphics.getFont().stringWidth(text3);
		if (menuCursor == 2)
		{
			graphics.setColor(150, 87, 85);
			graphics.fillRect(viewCenterX - (w3 + 32) / 2, y3 - 1, w3 + 32, graphics.getFont().getHeight() + 3);
		}
		if (GameData.languageNames.length > 1)
		{
			drawShadowText(graphics, text3, viewCenterX - w3 / 2, y3, 255, 255, 255);
		}
		else
		{
			drawShadowText(graphics, text3, viewCenterX - w3 / 2, y3, 192, 192, 192);
		}
		int y4 = y3 + (graphics.getFont().getHeight() + 2);
		String text4 = GameData.localize(GameData.optionMenuLabels)[3];
		int w4 = graphics.getFont().stringWidth(text4);
		if (menuCursor == 3)
		{
			graphics.setColor(150, 87, 85);
			graphics.fillRect(viewCenterX - (w4 + 32) / 2, y4 - 1, w4 + 32, graphics.getFont().getHeight() + 3);
		}
		drawShadowText(graphics, text4, viewCenterX - w4 / 2, y4, 255, 255, 255);
	}

	/**
	 * The second argument is ignored; pauseMenuLabels 0 and 1 are the footer labels.
	 */
	public static final void drawQuitDialog(Graphics graphics, int unused)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		drawDialog(graphics, GameData.localize(GameData.mainMenuLabels)[4], GameData.localize(GameData.quitPrompt), GameData.localize(GameData.pauseMenuLabels)[0], GameData.localize(GameData.pauseMenuLabels)[1]);
	}

	/**
	 * The language currently saved is drawn in yellow; the cursor row gets the highlight bar.
	 */
	public static final void drawLanguageMenu(Graphics graphics)
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		int y = viewCenterY - GameData.languageNames.length * (graphics.getFont().getHeight() + 1) / 2 + 10;
		int index = 0;
		while (index < GameData.languageNames.length)
		{
			int stringWidth = graphics.getFont().stringWidth(GameData.languageNames[index]);
			if (index == menuCursor)
			{
				graphics.setColor(150, 87, 85);
				graphics.fillRect(viewCenterX - (stringWidth + 32) / 2, y - 1, stringWidth + 32, graphics.getFont().getHeight() + 3);
			}
			if (index == GameData.getSaveByte(GameData.languageOffset))
			{
				drawShadowText(graphics, GameData.languageNames[index], viewCenterX - stringWidth / 2, y, 255, 255, 0);
			}
			else
			{
				drawShadowText(graphics, GameData.languageNames[index], viewCenterX - stringWidth / 2, y, 255, 255, 255);
			}
			index++;
			y += graphics.getFont().getHeight() + 3;
		}
	}

	public static final void drawResetDialog(Graphics graphics)
	{
		if (guardE != SplashCanvas.keyWords[4]) return;
		drawDialog(graphics, GameData.localize(GameData.optionMenuLabels)[3], GameData.localize(GameData.resetPrompt), GameData.localize(GameData.pauseMenuLabels)[0], GameData.localize(GameData.pauseMenuLabels)[1]);
	}

	/**
	 * Loads menu art together with the ending data, because the about entry shows the parade once
	 * every chapter is reached. endingTextPage 1 makes that scroller start on the credits.
	 * startGameplay clears subMenuOpen and menuOpen again.
	 */
	public static final boolean startMenu()
	{
		if (guardA != SplashCanvas.keyWords[0]) return false;
		GameData.requestResource(193, false);
		GameData.requestResource(194, false);
		GameData.requestResource(195, false);
		GameData.requestResource(225, false);
		GameData.requestResource(226, false);
		GameData.requestResource(192, false);
		loadEndingData();
		endingTextPage = 1;
		GameData.loadResources();
		frameSheet = GameData.images[33];
		menuState = 0;
		menuCursor = 0;
		subMenuOpen = true;
		menuOpen = true;
		if (musicVolume != 0)
		{
			playMusic(0, true);
		}
		return true;
	}

	/**
	 * Releases what startMenu loaded and stops the menu music.
	 */
	public static final void closeMenu()
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		GameData.unloadResources();
		unloadEndingData();
		stopMusic();
	}

	/**
	 * While titleShown, only the title image is drawn. Otherwise the chapter page uses images[2]
	 * and every other page uses images[1], and each page picks its soft keys. Page 4 shows the
	 * about text until the reached level is at least the number of cities, then the ending parade.
	 */
	public static final void drawCurrentScreen(Graphics graphics)
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		if (titleShown)
		{
			drawImageCentered(graphics, GameData.images[0]);
		}
		else
		{
			if (menuState != 1)
			{
				drawImageCentered(graphics, GameData.images[1]);
			}
			else
			{
				drawImageCentered(graphics, GameData.images[2]);
			}
			switch (menuState)
			{
				case 0:
					setSoftKeyVisibility(1);
					drawMenuList(graphics);
					break;
				case 1:
					setSoftKeyVisibility(5);
					drawChapterMarker(graphics);
					break;
				case 2:
					setSoftKeyVisibility(5);
					drawSettingsMenu(graphics);
					graphics.setColor(192, 255, 192);
					graphics.drawString(versionText, viewCenterX - graphics.getFont().stringWidth(versionText) / 2, viewY + viewHeight - graphics.getFont().getHeight() - 1, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					setSoftKeyVisibility(3);
					drawHelp(graphics);
					break;
				case 4:
					setSoftKeyVisibility(3);
					if (GameData.getSaveByte(GameData.reachedLevelOffset) < GameData.localize(GameData.cityNames).length)
					{
						drawAbout(graphics);
					}
					else
					{
						drawEnding(graphics);
					}
					break;
				case 5:
					setSoftKeyVisibility(4);
					drawQuitDialog(graphics, 0);
					break;
				case 6:
					setSoftKeyVisibility(5);
					drawLanguageMenu(graphics);
					break;
				case 7:
					setSoftKeyVisibility(4);
					drawResetDialog(graphics);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the menu page in menuState and always returns 0, except when a chapter is chosen (3).
	 * clearKeyStates at the end means each press acts on one update only.
	 */
	public static final byte updateMenu()
	{
		if (guardG != SplashCanvas.keyWords[6]) return 0;
		int changed = 0;
		byte savedCursor = menuCursor;
		// The title stays for 8 s or until fire, and no input reaches the menu meanwhile.
		if (titleShown)
		{
			if (hasElapsed(8))
			{
				titleShown = false;
			}
			clearKeyStates();
			return 0;
		}
		switch (menuState)
		{
			case 0:
				menuCursor = moveCursor(false, menuCursor, GameData.localize(GameData.mainMenuLabels).length, false, false);
				if (fireHeld)
				{
					// The list order matches states 1..5; for example cursor 2 opens state 3
					// (help).
					menuState = (byte) (1 + menuCursor);
					menuCursor = 0;
					changed = 1;
					// Resets text scrolling so help and about open at their top.
					scrollOffsetY = viewHeight - 10 << 8;
					textBox.scrollLine = 0;
					if (menuState == 1)
					{
						if (levelIndex >= GameData.localize(GameData.cityNames).length)
						{
							levelIndex = GameData.localize(GameData.cityNames).length - 1;
						}
						// The chapter cursor starts on the current level, clamped to the last
						// city.
						menuCursor = (byte) levelIndex;
					}
				}
				break;
			case 1:
				int limit;
				// Only chapters up to one past the furthest reached level can be chosen, capped at
				// the number of cities; reached level 2 allows cursors 0..3. The cursor is
				// reversed, so up increases it.
				if ((limit = GameData.getSaveByte(GameData.reachedLevelOffset) + 1) > GameData.localize(GameData.cityNames).length)
				{
					limit = GameData.localize(GameData.cityNames).length;
				}
				menuCursor = moveCursor(false, menuCursor, limit, false, true);
				if (fireHeld)
				{
					levelIndex = menuCursor;
					menuState = 0;
					return 3;
				}
				break;
			case 2:
				menuCursor = moveCursor(false, menuCursor, GameData.localize(GameData.optionMenuLabels).length, false, false);
				switch (menuCursor)
				{
					case 0:
						if (musicEnabled)
						{
							// Left and right change the volume with wrap-around; a change is saved
							// at once and the music restarts or stops to match.
							menuCursorSaved = moveCursor(true, musicVolume, GameData.localize(GameData.volumeLabels).length, true, false);
							if (menuCursorSaved != musicVolume)
							{
								musicVolume = menuCursorSaved;
								GameData.setSaveByte(musicVolume, GameData.musicVolumeOffset);
								if (musicVolume != 0)
								{
									playMusic(0, true);
								}
								else
								{
									stopMusic();
								}
							}
						}
						break;
					case 1:
						if (vibrationOptionEnabled)
						{
							// Left, right or fire toggles vibration, and the new value is saved at
							// once.
							menuCursorSaved = moveCursor(true, (byte) (vibrationOn ? 1 : 0), 2, true, false);
							if (fireHeld || menuCursorSaved != (vibrationOn ? 1 : 0))
							{
								vibrationOn = !vibrationOn;
								GameData.setSaveByte(vibrationOn ? 1 : 0, GameData.vibrationOffset);
							}
						}
						break;
					case 2:
						if (fireHeld && GameData.languageNames.length > 1)
						{
							menuState = 6;
							menuCursor = 0;
						}
						break;
					case 3:
						if (fireHeld)
						{
							menuState = 7;
						}
						break;
					default:
						break;
				}
				break;
			case 3:
				textBox.syncScroll();
				break;
			case 4:
				if (GameData.getSaveByte(GameData.reachedLevelOffset) < GameData.localize(GameData.cityNames).length)
				{
					textBox.syncScroll();
				}
				else
				{
					updateEnding();
				}
				break;
			case 5:
				textBox.syncScroll();
				if (fireTapped)
				{
					// Fire on the quit page ends the loop, and run then destroys the app.
					stopGameThread();
				}
				break;
			case 6:
				menuCursor = moveCursor(false, menuCursor, GameData.languageNames.length, false, false);
				if (fireHeld)
				{
					// Fire saves the language but stays on the list; back returns to settings.
					GameData.setSaveByte(menuCursor, GameData.languageOffset);
				}
				break;
			case 7:
				textBox.syncScroll();
				if (fireHeld)
				{
					// Resets the save, reloads progress from it and returns to settings.
					GameData.resetSaveData(false, true);
					restoreState(true, true);
					menuState = 2;
				}
				break;
			default:
				break;
		}
		// Back returns to the page that opened this one with the cursor on the entry that opened
		// it; leaving settings also saves the game. Pages 3, 4 and 5 restore menuCursorSaved.
		if (backPressed)
		{
			switch (menuState)
			{
				case 0:
					break;
				case 1:
					menuState = 0;
					menuCursor = 0;
					break;
				case 2:
					menuState = 0;
					menuCursor = 1;
					GameData.saveGame();
					break;
				case 6:
					menuState = 2;
					menuCursor = 2;
					break;
				case 7:
					menuState = 2;
					menuCursor = 3;
					break;
				default:
					menuState = 0;
					menuCursor = menuCursorSaved;
					break;
			}
			changed = 1;
		}
		// On any page change the cursor from before this update is stored, and timers restart.
		// Example: help opened from cursor 2 stores 2, and back from help puts the cursor on 2
		// again.
		if (changed == 1)
		{
			menuCursorSaved = savedCursor;
			gameTime = 0L;
		}
		clearKeyStates();
		return 0;
	}

	/**
	 * Loads resources and the level for levelIndex, then applies saved progress. The call order
	 * matters, as the comments below explain.
	 */
	public static final void startGameplay()
	{
		if (guardE != SplashCanvas.keyWords[4]) return;
		setViewport(176, 208);
		GameData.requestResource(226, false);
		GameData.requestResource(206, false);
		GameData.requestResource(228, false);
		GameData.requestResource(227, false);
		// Recomputes sub-level and quest fields for the chosen levelIndex without replacing it,
		// before the level is loaded.
		restoreState(true, false);
		// The level index itself is used as the resource id.
		GameData.requestResource(levelIndex, false);
		GameData.loadResources();
		GameLevel.loadLevel(levelIndex, subLevelIndex);
		currentMap = GameData.levels[levelIndex];
		// currentMap is now set, so this copies the saved inventory and replays quest progress
		// onto the fresh map.
		restoreState(false, false);
		menuOpen = false;
		subMenuOpen = false;
		mapChanged = false;
		tileSheet = GameData.images[13];
		frameSheet = GameData.images[33];
		Unit.overlay = GameData.images[34];
		selectionIndices = new byte[16];
		selectionCount = 0;
		// Returning to sub-level 0 from another sub-level places the player at that sub-level's
		// entrance.
		if (subLevelIndex == 0 && previousSubLevelIndex != 0)
		{
			GameLevel.player.placeAtEntrance(currentMap, previousSubLevelIndex);
		}
		// Only a brand-new game (level 0, sub-level 0, no quest progress, not finished) starts
		// with the level paused, which shows the warning dialog first.
		if (chapterFinished || levelIndex != 0 || subLevelIndex != 0 || questStep != 0 || questStepTaken != 0)
		{
			GameLevel.paused = false;
		}
		else
		{
			GameLevel.paused = true;
		}
	}

	/**
	 * With mapChanged the progress is saved; otherwise one consumable is taken from the saved
	 * stock. Both paths then write the save and release resources.
	 */
	public static final void endGameplay()
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		if (mapChanged)
		{
			saveState();
		}
		else
		{
			loseRandomItem();
		}
		GameData.saveGame();
		GameData.unloadResources();
		selectionIndices = null;
		setViewport(176, 208);
	}

	/**
	 * Draws the level and HUD, then at most one overlay, in the same priority order updateGameplay
	 * uses for input: backpack, message, conversation, level pause, win or lose, then the pause
	 * dialog and restart menu.
	 */
	final void drawGameplay(Graphics graphics)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		currentMap.render(graphics);
		drawHud(graphics);
		if (GameLevel.player.backpackOpen)
		{
			setSoftKeyVisibility(4);
			switch (dialogStep)
			{
				case 0:
					drawShopMenu(graphics);
					break;
				case 1:
					drawItemList(graphics);
					break;
				case 2:
					drawConfirmDialog(graphics);
					break;
				default:
					break;
			}
		}
		else
		{
			if (GameLevel.player.messageIndex != -1)
			{
				setSoftKeyVisibility(1);
				drawDialog(graphics, GameLevel.labels[TileMap.nameLabel], GameLevel.labels[GameLevel.player.messageIndex], GameData.localize(GameData.pauseMenuLabels)[7], "");
				return;
			}
			if (GameLevel.player.talkPartner != 127)
			{
				setSoftKeyVisibility(1);
				if (GameLevel.isTriggerActive(GameLevel.player.talkPartner))
				{
					drawDialog(graphics, GameLevel.labels[TileMap.units[GameLevel.player.talkPartner].nameIndex], GameLevel.labels[TileMap.units[GameLevel.player.talkPartner].talkLines[TileMap.units[GameLevel.player.talkPartner].talkIndex % TileMap.units[GameLevel.player.talkPartner].talkLines.length]], GameData.localize(GameData.pauseMenuLabels)[2], "");
				}
				else
				{
					drawDialog(graphics, GameLevel.labels[TileMap.units[GameLevel.player.talkPartner].nameIndex], GameLevel.labels[TileMap.units[GameLevel.player.talkPartner].talkLines[TileMap.units[GameLevel.player.talkPartner].talkIndex % TileMap.units[GameLevel.player.talkPartner].talkLines.length]], GameData.localize(GameData.pauseMenuLabels)[7], "");
				}
				return;
			}
			if (GameLevel.paused)
			{
				setSoftKeyVisibility(1);
				drawDialog(graphics, GameData.localize(GameData.creditsName), GameData.localize(GameData.warningText), GameData.localize(GameData.pauseMenuLabels)[7], "");
				return;
			}
			if (GameLevel.state != 0)
			{
				setSoftKeyVisibility(1);
				switch (GameLevel.state)
				{
					case 2:
						drawDialog(graphics, GameData.localize(GameData.winLabel), GameLevel.labels[GameLevel.winLabelIndex], GameData.localize(GameData.pauseMenuLabels)[7], "");
						return;
					case 3:
						drawDialog(graphics, GameData.localize(GameData.loseLabel), GameLevel.labels[GameLevel.loseLabelIndex], GameData.localize(GameData.pauseMenuLabels)[7], "");
						break;
					default:
						break;
				}
				return;
			}
			if (menuOpen)
			{
				setSoftKeyVisibility(3);
				drawPauseDialog(graphics);
			}
			if (subMenuOpen)
			{
				setSoftKeyVisibility(4);
				drawRestartMenu(graphics);
			}
		}
	}

	/**
	 * Only the topmost overlay receives input, in the same order drawGameplay uses. The level
	 * itself updates only when no overlay, pause dialog or restart menu is open. Returning 3
	 * restarts the gameplay screen through leaveScreen and enterScreen, 2 goes to the menu and 4
	 * to the ending.
	 */
	public static final byte updateGameplay()
	{
		if (guardC != SplashCanvas.keyWords[2]) return 0;
		if (GameLevel.player.backpackOpen)
		{
			switch (dialogStep)
			{
				case 0:
					updateShopMenu(frameDelta);
					break;
				case 1:
					updateItemList(frameDelta);
					break;
				case 2:
					updateConfirmDialog(frameDelta);
					break;
				default:
					break;
			}
			if (backPressed)
			{
				backPressed = false;
				// Back steps from confirm to list keeping the category, and from list to action
				// choice resetting category and cursor. At stage 0, or when only equipping, it
				// closes the backpack.
				if (dialogMode != 2 && dialogStep > 0)
				{
					dialogStep--;
					if (dialogStep != 1)
					{
						menuState = 0;
						menuCursor = 0;
					}
				}
				else
				{
					GameLevel.player.backpackOpen = false;
				}
			}
		}
		else if (GameLevel.player.messageIndex != -1)
		{
			textBox.syncScroll();
			if (fireHeld || fireTapped)
			{
				fireTapped = false;
				fireHeld = false;
				textBox.scrollLine = 0;
				GameLevel.player.messageIndex = -1;
			}
		}
		else if (GameLevel.player.talkPartner != 127)
		{
			textBox.syncScroll();
			if (fireHeld || fireTapped)
			{
				fireTapped = false;
				fireHeld = false;
				textBox.scrollLine = 0;
				GameLevel.endConversation();
				GameLevel.player.talkPartner = 127;
				GameLevel.player.mode = 0;
				// Ending a conversation that won the level restarts gameplay, which saves progress
				// on the way out.
				if (GameLevel.state == 2)
				{
					return 3;
				}
			}
		}
		else if (GameLevel.paused)
		{
			textBox.syncScroll();
			if (fireHeld || fireTapped)
			{
				fireTapped = false;
				fireHeld = false;
				textBox.scrollLine = 0;
				GameLevel.paused = false;
			}
		}
		else if (GameLevel.state != 0)
		{
			textBox.syncScroll();
			if (fireHeld || fireTapped)
			{
				fireTapped = false;
				fireHeld = false;
				textBox.scrollLine = 0;
				switch (GameLevel.state)
				{
					case 2:
					case 3:
						return 3;
					default:
						break;
				}
			}
		}
		else
		{
			if (poundPressed)
			{
				poundPressed = false;
				// Pound toggles the pause dialog, except while the restart menu is open.
				if (!subMenuOpen)
				{
					menuOpen = !menuOpen;
				}
			}
			if (menuOpen) return 0;
			if (backPressed)
			{
				backPressed = false;
				subMenuOpen = !subMenuOpen;
				menuCursor = 0;
			}
			if (subMenuOpen)
			{
				if (upPressed)
				{
					upPressed = false;
					if (menuCursor > 0)
					{
						menuCursor--;
					}
				}
				else if (downPressed)
				{
					downPressed = false;
					if (menuCursor < GameData.localize(GameData.restartMenuLabels).length - 1)
					{
						menuCursor++;
					}
				}
				else if (fireTapped)
				{
					fireTapped = false;
					subMenuOpen = false;
					// Restart entry 0 reloads the level (3); any other entry returns to the menu
					// (2).
					if (menuCursor == 0) return 3;
					return 2;
				}
				return 0;
			}
			currentMap.update(frameDelta);
			GameLevel.checkTransitions();
			if (GameLevel.state == 1) return 3;
			// Winning with levelIndex at or past the number of cities goes to the ending; a level
			// state of 1 reloads gameplay.
			if (GameLevel.state == 2 && levelIndex >= GameData.localize(GameData.cityNames).length) return 4;
		}
		return 0;
	}

	/**
	 * Draws the top bar: a 12 px tiled strip, gold, the equipped weapon icon (shifted 8 px per
	 * weaponIndex), keys, the current arrow or scroll stack with its count, and hearts from the
	 * right edge leftwards.
	 */
	public static final void drawHud(Graphics graphics)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		String countText = "";
		for (int index = 0; index < viewWidth; index += 12)
		{
			frameSheet.drawPart(graphics, 7, frameSheet.height - 16, viewX + index, viewY, 12, 16, 0, false);
		}
		graphics.setColor(150, 105, 48);
		int x = viewX + 1;
		int y = viewY + 3;
		tileSheet.drawPart(graphics, 24, 24, x, y, 8, 8, 0, false);
		x += 11;
		graphics.drawString(new StringBuffer().append("").append(GameLevel.player.gold).toString(), x, y - 3, Graphics.TOP | Graphics.LEFT);
		x += 40;
		byte iconX = GameData.itemIconCoords[0][0];
		byte iconY = GameData.itemIconCoords[0][1];
		tileSheet.drawPart(graphics, iconX + (GameLevel.player.weaponIndex << 3), iconY, x, y, 8, 8, 0, false);
		x += 12;
		tileSheet.drawPart(graphics, 24, 32, x, y, 8, 8, 0, false);
		x += 9;
		graphics.drawString(new StringBuffer().append("x").append(GameLevel.player.keys).toString(), x, y - 3, Graphics.TOP | Graphics.LEFT);
		x += 20;
		byte catX = GameData.itemIconCoords[GameLevel.player.category][0];
		byte catY = GameData.itemIconCoords[GameLevel.player.category][1];
		switch (GameLevel.player.category)
		{
			case 2:
				tileSheet.drawPart(graphics, catX + (GameLevel.player.arrowIndex << 3), catY, x, y, 8, 8, 0, false);
				countText = new StringBuffer().append("x0").append(GameLevel.player.arrows[GameLevel.player.arrowIndex]).toString();
				break;
			case 4:
				tileSheet.drawPart(graphics, catX + (GameLevel.player.scrollIndex << 3), catY, x, y, 8, 8, 0, false);
				countText = new StringBuffer().append("x0").append(GameLevel.player.scrolls[GameLevel.player.scrollIndex]).toString();
				break;
			default:
				break;
		}
		x += 9;
		graphics.drawString(countText, x, y - 3, Graphics.TOP | Graphics.LEFT);
		int heart = 0;
		int hx = viewX + viewWidth - 9;
		// One heart per 2 points of the armour's max HP. Example: max 6 and hp 3 give three
		// hearts; heart 0 is full (0 <= 1 and 0 < 1), heart 1 is half (1 >= 1 and hp odd), heart 2
		// is empty. Heart 0 is the rightmost.
		while (heart < (GameData.maxHpTable[GameLevel.player.armorIndex] + 1) / 2)
		{
			if (heart <= (GameLevel.player.hp - 1) / 2 && GameLevel.player.hp != 0)
			{
				if (heart >= (GameLevel.player.hp - 1) / 2 && (GameLevel.player.hp & 1) != 0)
				{
					tileSheet.drawPart(graphics, 16, 40, hx, y, 8, 8, 0, false);
				}
				else
				{
					tileSheet.drawPart(graphics, 24, 40, hx, y, 8, 8, 0, false);
				}
			}
			else
			{
				tileSheet.drawPart(graphics, 8, 40, hx, y, 8, 8, 0, false);
			}
			heart++;
			hx -= 9;
		}
	}

	/**
	 * Fills selectionIndices with the item indices to list for one category. showAll (buying)
	 * lists every item; otherwise only items with a non-zero count. Weapons and armours start at
	 * index 1, so their entry 0 is never listed. When buying, the last potion slot is left out.
	 */
	public static final void fillSelectionList(int category, boolean showAll)
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		selectionCount = 0;
		switch (category)
		{
			case 0:
				for (byte index = 1; index < GameLevel.player.weapons.length; index++)
				{
					if (showAll || GameLevel.player.weapons[index] != 0)
					{
						selectionIndices[selectionCount++] = index;
					}
				}
				break;
			case 1:
				for (byte index = 1; index < GameLevel.player.armors.length; index++)
				{
					if (showAll || GameLevel.player.armors[index] != 0)
					{
						selectionIndices[selectionCount++] = index;
					}
				}
				break;
			case 2:
				for (byte index = 0; index < GameLevel.player.arrows.length; index++)
				{
					if (showAll || GameLevel.player.arrows[index] != 0)
					{
						selectionIndices[selectionCount++] = index;
					}
				}
				break;
			case 3:
				for (byte index = 0; index < GameLevel.player.potions.length; index++)
				{
					if (showAll && index != GameLevel.player.potions.length - 1 || !showAll && GameLevel.player.potions[index] != 0)
					{
						selectionIndices[selectionCount++] = index;
					}
				}
				break;
			case 4:
				for (byte index = 0; index < GameLevel.player.scrolls.length; index++)
				{
					if (showAll || GameLevel.player.scrolls[index] != 0)
					{
						selectionIndices[selectionCount++] = index;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Buying needs enough gold and, for weapons and armours, that the item is not already owned
	 * (count not 1), or for stacks a count below 5. Selling or using needs a non-zero count.
	 * Example: arrows[2] at 5 cannot be bought.
	 */
	public static final boolean canSelect(int category, int item, int mode)
	{
		if (guardD != SplashCanvas.keyWords[3]) return false;
		if (mode == 0 && GameLevel.player.gold < GameData.priceTable[category][item]) return false;
		switch (category)
		{
			case 0:
				if (mode == 0)
				{
					if (GameLevel.player.weapons[item] != 1) return true;
					break;
				}
				if (GameLevel.player.weapons[item] != 0) return true;
				break;
			case 1:
				if (mode == 0)
				{
					if (GameLevel.player.armors[item] != 1) return true;
					break;
				}
				if (GameLevel.player.armors[item] != 0) return true;
				break;
			case 2:
				if (mode == 0)
				{
					if (GameLevel.player.arrows[item] != 5) return true;
					break;
				}
				if (GameLevel.player.arrows[item] != 0) return true;
				break;
			case 3:
				if (mode == 0)
				{
					if (GameLevel.player.potions[item] != 5) return true;
					break;
				}
				if (GameLevel.player.potions[item] != 0) return true;
				break;
			case 4:
				if (mode == 0)
				{
					if (GameLevel.player.scrolls[item] != 5) return true;
					break;
				}
				if (GameLevel.player.scrolls[item] != 0) return true;
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Count shown next to an item: 1 for stacks when buying, the owned count for stacks otherwise,
	 * and 0 (nothing drawn) for weapons and armours.
	 */
	public static final int getSelectionValue(int category, int item, int mode)
	{
		if (guardC != SplashCanvas.keyWords[2]) return 0;
		byte value = 0;
		switch (category)
		{
			case 2:
				if (mode == 0)
				{
					value = 1;
					break;
				}
				value = GameLevel.player.arrows[item];
				break;
			case 3:
				if (mode == 0)
				{
					value = 1;
					break;
				}
				value = GameLevel.player.potions[item];
				break;
			case 4:
				if (mode == 0)
				{
					value = 1;
					break;
				}
				value = GameLevel.player.scrolls[item];
				break;
			default:
				break;
		}
		return value;
	}

	/**
	 * row is a list position mapped through selectionIndices. Buying charges the full price and
	 * selling refunds half with integer division (price 15 refunds 7).
	 */
	public static final void applySelection(int category, int row, int mode)
	{
		if (guardG != SplashCanvas.keyWords[6]) return;
		switch (mode)
		{
			case 0:
				GameLevel.player.gold -= GameData.priceTable[category][selectionIndices[row]];
				break;
			case 1:
				GameLevel.player.gold += GameData.priceTable[category][selectionIndices[row]] / 2;
				break;
			default:
				break;
		}
		switch (category)
		{
			case 0:
				switch (mode)
				{
					case 0:
						// A bought weapon is capped at one owned and equipped at once.
						if (GameLevel.player.weapons[selectionIndices[row]] + 1 > 1)
						{
							GameLevel.player.weapons[selectionIndices[row]] = 1;
						}
						else
						{
							GameLevel.player.weapons[selectionIndices[row]]++;
						}
						GameLevel.player.weaponIndex = selectionIndices[row];
						return;
					case 1:
						if (GameLevel.player.weapons[selectionIndices[row]] - 1 < 0)
						{
							GameLevel.player.weapons[selectionIndices[row]] = 0;
							return;
						}
						GameLevel.player.weapons[selectionIndices[row]]--;
						return;
					case 2:
						GameLevel.player.weaponIndex = selectionIndices[row];
						break;
					default:
						break;
				}
				return;
			case 1:
				switch (mode)
				{
					case 0:
						if (GameLevel.player.armors[selectionIndices[row]] + 1 > 1)
						{
							GameLevel.player.armors[selectionIndices[row]] = 1;
						}
						else
						{
							GameLevel.player.armors[selectionIndices[row]]++;
						}
						GameLevel.player.armorIndex = selectionIndices[row];
						// Buying armour equips it and refills HP to its max.
						GameLevel.player.hp = GameData.maxHpTable[GameLevel.player.armorIndex];
						return;
					case 1:
						if (GameLevel.player.armors[selectionIndices[row]] - 1 < 0)
						{
							GameLevel.player.armors[selectionIndices[row]] = 0;
							return;
						}
						GameLevel.player.armors[selectionIndices[row]]--;
						return;
					case 2:
						GameLevel.player.armorIndex = selectionIndices[row];
						// Switching armour lowers HP only if it is above the new maximum.
						if (GameLevel.player.hp > GameData.maxHpTable[GameLevel.player.armorIndex])
						{
							GameLevel.player.hp = GameData.maxHpTable[GameLevel.player.armorIndex];
						}
						break;
					default:
						break;
				}
				return;
			case 2:
				switch (mode)
				{
					case 0:
						// Stacks are capped at 5; buying arrows switches the HUD to that category.
						if (GameLevel.player.arrows[selectionIndices[row]] + 1 > 5)
						{
							GameLevel.player.arrows[selectionIndices[row]] = 5;
						}
						else
						{
							GameLevel.player.arrows[selectionIndices[row]]++;
						}
						GameLevel.player.category = (byte) category;
						return;
					case 1:
						if (GameLevel.player.arrows[selectionIndices[row]] - 1 < 0)
						{
							GameLevel.player.arrows[selectionIndices[row]] = 0;
							return;
						}
						GameLevel.player.arrows[selectionIndices[row]]--;
						return;
					case 2:
						GameLevel.player.arrowIndex = selectionIndices[row];
						GameLevel.player.category = (byte) category;
						break;
					default:
						break;
				}
				return;
			case 3:
				switch (mode)
				{
					case 0:
						if (GameLevel.player.potions[selectionIndices[row]] + 1 > 5)
						{
							GameLevel.player.potions[selectionIndices[row]] = 5;
						}
						else
						{
							GameLevel.player.potions[selectionIndices[row]]++;
						}
						GameLevel.player.potionIndex = selectionIndices[row];
						return;
					case 1:
						if (GameLevel.player.potions[selectionIndices[row]] - 1 < 0)
						{
							GameLevel.player.potions[selectionIndices[row]] = 0;
							return;
						}
						GameLevel.player.potions[selectionIndices[row]]--;
						return;
					case 2:
						GameLevel.player.potionIndex = selectionIndices[row];
						// Using a potion selects it and lets the player apply it to the current
						// map.
						GameLevel.player.usePotion(currentMap);
						break;
					default:
						break;
				}
				return;
			case 4:
				switch (mode)
				{
					case 0:
						if (GameLevel.player.scrolls[selectionIndices[row]] + 1 > 5)
						{
							GameLevel.player.scrolls[selectionIndices[row]] = 5;
						}
						else
						{
							GameLevel.player.scrolls[selectionIndices[row]]++;
						}
						GameLevel.player.scrollIndex = selectionIndices[row];
						GameLevel.player.category = (byte) category;
						return;
					case 1:
						if (GameLevel.player.scrolls[selectionIndices[row]] - 1 < 0)
						{
							GameLevel.player.scrolls[selectionIndices[row]] = 0;
							return;
						}
						GameLevel.player.scrolls[selectionIndices[row]]--;
						return;
					case 2:
						GameLevel.player.scrollIndex = selectionIndices[row];
						GameLevel.player.category = (byte) category;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Two actions, cursor 0..1; fire stores the cursor as dialogMode (0 buy, 1 sell) and opens the
	 * item list on category 0.
	 */
	public static final void updateShopMenu(int unused)
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		if (upPressed || altUpPressed)
		{
			altUpPressed = false;
			upPressed = false;
			if (menuCursor > 0)
			{
				menuCursor--;
			}
		}
		if (downPressed || altDownPressed)
		{
			altDownPressed = false;
			downPressed = false;
			if (menuCursor < 1)
			{
				menuCursor++;
			}
		}
		if (fireHeld || fireTapped)
		{
			fireTapped = false;
			fireHeld = false;
			dialogMode = menuCursor;
			dialogStep++;
			menuState = 0;
			menuCursor = 0;
		}
	}

	/**
	 * Left and right change the category (0..4) and reset the cursor. selectionCount comes from
	 * fillSelectionList in the previous paint, so this relies on drawItemList having run. Fire
	 * advances to confirm only if canSelect allows the item.
	 */
	public static final void updateItemList(int unused)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		if (leftPressed)
		{
			leftPressed = false;
			if (menuState > 0)
			{
				menuState--;
				menuCursor = 0;
			}
		}
		if (rightPressed)
		{
			rightPressed = false;
			if (menuState < 4)
			{
				menuState++;
				menuCursor = 0;
			}
		}
		if (upPressed || altUpPressed)
		{
			altUpPressed = false;
			upPressed = false;
			if (menuCursor > 0)
			{
				menuCursor--;
			}
		}
		if (downPressed || altDownPressed)
		{
			altDownPressed = false;
			downPressed = false;
			if (menuCursor < selectionCount - 1)
			{
				menuCursor++;
			}
		}
		if (fireHeld || fireTapped)
		{
			fireTapped = false;
			fireHeld = false;
			if (canSelect(menuState, selectionIndices[menuCursor], dialogMode))
			{
				dialogStep++;
			}
		}
	}

	/**
	 * Applies the choice at menuCursor. After buying or selling it returns to the list for more;
	 * after equipping or using it closes the backpack.
	 */
	public static final void updateConfirmDialog(int unused)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		textBox.syncScroll();
		if (fireHeld || fireTapped)
		{
			fireTapped = false;
			fireHeld = false;
			applySelection(menuState, menuCursor, dialogMode);
			if (dialogMode != 2)
			{
				dialogStep--;
			}
			else
			{
				GameLevel.player.backpackOpen = false;
			}
		}
	}

	public static final void drawShopMenu(Graphics graphics)
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		int w = viewWidth - 32;
		int h = viewHeight - 32;
		int x = viewCenterX - w / 2;
		int y = viewCenterY - h / 2;
		drawTiledFrame(graphics, x, y, w, h);
		int cursorX = x + 1;
		// The two action rows are centred vertically in the box, with the cursor tile at its left
		// edge.
		int rowY = y + (h - (graphics.getFont().getHeight() + 2)) / 2;
		graphics.setColor(90, 64, 40);
		String title = GameData.localize(GameData.tradeMenuLabels)[0];
		graphics.drawString(title, x + (w - graphics.getFont().stringWidth(title)) / 2, y + 1, Graphics.TOP | Graphics.LEFT);
		int option = 0;
		while (option < 2)
		{
			graphics.setColor(163, 110, 48);
			String label = GameData.localize(GameData.shopActionLabels)[option];
			graphics.drawString(label, x + (w - graphics.getFont().stringWidth(label)) / 2, rowY - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			if (option == menuCursor)
			{
				tileSheet.drawPart(graphics, 0, 48, cursorX, rowY - 4, 8, 8, 0, false);
			}
			option++;
			rowY += graphics.getFont().getHeight() + 2;
		}
		graphics.setColor(90, 64, 40);
		int footY = y + h - (graphics.getFont().getHeight() + 2);
		String footLeft;
		String footRight;
		// The footer labels follow the soft keys, so they swap with softKeysSwapped.
		if (!softKeysSwapped)
		{
			footLeft = GameData.localize(GameData.shopActionLabels)[3];
			footRight = GameData.localize(GameData.shopActionLabels)[2];
		}
		else
		{
			footLeft = GameData.localize(GameData.shopActionLabels)[2];
			footRight = GameData.localize(GameData.shopActionLabels)[3];
		}
		graphics.drawString(footLeft, x + 2, footY, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(footRight, x + w - 2 - graphics.getFont().stringWidth(footRight), footY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Rebuilds the list every paint, so it always matches the current inventory. The cursor steps
	 * back one if the list shrank below it, for example after selling the last item.
	 */
	public static final void drawItemList(Graphics graphics)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		fillSelectionList(menuState, dialogMode == 0);
		if (menuCursor >= selectionCount)
		{
			if (menuCursor > 0)
			{
				menuCursor--;
			}
		}
		int w = viewWidth - 16;
		int h = viewHeight - 24;
		int x = viewCenterX - w / 2;
		int y = viewCenterY - h / 2;
		drawTiledFrame(graphics, x, y, w, h);
		int titleY = y + 1;
		graphics.setColor(90, 64, 40);
		String title = GameData.localize(GameData.itemCategories)[menuState];
		int titleX = x + w / 2 - graphics.getFont().stringWidth(title) / 2;
		graphics.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
		// Arrow bob of 0..3 px, stepping every 128 time units; the left arrow is hidden on the
		// first category and the right arrow on the last.
		int wave = (int) gameTime % 512 / 128;
		if (menuState != 0)
		{
			tileSheet.drawPart(graphics, 0, 48, titleX - 8 - 2 - wave, titleY + (graphics.getFont().getHeight() - 8) / 2, 8, 8, 2, false);
		}
		if (menuState != 4)
		{
			tileSheet.drawPart(graphics, 0, 48, titleX + 2 + graphics.getFont().stringWidth(title) + wave, titleY + (graphics.getFont().getHeight() - 8) / 2, 8, 8, 0, false);
		}
		int goldY = titleY + (graphics.getFont().getHeight() + 4);
		graphics.setColor(163, 110, 48);
		String goldText = new StringBuffer().append(GameData.localize(GameData.goldLabel)).append(" ").append(GameLevel.player.gold).toString();
		graphics.drawString(goldText, x + w / 2 - graphics.getFont().stringWidth(goldText) / 2, goldY, Graphics.TOP | Graphics.LEFT);
		int listY = goldY + (graphics.getFont().getHeight() + 8);
		int visible;
		// Rows that fit below the gold line, capped at the list size.
		if ((visible = (h - (listY - y)) / (graphics.getFont().getHeight() + 2)) > selectionCount)
		{
			visible = selectionCount;
		}
		int top;
		// Scrolls so the cursor row is the last visible one once it passes the bottom; otherwise
		// the list starts at 0.
		if ((top = menuCursor - visible + 1) < 0)
		{
			top = 0;
		}
		int barTop = listY - 4;
		String name = goldText;
		int row = top;
		while (row < top + visible)
		{
			if (canSelect(menuState, selectionIndices[row], dialogMode))
			{
				graphics.setColor(163, 110, 48);
			}
			else
			{
				graphics.setColor(203, 150, 88);
			}
			int cx = x + 1;
			if (row == menuCursor)
			{
				tileSheet.drawPart(graphics, 0, 48, cx, listY - 4, 8, 8, 0, false);
			}
			tileSheet.drawPart(graphics, GameData.itemIconCoords[menuState][selectionIndices[row] << 1], GameData.itemIconCoords[menuState][(selectionIndices[row] << 1) + 1], x + 12, listY - 4, 8, 8, 0, false);
			int count;
			if ((count = getSelectionValue(menuState, selectionIndices[row], dialogMode)) != 0)
			{
				graphics.drawString(new StringBuffer().append("x").append(count).toString(), x + 21, listY - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
			name = GameData.localize(GameData.itemTypes)[menuState][selectionIndices[row]];
			int nameX = x + 40;
			if (dialogMode != 2)
			{
				int maxW = w - 40 - 30;
				int len;
				// Finds the longest prefix narrower than maxW (w - 70). Other rows show that
				// prefix plus "-"; the cursor row scrolls instead.
				int full = len = name.length();
				while (graphics.getFont().stringWidth(name.substring(0, len)) >= maxW)
				{
					len--;
				}
				if (full != len)
				{
					if (row == menuCursor)
					{
						// scrollSpeed is shared with the ending scroller, so any value other than
						// ±2048 is reset to -2048, i.e. 8 px per 1024 units to the left.
						if (scrollSpeed != 2048 && scrollSpeed != -2048)
						{
							scrollSpeed = -2048;
						}
						scrollOffsetX += scrollSpeed * frameDelta >> 10;
						// The marquee bounces between -(nameWidth - maxW + 5) px and +5 px (1280
						// >> 8). Example: a 100 px name with maxW 90 turns around at -15 px.
						if (scrollOffsetX <= -(graphics.getFont().stringWidth(name) - maxW + 5) << 8)
						{
							scrollOffsetX = -(graphics.getFont().stringWidth(name) - maxW + 5) << 8;
							scrollSpeed = -scrollSpeed;
						}
						if (scrollOffsetX >= 1280)
						{
							scrollOffsetX = 1280;
							scrollSpeed = -scrollSpeed;
						}
						// Clips the name to its column while it scrolls; the clip is restored
						// right after drawing.
						graphics.setClip(nameX, viewY, maxW, viewHeight);
						nameX += scrollOffsetX >> 8;
					}
					else
					{
						name = new StringBuffer().append(name.substring(0, len)).append("-").toString();
					}
				}
			}
			graphics.drawString(name, nameX, listY - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
			if (dialogMode != 2)
			{
				if (dialogMode == 0)
				{
					// The price column shows the full price when buying and half when selling;
					// nothing is shown when equipping.
					name = new StringBuffer().append("").append(GameData.priceTable[menuState][selectionIndices[row]]).toString();
				}
				else
				{
					name = new StringBuffer().append("").append(GameData.priceTable[menuState][selectionIndices[row]] / 2).toString();
				}
				graphics.drawString(name, x + w - graphics.getFont().stringWidth(name) - 6, listY - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
			row++;
			listY += graphics.getFont().getHeight() + 2;
		}
		if (selectionCount != 0)
		{
			int barH;
			int thumbH;
			// The bar spans the drawn rows and the thumb is proportional: 10 items with 5 visible
			// give a half-height thumb, offset by top * barH / count. It is drawn only when not
			// all items fit.
			thumbH = (barH = listY - barTop - (graphics.getFont().getHeight() + 2)) * visible / selectionCount;
			int thumbY = top * barH / selectionCount;
			if (thumbH < barH)
			{
				graphics.setColor(163, 110, 48);
				graphics.drawRect(x + w - 2, barTop + 1, 3, barH);
				graphics.drawRect(x + w - 1, barTop + 1 + thumbY, 1, thumbH);
			}
		}
		graphics.setColor(90, 64, 40);
		int footY = y + h - (graphics.getFont().getHeight() + 2);
		switch (dialogMode)
		{
			case 0:
				name = GameData.localize(GameData.shopActionLabels)[0];
				break;
			case 1:
				name = GameData.localize(GameData.shopActionLabels)[1];
				break;
			case 2:
				name = GameData.localize(GameData.shopActionLabels)[2];
				break;
			default:
				break;
		}
		String footLeft;
		String footRight;
		if (!softKeysSwapped)
		{
			footLeft = GameData.localize(GameData.shopActionLabels)[3];
			footRight = name;
		}
		else
		{
			footLeft = name;
			footRight = GameData.localize(GameData.shopActionLabels)[3];
		}
		graphics.drawString(footLeft, x + 2, footY, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(footRight, x + w - 2 - graphics.getFont().stringWidth(footRight), footY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Picks the question by action: buy, sell, or, when only using, separate texts for potions
	 * (category 3) and other items. The box is 32 px narrower and 45 px shorter than the view.
	 */
	public static final void drawConfirmDialog(Graphics graphics)
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		int w = viewWidth - 32;
		int h = viewHeight - 45;
		textBox.setBounds(viewCenterX - w / 2, viewCenterY - h / 2, w, h);
		textBox.setTitleColor(90, 64, 40);
		textBox.setTextColor(163, 110, 48);
		drawTiledFrame(graphics, textBox.x, textBox.y, textBox.width, textBox.height);
		switch (dialogMode)
		{
			case 0:
				textBox.drawWithTitle(graphics, GameData.localize(GameData.tradeMenuLabels)[0], GameData.localize(GameData.confirmTexts)[0], 1);
				break;
			case 1:
				textBox.drawWithTitle(graphics, GameData.localize(GameData.tradeMenuLabels)[0], GameData.localize(GameData.confirmTexts)[1], 1);
				break;
			default:
				if (menuState == 3)
				{
					textBox.drawWithTitle(graphics, GameData.localize(GameData.tradeMenuLabels)[1], GameData.localize(GameData.confirmTexts)[3], 1);
					break;
				}
				textBox.drawWithTitle(graphics, GameData.localize(GameData.tradeMenuLabels)[1], GameData.localize(GameData.confirmTexts)[2], 1);
				break;
		}
		String leftText;
		String rightText;
		if (!softKeysSwapped)
		{
			leftText = GameData.localize(GameData.shopActionLabels)[5];
			rightText = GameData.localize(GameData.shopActionLabels)[4];
		}
		else
		{
			leftText = GameData.localize(GameData.shopActionLabels)[4];
			rightText = GameData.localize(GameData.shopActionLabels)[5];
		}
		graphics.setColor(90, 64, 40);
		graphics.drawString(leftText, textBox.x, textBox.y + textBox.height - graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.drawString(rightText, textBox.x + textBox.width - graphics.getFont().stringWidth(rightText), textBox.y + textBox.height - graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Box 6 font lines high with the map name, a pause label and the version text.
	 */
	public static final void drawPauseDialog(Graphics graphics)
	{
		if (guardA != SplashCanvas.keyWords[0]) return;
		int w = viewWidth - 32;
		int h = graphics.getFont().getHeight() * 6;
		drawTiledFrame(graphics, viewCenterX - w / 2, viewCenterY - h / 2, w, h);
		graphics.setColor(90, 64, 40);
		int y1 = viewCenterY - (graphics.getFont().getHeight() + 2 << 1);
		graphics.drawString(GameLevel.labels[TileMap.nameLabel], viewCenterX - (graphics.getFont().stringWidth(GameLevel.labels[TileMap.nameLabel]) >> 1), y1, Graphics.TOP | Graphics.LEFT);
		int y2 = y1 + (graphics.getFont().getHeight() + 2);
		graphics.drawString(GameData.localize(GameData.pauseMenuLabels)[6], viewCenterX - (graphics.getFont().stringWidth(GameData.localize(GameData.pauseMenuLabels)[6]) >> 1), y2, Graphics.TOP | Graphics.LEFT);
		int y3 = y2 + graphics.getFont().getHeight() * 3;
		graphics.drawString(versionText, viewCenterX - graphics.getFont().stringWidth(versionText) / 2, y3, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The labels are centred vertically around the view centre; the selected one is darker and
	 * gets the cursor tile at the left.
	 */
	public static final void drawRestartMenu(Graphics graphics)
	{
		if (guardB != SplashCanvas.keyWords[1]) return;
		int w = viewWidth - 32;
		int h = graphics.getFont().getHeight() << 2;
		int x = viewCenterX - w / 2;
		drawTiledFrame(graphics, x, viewCenterY - h / 2, w, h);
		int y = viewCenterY - (graphics.getFont().getHeight() + 2) * GameData.localize(GameData.restartMenuLabels).length / 2;
		int index = 0;
		while (index < GameData.localize(GameData.restartMenuLabels).length)
		{
			if (index == menuCursor)
			{
				tileSheet.drawPart(graphics, 0, 48, x + 4, y + (graphics.getFont().getHeight() - 8) / 2, 8, 8, 0, false);
				graphics.setColor(90, 64, 40);
				graphics.drawString(GameData.localize(GameData.restartMenuLabels)[index], viewCenterX - (graphics.getFont().stringWidth(GameData.localize(GameData.restartMenuLabels)[index]) >> 1), y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				graphics.setColor(163, 110, 48);
				graphics.drawString(GameData.localize(GameData.restartMenuLabels)[index], viewCenterX - (graphics.getFont().stringWidth(GameData.localize(GameData.restartMenuLabels)[index]) >> 1), y, Graphics.TOP | Graphics.LEFT);
			}
			index++;
			y += graphics.getFont().getHeight() + 2;
		}
	}

	/**
	 * Box 32 px smaller than the view in each direction, centred.
	 */
	public static final void drawDialog(Graphics graphics, String title, String text, String confirmLabel, String cancelLabel)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		int w = viewWidth - 32;
		int h = viewHeight - 32;
		drawDialog(graphics, title, text, confirmLabel, cancelLabel, viewCenterX - w / 2, viewCenterY - h / 2, w, h);
	}

	public static final void drawDialog(Graphics graphics, String title, String text, String confirmLabel, String cancelLabel, int x, int y, int w, int h)
	{
		if (guardE != SplashCanvas.keyWords[4]) return;
		int innerH = h;
		// With any footer label, the text area loses one font line of height and moves down by
		// half a line; the frame keeps the full height h.
		if (confirmLabel.length() != 0 || cancelLabel.length() != 0)
		{
			innerH -= graphics.getFont().getHeight();
		}
		textBox.setBounds(x, y + (h - innerH) / 2, w, innerH);
		textBox.setTitleColor(90, 64, 40);
		textBox.setTextColor(163, 110, 48);
		// Frame 3 px wider than the text so the scrollbar fits on its right.
		drawTiledFrame(graphics, textBox.x, textBox.y, textBox.width + 3, h);
		textBox.drawWithTitle(graphics, title, text, 1);
		int trackH;
		int thumbH;
		// Thumb size and position follow the text's visible share. Example: trackH 100 with 5 of
		// 20 lines visible gives a 25 px thumb, and scrollLine 8 puts it 40 px down.
		thumbH = (trackH = textBox.height - (textBox.padding + 2)) * textBox.visibleLines / textBox.lineCount;
		int thumbY = textBox.scrollLine * trackH / textBox.lineCount;
		if (thumbH < trackH)
		{
			graphics.setColor(163, 110, 48);
			graphics.drawRect(textBox.x + textBox.width + 1, textBox.y + textBox.padding + 1, 3, trackH);
			graphics.drawRect(textBox.x + textBox.width + 2, textBox.y + textBox.padding + 1 + thumbY, 1, thumbH);
		}
		graphics.setColor(90, 64, 40);
		String footLeft;
		String footRight;
		// Not swapped, cancel is drawn on the left and confirm on the right.
		if (!softKeysSwapped)
		{
			footLeft = cancelLabel;
			footRight = confirmLabel;
		}
		else
		{
			footLeft = confirmLabel;
			footRight = cancelLabel;
		}
		graphics.drawString(footLeft, textBox.x + 2, textBox.y + h - graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.drawString(footRight, textBox.x + textBox.width - 2 - graphics.getFont().stringWidth(footRight), textBox.y + h - graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Widens the clip to the whole screen so the fill can cover borders outside the viewport, then
	 * restores the viewport clip that other drawing expects.
	 */
	public static final void fillRectColored(Graphics graphics, int x, int y, int w, int h, int red, int green, int blue, int alpha)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(red, green, blue);
		graphics.fillRect(x, y, w, h);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	/**
	 * Builds a box from frameSheet: 12x12 centre tiles clipped to the box, 6 px edge strips and
	 * 6x6 corners. The frame extends 6 px outside the given rectangle on every side, and clips cut
	 * off partial tiles.
	 */
	public static final void drawTiledFrame(Graphics graphics, int x, int y, int w, int h)
	{
		if (guardH != SplashCanvas.keyWords[7]) return;
		graphics.setClip(x, y, w, h);
		int pos = y;
		while (pos < y + h)
		{
			int col = x;
			while (col < x + w)
			{
				frameSheet.drawPart(graphics, 6, 6, col, pos, 12, 12, 0, false);
				col += 12;
			}
			pos += 12;
		}
		graphics.setClip(x, viewY, w, viewHeight);
		pos = x;
		while (pos < x + w)
		{
			frameSheet.drawPart(graphics, 6, 0, pos, y - 6, 12, 6, 0, false);
			frameSheet.drawPart(graphics, 6, 18, pos, y + h, 12, 6, 0, false);
			pos += 12;
		}
		graphics.setClip(viewX, y, viewWidth, h);
		pos = y;
		while (pos < y + h)
		{
			frameSheet.drawPart(graphics, 0, 7, x - 6, pos, 6, 12, 0, false);
			frameSheet.drawPart(graphics, 18, 7, x + w, pos, 6, 12, 0, false);
			pos += 12;
		}
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		frameSheet.drawPart(graphics, 0, 0, x - 6, y - 6, 6, 6, 0, false);
		frameSheet.drawPart(graphics, 18, 0, x + w, y - 6, 6, 6, 0, false);
		frameSheet.drawPart(graphics, 0, 18, x - 6, y + h, 6, 6, 0, false);
		frameSheet.drawPart(graphics, 18, 18, x + w, y + h, 6, 6, 0, false);
	}

	/**
	 * Moves the cursor at most one step per call. Vertical mode uses up and down (plus the
	 * alternate keys), horizontal mode left and right, and reversed swaps the two directions. Past
	 * either end it clamps, or wraps when wrap is set. Example: count 4, cursor 3, step forward: 3
	 * without wrap, 0 with wrap.
	 */
	public static final byte moveCursor(boolean horizontal, byte cursor, int count, boolean wrap, boolean reversed)
	{
		if (guardA != SplashCanvas.keyWords[0]) return 0;
		boolean decPressed;
		boolean incPressed;
		if (!horizontal)
		{
			if (!reversed)
			{
				decPressed = upPressed || altUpPressed;
				incPressed = downPressed || altDownPressed;
			}
			else
			{
				incPressed = upPressed || altUpPressed;
				decPressed = downPressed || altDownPressed;
			}
		}
		else if (!reversed)
		{
			decPressed = leftPressed;
			incPressed = rightPressed;
		}
		else
		{
			incPressed = leftPressed;
			decPressed = rightPressed;
		}
		if (decPressed)
		{
			if (--cursor < 0)
			{
				if (!wrap)
				{
					cursor = 0;
				}
				else
				{
					cursor = (byte) (count - 1);
				}
			}
		}
		else if (incPressed)
		{
			if (++cursor >= count)
			{
				if (!wrap)
				{
					cursor = (byte) (count - 1);
				}
				else
				{
					cursor = 0;
				}
			}
		}
		return cursor;
	}

	/**
	 * With fromSave, recomputes progress indices from the save. Otherwise, once a map is loaded,
	 * copies the saved inventory to the player and replays quest progress onto the map.
	 */
	public static final void restoreState(boolean fromSave, boolean reloadLevel)
	{
		if (guardD != SplashCanvas.keyWords[3]) return;
		if (fromSave)
		{
			if (reloadLevel)
			{
				levelIndex = GameData.getSaveByte(GameData.reachedLevelOffset);
			}
			// The saved sub-level applies only to the level it was saved in; any other level
			// starts at sub-level 0.
			if (levelIndex == GameData.getSaveByte(GameData.levelIndexOffset))
			{
				subLevelIndex = GameData.getSaveByte(GameData.subLevelIndexOffset);
				previousSubLevelIndex = GameData.getSaveByte(GameData.previousSubLevelIndexOffset);
			}
			else
			{
				subLevelIndex = 0;
				previousSubLevelIndex = 0;
			}
			// Quest progress applies only on the furthest reached level; earlier levels count as
			// finished and cleared.
			if (levelIndex == GameData.getSaveByte(GameData.reachedLevelOffset))
			{
				questStep = GameData.getSaveByte(GameData.questStepOffset);
				questStepTaken = GameData.getSaveByte(GameData.questStepTakenOffset);
				chapterFinished = false;
				areaCleared = false;
			}
			else
			{
				questStep = 0;
				questStepTaken = 0;
				chapterFinished = true;
				areaCleared = true;
			}
			if (levelIndex >= GameData.localize(GameData.cityNames).length)
			{
				levelIndex = GameData.localize(GameData.cityNames).length - 1;
			}
		}
		else if (currentMap != null)
		{
			GameLevel.player.hp = GameData.getSaveByte(GameData.hpOffset);
			GameLevel.player.gold = (short) GameData.getSaveInt(GameData.goldOffset);
			// Keys always restart at 0, even though saveState writes them.
			GameLevel.player.keys = 0;
			GameLevel.player.category = GameData.getSaveByte(GameData.categoryOffset);
			for (int i = 0; i < 4; i++)
			{
				GameLevel.player.weapons[i] = GameData.getSaveByte(GameData.weaponOffset + i);
			}
			GameLevel.player.weaponIndex = GameData.getSaveByte(GameData.weaponIndexOffset);
			for (int i = 0; i < 4; i++)
			{
				GameLevel.player.armors[i] = GameData.getSaveByte(GameData.armorOffset + i);
			}
			GameLevel.player.armorIndex = GameData.getSaveByte(GameData.armorIndexOffset);
			for (int i = 0; i < 4; i++)
			{
				GameLevel.player.arrows[i] = GameData.getSaveByte(GameData.arrowOffset + i);
			}
			GameLevel.player.arrowIndex = GameData.getSaveByte(GameData.arrowIndexOffset);
			for (int i = 0; i < 3; i++)
			{
				GameLevel.player.potions[i] = GameData.getSaveByte(GameData.potionOffset + i);
			}
			GameLevel.player.potionIndex = GameData.getSaveByte(GameData.potionIndexOffset);
			for (int i = 0; i < 3; i++)
			{
				GameLevel.player.scrolls[i] = GameData.getSaveByte(GameData.scrollOffset + i);
			}
			GameLevel.player.scrollIndex = GameData.getSaveByte(GameData.scrollIndexOffset);
			if (levelIndex == GameData.getSaveByte(GameData.reachedLevelOffset))
			{
				chapterFinished = false;
				areaCleared = false;
				// The area counts as cleared if any completed trigger's [3] matches this
				// sub-level.
				for (int i = 0; i < questStep; i++)
				{
					if (GameLevel.triggers[i][3] == subLevelIndex)
					{
						areaCleared = true;
					}
				}
			}
			else
			{
				chapterFinished = true;
				areaCleared = true;
			}
			if (areaCleared)
			{
				for (int i = 0; i < TileMap.units.length; i++)
				{
					// In a cleared area, units flagged goneWhenCleared are removed, and kind-8
					// objects with dropKind 2 get dropKind 0.
					if (TileMap.units[i].goneWhenCleared)
					{
						TileMap.units[i].alive = false;
					}
				}
				for (int i = 0; i < TileMap.objects.length; i++)
				{
					if (TileMap.objects[i].kind == 8 && TileMap.objects[i].dropKind - 2 == 0)
					{
						TileMap.objects[i].dropKind = 0;
					}
				}
			}
			for (int i = 0; i < GameLevel.groupMembers.length; i++)
			{
				// groupMembers rows are (tile index, flag) pairs; flagged tiles are set to frame
				// 1.
				for (int j = 0; j < GameLevel.groupMembers[i].length / 2; j++)
				{
					if (GameLevel.groupMembers[i][(j << 1) + 1] != 0)
					{
						TileMap.tiles[GameLevel.groupMembers[i][(j << 1) + 0]].frameIndex = 1;
					}
				}
			}
			// Replays all triggers if the chapter is finished, else questStep of them plus one if
			// the current step was taken. Example: questStep 2, taken 1 processes triggers 0..2;
			// trigger 2 sets its tile but does not advance talk.
			for (int i = 0; i < (chapterFinished ? GameLevel.triggers.length : questStep + (questStepTaken == 0 ? 0 : 1)); i++)
			{
				if (GameLevel.triggers[i][1] == subLevelIndex)
				{
					if (i < questStep)
					{
						TileMap.units[GameLevel.triggers[i][0]].talkIndex++;
					}
					if (GameLevel.triggers[i][2] != -1)
					{
						TileMap.tiles[GameLevel.triggers[i][2]].frameIndex = 1;
						TileMap.tiles[GameLevel.triggers[i][2]].tag = 0;
					}
				}
			}
		}
	}

	/**
	 * Writes progress and, if a map is loaded, the player's inventory into the save bytes;
	 * GameData.saveGame is called separately.
	 */
	public static final void saveState()
	{
		if (guardF != SplashCanvas.keyWords[5]) return;
		GameData.setSaveByte(levelIndex, GameData.levelIndexOffset);
		GameData.setSaveByte(subLevelIndex, GameData.subLevelIndexOffset);
		GameData.setSaveByte(previousSubLevelIndex, GameData.previousSubLevelIndexOffset);
		// A finished chapter leaves reached level and quest progress alone, so replaying an
		// earlier level cannot move saved progress back.
		if (!chapterFinished)
		{
			GameData.setSaveByte(levelIndex, GameData.reachedLevelOffset);
			GameData.setSaveByte(questStep, GameData.questStepOffset);
			GameData.setSaveByte(questStepTaken, GameData.questStepTakenOffset);
		}
		if (currentMap != null)
		{
			GameData.setSaveByte(GameLevel.player.hp, GameData.hpOffset);
			GameData.setSaveInt(GameLevel.player.gold, GameData.goldOffset);
			GameData.setSaveByte(GameLevel.player.keys, GameData.keysOffset);
			GameData.setSaveByte(GameLevel.player.category, GameData.categoryOffset);
			for (int i = 0; i < 4; i++)
			{
				GameData.setSaveByte(GameLevel.player.weapons[i], GameData.weaponOffset + i);
			}
			GameData.setSaveByte(GameLevel.player.weaponIndex, GameData.weaponIndexOffset);
			for (int i = 0; i < 4; i++)
			{
				GameData.setSaveByte(GameLevel.player.armors[i], GameData.armorOffset + i);
			}
			GameData.setSaveByte(GameLevel.player.armorIndex, GameData.armorIndexOffset);
			for (int i = 0; i < 4; i++)
			{
				GameData.setSaveByte(GameLevel.player.arrows[i], GameData.arrowOffset + i);
			}
			GameData.setSaveByte(GameLevel.player.arrowIndex, GameData.arrowIndexOffset);
			for (int i = 0; i < 3; i++)
			{
				GameData.setSaveByte(GameLevel.player.potions[i], GameData.potionOffset + i);
			}
			GameData.setSaveByte(GameLevel.player.potionIndex, GameData.potionIndexOffset);
			for (int i = 0; i < 3; i++)
			{
				GameData.setSaveByte(GameLevel.player.scrolls[i], GameData.scrollOffset + i);
			}
			GameData.setSaveByte(GameLevel.player.scrollIndex, GameData.scrollIndexOffset);
		}
	}

	/**
	 * Takes one unit from a random stack in the saved inventory. Slots 0-3 are arrows, 4-6 potions
	 * and 7-9 scrolls. Only stacks above 1 are candidates, so no stack reaches zero here. Example:
	 * arrows[1] = 3 and potions[0] = 2 give candidates {1, 4}; picking 4 lowers potion 0 to 1.
	 */
	public static final void loseRandomItem()
	{
		if (guardC != SplashCanvas.keyWords[2]) return;
		byte[] candidates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int index = 0;
		int itemSlot = 0;
		int count = 0;
		while (index < 4)
		{
			if (GameData.getSaveByte(GameData.arrowOffset + index) > 1)
			{
				candidates[count++] = (byte) itemSlot;
			}
			index++;
			itemSlot++;
		}
		index = 0;
		while (index < 3)
		{
			if (GameData.getSaveByte(GameData.potionOffset + index) > 1)
			{
				candidates[count++] = (byte) itemSlot;
			}
			index++;
			itemSlot++;
		}
		index = 0;
		while (index < 3)
		{
			if (GameData.getSaveByte(GameData.scrollOffset + index) > 1)
			{
				candidates[count++] = (byte) itemSlot;
			}
			index++;
			itemSlot++;
		}
		if (count != 0)
		{
			int pick;
			// The picked slot is mapped back by subtracting 4, then 3, to reach its own group's
			// offset.
			if ((pick = candidates[GameData.nextRandom() % count]) < 4)
			{
				GameData.setSaveByte(GameData.getSaveByte(GameData.arrowOffset + pick) - 1, GameData.arrowOffset + pick);
				return;
			}
			if ((pick -= 4) < 3)
			{
				GameData.setSaveByte(GameData.getSaveByte(GameData.potionOffset + pick) - 1, GameData.potionOffset + pick);
				return;
			}
			pick -= 3;
			GameData.setSaveByte(GameData.getSaveByte(GameData.scrollOffset + pick) - 1, GameData.scrollOffset + pick);
		}
	}
}
