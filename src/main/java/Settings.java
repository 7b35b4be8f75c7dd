import java.util.Random;

// The game in progress and the counters that are saved with it.
// A card is rank 1..13 plus suit << 4, plus 64 while face down; 0 is no card.
public final class Settings
{
    public static final byte[] deck = new byte[52];
    public static boolean available;
    public static int wasteCount;
    public static int wasteIndex;
    public static int gamesPlayed;
    public static int gamesWon;
    private static Settings game;
    /**
     * 52 cards less the 28 dealt to the columns (1 + 2 + ... + 7) leave 24 for the waste.
     */
    public final byte[] waste = new byte[24];
    public final byte[] foundations = new byte[4];
    public final byte[][] tableau = new byte[7][20];
    
    public static Settings getGame() {
        if (Settings.game == null) {
            Settings.game = new Settings();
            Settings.game.deal();
        }
        return Settings.game;
    }
    
    // shuffle and deal Klondike: column i gets i face-down cards under a face-up one
    public final void deal() {
        final Random random = new Random();
        for (int i = 0; i < Settings.deck.length; ++i) {
            // Inside-out shuffle: slot j moves up to i before card i goes into j, so when j == i
            // the new card still ends in its slot.
            final int j = random.nextInt(i + 1);
            Settings.deck[i] = Settings.deck[j];
            // Card i is rank i % 13 + 1 in suit i / 13, e.g. i = 14 gives 2 + (1 << 4) = 18.
            Settings.deck[j] = (byte)(i % 13 + 1 + (i / 13 << 4));
        }
        int next = 0;
        for (int i = 0; i < this.tableau.length; ++i) {
            for (int k = 0; k < this.tableau[i].length; ++k) {
                this.tableau[i][k] = (byte)((k < i) ? (Settings.deck[next++] | 64) : ((k == i) ? Settings.deck[next++] : 0));
            }
        }
        for (int i = 0; i < this.waste.length; ++i) {
            this.waste[i] = Settings.deck[next++];
        }
        for (int i = 0; i < this.foundations.length; ++i) {
            this.foundations[i] = 0;
        }
        Settings.wasteCount = this.waste.length;
        // -1 means no waste card is turned up yet.
        Settings.wasteIndex = -1;
        ++Settings.gamesPlayed;
    }
    
    // give the saved game up for a new one
    public final void save() {
        this.deal();
        TextRenderer.saveState();
    }
}
