/*
 * Implements a state machine for every non-game screen, selected by a state id: enterState loads
 * the sprites, texts and layout for that id, the key handlers set flags, phases or a requested
 * next state, and render advances one animation step per frame and draws. GameCanvas reads
 * pendingState after each frame and builds a new GameScreen for any nonzero value, so each
 * instance serves one state. Positions that animate are kept in fixed point with 5 fractional bits
 * (value << 5). Layout constants come from GameCanvas.readSetting, and the static fields slideIn,
 * lastMenuIndex, pausing and pauseUntil carry state across instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    public static final int screenWidth;
    public static final int screenHeight;
    /**
     * Eight-entry wobble table indexed by frameCounter; the highlight rectangle in state 3 grows
     * and shrinks by these amounts.
     */
    public static final int[] waveOffsets;
    public Sprite overlaySprite;
    public Sprite titleSprite;
    public Sprite logoSprite;
    public Sprite fontBright;
    public Sprite fontDim;
    public Sprite[] backgrounds;
    public Sprite[] arrowSprites;
    public int titleTargetY;
    public int logoTargetY;
    /**
     * Incremented by GameCanvas.paint before every render; it drives the wobble and the odd/even
     * blinking.
     */
    public int frameCounter;
    /**
     * Raw key codes compared in states 3 and 4; entering the whole sequence sets cheatUnlocked and
     * clearScreen.
     */
    public static final int[] cheatKeys;
    /**
     * 0 means stay; any other value is the screen id GameCanvas switches to on its next paint.
     */
    public int pendingState;
    public boolean clearScreen;
    public int cheatProgress;
    public int stateId;
    public int titleY;
    public int logoY;
    public int selectedIndex;
    public int pageIndex;
    public int scrollOffset;
    /**
     * Starts at 1000 so that, on screens shorter than about 1000 pixels, the highlight is skipped
     * until render records the selected row's real position.
     */
    public int cursorTop;
    public int cursorBottom;
    public int menuY;
    public int slideX;
    private int[] labelWidths;
    public int menuOffset;
    /**
     * In states 3 and 7: 0 slides content in, 2 accepts input, 1 slides it out. State 3 also uses
     * 3, which acts on the selection.
     */
    public int phase;
    public static final int introTitleY;
    public String waitText;
    public String subtitleText;
    public String[] listItems;
    public String hintLeft;
    public String hintRight;
    private String[] menuLabels;
    private boolean[] menuEnabled;
    public int[] itemX;
    /**
     * Fixed-point vertical shift of the state 7 text, eased toward targetOffset, which is kept
     * between -maxScroll and 0.
     */
    public int listOffset;
    public int targetOffset;
    public int maxScroll;
    public boolean blinkOn;
    public static final int topMargin;
    public static final int itemHeight;
    public static final int itemGap;
    public static final int footerHeight;
    public static final int highlightMarginX;
    public static final int highlightMarginY;
    public static final int doubleHighlightMarginX;
    public static final int doubleHighlightMarginY;
    public static final int menuSlideDistance;
    public static final int menuMargin;
    public static final int bodyPad;
    public static final int bodyHeight;
    public static final int rowPitch;
    public static final int scrollStep;
    public static final int edgeMargin;
    public static final int leaveDistance;
    public static final int bottomMargin;
    public static final int padding;
    public static final int backColor;
    public static final long splashMillis;
    public static final long introMillis;
    public boolean downHeld;
    public boolean upHeld;
    /**
     * Slide-out speed for state 7, in fixed point; it grows by 33 each frame, so the exit
     * accelerates.
     */
    public int scrollSpeed;
    public String pageResourcePath;
    /**
     * Set by state 2 so that the following state 3 starts the title and logo where the intro left
     * them instead of off screen; state 3 clears it after use.
     */
    public static boolean slideIn;
    /**
     * Remembers the menu selection across GameScreen instances, so returning to the menu restores
     * it.
     */
    public static int lastMenuIndex;
    public static boolean cheatUnlocked;
    /**
     * A timed hold shared by all instances: while pausing is set and pauseUntil has not passed,
     * render in states 2 and 3 returns without drawing or animating.
     */
    public static boolean pausing;
    public static long pauseUntil;
    
    public GameScreen(final int state) {
        this.backgrounds = new Sprite[2];
        this.arrowSprites = new Sprite[2];
        this.pendingState = 0;
        this.selectedIndex = 0;
        this.pageIndex = 0;
        this.scrollOffset = 0;
        this.cursorTop = 1000;
        this.cheatProgress = 0;
        this.clearScreen = false;
        this.slideX = 0;
        this.listOffset = 0;
        this.targetOffset = 0;
        this.scrollSpeed = 32;
        this.upHeld = false;
        this.downHeld = false;
        this.pageResourcePath = "/k11.hex";
        this.blinkOn = false;
        enterState(state);
    }
    
    public final int getPendingState() {
        return this.pendingState;
    }
    
    public final int contentBottom() {
        return topEdge() + contentHeight() - GameScreen.menuMargin;
    }
    
    /**
     * Addition binds tighter than the shift, so this is (screenHeight + leaveDistance) * 32. For
     * example, height 320 and distance 10 give 10560, a fixed-point y just below the screen.
     */
    public final int bottomOffset() {
        return GameScreen.screenHeight + GameScreen.leaveDistance << 5;
    }
    
    public final int topOffset() {
        // A fixed-point y that puts the whole title leaveDistance pixels above the top edge;
        // shifting a negative int left keeps its sign.
        return -this.titleSprite.height - GameScreen.leaveDistance << 5;
    }
    
    public final int logoLimit() {
        return GameScreen.screenHeight - this.logoSprite.height - GameScreen.bottomMargin;
    }
    
    /**
     * Height of the band between the bottom of the title area (topEdge) and the logo's resting top
     * (logoLimit), less padding; the menu is clipped to this band.
     */
    public final int contentHeight() {
        return logoLimit() - topEdge() - GameScreen.padding;
    }
    
    public final int topEdge() {
        return GameScreen.topMargin + this.titleSprite.height + GameScreen.padding;
    }
    
    public final int contentTop() {
        return topEdge() + GameScreen.menuMargin;
    }
    
    public final void enterState(final int stateId) {
        this.stateId = stateId;
        this.scrollOffset = 0;
        // Both texts are loaded for every state, even those that do not draw them.
        this.waitText = TextRenderer.getText(9);
        this.subtitleText = TextRenderer.getText(10);
        switch (stateId) {
            case 1: {
                // Falls back to a second logo resource when the first one yields no image.
                this.logoSprite = Sprite.load("/k50.hex");
                if (this.logoSprite.image == null) {
                    this.logoSprite = Sprite.load("/k14.hex");
                    break;
                }
                break;
            }
            case 2: {
                GameScreen.slideIn = true;
                this.titleSprite = Sprite.load("/k16.hex");
                this.logoSprite = Sprite.load("/k14.hex");
                this.overlaySprite = Sprite.load("/k12.hex");
                this.backgrounds[0] = Sprite.load(this.pageResourcePath, 64);
                // Title and logo start at the bottom of the screen in fixed point; render eases
                // them toward their targets.
                this.titleY = GameScreen.screenHeight << 5;
                this.titleTargetY = GameScreen.introTitleY;
                this.logoY = GameScreen.screenHeight << 5;
                this.logoTargetY = logoLimit() << 5;
                break;
            }
            case 3: {
                this.phase = 0;
                if (this.backgrounds[0] == null) {
                    this.backgrounds[0] = Sprite.load(this.pageResourcePath, 80);
                }
                TextRenderer.flush();
                if (this.backgrounds[1] == null) {
                    this.backgrounds[1] = Sprite.load(this.pageResourcePath, 320);
                }
                TextRenderer.flush();
                this.selectedIndex = GameScreen.lastMenuIndex;
                // Five menu rows whose labels are texts 0 to 4. drawText with a null Graphics is
                // used only for the width it returns, which later centres each label.
                final int lastIndex = 4;
                this.menuLabels = new String[lastIndex + 1];
                this.labelWidths = new int[lastIndex + 1];
                this.menuEnabled = new boolean[lastIndex + 1];
                this.fontBright = TextRenderer.font;
                this.fontDim = Sprite.load("/k13.hex", 512);
                this.titleSprite = Sprite.load("/k16.hex");
                this.logoSprite = Sprite.load("/k14.hex");
                for (int i = 0; i <= lastIndex; ++i) {
                    this.menuLabels[i] = TextRenderer.getText(i);
                    this.labelWidths[i] = TextRenderer.drawText(null, this.menuLabels[i], 0, 0);
                    this.menuEnabled[i] = true;
                }
                // Disabled rows are drawn in fontDim and ignore FIRE. Row 0 needs
                // Settings.available, and row 2 needs at least two pages.
                if (!Settings.available) {
                    this.menuEnabled[0] = false;
                }
                if (stateId == 3 && TextRenderer.pageCount < 2) {
                    this.menuEnabled[2] = false;
                }
                // Total menu height, for example 5 rows with itemHeight 16, itemGap 4 and
                // menuMargin 6: 5*20 - 4 + 12 = 108. A menu shorter than the content band is
                // centred in it; otherwise it starts at contentTop and scrolls.
                final int menuHeight = this.menuLabels.length * (GameScreen.itemHeight + GameScreen.itemGap) - GameScreen.itemGap + GameScreen.menuMargin + GameScreen.menuMargin;
                if (menuHeight < contentHeight()) {
                    this.menuY = contentTop() + (contentHeight() - menuHeight) / 2;
                }
                else {
                    this.menuY = contentTop();
                }
                // Starts the menu pushed below the screen by menuSlideDistance, in fixed point
                // (the shift applies to the whole sum); phase 0 of render shrinks it to zero.
                this.menuOffset = GameScreen.screenHeight - this.menuY + GameScreen.menuSlideDistance << 5;
                // After the intro, the title and logo start where state 2 left them. Otherwise
                // they start off screen and ease in to their targets.
                this.titleY = (GameScreen.slideIn ? GameScreen.introTitleY : topOffset());
                this.logoY = (GameScreen.slideIn ? (logoLimit() << 5) : bottomOffset());
                this.titleTargetY = GameScreen.topMargin << 5;
                this.logoTargetY = logoLimit() << 5;
                GameScreen.slideIn = false;
                break;
            }
            case 6: {
                // Page viewer: runs at a 200 ms frame delay and starts at page 1. The key handler
                // cycles pages 1 to pageCount-1, so page 0 is not shown here.
                GameCanvas.setFrameDelay(200);
                this.pageIndex = 1;
                this.backgrounds[0] = new Sprite(64, this.pageIndex);
                this.backgrounds[1] = null;
                this.hintLeft = TextRenderer.getText(12);
                this.hintRight = TextRenderer.getText(13);
                break;
            }
            case 7: {
                this.phase = 0;
                this.arrowSprites[0] = Sprite.load("/k15.hex");
                this.arrowSprites[1] = Sprite.load("/k15.hex", 1024);
                this.backgrounds[1] = Sprite.load(this.pageResourcePath, 320);
                if (stateId == 7) {
                    this.listItems = TextRenderer.instance.wrapText(TextRenderer.getText(19), GameScreen.screenWidth);
                }
                this.itemX = new int[this.listItems.length];
                for (int j = 0; j < this.listItems.length; ++j) {
                    // Centres each wrapped line by its measured width.
                    this.itemX[j] = (GameScreen.screenWidth - TextRenderer.drawText(null, this.listItems[j], 0, 0)) / 2;
                }
                // Scroll range in fixed point: total text height minus bodyHeight minus the
                // visible band between the two edge margins. For example, 5 lines at rowPitch 20,
                // bodyHeight 12 and a 280-pixel band give 100 - 12 - 280 = -192.
                this.maxScroll = this.listItems.length * GameScreen.rowPitch - GameScreen.bodyHeight - (GameScreen.screenHeight - GameScreen.edgeMargin - GameScreen.edgeMargin) << 5;
                // The text starts one screen width to the right and slides in during phase 0.
                this.slideX = GameScreen.screenWidth << 5;
                // When the text fits, half the slack becomes a downward offset that centres it:
                // -192 * 32 = -6144, so listOffset is 3072, or 96 pixels, and scrolling is
                // disabled.
                if (this.maxScroll < 0) {
                    this.listOffset = -(this.maxScroll >> 1);
                    this.maxScroll = 0;
                    break;
                }
                this.listOffset = 0;
                break;
            }
            case 9: {
                // Confirmation screen at a 200 ms frame delay: texts 15 and 16 are the two soft
                // key labels, and text 17 is the wrapped body.
                GameCanvas.setFrameDelay(200);
                this.backgrounds[1] = Sprite.load(this.pageResourcePath, 320);
                this.menuLabels = new String[2];
                this.menuLabels[0] = TextRenderer.getText(15);
                this.menuLabels[1] = TextRenderer.getText(16);
                this.listItems = TextRenderer.instance.wrapText(TextRenderer.getText(17), GameScreen.screenWidth);
                this.itemX = new int[this.listItems.length];
                for (int k = 0; k < this.listItems.length; ++k) {
                    // Minus binds tighter than the shift, so this is (screenWidth - lineWidth) /
                    // 2, which centres the line.
                    this.itemX[k] = GameScreen.screenWidth - TextRenderer.drawText(null, this.listItems[k], 0, 0) >> 1;
                }
                break;
            }
        }
    }
    
    /**
     * Only state 7 reacts to presses: it records held up/down keys so that render keeps scrolling
     * each frame until the matching release.
     */
    public final void onKeyPress(final int keyCode, final int gameAction) {
        switch (this.stateId) {
            case 7: {
                switch (gameAction) {
                    case Canvas.UP: {
                        this.upHeld = true;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.downHeld = true;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * The left soft key or FIRE, except that the right soft key never counts as select, even if it
     * maps to FIRE.
     */
    public final boolean isSelect(final int keyCode, final int gameAction) {
        return (keyCode == GameCanvas.leftSoftKey || gameAction == Canvas.FIRE) && keyCode != GameCanvas.rightSoftKey;
    }
    
    public final boolean isNext(final int keyCode, final int gameAction) {
        return keyCode == GameCanvas.rightSoftKey || gameAction == Canvas.RIGHT;
    }
    
    /**
     * Actions happen on release; presses are used only for the held scroll keys in state 7.
     */
    public final void onKeyRelease(final int keyCode, final int gameAction) {
        switch (this.stateId) {
            case 2: {
                // FIRE skips the rest of the intro and goes to the menu.
                if (gameAction == Canvas.FIRE) {
                    this.pendingState = 3;
                    break;
                }
                break;
            }
            case 6: {
                if (this.isSelect(keyCode, gameAction)) {
                    this.pendingState = 3;
                    break;
                }
                boolean changed = false;
                // Pages wrap within 1 to pageCount-1. With pageCount 4, left from page 1 goes to 3
                // and right from 3 goes to 1. The new sprite goes into backgrounds[1], and render
                // swaps it in.
                if (gameAction == Canvas.LEFT) {
                    changed = true;
                    --this.pageIndex;
                    if (this.pageIndex < 1) {
                        this.pageIndex = TextRenderer.pageCount - 1;
                    }
                }
                if (this.isNext(keyCode, gameAction)) {
                    changed = true;
                    ++this.pageIndex;
                    if (this.pageIndex >= TextRenderer.pageCount) {
                        this.pageIndex = 1;
                    }
                }
                if (changed) {
                    this.backgrounds[1] = new Sprite(64, this.pageIndex);
                    TextRenderer.flush();
                    break;
                }
                break;
            }
            case 7: {
                switch (gameAction) {
                    case Canvas.UP: {
                        this.upHeld = false;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.downHeld = false;
                        break;
                    }
                    case Canvas.FIRE: {
                        // FIRE during the interactive phase starts the slide-out, which returns to
                        // state 3 when it finishes.
                        if (this.phase == 2) {
                            this.phase = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                // Select saves and requests state 5, while next returns to the menu.
                if (this.isSelect(keyCode, gameAction)) {
                    this.saveSettings();
                    this.pendingState = 5;
                }
                if (this.isNext(keyCode, gameAction)) {
                    this.pendingState = 3;
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                // Track the hidden key sequence until it has been entered once
                if (!GameScreen.cheatUnlocked) {
                    // A wrong key resets progress to 0, and that key is not retried as the first
                    // key of a new attempt.
                    if (GameScreen.cheatKeys[this.cheatProgress] == keyCode) {
                        ++this.cheatProgress;
                        if (this.cheatProgress == GameScreen.cheatKeys.length) {
                            GameScreen.cheatUnlocked = true;
                            this.clearScreen = true;
                        }
                    }
                    else {
                        this.cheatProgress = 0;
                    }
                }
                switch (gameAction) {
                    case Canvas.DOWN: {
                        // Selection moves only while the menu is sliding in or idle, clamped to 0
                        // to length-1.
                        if (this.phase == 2 || this.phase == 0) {
                            this.selectedIndex = Math.min(this.selectedIndex + 1, this.menuLabels.length - 1);
                            break;
                        }
                        break;
                    }
                    case Canvas.UP: {
                        if (this.phase == 2 || this.phase == 0) {
                            this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
                            break;
                        }
                        break;
                    }
                    case Canvas.FIRE: {
                        // menuOffset is bumped from 0 to 32 because phase 1 grows it by a quarter
                        // of itself, which would leave 0 unchanged. Title and logo targets move
                        // off screen for the exit.
                        if (this.menuEnabled[this.selectedIndex]) {
                            this.phase = 1;
                            if (this.menuOffset == 0) {
                                this.menuOffset = 32;
                            }
                            this.titleTargetY = topOffset();
                            this.logoTargetY = bottomOffset();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Each call advances one animation step for the current state and draws it. States 2 and 3
     * then continue to the shared title and logo code after the switch.
     */
    public final void render(final Graphics graphics) {
        switch (this.stateId) {
            case 1: {
                // Draws the centred logo once, then immediately requests state 2 and starts a hold
                // of splashMillis, so state 2 waits before drawing.
                graphics.setColor(GameScreen.backColor);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                this.logoSprite.draw(graphics, 0, (GameScreen.screenWidth - this.logoSprite.width) / 2, (GameScreen.screenHeight - this.logoSprite.height) / 2);
                this.pendingState = 2;
                GameScreen.pausing = true;
                GameScreen.pauseUntil = System.currentTimeMillis() + GameScreen.splashMillis;
                return;
            }
            case 2: {
                break;
            }
            case 3: {
                if (GameScreen.pausing && System.currentTimeMillis() < GameScreen.pauseUntil) {
                    return;
                }
                GameScreen.pausing = false;
                this.backgrounds[1].draw(graphics, 0, 0, 0);
                switch (this.phase) {
                    case 2: {
                        // Scrolls by a fifth of the overshoot per frame to keep the selected row
                        // inside the band. Being 10 pixels above contentTop gives (10 << 5) / 5 =
                        // 64, or 2 pixels. cursorTop and cursorBottom come from the previous
                        // frame's draw.
                        if (this.cursorTop < this.contentTop()) {
                            this.scrollOffset += (this.contentTop() - this.cursorTop << 5) / 5;
                        }
                        if (this.cursorBottom > this.contentBottom()) {
                            this.scrollOffset -= (this.cursorBottom - this.contentBottom() << 5) / 5;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // The offset grows by a quarter each frame until the rows are pushed past
                        // the bottom edge, then phase 3 acts on the choice.
                        if (this.menuOffset >> 5 < GameScreen.screenHeight - this.menuY - (this.scrollOffset >> 5) + GameScreen.menuSlideDistance) {
                            this.menuOffset += this.menuOffset / 4;
                            break;
                        }
                        this.phase = 3;
                        break;
                    }
                    case 0: {
                        // Shrinks by a quarter per frame (3200, 2400, 1800, and so on) until under
                        // one pixel, then enables input. A fraction of a pixel can remain.
                        if (this.menuOffset >> 5 > 0) {
                            this.menuOffset -= this.menuOffset / 4;
                            break;
                        }
                        this.phase = 2;
                        break;
                    }
                    case 3: {
                        // Maps the chosen row to the next state. Row 1 falls back to state 5 when
                        // Settings is unavailable, and row 4 calls TextRenderer.quit.
                        if (this.stateId == 3) {
                            GameScreen.lastMenuIndex = this.selectedIndex;
                            switch (this.selectedIndex) {
                                case 0: {
                                    this.pendingState = 5;
                                    break;
                                }
                                case 1: {
                                    this.pendingState = 9;
                                    if (!Settings.available) {
                                        this.pendingState = 5;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.pendingState = 6;
                                    break;
                                }
                                case 3: {
                                    this.pendingState = 7;
                                    break;
                                }
                                case 4: {
                                    TextRenderer.quit();
                                    break;
                                }
                            }
                            TextRenderer.drawText(graphics, this.waitText, 10000, (GameScreen.screenHeight - TextRenderer.font.height >> 1) - (GameScreen.itemHeight >> 1));
                            break;
                        }
                        break;
                    }
                }
                // Row positions are fixed point with 5 fractional bits
                int rowY = this.menuOffset + (this.menuY << 5) + this.scrollOffset;
                // Menu rows and the highlight are clipped to the content band.
                graphics.setClip(0, this.topEdge(), GameScreen.screenWidth, this.contentHeight());
                final int waveX = GameScreen.waveOffsets[this.frameCounter % GameScreen.waveOffsets.length];
                // Indexing a quarter of the table ahead puts the vertical wobble out of step with
                // the horizontal one.
                final int waveY = GameScreen.waveOffsets[(this.frameCounter + GameScreen.waveOffsets.length / 4) % GameScreen.waveOffsets.length];
                final int highlightY = this.cursorTop - GameScreen.highlightMarginY - waveY;
                if (highlightY < GameScreen.screenHeight) {
                    // Narrows the clip to a wobbling rectangle around the selected row, so only
                    // that part of backgrounds[0] shows through as the highlight; the band clip is
                    // restored afterwards.
                    graphics.clipRect(GameScreen.highlightMarginX - waveX, highlightY, GameScreen.screenWidth - GameScreen.doubleHighlightMarginX + waveX + waveX, GameScreen.itemHeight + GameScreen.doubleHighlightMarginY + waveY + waveY);
                    this.backgrounds[0].draw(graphics, 0, 0, 0);
                    graphics.setClip(0, this.topEdge(), GameScreen.screenWidth, this.contentHeight());
                }
                for (int i = 0; i < this.menuLabels.length; ++i) {
                    final String label = this.menuLabels[i];
                    final int labelY = rowY >> 5;
                    if (this.selectedIndex == i) {
                        // Records the selected row's pixel span for the next frame's scroll and
                        // highlight.
                        this.cursorTop = labelY;
                        this.cursorBottom = labelY + GameScreen.itemHeight;
                    }
                    // Swaps the shared static TextRenderer.font per row, and it stays set to the
                    // last row's font after the loop.
                    TextRenderer.font = (this.menuEnabled[i] ? this.fontBright : this.fontDim);
                    TextRenderer.drawText(graphics, label, (GameScreen.screenWidth - this.labelWidths[i]) / 2, labelY);
                    rowY += this.menuOffset + (GameScreen.itemHeight + GameScreen.itemGap << 5);
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            }
            case 6: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                final int pageY = (GameScreen.screenHeight - this.backgrounds[0].height) / 2;
                if (this.backgrounds[1] != null) {
                    // A page built on key release is swapped in here and the slot cleared, so it
                    // is drawn from this frame on.
                    this.backgrounds[0] = this.backgrounds[1];
                    this.backgrounds[1] = null;
                }
                this.backgrounds[0].draw(graphics, 0, (GameScreen.screenWidth - this.backgrounds[0].width) / 2, pageY);
                final int footerY = GameScreen.screenHeight - GameScreen.itemHeight - GameScreen.footerHeight;
                // The soft key hints show only on odd frames, blinking with the 200 ms frame
                // delay.
                if ((this.frameCounter & 0x1) == 0x1) {
                    TextRenderer.drawText(graphics, this.hintLeft, 1, GameScreen.screenHeight - GameScreen.itemHeight - 1);
                    TextRenderer.drawText(graphics, this.hintRight, GameScreen.screenWidth - TextRenderer.drawText(null, this.hintRight, 0, 0) - 1, GameScreen.screenHeight - GameScreen.itemHeight - 1);
                    return;
                }
                return;
            }
            case 7: {
                this.backgrounds[1].draw(graphics, 0, 0, 0);
                switch (this.phase) {
                    case 2: {
                        if (this.maxScroll > 0) {
                            if (this.listOffset < this.targetOffset) {
                                // Eases by a quarter of the gap, rounded up by the +3, so it moves
                                // at least one unit until it arrives. A gap of 10 moves 3.
                                this.listOffset += (this.targetOffset - this.listOffset + 3) / 4;
                            }
                            if (this.listOffset > this.targetOffset) {
                                this.listOffset -= (this.listOffset - this.targetOffset + 3) / 4;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Accelerating exit: 32, 65, 98 and so on per frame. Once the text is a
                        // full width off to the right, the menu is requested.
                        if (this.slideX < GameScreen.screenWidth << 5) {
                            this.slideX += this.scrollSpeed;
                            this.scrollSpeed += 33;
                            break;
                        }
                        this.pendingState = 3;
                        break;
                    }
                    case 0: {
                        if (this.slideX >> 5 > 0) {
                            // Slides in by a fifth of the remaining distance each frame, then
                            // enables scrolling.
                            this.slideX -= this.slideX / 5;
                            break;
                        }
                        this.phase = 2;
                        break;
                    }
                }
                // Clip and translate so that line y 0 sits at edgeMargin. Lines are drawn until
                // one starts below the band, and lines lying entirely above it are skipped. The
                // translate is undone afterwards.
                graphics.setClip(0, GameScreen.edgeMargin, GameScreen.screenWidth, GameScreen.screenHeight - GameScreen.edgeMargin * 2);
                final int shiftX = this.slideX >> 5;
                graphics.translate(0, GameScreen.edgeMargin);
                int index = 0;
                int lineY = this.listOffset >> 5;
                while (lineY < GameScreen.screenHeight - GameScreen.edgeMargin - GameScreen.edgeMargin && index < this.listItems.length) {
                    if (lineY + GameScreen.bodyPad >= 0) {
                        TextRenderer.drawText(graphics, this.listItems[index], this.itemX[index] + shiftX, lineY);
                    }
                    lineY += GameScreen.rowPitch;
                    ++index;
                }
                graphics.translate(0, -GameScreen.edgeMargin);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.phase == 2 && this.maxScroll > 0) {
                    if (this.upHeld) {
                        // Held keys move the target one row per frame (scrollStep is rowPitch in
                        // fixed point), clamped to 0 and -maxScroll.
                        this.targetOffset = Math.min(this.targetOffset + GameScreen.scrollStep, 0);
                    }
                    if (this.downHeld) {
                        this.targetOffset = Math.max(this.targetOffset - GameScreen.scrollStep, -this.maxScroll);
                    }
                    // Arrows show on 4 of every 8 frames. The up arrow shows when scrolled away
                    // from the top, and the down arrow when more text lies below.
                    if ((this.frameCounter & 0x7) > 3) {
                        if (this.targetOffset >> 5 < 0) {
                            this.arrowSprites[0].draw(graphics, 0, (GameScreen.screenWidth - this.arrowSprites[0].width) / 2, 3);
                        }
                        if (this.targetOffset > -this.maxScroll) {
                            this.arrowSprites[1].draw(graphics, 0, (GameScreen.screenWidth - this.arrowSprites[0].width) / 2, GameScreen.screenHeight - 3 - this.arrowSprites[0].height);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 9: {
                this.backgrounds[1].draw(graphics, 0, 0, 0);
                // Minus binds before the shift, so the block of lines is centred vertically:
                // (screenHeight - rowPitch * lines) / 2.
                int textY = GameScreen.screenHeight - GameScreen.rowPitch * this.listItems.length >> 1;
                for (int k = 0; k < this.listItems.length; ++k) {
                    TextRenderer.drawText(graphics, this.listItems[k], this.itemX[k], textY);
                    textY += GameScreen.rowPitch;
                }
                if (this.blinkOn) {
                    TextRenderer.drawText(graphics, this.menuLabels[0], 1, GameScreen.screenHeight - GameScreen.itemHeight - 1);
                    TextRenderer.drawText(graphics, this.menuLabels[1], GameScreen.screenWidth - TextRenderer.drawText(null, this.menuLabels[1], 0, 0) - 1, GameScreen.screenHeight - GameScreen.itemHeight - 1);
                }
                // Toggles each frame, so the labels appear on every other frame.
                this.blinkOn = !this.blinkOn;
                return;
            }
            default: {
                return;
            }
        }
        // Only states 2 and 3 reach this point, because every other case returns. State 2 honours
        // the hold started after the splash.
        if (this.stateId == 2) {
            if (GameScreen.pausing && System.currentTimeMillis() < GameScreen.pauseUntil) {
                return;
            }
            GameScreen.pausing = false;
            this.backgrounds[0].draw(graphics, 0, 0, 0);
            if (this.overlaySprite.image != null) {
                this.overlaySprite.draw(graphics, 0, 0, 0);
            }
        }
        // Ease title and logo towards their targets
        this.titleY += (this.titleTargetY - this.titleY) / 5;
        this.logoY += (this.logoTargetY - this.logoY) / 5;
        this.titleSprite.draw(graphics, 0, (GameScreen.screenWidth - this.titleSprite.width) / 2, this.titleY >> 5);
        this.logoSprite.draw(graphics, 0, (GameScreen.screenWidth - this.logoSprite.width) / 2, this.logoY >> 5);
        // Once both sprites reach their target pixel rows, the intro requests the menu and starts
        // an introMillis hold, which the new state 3 instance honours through the shared static
        // flags.
        if (this.stateId == 2 && this.titleY >> 5 == this.titleTargetY >> 5 && this.logoY >> 5 == this.logoTargetY >> 5) {
            this.pendingState = 3;
            GameScreen.pausing = true;
            GameScreen.pauseUntil = System.currentTimeMillis() + GameScreen.introMillis;
        }
        // After the key sequence completes, a single frame is painted over in white.
        if (this.clearScreen) {
            this.clearScreen = false;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }
    
    /**
     * Saves through Settings.getGame(), then has TextRenderer apply the settings.
     */
    public final void saveSettings() {
        Settings.getGame().save();
        TextRenderer.applySettings();
    }
    
    static {
        // Screen size comes from TextRenderer.canvas when the class is initialized.
        screenWidth = TextRenderer.canvas.getWidth();
        screenHeight = TextRenderer.canvas.getHeight();
        waveOffsets = new int[] { 1, 2, 2, 1, -1, -2, -2, -1 };
        cheatKeys = new int[] { 42, 54, 57, 54, 57, 42 };
        // Already converted to fixed point here, unlike the other margins.
        introTitleY = GameCanvas.readSetting(0) << 5;
        topMargin = GameCanvas.readSetting(1);
        itemHeight = GameCanvas.readSetting(2);
        itemGap = GameCanvas.readSetting(3);
        footerHeight = GameCanvas.readSetting(4);
        highlightMarginX = GameCanvas.readSetting(5);
        highlightMarginY = GameCanvas.readSetting(6);
        // Doubled margins for both sides of the highlight rectangle.
        doubleHighlightMarginX = GameScreen.highlightMarginX + GameScreen.highlightMarginX;
        doubleHighlightMarginY = GameScreen.highlightMarginY + GameScreen.highlightMarginY;
        menuSlideDistance = GameCanvas.readSetting(7);
        menuMargin = GameCanvas.readSetting(8);
        bodyPad = GameCanvas.readSetting(9);
        bodyHeight = GameCanvas.readSetting(10);
        // rowPitch is one line's padding plus height, and scrollStep is that pitch in fixed point.
        rowPitch = GameScreen.bodyPad + GameScreen.bodyHeight;
        scrollStep = GameScreen.rowPitch * 32;
        edgeMargin = GameCanvas.readSetting(11);
        leaveDistance = GameCanvas.readSetting(12);
        bottomMargin = GameCanvas.readSetting(13);
        padding = GameCanvas.readSetting(14);
        // Three config bytes combined as red, green and blue channels: (r << 16) + (g << 8) + b.
        backColor = (GameCanvas.readSetting(15) << 16) + (GameCanvas.readSetting(16) << 8) + GameCanvas.readSetting(17);
        // Config values are in tenths of a second: a stored 15 gives 1500 ms.
        splashMillis = GameCanvas.readSetting(18) * 100;
        introMillis = GameCanvas.readSetting(19) * 100;
        GameScreen.slideIn = false;
        GameScreen.lastMenuIndex = 0;
        GameScreen.cheatUnlocked = false;
        GameScreen.pausing = false;
        GameScreen.pauseUntil = 0L;
    }
}
