/*
 * Runs a full-screen frame loop that hosts one screen at a time: a SolitaireCanvas for screen id
 * 5, or a GameScreen for any other nonzero id. start() launches a thread whose run() repaints,
 * blocks in serviceRepaints until that paint is done, then waits out the rest of frameDelay. Each
 * paint first asks the active screen for a requested next id and, if it is nonzero, swaps screens
 * through changeScreen before delegating the drawing. Key events go to whichever screen is held.
 * Static settings come from a config table that readSetting loads once and caches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  private GameScreen gameScreen;
  private SolitaireCanvas solitaire;
  private int screenId;
  private boolean needsInit;
  private volatile Thread thread;
  private long lastFrameTime;
  public static final int leftSoftKey;
  public static final int rightSoftKey;
  private static int frameDelay;
  public static byte[] configCache;
  
  public GameCanvas(final int screenId) {
    this.gameScreen = null;
    this.solitaire = null;
    this.thread = null;
    this.lastFrameTime = 0L;
    this.needsInit = true;
    this.screenId = screenId;
    this.setFullScreenMode(true);
  }
  
  public static final int getFrameDelay() {
    return GameCanvas.frameDelay;
  }
  
  public static final void setFrameDelay(final int frameDelay) {
    GameCanvas.frameDelay = frameDelay;
  }
  
  /**
   * Loads the whole table from TextRenderer on the first call, which the static initializer below
   * makes, and then serves array lookups. The index is not range-checked, and bytes above 127 come
   * back sign-extended as negative ints.
   */
  public static final int readSetting(final int index) {
    if (GameCanvas.configCache == null) {
      GameCanvas.configCache = TextRenderer.loadConfig();
    }
    return GameCanvas.configCache[index];
  }
  
  /**
   * An id of 0 means stay on the current screen. Both references are dropped and gc is requested
   * before the next screen is built, so two screens are not kept alive together. Every switch
   * resets the frame delay to 25 ms.
   */
  protected final void changeScreen(final int screenId) {
    if (screenId != 0) {
      TextRenderer.flush();
      this.solitaire = null;
      this.gameScreen = null;
      System.gc();
      setFrameDelay(25);
      this.screenId = screenId;
      // Screen 5 is the game itself, every other id is a menu screen
      if (this.screenId == 5) {
        this.solitaire = new SolitaireCanvas();
      }
      else {
        this.gameScreen = new GameScreen(this.screenId);
      }
      this.lastFrameTime = System.currentTimeMillis();
    }
  }
  
  /**
   * getGameAction can throw for key codes that have no mapping; gameAction then stays 0.
   */
  private void dispatchKey(final boolean pressed, final int keyCode) {
    int gameAction = 0;
    try {
      gameAction = this.getGameAction(keyCode);
    }
    catch (Exception ex) {}
    if (this.solitaire != null) {
      if (pressed) {
        this.solitaire.onKeyPress(keyCode, gameAction);
      }
      else {
        this.solitaire.onKeyRelease(keyCode, gameAction);
      }
    }
    if (this.gameScreen != null) {
      if (pressed) {
        this.gameScreen.onKeyPress(keyCode, gameAction);
      }
      else {
        this.gameScreen.onKeyRelease(keyCode, gameAction);
      }
    }
  }
  
  protected final void hideNotify() {
    TextRenderer.onHide();
  }
  
  protected final void keyPressed(final int keyCode) {
    this.dispatchKey(true, keyCode);
  }
  
  protected final void keyReleased(final int keyCode) {
    this.dispatchKey(false, keyCode);
  }
  
  /**
   * The constructor's screen is built on the first paint rather than in the constructor. Any
   * exception thrown while drawing is swallowed, so that frame is simply skipped.
   */
  protected final void paint(final Graphics graphics) {
    if (this.needsInit) {
      this.needsInit = false;
      this.changeScreen(this.screenId);
    }
    try {
      int nextScreen = 0;
      if (this.gameScreen != null) {
        this.gameScreen.frameCounter++;
        nextScreen = this.gameScreen.getPendingState();
      }
      if (this.solitaire != null) {
        nextScreen = this.solitaire.getResult();
      }
      this.changeScreen(nextScreen);
      if (this.gameScreen == null) {
        this.solitaire.paint(graphics);
      }
      if (this.solitaire == null) {
        this.gameScreen.render(graphics);
      }
    }
    catch (Exception ex) {}
  }
  
  public final synchronized void start() {
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  public final void run() {
    try {
      // The loop ends once the thread field holds a different thread, so calling start() again
      // makes the old thread exit after its current wait.
      while (Thread.currentThread() == this.thread) {
        this.lastFrameTime = System.currentTimeMillis();
        this.repaint();
        this.serviceRepaints();
        // For example, with a 25 ms delay and a frame that took 10 ms, the wait is 15 ms. A frame
        // that took 30 ms gives -5, which is raised to 2 ms so the thread still yields.
        long delay = this.lastFrameTime + getFrameDelay() - System.currentTimeMillis();
        if (delay <= 0L) {
          delay = 2L;
        }
        synchronized (this) {
          this.wait(delay);
        }
      }
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }
  
  static {
    // Soft key codes are config entries 20 and 21; GameScreen compares raw key codes against them.
    leftSoftKey = readSetting(20);
    rightSoftKey = readSetting(21);
    GameCanvas.frameDelay = 25;
  }
}
