import java.util.Vector;

public class Popup {

    // panels are hidden while a scripted battle starts
    static boolean visible = true;

    Game game;
    Canvas canvas;

    // 0 none, 1 shop and smithy, 2 pause menu, 3 battle, 4 casino
    int mode;
    byte menuState;
    byte subState;
    byte stepState;
    Vector listItems = new Vector();
    int selectedIndex;
    int selectedSlot;
    int selectedRow;
    int selectedSubItem;
    int selectedTab;
    int scrollFirst;
    int visibleRows;
    int partyCursor;
    int frameCounter;

    // layout, from the screen size
    short offsetX;
    short offsetY;
    int panelWidth;
    int panelHeight;
    byte margin;
    int headerHeight;
    int titleHeight;
    int paddingSize;
    int overlayX;
    short overlayY;
    int overlayWidth;
    int overlayHeight;
    int overlayRows;
    int overlayOffsetY;
    int fontBase;
    int focusWidth;
    int phaseX;
    int minHpHeight;
    int topGap;
    int lineSpacing;
    int gaugeHeight;
    int[] colorPalette = { 0xFFFFFF, 0xFFE080, 0xFFC040, 0xFFE080 };

    // battle
    String statusText = "";
    boolean statusScrolling;
    int statusScrollX;
    int slideX;
    int slidePhase;
    byte slideOffset;
    int slideLimit;
    int slideStep;
    int targetMode;
    int targetUnit;
    String titleText = "";
    boolean bannerVisible;
    int bannerTicks;
    int bannerWidth;
    int rewardAmount;
    int rewardExperience;
    Vector messageQueue = new Vector();
    Vector messageLines = new Vector();
    short[][] previousStats = new short[3][5];

    // pause menu
    int battleStage;
    int scrollBase;
    int scrollLimit;
    int stepCount;
    int targetIndex;
    int cardCount;
    int pixelScroll = 30;
    short scrollTextWidth;
    short textHeight;
    short textScroll;

    // casino
    int animTicks;
    int[][] orbPositions = new int[7][7];
    boolean orbsActive;
    String rollPrompt = "";
    byte[] rollValues = { 1, 1, 1 };
    int[] digits = new int[4];
    int enteredNumber;
    int shopIndex;

    Popup(Game owner) {
        game = owner;
        canvas = owner.canvas;
    }

    final void resetLayout() {
        int w = Canvas.width;
        int h = Canvas.height;
        int fh = canvas.fontHeight;
        margin = 6;
        panelWidth = w - 8;
        panelHeight = h - 30;
        offsetX = (short) ((w - panelWidth) / 2);
        offsetY = 20;
        headerHeight = fh + 10;
        titleHeight = fh * 3 + 8;
        paddingSize = 8;
        visibleRows = (panelHeight - headerHeight - titleHeight - paddingSize) / (fh + 2);
        overlayWidth = w - 20;
        overlayX = 10;
        overlayY = (short) (Game.gameHeight + 4);
        overlayRows = 4;
        overlayHeight = overlayRows * 20 + 40;
        overlayOffsetY = 0;
        focusWidth = w / 3;
        fontBase = 10;
        phaseX = 0;
        minHpHeight = fh;
        topGap = 2;
        lineSpacing = 4;
        gaugeHeight = 3;
    }

    final void setType(int type) {
        mode = type;
        menuState = 0;
        subState = 0;
        stepState = 0;
        selectedIndex = 0;
        scrollFirst = 0;
        frameCounter = 0;
        listItems.removeAllElements();
        resetLayout();
    }

    // the victory tally, a step each frame: gold into the hero's purse, experience to the living members
    final void advanceTimers() {
        int d = Math.min(rewardAmount, Math.max(1, rewardAmount / 8));
        game.player.total += d;
        rewardAmount -= d;
        d = Math.min(rewardExperience, Math.max(1, rewardExperience / 8));
        for (int i = 0; d > 0 && i < game.party.length; i++) {
            BuildQueue m = game.party[i];
            if (m.active && !m.isDead() && m.expBar[1] > 0) {
                m.expBar[0] += d;
                if (m.expBar[0] >= m.expBar[1]) {
                    for (int j = 0; j < 4; j++) {
                        previousStats[i][j] = m.stats[7 + j];
                    }
                    previousStats[i][4] = 1;
                    m.loadOrLevel(0, 0, true);
                    m.flashTicks = 5;
                }
            }
        }
        rewardExperience -= d;
    }

    // the battle fade is over: the game thread goes on
    final void finishFade() {
        game.finishFade();
    }
}
