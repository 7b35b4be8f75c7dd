/*
 * Runs a Klondike-style solitaire on a MIDP screen. It holds the cursor, the selection and a
 * game-state machine, applies moves to the waste, foundation and column arrays it shares with the
 * stored game, and draws the board into a shared offscreen image. Key handlers mostly just set
 * fields such as cursor, state, promptState and pressTime; paint then advances the state machine,
 * runs selections and automatic foundation moves, and rebuilds the offscreen board when
 * repaintPending is set. A card is a byte with the rank in the low four bits and the suit in bits
 * 4–5; 64 marks a face-down card and zero an empty slot. Board positions share one numbering: 1 is
 * the stock, 2 the waste, 4–7 the foundations and 9–15 the columns, and column lookups subtract 9.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SolitaireCanvas
{
   /**
    * Both sizes are read when the class is initialised, so TextRenderer.canvas must already exist
    * by then. They size the offscreen image and the column height budget.
    */
   public static final int canvasWidth = TextRenderer.canvas.getWidth();
   public static final int canvasHeight = TextRenderer.canvas.getHeight();
   
   /**
    * States of the paint-driven state machine; the values are only compared for equality. INTRO,
    * OVER, CLOSE and GO_BACK wait for FIRE. PREPARE, CLOSE_DELAY, CLOSED and RESET move on by
    * themselves in paint.
    */
   private static final int GAME_INTRO = 0;//game intro
   private static final int GAME_PREPARE = 1;//prepare play
   private static final int GAME_PLAY = 2;//game play 
   private static final int GAME_MENU = 3;//game menu
   private static final int GAME_OVER = 4;//game was won
   private static final int GAME_CLOSE = 5;//show final image
   private static final int GAME_CLOSE_DELAY = 7;//show final image with the wait text
   private static final int GAME_CLOSED = 6;//reset after the title was shown
   private static final int GAME_GO_BACK = 8;//return from menu
   private static final int GAME_RESET = 10;//reset
   
   /**
    * Input mode within GAME_PLAY: NONE lets the cursor move, PROMPT makes the next paint act once
    * on a FIRE press, and AUTO repeats foundation moves every frame while FIRE stays held.
    */
   private static final int GAME_PROMPT_NONE = 0;
   private static final int GAME_PROMPT = 1;
   private static final int GAME_PROMPT_AUTO = 4;
   
   
   /**
    * Index 0 holds the normal sprites and index 1 the highlighted ones; drawCard picks between
    * them by isSelected.
    */
   public Sprite[] suitSprites = new Sprite[2];
   public Sprite[] rankSprites = new Sprite[2];
   /**
    * Also marks whether the card sprites are loaded: resetGame loads the suit, rank and slot
    * sprites together only while this is null.
    */
   public Sprite slotImage;
   /**
    * startNewGame sets this and tableImage to null, so the next resetGame loads the images chosen
    * by the new gameNumber. tableImage is drawn, clipped, inside a highlighted empty slot.
    */
   public Sprite backgroundImage;
   public Sprite tableImage;
   /**
    * Full-screen picture for the end-of-game screens; FIRE in GAME_OVER creates it and resetGame
    * drops it.
    */
   public Sprite pictureImage;
   /**
    * repaintPending asks paint to rebuild the offscreen board; needsRedraw asks it to copy that
    * image to the screen. A rebuild sets both.
    */
   public boolean repaintPending = false;
   public boolean needsRedraw = true;
   
   /**
    * blinkOn flips every 300 ms in paint and lights the cursor position in drawBoard; blinkTime is
    * when the next flip is due.
    */
   public boolean blinkOn = false;
   public long blinkTime;
   /**
    * Board position under the cursor; 9 is the leftmost column. The arrow keys keep it within 1,
    * 2, 4–7 and 9–15 and never leave it on 3, the gap between waste and foundations.
    */
   public int cursor = 9;
   /**
    * Position of the picked-up card in the same numbering, or -1 when nothing is held.
    */
   public int selected = -1;
   /**
    * Each column needs a zero after its last card, because topIndex and the draw loop scan until
    * they meet one. foundations holds the top card of each suit at the suit's index, zero when
    * empty. waste lists the turnable cards, and Settings.wasteIndex names the face-up one.
    */
   public byte[][] tableau;
   public byte[] foundations;
   public byte[] waste;
   /**
    * Shape of the next cheat deal in dealStock: dealCount face-up cards after dealRound face-down
    * ones.
    */
   public int dealCount = 1;//new card/deal count
   public int dealRound = 0;//draw round
   /**
    * Holds one of the GAME_PROMPT_* values.
    */
   public int promptState = 0;
   public int state = GAME_INTRO;
   /**
    * Time FIRE went down while no prompt was pending, reset to 0 on release; paint compares it
    * with the clock to detect a 1.5 s hold.
    */
   public long pressTime = 0;
   /**
    * Returned by getResult; the right soft key in the menu sets it to 3.
    */
   public int resultCode = 0;
   /**
    * Starts as TextRenderer's counter and is advanced with it in startNewGame. It picks the
    * background, table and closing pictures.
    */
   public int gameNumber = TextRenderer.gameNumber;
   
   /**
    * These texts are fetched once from TextRenderer in resetGame; the null tests on pressText and
    * hintText guard the two groups.
    */
   public String leftLabel;
   public String rightLabel;
   public String pressText;
   public String waitText;
   public String menuText;
   public String messageText;
   public String winText;
   public String gamesText;
   public String hintText;
   /**
    * Flipped on each frame of the blinking screens, so the press text and the soft-key labels show
    * on every other frame.
    */
   public boolean promptVisible = true;
   /**
    * State and frame delay to restore when the left soft key leaves the menu.
    */
   public int previousState;
   public int savedFrameDelay;
   /**
    * Static and created only once, so every instance draws its board into the same image.
    */
   public static Image offscreenImage;
   public static Graphics offscreenGraphics;
   
   // [n][x][k]: y offset of the k-th face-up card in a column holding
   // 'x' face-up cards after 'n' face-down cards
   public static final   int[][][] offsets    = new int[7][19][0];
   
   /**
    * Frame delays for GameCanvas.setFrameDelay: slow for the blinking text screens, fast for play,
    * and a middle rate for automatic play, which moves one card per frame.
    */
   private static final   int gameDelayLong = 200;
   private static final   int playDelay = 5;
   private static final   int autoPlayDelay = 40;
   
   public SolitaireCanvas ()
   {
      // Loads images, texts and the shared game arrays, and starts in GAME_INTRO.
      resetGame(true);
   }
   
   public final boolean isRed (final int card){
      // Suits 0 and 1 (values below 32) count as red and suits 2 and 3 as black; a face-down byte
      // (64 or more) therefore reads as black.
      return (card < 32);
   }
   
   // compute offsets for columns of 'x' face-up cards that have to fit
   // into the height 'h'; the allocated size of 'offsets' determines the
   // maximum 'x' that will be computed
   public final void computeOffsets (final int h, final int[][] offsets){
      // columns that fit with the full spacing of 12 pixels
      final int stop = Math.min(1+(h-20)/12, offsets.length-1);
      // Example with h = 200: stop = min(1 + 180/12, 18) = 16. Up to 16 cards use spacing 12, and
      // the 16th starts at 23 + 15·12 = 203, so its 20-pixel face ends at 23 + h.
      for (int x = 0; x <= stop; x++){
         offsets[x] = new int[x];
         
         int a = 23; 
         for (int i=0; i<x; i++){
            offsets[x][i] = a; a += 12;
         }
      }
      
      // longer columns: the top 'a' cards use the spacing 'd', the
      // remaining cards are squeezed towards the spacing 'c'
      int a = 5; 
      for (int x = stop+1; x < offsets.length; x++){
         offsets[x] = new int[x];
         final int trimX = x-5;
         int d = 13, c = 12;
         // Shrinks both spacings together, at least once, until five gaps of d plus x-5 gaps of c
         // fit into h-20, or until d reaches 8.
         do { d--; c--; } while(h-20-a*d-trimX*c<0 && d>8);
         
         // Raises d by one when x-1 gaps of d plus a card still fit below h, or when c equals d.
         // In those cases, or when d is 8, c becomes the room left after a-1 gaps of d, shared
         // over the x-5 other cards. The loop repeats while the two spacings are still equal.
         do {
            final boolean again = d*(x-1)+20 < h || c == d;
            if(again) d++;
            if(again || d==8){
               c = (h - 20 - (a-1)*d) / trimX;
            }
         }while(c == d);
         // Places cards from the bottom up. The last card starts at 23 + h - 20, so its face ends
         // at 23 + h, and the a cards above it each step up by d.
         int y = h-20+d;
         for (int i=x-1; i>=x-a; i--){ y -= d; offsets[x][i] = 23 + y; }
         // Each higher card steps up by d as far as the room above still leaves c for every card
         // over it, and never by less than c. For the top card (i = 0) the step is y itself when y
         // lies between c and d, which puts that card exactly at 23.
         for (int i=x-a-1; i>=0; i--){
            y -= Math.max(c, Math.min(d, y-i*c));
            offsets[x][i] = 23 + y;
         }
      }
   }
   
   // won when no waste cards are left and every column is empty
   public final boolean isWon ()
   {
      // Foundations are not checked; only the waste count and the first slot of each column
      // decide.
      if (Settings.wasteCount > 0){
         return false;
      }
      for (int i=0; i<tableau.length; i++){
         if (tableau[i][0] != 0){
            return false;
         }
      }
      return true;
   }
   
   
   /**
    * Only face-up cards (below 64) are tried. Any destination from 4 to 7 works here, because
    * placeCard picks the foundation from the card's suit.
    */
   public final boolean canMoveToFoundation (final byte card)
   {
      if (card < 64){
         return placeCard(4, card);
      }
      return false;
   }
   
   // automatically move a single card from the waste or a column top
   // to the foundations
   public final boolean moveToFoundation ()
   {
      // The waste card is masked with 0x3f before the test, which drops bit 6. placeCard has
      // already written the foundation when removeCard takes the card away. At most one card moves
      // per call, so automatic play advances one card per paint.
      if (Settings.wasteIndex >= 0 && canMoveToFoundation((byte)(waste[Settings.wasteIndex]&0x3f))){
         removeCard(2);
         return true;
      }
      // A face-down column top fails the below-64 test, and an empty column yields 0, which no
      // foundation accepts.
      for (int i=0; i<tableau.length; i++){
         // we want the topmost card
         if (canMoveToFoundation(tableau[i][topIndex(i)])){
            removeCard(i+9);
            return true;
         }
      }
      return false;
   }
   
   
   // schedule blinker switch after 300ms
   public final void scheduleBlink (boolean on)
   {
      // Also restarts the 300 ms period, so the cursor is lit at once after a move and stays lit
      // for a full period.
      blinkOn = on;
      blinkTime = System.currentTimeMillis()+300;
      repaintPending = true;
   }
   
   // number of sequential (truly stackable) cards at the top of the
   // column at a given position
   public final int runLength (int pos)
   {
      // Here pos is a 0-based column index. Example: a column ending black 9, red 8, black 7 gives
      // 3. The walk stops at index 0, or at the first card whose rank is not one higher or whose
      // colour matches.
      int index = topIndex(pos);
      byte card = tableau[pos][index];
      int rank = card&15;
      int length = 1;
      while(index > 0){
         index--;
         byte up = tableau[pos][index];
         int cardRank =  up&15;
         if(rank+1 != cardRank){
            break;
         }
         // neighbouring cards need to be of different color
         if(isRed(card) == isRed(up)){
            break;
         }
         rank = cardRank;
         card = up;
         length++;
      }
      return length;
   }
   
   
   public final byte takeCard (int place)
   {
      // Accepts a column position 9–15 or a 0-based index. Clearing the top slot makes it the zero
      // that ends the column.
      place = place > 7?place-9:place;
      final int index = topIndex(place);
      final byte removed = tableau[place][index];
      tableau[place][index] = 0;
      return removed;
   }
   
   
   // empty tableau positions have a card value of zero
   public final int topIndex (int place)
   {
      // Returns the index of the last non-zero byte, or 0 for an empty column, so callers test
      // tableau[c][0] to tell an empty column from a single card. Face-down bytes are positive and
      // count as cards.
      place = place>7?place-9:place;
      int i=0;
      while(tableau[place][i+1]>0){ i++; }
      return i;
   }
   
   
   public final byte peekCard (int place)
   {
      // 2: waste
      if(place == 2)
      {
         // A negative wasteIndex means no waste card is face up; control then falls through to the
         // final return of 0.
         if(Settings.wasteIndex >= 0)
         {
            return waste[Settings.wasteIndex];
         }
      }
      // 4 to 7: foundations
      else if(place > 3 && place < 8)
      {
         return foundations[place-4];
      }
      else
      {
         // columns start at position 9
         place = place>7?place-9:place;
         // Every other place, including 0, 1 and 3, is read as a column; an empty column gives its
         // zero slot.
         return tableau[place][topIndex(place)];
      }
      // empty slots
      return 0;
   }

   
   // fill the first column with face-down cards followed by a
   // descending run of face-up cards
   public final void dealStock ()
   {
      // Used in place of a normal selection when cheats are unlocked. Example with dealRound 2 and
      // dealCount 3: the column becomes 64, 64, 13, 44, 11. That is two face-down cards, then the
      // king of suit 0, the queen of suit 2 and the jack of suit 0, an alternating descending run.
      int last = 0;
      for(int i=0; i < tableau[0].length; i++){
         tableau[0][i] = 0;
      }
      //Put face down cards
      for(int i=0; i < dealRound; i++){
         tableau[0][last++] = 64;
      }
      //Put face up cards
      for(int i=0; i < dealCount; i++){
         // i << 5 adds 32 per card, so the suit alternates between 0 and 2. The 0x3f mask drops
         // the 64 that would otherwise mark every third card face-down; for example i = 2 gives
         // 75, masked to 11.
         tableau[0][last++] = (byte)((14-(i+1)+(i << 5))&0x3f);//remove high two bits
      }
      // Runs grow from 1 to 12 cards (king down to two). Then dealCount restarts at 1 and
      // dealRound adds a face-down card, wrapping from 7 back to 0.
      dealCount++;
      if(dealCount == 13){
         dealCount = 1;
         dealRound++;
         if(dealRound == 7){
            dealRound = 0;
         }
      }
   }

   
   public final void resetGame (boolean firstScreen) 
   {
      state = GAME_INTRO;
      promptState = GAME_PROMPT_NONE;
      promptVisible = true;
      needsRedraw = true;
       
      // The closing picture is released before anything is allocated. After that only missing
      // pieces are loaded: the offscreen image and card sprites once, and the background and table
      // images whenever startNewGame has cleared them.
      pictureImage = null;
      System.gc();
      if(offscreenImage == null){
         offscreenImage=Image.createImage(canvasWidth, canvasHeight);
         offscreenGraphics=offscreenImage.getGraphics();
      }
      if(backgroundImage == null){
         // The image index cycles through 1–10: game 11 gives 1 + 10 % 10 = 1 again.
         backgroundImage = new Sprite(2112, 1+(gameNumber-1)%10);
      }
      if(tableImage == null){
         tableImage = new Sprite(320, 1+(gameNumber-1)%10);
      }
      if(slotImage == null){
         suitSprites[0] = Sprite.load("/k21.hex",64);
         suitSprites[1] = Sprite.load("/k21.hex",4160);
         rankSprites[0] = Sprite.load("/k20.hex");
         rankSprites[1] = Sprite.load("/k20.hex",4096);
         slotImage = Sprite.load("/k22.hex");
      }
      // Load data objects that are persistent across games
      waste=Settings.getGame().waste;
      foundations=Settings.getGame().foundations;
      tableau=Settings.getGame().tableau;
      
      //don't recompute if already computed
      if (offsets[0][1].length == 0){
         for(int i=0; i < offsets.length; i++){       
            // Each face-down card shifts a column's face-up run down 4 pixels in drawBoard, so row
            // i gets 4·i less height. The 23 + 1 reserve the space above the columns and a bottom
            // pixel.
            computeOffsets(canvasHeight - 23 - 1 - 4*i, offsets[i]);
         }
      }
      // Uses the images, arrays and offsets set above, so it must stay after them.
      drawBoard();
      if(pressText == null){
         waitText = TextRenderer.getText(9);
         leftLabel = TextRenderer.getText(0);
         rightLabel = TextRenderer.getText(14);
         pressText = TextRenderer.getText(6);
      }
      if(hintText == null){
         gamesText = TextRenderer.getText(5);
         messageText = TextRenderer.getText(7);
         menuText = TextRenderer.getText(8);
         winText = TextRenderer.getText(11);   
         hintText = TextRenderer.getText(10);   
      }

      GameCanvas.setFrameDelay(playDelay);
   }

   
   // key 42 starts a new game when cheats are unlocked
   public final void onKeyPress (int code, int gameAction) 
   {
      // The left soft key toggles the menu: entering saves the state and frame delay, and leaving
      // restores both. Neither soft key does anything on the end-of-game screens.
      if (code == GameCanvas.leftSoftKey){
         if(state != GAME_OVER && state != GAME_CLOSE){
            if (state == GAME_MENU){
               GameCanvas.setFrameDelay(savedFrameDelay);
               state = previousState;
               requestRedraw();
            }else{
               previousState = state;
               savedFrameDelay = GameCanvas.getFrameDelay();
               state = GAME_MENU;
            }
         }
         return;
      }else if (code == GameCanvas.rightSoftKey){
         if(state != GAME_OVER && state != GAME_CLOSE){
            if (state == GAME_MENU){
               GameCanvas.setFrameDelay(savedFrameDelay);
               TextRenderer.saveState();
               resultCode = 3;
            }else{
               previousState = state;
               savedFrameDelay = GameCanvas.getFrameDelay();
               state = GAME_MENU;
            }
         }
         return;
      }else switch (code){
         // 42 is Canvas.KEY_STAR. With cheats unlocked it ends the current game at once, counted
         // as won.
         case 42:
            if (GameScreen.cheatUnlocked){
               startNewGame();
            }
            return;
      }
      // Arrow moves are ignored while a prompt is pending or automatic play runs; they are not
      // limited to GAME_PLAY.
      switch (gameAction){
         case Canvas.UP:
            if (promptState == GAME_PROMPT_NONE){
               // From columns 9–11 the cursor goes to the slot above (9→1, 10→2, 11→3, which is
               // changed to 2 below). From columns 12–15 it goes to the foundation above and then
               // left past empty foundations, ending on the waste if all of them are empty.
               if(cursor > 7 && cursor < 12){
                  cursor-=8;
                  scheduleBlink(true);
               }else if(cursor > 11){
                  cursor-=8;
                  while(cursor > 3 && foundations[cursor-4] == 0){
                     cursor--;
                  }
                  scheduleBlink(true);
               }
               if(cursor == 3){
                  cursor = 2;
               }
            }
            break;
         case Canvas.DOWN:
            // Example: stock 1 goes to column 9, and foundation 6 goes to column 14.
            if (promptState == GAME_PROMPT_NONE && cursor < 8){
               cursor+=8;
               scheduleBlink(true);
            }
            break;
         case Canvas.LEFT:
            if (promptState == GAME_PROMPT_NONE){
               // Left from a foundation skips empty foundations and lands on the waste when none
               // is left. Elsewhere, (cursor & 7) > 1 stops at the stock and at the first column:
               // 2 goes to 1 and 10 to 9, but 9 and 1 stay.
               if(cursor > 3 && cursor < 8){
                  cursor--;
                  while(cursor > 3 && foundations[cursor-4] == 0){
                     cursor--;
                  }
                  if(cursor == 3){
                     cursor = 2;
                  }
                  scheduleBlink(true);
               }else if((cursor & 0x7) > 1){
                  cursor--;
                  scheduleBlink(true);
               }
            }
            break;
         case Canvas.RIGHT:
            if (promptState == GAME_PROMPT_NONE){
               // Right moves one step from the stock or along columns 9–14. From the waste or a
               // foundation it jumps to the next non-empty foundation, and stays put if there is
               // none.
               if(cursor < 2 || (cursor > 7 && cursor < 15)){
                  cursor+=1;
                  scheduleBlink(true);
               }else if(cursor < 8){
                  final int start = cursor;
                  if(cursor == 2){
                     cursor++;
                  }
                  cursor++;
                  while(cursor < 8 && foundations[cursor-4] == 0){
                     cursor++;
                  }
                  if(cursor == 8){
                     cursor = start;
                  }else{
                     scheduleBlink(true);
                  }
               }
            }
            break;
         case Canvas.FIRE:
            switch(state){
               // FIRE walks through the screens: intro to prepare, end message to closing picture,
               // then to the wait text. During play it only raises a prompt for the next paint,
               // and records the press time for hold detection.
               case GAME_INTRO:
                  state = GAME_PREPARE;
                  break;
               case GAME_GO_BACK:
                  state = GAME_RESET;
                  break;
               case GAME_OVER:
                  // The old picture reference is cleared and collected before the new full-screen
                  // image is loaded. startNewGame has already advanced gameNumber, so gameNumber -
                  // 2 picks the finished game's picture: after game 3 it is 4, giving 1 + 2 % 10 =
                  // 3, the index that game's background used.
                  pictureImage = null;
                  System.gc();
                  TextRenderer.flush();
                  pictureImage = new Sprite(64, 1+(gameNumber-2)%10);
                  state = GAME_CLOSE;
                  break;
               case GAME_CLOSE:
                  state = GAME_CLOSE_DELAY;
                  break;
               case GAME_PLAY:
                  if(promptState == GAME_PROMPT_NONE){
                     promptState = GAME_PROMPT;
                     pressTime = System.currentTimeMillis();
                  }
                  break;
            }
            break;
      }
   }
   
   // releasing fire stops the automatic play
   public final void onKeyRelease (int code, int gameAction) 
   {
      // Clearing pressTime ends a hold, and it also keeps a short press from turning into
      // automatic play later, since the 1.5 s test needs a non-zero value.
      if (code == GameCanvas.leftSoftKey || code == GameCanvas.rightSoftKey){
         return;
      }
      switch (gameAction){
         case Canvas.FIRE:
            pressTime = 0;
            break;
      }
   }
   
   public final void paint (Graphics g)
   {
      // The wait text is drawn once and the state moves on, so resetGame runs on the next paint
      // with the text already on screen.
      if (state == GAME_CLOSE_DELAY){
         pictureImage.draw(g, 0, 0, 0);
         TextRenderer.drawText(g, waitText, 10000, (canvasHeight-TextRenderer.font.height>>1)-(GameScreen.itemHeight>>1));
         state = GAME_CLOSED;
      }else{
         // In GAME_CLOSED nothing is drawn; only the reset in the switch below runs.
         if (state != GAME_CLOSED){
            //Background
            if(state == GAME_CLOSE){
               pictureImage.draw(g, 0, 0, 0);
            }else{
               // Handle blinker state machine
               long time = System.currentTimeMillis();
               // Blinking follows the clock rather than the frame count, so it keeps a 300 ms
               // period at any frame delay.
               if(blinkTime < time){
                  blinkOn = !blinkOn;
                  repaintPending = true;
                  blinkTime = time + 300;
               }
               
               // The offscreen board is not rebuilt in GAME_OVER, so the board drawn when the game
               // ended stays as the backdrop.
               if(repaintPending && state != GAME_OVER){
                  repaintPending = false;
                  needsRedraw = true;
                  drawBoard();
               }
               
               // The screen copy happens only on frames that asked for it; the text screens call
               // requestRedraw every frame, so their blinking text is drawn over a fresh copy of
               // the board.
               if(needsRedraw){
                  needsRedraw = false;
                  g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
         // state machine triggers additional events and action as necessary
         switch (state){
            case GAME_INTRO:
            {
               GameCanvas.setFrameDelay(gameDelayLong);
               // The divisor is gamesPlayed minus one, and integer division truncates: 5 played
               // and 2 won gives 200 / 4 = 50 %.
               int winRatio = Settings.gamesPlayed > 1?Settings.gamesWon*100/(Settings.gamesPlayed-1):0;
               drawCenteredText(g,gamesText+" "+Settings.gamesPlayed,winText+" "+winRatio+"%",false);
               promptVisible = !promptVisible;
               requestRedraw();
            }
            break;
            case GAME_PREPARE:
               GameCanvas.setFrameDelay(playDelay);
               // A menu request left over from before play began is dropped here.
               TextRenderer.menuRequested = false;
               state = GAME_PLAY;
               break;
            case GAME_PLAY:
               if (TextRenderer.menuRequested){
                  // screen-initiated switch to the menu
                  TextRenderer.menuRequested = false;
                  previousState = state;
                  state = GAME_MENU;
               }else{
                  switch (promptState){
                     case GAME_PROMPT_AUTO:
                        // One foundation move per frame. When no move is left and the game is won,
                        // the board is drawn once more without highlights, because startNewGame
                        // switches to GAME_OVER, where paint stops rebuilding it.
                        GameCanvas.setFrameDelay(autoPlayDelay);
                        if (moveToFoundation()){
                           repaintPending = true;
                        }else{
                           if (isWon ()){
                              selected = -1;
                              blinkOn = false;
                              drawBoard();
                              startNewGame();
                           }
                        }
                        // Releasing FIRE ends automatic play, even partway through, and restores
                        // the play speed.
                        if(pressTime == 0){
                           GameCanvas.setFrameDelay(playDelay);
                           promptState = GAME_PROMPT_NONE;
                        }
                        break;
                     case GAME_PROMPT:
                        // With cheats unlocked, FIRE deals the cheat column instead of selecting;
                        // selectCard clears the prompt itself.
                        if(GameScreen.cheatUnlocked)
                        {
                           dealStock();
                           promptState = GAME_PROMPT_NONE;
                        }
                        else
                        {
                           selectCard();
                        }
                        // A selection can finish the game, for example when the last card goes to
                        // a foundation.
                        if (isWon())
                        {
                           selected = -1;
                           blinkOn = false;
                           drawBoard();
                           startNewGame();
                        }
                        break;
                     case GAME_PROMPT_NONE:
                        // holding fire for 1.5s starts the automatic play
                        if (pressTime > 0 && System.currentTimeMillis()-pressTime > 1500)
                        {
                           promptState = GAME_PROMPT_AUTO;
                        }
                        break;
                  }
               }
               break;
            case GAME_MENU:
               GameCanvas.setFrameDelay(gameDelayLong);
               // The soft-key labels blink at the 200 ms menu delay. The right label is
               // right-aligned, using the value drawText returns for a null Graphics as its width.
               if(promptVisible){
                  TextRenderer.drawText(g, leftLabel,1, canvasHeight-GameScreen.itemHeight-1);
                  TextRenderer.drawText(g, rightLabel, canvasWidth-TextRenderer.drawText(null,rightLabel,0,0)-1, canvasHeight-GameScreen.itemHeight-1);
               }
               promptVisible = !promptVisible;
               requestRedraw();
               break;
               
            case GAME_OVER:
               GameCanvas.setFrameDelay(gameDelayLong);
               // The board is not rebuilt in this state, so requestRedraw only copies the final
               // board again under the blinking message.
               drawCenteredText(g, messageText, null, false);
               promptVisible = !promptVisible;
               requestRedraw();
               break;
               
            case GAME_CLOSE:
               // pressAtBottom puts the press text on the last line over the closing picture. No
               // redraw is requested, since the picture is drawn on every paint in this state.
               drawCenteredText(g, "", null, true);
               promptVisible = !promptVisible;
               break;
               
            case GAME_CLOSED:
               // Loads the next game's images and returns to the intro screen.
               resetGame (false);
               break;
               
            case GAME_GO_BACK:
            {
               GameCanvas.setFrameDelay(gameDelayLong);
               promptVisible = !promptVisible;
               requestRedraw();
               break;
            }
            case GAME_RESET:
               resetGame (true);
               break;
         }
      }
   }
   
   public final void setClipRect (final Graphics g, final int x, final int y, final int w, final int h)
   {
      g.setClip(x, y, w, h);
   }

   
   public final void drawBoard ()
   {
      // The cursor highlight shows only during play with no prompt, and only while the blink is
      // on; a selected card stays lit either way.
      boolean blink = (blinkOn && promptState == GAME_PROMPT_NONE && state == GAME_PLAY);
      // currentCursor and currentSelect are one less than the position numbers (stock 0, waste 1,
      // columns 8–14); foundations compare with cursor and selected directly.
      final int currentCursor = cursor - 1;
      final int currentSelect = selected - 1;
      // Top-row x positions: stock 3, waste 21, one skipped step, then foundations at 57, 75, 93
      // and 111. Columns start again at 3, 18 pixels apart.
      int x=3;

      backgroundImage.draw(offscreenGraphics, 0, 0, 0);
      // stock: a card back while more waste cards can be turned
      drawSlot((byte)((Settings.wasteCount<=0||Settings.wasteIndex>=Settings.wasteCount-1)?0:64),x,1,0, (blink && 0 == currentCursor));
      x+=18;
      // waste
      drawSlot((byte)(Settings.wasteIndex<0?0:waste[Settings.wasteIndex]&0x3f),x,1,0, (1 == currentSelect || (blink && 1 == currentCursor)));
      x+=18;
      
      x+=18;
      for (int i=0; i<foundations.length; i++){
         drawSlot(foundations[i],x,1,1, (i+4 == selected || (blink && i+4 == cursor)));
         x+=18;
      }
      
      x=3;
      for(int i=0; i < tableau.length; i++){
         int y=0;// shift caused by face-down cards
         int j=0;// face-down cards drawn so far
         // In the intro and the menu every column is drawn highlighted.
         boolean isSelected = (i+8 == currentSelect || (blink && i+8 == currentCursor) || (state == GAME_INTRO || state == GAME_MENU));
         final byte[] line = tableau[i];
         int vis = 0;
         // vis starts as the count of all cards. Each face-down card met below lowers it and
         // raises j, so at the first face-up card j is the face-down count and vis the face-up
         // count. This needs face-down cards below the face-up ones, with at most 6 of them and at
         // most 18 face-up cards, the sizes offsets was built for.
         for (int k=0; line[k]>0; k++){ vis++; }
         if(vis != 0){
            // During automatic play every non-empty column is highlighted.
            if (promptState == GAME_PROMPT_AUTO)
            {
               isSelected = true;
            }
            for (int k=0; line[k]>0; k++){
               byte b = line[k];
               if(b<64)
               {
                  // k - j is the card's index among the face-up cards, and y adds 4 pixels for
                  // each face-down card.
                  drawCard(b,x,y+offsets[j][vis][k-j],isSelected);
               }
               else
               {
                  // face-down card
                  drawCard(b,x,y+23,isSelected);
                  y+=4;
                  vis--;
                  j++;
               }
            }
         }else{
            drawSlot((byte)0,x,23,0, isSelected);
         }
         x+=18;
      }
   }
   
   // draws a card into the offscreen image; the second sprite set is
   // used for highlighted cards
   public final void drawCard (byte b, int x, int y, boolean isSelected)
   {
      // The suit index is the suit sprite frame, and frame 4 draws a card back. Rank frames are
      // grouped by suit, deck length / 4 per suit. Example with 52 cards: the queen (12) of suit 2
      // uses rank frame 11 + 2·13 = 37.
      final int suit = b>>4;
      if(b >= 64){
         // card back
         suitSprites[isSelected?1:0].draw(offscreenGraphics,4,x,y);
         return;
      }
      suitSprites[isSelected?1:0].draw(offscreenGraphics,suit,x,y);
      rankSprites[isSelected?1:0].draw(offscreenGraphics,(b&15)-1+suit*(Settings.deck.length >>2),x,y);
   }
   
   public final void drawSlot(byte card, int x, int y, int frame, boolean isSelected){
      // A card is highlighted in the same cases in which drawBoard lights whole columns: intro,
      // menu and automatic play.
      if(card != 0){
         isSelected = isSelected || state == GAME_INTRO || state == GAME_MENU;
         isSelected = isSelected || promptState == GAME_PROMPT_AUTO;
         drawCard(card, x, y, isSelected);
         return;
      }
      slotImage.draw(offscreenGraphics,frame,x,y);
      if(isSelected && state == GAME_PLAY){
         // highlight the inside of the empty slot
         setClipRect(offscreenGraphics, x+1, y+1, 12, 18);
         tableImage.draw(offscreenGraphics,0,0,0);
         setClipRect(offscreenGraphics, 0,0,canvasWidth,canvasHeight);
      }
   }

   public final void drawCenteredText (Graphics g, String t1, String t2, boolean pressAtBottom)
   {
      // With one line the gap is halved: t1 sits half an item step above the centre line and the
      // press text half a step below it. With two lines they sit a full step apart.
      final int gap = (GameScreen.itemHeight + GameScreen.itemGap)/(t2 == null?2:1);
      final int ypos = canvasHeight-GameScreen.itemHeight>>1;
      TextRenderer.drawText(g, t1, 10000, ypos-gap);
      if (t2 != null){
         TextRenderer.drawText(g, t2, 10000, ypos);
      }
      if(promptVisible){
         // press text goes below the labels, or to the bottom line
         int pressY = ypos+gap;
         if(pressAtBottom){
            pressY = canvasHeight - GameScreen.itemHeight - 1;
         }
         TextRenderer.drawText(g, pressText, 10000, pressY);
      }
   }   
   
   public final boolean placeCard (int dst, byte card)
   {
      // topIndex is taken before subtracting 9, because it maps the position itself.
      if (dst > 7){
         int y = topIndex(dst);
         dst = dst -9;
         // A non-empty column accepts only a face-up card one rank lower in the other colour,
         // stored just above its top. An empty column, where topIndex gives 0, takes only a king
         // at index 0.
         if(tableau[dst][0] > 0){
            final byte prev = tableau[dst][y];
            if(prev >= 64){
               // Invalid to place onto a face-down card
               return false;
            }
            if((prev&15) != (card&15) + 1){
               return false;
            }
            if(isRed(prev) == isRed(card)){
               return false;
            }
            y++;
         }else if((card&15) < 13){
            // only a king goes onto an empty column
            return false;
         }
         tableau[dst][y] = card;
         return true;
      }else if(dst > 3){
         // The foundation comes from the card's suit, not from dst. It accepts the card when its
         // stored rank is one lower: an empty foundation (rank 0) takes an ace, and 0x23 takes
         // 0x24.
         dst = (card>>4);
         if((foundations[dst] & 0xf) == ((card -1) & 0xf)){
            foundations[dst] = card;
            return true;
         }
         return false;
      }
      return false;
   }
   
   public final void restoreCard (int src, final byte card)
   {
      if (src > 7){
         // Puts the card on top of a column, or at index 0 when the column is empty. selectCard
         // uses this after removeCard to turn a face-down card face-up in the same slot.
         final int y = topIndex(src)+(tableau[src-9][0] > 0?1:0);
         tableau[src-9][y] = card;
      }
      else if(src > 3){
         waste[src] = card;
      }else{
         System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 3");
      }
   }
   
   public final byte removeCard (int src)
   {
      // A foundation gives up its top card by decrementing the stored byte, which lowers the rank
      // within the same suit (0x25 becomes 0x24). Aces and empty foundations return 0 and stay as
      // they are.
      if(src > 7){
         return takeCard(src);
      }else if(src > 3){
         src = src-4;
         byte temp = foundations[src];
         if((temp&15) < 2){
            return 0;
         }
         foundations[src]--;
         return temp;
      }else if(src == 2){
         // The card is cut out and the later cards shift down, so the card before it becomes the
         // visible one. Example: waste a, b, c at index 1 returns b and leaves a, c with index 0,
         // and the count drops from 3 to 2.
         if(Settings.wasteIndex >= 0){
            byte t = waste[Settings.wasteIndex];
            int i=Settings.wasteIndex;
            while (i < waste.length -1){
               waste[i] = waste[i+1];
               i++;
            }
            waste[i] = 0;
            Settings.wasteIndex--;
            Settings.wasteCount--;
            return t;
         }else{
            System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 1");
         }
      }else{
         System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 2");
      }
      return 0;
   }
   
   // check which card should be picked up and possibly moved
   public final void selectCard ()
   {
      // The prompt is used up first, so one FIRE press acts only once.
      promptState = GAME_PROMPT_NONE;
      // FIRE on the held card drops it; with nothing held it picks up or acts on the card under
      // the cursor; with a card held it tries to move that card to the cursor.
      if (selected == cursor){
         // deselect the card
         scheduleBlink(false);
         selected = -1;
      }else if (selected == -1){
         switch (cursor){
            case 1:
               // turn the next waste card
               if (Settings.wasteCount > 0){
                  // Turning cycles wasteIndex from 0 to count-1 and then to -1, which shows an
                  // empty waste with the stock back. With 3 cards the sequence is -1, 0, 1, 2, -1.
                  if(Settings.wasteIndex == Settings.wasteCount - 1){
                     Settings.wasteIndex = -1;
                  }else{
                     Settings.wasteIndex++;
                  }
               }
               break;
            case 2:
               if(Settings.wasteIndex >= 0){
                  byte temp = peekCard(cursor);
                  // An ace goes straight to its foundation instead of being picked up; the 0x3f
                  // mask clears bit 6 before placeCard reads the suit.
                  if((temp&15) == 1){
                     removeCard(cursor);
                     placeCard(4, (byte)(temp&0x3f) );
                  }else{
                     selected = cursor;
                  }
                  scheduleBlink(false);
               }
               break;
            case 4:
            case 5:
            case 6:
            case 7:
               // Only cards above an ace can be taken from a foundation, the same rule as in
               // removeCard.
               if((foundations[cursor-4] & 0xf) > 1){
                  selected = cursor;
                  scheduleBlink(false);
               }
               break;
            default:
               byte temp = peekCard(cursor);
               if(temp > 0){
                  // A face-down top card is turned by taking it off and putting it back with bit 6
                  // cleared.
                  if(temp >= 64){
                     // turn the face-down card
                     removeCard(cursor);
                     restoreCard(cursor, (byte)(temp&0x3f));
                  }else if((temp&15) == 1){
                     removeCard(cursor);
                     placeCard(4, temp);
                  }else{
                     selected = cursor;
                  }
                  scheduleBlink(false);
               }
               break;
         }
      }else{
         // Column-to-column moves can carry a whole run. Every other pair moves one card, and the
         // source loses it only after placeCard has accepted it.
         if(cursor > 7 && selected > 7){
            moveSequence();
         }
         // can we place the currently selected card?
         else{
            byte t = peekCard(selected);
            if (t > 0 && placeCard(cursor, (byte)(t&0x3f))){
               removeCard(selected);
            }
         }
         // The selection is dropped whether or not the move succeeded.
         selected = -1;
      }
   }
   
   /**
    * (position & 7) - 1 maps columns 9–15 to 0–6. Against a non-empty target, the method walks
    * down the source from its top until it reaches the card one rank below the target, checking
    * each step is one rank higher and the other colour. Example: a black 9 target and a source
    * ending red 8, black 7, red 6 give length 3, and 8, 7, 6 move.
    */
   public final boolean moveSequence ()
   {
      final int from = (selected&7)-1;
      int index = topIndex(selected);
      byte card = peekCard(selected);
      int rank = card&15;
      int length = 1;
      int n = topIndex(cursor);
      byte targetCard = peekCard(cursor);
      int targetRank = targetCard&15;
      final int to = (cursor&7)-1;
      
      if(targetCard != 0){
         // Stop if the rank doesn't match
         if(rank >= targetRank){
            return false;
         }
         
         while(rank < targetRank-1){
            // Stop if index is zero
            if(index == 0){
               return false;
            }
            index--;
            byte nextCard = tableau[from][index];
            int nextRank =  nextCard&15;
            if(nextRank != rank+1){
               return false;
            }
            if(isRed(card) == isRed(nextCard)){
               return false;
            }
            card = nextCard; rank = nextRank; length++;
         }
         
         // Only the last card reached is checked against the target's colour; the cards above it
         // were checked during the walk.
         if(isRed(card) == isRed(targetCard)){
            return false;
         }
         // The run is written starting just above the target's top card.
         n++;
      }else{
         // An empty target takes the whole run, which must start with a king.
         length = runLength(from);
         index = index+(1-length);
         // only a run starting with a king goes onto an empty column
         if((tableau[from][index]&15) < 13){
            return false;
         }
      }
      
      // Copy the cards from the selected column to the cursor column
      for (int i = 0; i < length; i++){
         tableau[to][n+i] = tableau[from][index+i];
         tableau[from][index+i] = 0;
      }
      return true;
   }
   
   public final void requestRedraw ()
   {
      needsRedraw = true;
   }

   public final int getResult ()
   {
      return resultCode;
   }

   public final void startNewGame ()
   {
      // Counts the game as a win. The won checks in paint and the cheat key are what call it.
      TextRenderer.gameNumber++;
      gameNumber++;
      Settings.gamesWon++;
      // set new cards for new game
      Settings.getGame().deal();
      // save the game
      TextRenderer.saveState();
      state=GAME_OVER;
      // Clearing the images makes the next resetGame load the ones for the new gameNumber;
      // GAME_OVER freezes the board and shows the message.
      backgroundImage=null;
      tableImage=null;
   }
}
