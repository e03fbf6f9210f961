/*
 * Runs a set of menu, shop, name-entry, results and score-table screens as one state machine keyed
 * by the int field state. render() draws nothing while stateChanged is set, so each new state is
 * first set up by update(), which resets scrolling and selection and lays out that screen's record
 * list from the shared buffer given by GameScreen.getBuffer(0). render() then draws the screen
 * and, when onButton has flagged a tap, moves on with pushState or goBack; onKey moves the
 * highlighted choice. The buffer holds the records, the zero-ended texts they refer to and the
 * rectangles layoutEntries computes, so layout and drawing both depend on recordOffset and
 * dataOffset. Progress, money, upgrades and two score tables live in static fields, and
 * saveRecords and loadRecords move them to and from the record store "mxv1" in one fixed record
 * order.
 */
package unnamed;

import fensaro.MXUnleashed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen2
implements Scene
{
  public AnimatedSprite cursor;

  private final int frameDelay = 500;
  /**
   * Size of the history back-stack; pushes write history[historyTop++] with no bounds check, so at
   * most ten entries may be pending at once.
   */
  private final int historyCap = 10;
  private final String storeName = "mxv1";

  /**
   * Rebuilt by drawPriceLabels each frame as the next price divided by 100 followed by "k", or as
   * "max" once the upgrade is at level 3.
   */
  public String costText;

  /**
   * Animation step for highlighted stripes; drawStripes advances it on every second call and wraps
   * from 14 back to 0, and each block of four steps selects one colour set.
   */
  private static int colorPhase;

  public String seasonText;
  /**
   * Money divided by 100 with a " k" suffix, rebuilt by drawPriceLabels.
   */
  public String moneyText;

  /**
   * Halves the rate of colorPhase: drawStripes advances the phase only when this is already true,
   * then clears it.
   */
  private static boolean flickerToggle = false;
  /**
   * True while the upgrade bar of state 29 grows from barMin toward barMax; set on purchase,
   * cleared by drawProgress on arrival, by a vertical key in state 29 and on entering state 29.
   */
  private static boolean countingUp = false;
  /**
   * Alternates during the count-up, so drawProgress grows the bar on one frame and draws its frame
   * in white on the next.
   */
  private static boolean flashOn = false;

  private final int colorBlack = 0;
  private final int colorSlate = 10066329;
  private final int colorDarkRed = 11665408;
  private final int colorSkyWhite = 16647425;
  private final int colorBlueA = 255;
  private final int colorPureGreen = 65280;
  private final int colorBlueB = 255;
  private final int colorBlueC = 255;
  /**
   * Passed to the player's entry of GameCore.triangle in state 15, while the two other entries
   * receive the opposite value, (sideToggle + 1) % 2.
   */
  private static int sideToggle;
  /**
   * Lower and upper fill widths in pixels for the current upgrade level, set by updateBarBounds;
   * during the count-up drawProgress uses barMin itself as the moving counter.
   */
  private static int barMin = 0;
  private static int barMax = 24;
  private final int colorNone = 0;
  private final int colorPureRed = 16711680;
  private final int colorBrick = 11621120;
  private final int colorVoid = 0;
  private final int colorOliveDark = 7559199;
  private final int colorTan = 7548703;
  private final int colorBrown = 11438393;
  private final int colorDeepSky = 13650473;
  private final int colorPeach = 16759852;
  private final int colorCoral = 16733740;
  private final int colorPale = 16770092;
  private final int colorCream = 16063261;
  private final int colorClear = 0;
  private final int colorRed = 16711680;
  private final int colorDarkGreen = 8912896;
  private final int colorDarkBlue = 6489603;
  private final int colorSkyBlue = 16647425;

  private static int[] slotMap;
  /**
   * Extra score in the normal variant, computed in state 6 as 1000 for each full 500 of
   * triangle[0].score; a tenth of it is added to moneyNormal.
   */
  private int bonus;
  private int menuOffset;
  /**
   * Selection seen on the previous update in state 29, so the bar bounds are recomputed only when
   * the highlighted upgrade changes.
   */
  private static int lastSelection;
  /**
   * Width painted by drawProgress: the moving counter while counting up, barMax otherwise.
   */
  private static int barFill = 0;
  /**
   * Set by the back key during name entry; the next render of state 156 consumes it by erasing the
   * last letter.
   */
  private boolean queuedBack;
  /**
   * Index into GameCore.triangle of the entry the player picked, one per variant; stored as
   * records 4 and 3.
   */
  private static byte playerSlotA;
  public static byte playerSlotB;
  /**
   * Start of the rectangle area in the shared buffer, 8 bytes per record (x, y, width, height as
   * shorts); layoutEntries fills it and the drawing code reads it.
   */
  private int dataOffset;
  /**
   * Scratch space for record-store reads and writes, large enough for the 10-byte name records.
   */
  private static byte[] recordBuffer = new byte[11];
  /**
   * Points shown on the results screen: 5000, 3000 or 1000 depending on triangle[0].iIdx in state
   * 6.
   */
  private static int scoreAward;
  /**
   * Holds the clip saved by GraphicsUtil.saveClip so clipped drawing can restore it with
   * setClipArray.
   */
  private int[] clipRect;
  /**
   * Money per variant; state 29 subtracts priceTable entries and state 6 adds prize money. Only 16
   * bits are stored, so larger values come back truncated after a reload.
   */
  private static int moneyNormal;
  private static int moneyAlt;
  /**
   * Offset of the current screen's record list in the shared buffer: a count byte, then 5 bytes
   * per record (type, flags, id, align, style or extra). Set to -1 on every state change until
   * update assigns the new screen's list.
   */
  private int recordOffset;
  private int optionDir;
  /**
   * Sign (-1, 0 or 1) of the last vertical key, set by onKey; update steers dragDelta by it.
   */
  private int scrollVelocity;
  /**
   * Counts up while text 73 is shown and down while it is hidden; see drawTitle.
   */
  private static int blinkCount = 0;
  private int[] slotOrder;
  /**
   * Two ints per group id from layoutEntries, the group's start value and the offset of its
   * rectangle; group ids index it directly, so ids 0 to 3 fit.
   */
  private int[] hitRects;
  /**
   * -2 until state 6 ranks stats[0] against a score table, then -1 if it missed the top five or
   * the place 0 to 4; states 31 and 32 set it back to -2 when they leave.
   */
  private int pendingSelection;
  /**
   * Frame drawn for image records whose frame selector is 0; reset to 0 on each state change.
   */
  private int frameIndex;
  private int optionCount;
  private int optionIndex;
  /**
   * Highest stage loadAssets has finished: 0, then 2, 3 or 135; each stage runs once.
   */
  private int imagesLoaded;
  /**
   * Current scroll step in pixels per update, signed; grows by one per update up to 6 while the
   * key direction holds.
   */
  private int dragDelta;
  /**
   * Vertical scroll subtracted from record y positions in drawItems, kept within
   * scrollMin..scrollMax.
   */
  private int scrollY;
  /**
   * Set only by states 11 to 13; enables the scroll step in update.
   */
  private boolean scrollable;
  private int scrollMax;
  private int scrollMin;
  /**
   * Progress per variant: levelA runs from 0 up to 15 and levelB from 15 up to 20, and reaching
   * the top sets maxedA or maxedB; both become GameCore.level, which indexes cityNames.
   */
  private static byte levelA;
  private static byte levelB;
  /**
   * Position in the name text where the letter now being chosen is written in state 156.
   */
  private int nameCursor;
  /**
   * Number of entries on the history stack.
   */
  private int historyTop;
  /**
   * Back-stack of states; pushState adds the current state when it has bit 0x80 set, goBack pops
   * one, and some states push 135 directly.
   */
  private int[] history;
  /**
   * Accumulated points of the three triangle entries in the normal variant, indexed by an entry's
   * riderId minus playerSlotA, modulo 3, as drawEntry reads them; countRank orders the entries by
   * these values.
   */
  private static int[] statsA = { 0, 0, 0 };
  /**
   * Same as statsA for the second variant, relative to playerSlotB.
   */
  private static int[] statsB = { 0, 0, 0 };
  /**
   * Shared image slots, created with 70 entries by loadAssets; image records refer to them by id.
   */
  public static Image[] images;
  /**
   * Record index of the selectable record that matches selection, set by findSelectedRow; -1 when
   * there is none.
   */
  private int hoverRow;
  /**
   * -1 until a choice is made in the main menu: 24 for the mode that goes back to the menu after
   * one results screen, 150 for the mode that keeps levels, money and stats. It decides where
   * states 6, 8 and 147 lead.
   */
  private static int gameMode = -1;
  /**
   * Gaps computed by layoutCells for alignRows: the first gap, then the gap shared by the rest.
   */
  private int[] columnPos;
  private int state;
  /**
   * Twenty names filled once in loadAssets; GameCore.level indexes them, 0 to 14 for the normal
   * variant and 15 to 19 for the second.
   */
  private String[] cityNames;
  /**
   * Number of choices in the current list; when it is 0, onKey leaves selection unchanged.
   */
  private int selectionMax;
  /**
   * Highlighted choice; onKey moves it through GraphicsUtil.positiveMod over selectionMax, and
   * many screens index arrays with it.
   */
  private int selection;
  /**
   * Cost of the next level of an upgrade: the row is the upgrade picked by selection, the column
   * its current level 0 to 2. Level 3 has no column, so each purchase checks the level before
   * reading a price.
   */
  private static final int[][] priceTable = { {300, 700, 1500}, {600, 1500, 3200}, {200, 200, 200} };
  /**
   * Levels 0 to 3 of the three upgrades in the normal variant; state 15 feeds them into the
   * player's setup.
   */
  public static int[] upgradesA = { 0, 0, 0 };
  public static int[] upgradesB = { 0, 0, 0 };
  private static boolean tutorialSeen = false;
  /**
   * True once levelA reaches 15; the hub then offers the standings instead of another round, and
   * state 6 updates the score table.
   */
  private static boolean maxedA;
  private static boolean blinkVisible = false;
  private static boolean maxedB;
  /**
   * Chooses which of the two parallel progress sets (the B fields when true) the screens read and
   * write; set in state 147.
   */
  private static boolean secondMode;
  public static boolean soundEnabled = false;
  /**
   * Set by pushState and goBack. update runs a state's entry setup once while it is set and then
   * clears it, and render draws nothing until that has happened.
   */
  private boolean stateChanged;
  private boolean optionActive;
  private boolean optionChanged;
  /**
   * Set once a name and a rider have been chosen for the normal variant in mode 150; without it,
   * state 147 sends the player to name entry first.
   */
  private static boolean unlockedA = false;
  /**
   * True after a load or save has run through all its records.
   */
  private static boolean storeLoaded;
  private static boolean unlockedB = false;
  /**
   * A select key was pressed since the last render; render acts on it and clears it at its end.
   */
  private boolean tapped;
  private boolean advanceReady;
  /**
   * When true, state 0 leads through screens 2 and 3 before the main menu.
   */
  private boolean introMode;
  /**
   * True for the single update in which deadline passed.
   */
  private boolean timeoutExpired;
  /**
   * Lets onKey move selection.
   */
  private boolean listActive;
  /**
   * Time, on the GameScreen.lastTime scale, at which the current screen times out, or 0 when no
   * timeout is pending.
   */
  private long deadline;
  /**
   * Text written into the hub's name slot each update: the current city, or seasonText once the
   * variant is finished.
   */
  public String currentName;

  /**
   * Sets the fields init leaves alone, then init enters state 0; state 0 is not pushed onto the
   * history because it lacks bit 0x80.
   */
  public GameScreen2(boolean introMode)
  {
    history = new int[historyCap];
    columnPos = new int[2];
    seasonText = "season over";
    menuOffset = -30;
    // -2: no placement has been computed yet.
    pendingSelection = -2;
    clipRect = new int[4];
    init(introMode);
  }

  /**
   * Clears the levels, flags, stats, money and upgrades of the active variant only, then saves at
   * once. The normal variant restarts at level 0 and also lifts levelB to at least 15, the lowest
   * level of the second variant; the second variant restarts at 15.
   */
  public void resetState()
  {
    if (secondMode)
    {
      levelB = 15;
      maxedB = false;
      statsB[0] = 0;
      statsB[1] = 0;
      statsB[2] = 0;
      moneyAlt = 0;
      upgradesB[0] = 0;
      upgradesB[1] = 0;
      upgradesB[2] = 0;
    }
    else
    {
      levelA = 0;
      maxedA = false;
      if (levelB < 15)
        levelB = 15;
      statsA[0] = 0;
      statsA[1] = 0;
      statsA[2] = 0;
      moneyNormal = 0;
      upgradesA[0] = 0;
      upgradesA[1] = 0;
      upgradesA[2] = 0;
    }
    saveRecords();
  }

  private void initSlots(int[] out, int countIdx, int lvlIdx)
  {
    byte[] buf = GameScreen.getBuffer(0);
  }

  /**
   * Sets the bar's pixel range for the selected upgrade's level: 0 gives an empty bar, 1 gives
   * 0..40, 2 gives 40..81 and 3 gives 81..124. The fill starts at the lower bound so drawProgress
   * can count up to the upper one; other levels leave the values unchanged.
   */
  private void updateBarBounds()
  {
    int level;
    if (secondMode) level = upgradesB[selection];
    else level = upgradesA[selection];
    switch (level)
    {
      case 0:
        barMin = 0;
        barMax = 0;
        barFill = barMin;
        return;
      case 1:
        barMin = 0;
        barMax = 40;
        barFill = barMin;
        return;
      case 2:
        barMin = 40;
        barMax = 81;
        barFill = barMin;
        return;
      case 3:
        barMin = 81;
        barMax = 124;
        barFill = barMin;
        return;
    }
  }

  public void enter()
  {
  }

  /**
   * Splits the height left after total lines of height lineH into gaps, with outer units at the
   * first gap and inner units between lines, and half of the remainder added to the first.
   * Example: usable 100, total 4, lineH 10 gives remaining 60, span 2·2 + 3·1 = 7 and 8 per unit,
   * so out[0] = 16 + 4/2 = 18 and out[1] = 8.
   */
  private void layoutCells(int usable, int outer, int inner, int total, int lineH, int[] out)
  {
    int remaining = usable - total * lineH;
    int span = 2 * outer + (total - 1) * inner;
    int perGroup = remaining / span;
    out[0] = outer * perGroup + remaining % span / 2;
    out[1] = inner * perGroup;
  }

  public void exit()
  {
    onEnter();
  }

  public void render(Graphics g)
  {
    // A state whose entry setup has not yet run in update has no layout or recordOffset, so
    // nothing is drawn this frame.
    if (stateChanged) return;
    switch (state)
    {
      case 0:
        // State 0 only loads assets and picks the first screen: splash 2 in intro mode, state 6
        // when GameCore.musicOn is false, otherwise the main menu 135.
        if (introMode)
        {
          loadAssets(2);
          pushState(2);
          break;
        }
        if (!GameCore.musicOn)
        {
          drawBackground(g);
          loadAssets(135);
          pushState(6);
          break;
        }
        drawBackground(g);
        loadAssets(135);
        pushState(135);
        break;

      // Timed screens 2 and 3 stay until the 2500 ms deadline set in update passes or the player
      // taps; each loads the next asset stage before moving on.
      case 2:
        g.setColor(11665408);
        g.fillRect(0, 0, SpriteLayer.viewWidth, SpriteLayer.viewHeight);
        drawItems(g, recordOffset);
        if (!timeoutExpired && !tapped) break;
        loadAssets(3);
        pushState(3);
        break;

      case 3:
        g.setColor(0);
        g.fillRect(0, 0, SpriteLayer.viewWidth, SpriteLayer.viewHeight);
        drawItems(g, recordOffset);
        drawHeader(g, 74, -1, true, 2);
        if (!timeoutExpired && !tapped) break;
        loadAssets(135);
        pushState(135);
        break;

      // Results: columns, the three pending sprites with their labels and, in mode 150, the award
      // lines.
      case 6:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        drawPriceColumns(g);
        drawTopBorder(g);

        // Each sprite is painted lower than its stored y by a step that grows with i, then its y
        // is restored, so the position set in update is reused every frame. Example: height 160, y
        // 40 and sprite height 20 leave 86, giving steps of 21, 43 and 64.
        for (int i = 0; i < 3; i++)
        {
          AnimatedSprite s2 = GameCore.pending[i].sprite;
          int fi = (i + 1) * (SpriteLayer.viewHeight - s2.y - s2.height - 14) / 4;
          int previewY = s2.y + fi;
          int screenHalf = s2.y;
          // The x positions match the columns of drawPriceColumns at 10, 40 and 70 percent of the
          // width.
          switch (i)
          {
            case 0:
              s2.x = SpriteLayer.viewWidth * 10 / 100;
              break;
            case 1:
              s2.x = SpriteLayer.viewWidth * 40 / 100;
              break;
            case 2:
              s2.x = SpriteLayer.viewWidth * 70 / 100;
              break;
            default:
              break;
          }
          // Text 19 + riderId is each entry's label, drawn in slot 2 and centred over a fifth of
          // the width; the caller's slot is restored afterwards.
          int savedSlot = GraphicsUtil.getCurrentSlot();
          GraphicsUtil.setCurrentSlot(2);
          int nameOff = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * (19 + GameCore.pending[i].riderId));
          int nameW = GraphicsUtil.measureText(buf, nameOff);
          GraphicsUtil.drawText(g, buf, nameOff, s2.x + (SpriteLayer.viewWidth / 5 / 2 - nameW / 2), previewY - 25, 0, 4 | 0x10);
          GraphicsUtil.setCurrentSlot(savedSlot);
          s2.y = previewY;
          s2.paint(g);
          s2.y = screenHalf;
        }
        // Mode 150 adds award lines at fixed heights above the bottom; each number text is
        // overwritten in place before it is drawn.
        if (gameMode == 150)
        {
          int savedSlot = GraphicsUtil.getCurrentSlot();
          GraphicsUtil.setCurrentSlot(2);
          if (secondMode)
          {
            int statsOffset = 0 + GraphicsUtil.readShortAt(buf, 4237);
            int statsWidth = GraphicsUtil.measureText(buf, statsOffset);
            GraphicsUtil.drawText(g, buf, statsOffset, SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 38, 0, 4 | 0x10);
            int valueOffset = 0 + GraphicsUtil.readShortAt(buf, 4197);
            // Writing four spaces first stops digits of a longer earlier number from showing past
            // the new one, since writeNumber does not end the text itself.
            GraphicsUtil.writeString("    ", buf, valueOffset);
            GraphicsUtil.writeNumber(GameCore.triangle[playerSlotB].score, buf, valueOffset);
            GraphicsUtil.drawText(g, buf, valueOffset, SpriteLayer.viewWidth / 12 + statsWidth + 4, SpriteLayer.viewHeight - 38, 0, 4 | 0x10);
            statsOffset = 0 + GraphicsUtil.readShortAt(buf, 4185);
            statsWidth = GraphicsUtil.measureText(buf, statsOffset);
            GraphicsUtil.drawText(g, buf, statsOffset, SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 28, 0, 4 | 0x10);
            valueOffset = 0 + GraphicsUtil.readShortAt(buf, 4189);
            GraphicsUtil.writeString("    ", buf, valueOffset);
            GraphicsUtil.writeNumber(scoreAward, buf, valueOffset);
            GraphicsUtil.drawText(g, buf, valueOffset, SpriteLayer.viewWidth / 12 + statsWidth + 4, SpriteLayer.viewHeight - 28, 0, 4 | 0x10);
            GraphicsUtil.setCurrentSlot(0);
            GraphicsUtil.drawText(g, buf, 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * (19 + playerSlotB)), SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 51, 0, 4 | 0x10);
          }
          else
          {
            int statsOffset = 0 + GraphicsUtil.readShortAt(buf, 4185);
            int statsW = GraphicsUtil.measureText(buf, statsOffset);
            GraphicsUtil.drawText(g, buf, statsOffset, SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 38, 0, 4 | 0x10);
            int valueOffset = 0 + GraphicsUtil.readShortAt(buf, 4189);
            GraphicsUtil.writeString("    ", buf, valueOffset);
            GraphicsUtil.writeNumber(scoreAward, buf, valueOffset);
            GraphicsUtil.drawText(g, buf, valueOffset, SpriteLayer.viewWidth / 12 + statsW + 4, SpriteLayer.viewHeight - 38, 0, 4 | 0x10);
            statsOffset = 0 + GraphicsUtil.readShortAt(buf, 4187);
            statsW = GraphicsUtil.measureText(buf, statsOffset);
            GraphicsUtil.drawText(g, buf, statsOffset, SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 28, 0, 4 | 0x10);
            valueOffset = 0 + GraphicsUtil.readShortAt(buf, 4191);
            GraphicsUtil.writeString("    ", buf, valueOffset);
            GraphicsUtil.writeNumber(bonus, buf, valueOffset);
            GraphicsUtil.drawText(g, buf, valueOffset, SpriteLayer.viewWidth / 12 + statsW + 4, SpriteLayer.viewHeight - 28, 0, 4 | 0x10);
            // The total shown is the award plus the bonus, e.g. 3000 + 2000 = 5000.
            int totalSum = bonus + scoreAward;
            statsOffset = 0 + GraphicsUtil.readShortAt(buf, 4193);
            statsW = GraphicsUtil.measureText(buf, statsOffset);
            GraphicsUtil.drawText(g, buf, statsOffset, SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 16, 0, 4 | 0x10);
            valueOffset = 0 + GraphicsUtil.readShortAt(buf, 4195);
            GraphicsUtil.writeString("    ", buf, valueOffset);
            GraphicsUtil.writeNumber(totalSum, buf, valueOffset);
            GraphicsUtil.drawText(g, buf, valueOffset, SpriteLayer.viewWidth / 12 + statsW + 4, SpriteLayer.viewHeight - 16, 0, 4 | 0x10);
            GraphicsUtil.setCurrentSlot(0);
            GraphicsUtil.drawText(g, buf, 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * (19 + playerSlotA)), SpriteLayer.viewWidth / 12, SpriteLayer.viewHeight - 51, 0, 4 | 0x10);
          }
          GraphicsUtil.setCurrentSlot(savedSlot);
        }
        drawHeader(g, -1, 57, true, 2);
        drawItems(g, recordOffset);
        // On timeout or tap, GameCore.swapTriangle(0, 1, 2) runs before leaving; mode 24 returns
        // to the main menu and mode 150 shows the standings in state 8.
        if (!timeoutExpired && !tapped) break;
        GameCore.swapTriangle(0, 1, 2);
        if (gameMode == 24)
        {
          pushState(135);
          break;
        }
        pushState(8);
        break;
      }

      // Standings: the same podium as state 6 but with GameCore.sorted, so entries appear in rank
      // order with the accumulated points drawEntry prints.
      case 8:
        drawBackground(g);
        drawPriceColumns(g);
        drawTopBorder(g);

        for (int i = 0; i < 3; i++)
        {
          AnimatedSprite s2 = GameCore.sorted[i].sprite;
          int fi = (i + 1) * (SpriteLayer.viewHeight - s2.y - s2.height - 14) / 4;
          int previewY = s2.y + fi;
          int screenHalf = s2.y;
          Sprite s = s2;
          switch (i)
          {
            case 0:
              s2.x = SpriteLayer.viewWidth * 10 / 100;
              break;
            case 1:
              s2.x = SpriteLayer.viewWidth * 40 / 100;
              break;
            case 2:
              s2.x = SpriteLayer.viewWidth * 70 / 100;
              break;
            default:
              break;
          }
          s2.y = previewY;
          s2.paint(g);
          drawEntry(g, i, s.x, s.y + s.height + 3 + i, previewY);
          s2.y = screenHalf;
        }
        drawHeader(g, -1, 58, true, 2);
        drawItems(g, recordOffset);
        if (!timeoutExpired && !tapped) break;
        // The main menu is pushed directly so backing out of the next screen lands there.
        history[historyTop++] = 135;
        // A finished variant moves on to the place screen 31 when state 6 computed a placement,
        // and otherwise to the hub.
        if (maxedA && !secondMode || maxedB && secondMode)
        {
          if (pendingSelection != -2)
          {
            pushState(31);
            break;
          }
          pushState(150);
          break;
        }
        pushState(150);
        break;

      // Three scrolling text screens share one drawing path and differ only in the title id. The
      // list is clipped to the central band so scrolled records do not cover the title or the soft
      // keys.
      case 11:
      case 12:
      case 13:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        int headerId = -1;
        switch (state)
        {
          case 11:
            headerId = 49;
            break;
          case 12:
            headerId = 50;
            break;
          case 13:
            headerId = 51;
            break;
          default:
            break;
        }
        drawTopBorder(g);
        int savedSlot = GraphicsUtil.getCurrentSlot();
        GraphicsUtil.setCurrentSlot(0);
        int titleOff = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * headerId);
        int titleW = GraphicsUtil.measureText(buf, titleOff);
        GraphicsUtil.drawText(g, buf, titleOff, (SpriteLayer.viewWidth - titleW) / 2, 2, 0, 0);
        GraphicsUtil.setCurrentSlot(savedSlot);
        // The band starts at one fifth of the height and is two thirds high, e.g. 32 and 106 for a
        // height of 160.
        int topY = SpriteLayer.viewHeight / 5;
        int centerH = 2 * SpriteLayer.viewHeight / 3;
        g.setColor(9308675);
        g.fillRect(0, topY - 2, SpriteLayer.viewWidth, 2);
        g.setColor(6489603);
        g.fillRect(0, topY, SpriteLayer.viewWidth, centerH);
        g.setColor(9308675);
        g.fillRect(0, topY + centerH, SpriteLayer.viewWidth, 2);
        GraphicsUtil.saveClip(g, clipRect);
        GraphicsUtil.setClipRect(g, 0, topY - 10, SpriteLayer.viewWidth, centerH);
        drawItems(g, recordOffset);
        GraphicsUtil.setClipArray(g, clipRect);
        drawHeader(g, 56, -1, true, 2);
        break;
      }

      // States 14 and 15 each draw the title once and advance; the entry setup of state 15 in
      // update hands control to another scene.
      case 14:
        drawBackground(g);
        drawTitle(g, 72, true);
        pushState(15);
        break;

      case 15:
        drawBackground(g);
        drawTitle(g, 72, true);
        pushState(18);
        break;

      // Quit confirmation: the first choice saves and moves to 17, where update returns false; the
      // second returns to the previous screen.
      case 16:
        drawBackground(g);
        drawTopBorder(g);
        drawMenuBars(g);
        drawHeader(g, 56, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              saveRecords();
              pushState(17);
              break;
            case 1:
              goBack();
              break;
            default:
              break;
          }
        }
        break;

      // Reset confirmation for the active variant: the first choice wipes its progress and opens
      // name entry, the second returns to the hub.
      case 25:
        drawBackground(g);
        drawTopBorder(g);
        drawMenuBars(g);
        drawHeader(g, 56, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              resetState();
              pushState(156);
              break;
            case 1:
              pushState(150);
              break;
            default:
              break;
          }
        }
        break;

      // Score tables for the two variants; the select keys handled in onButton switch between 26
      // and 27 without touching the history.
      case 26:
        drawBackground(g);
        drawTopBorder(g);
        GraphicsUtil.setCurrentSlot(2);
        drawMenuColumn(g, 24, 63, true);
        drawItems(g, recordOffset);
        drawHeader(g, 56, 10, true, 2);
        if (tapped)
        {
          pushState(135);
        }
        break;

      case 27:
        drawBackground(g);
        drawTopBorder(g);
        GraphicsUtil.setCurrentSlot(2);
        drawMenuColumn(g, 24, 63, false);
        drawItems(g, recordOffset);
        drawHeader(g, 56, 9, true, 2);
        if (tapped)
        {
          pushState(135);
        }
        break;

      // Shop: a tap buys the next level of the selected upgrade when it is below 3 and the
      // variant's money covers priceTable[selection][level]. Example: upgrade 0 at level 1 with
      // 800 money costs 700, leaving 100 and raising it to level 2, whose bar then counts up from
      // 40 to 81. Each purchase is saved at once.
      case 29:
        drawBackground(g);
        if (secondMode)
        {
          int level = upgradesB[selection];
        }
        else
        {
          int level = upgradesA[selection];
        }
        drawHeaderBar(g, selection);
        drawLabelBox(g, 104, 21);
        drawButton(g, 25, 21);
        drawItems(g, recordOffset);
        drawProgress(g);
        drawHeader(g, 56, 45, true, 2);
        if (tapped)
        {
          if (secondMode)
          {
            if (upgradesB[selection] < 3 && priceTable[selection][upgradesB[selection]] <= moneyAlt)
            {
              moneyAlt -= priceTable[selection][upgradesB[selection]];
              upgradesB[selection]++;
              countingUp = true;
              flashOn = true;
              updateBarBounds();
              saveRecords();
            }
            break;
          }
          if (upgradesA[selection] < 3 && priceTable[selection][upgradesA[selection]] <= moneyNormal)
          {
            moneyNormal -= priceTable[selection][upgradesA[selection]];
            upgradesA[selection]++;
            countingUp = true;
            flashOn = true;
            updateBarBounds();
            saveRecords();
          }
        }
        break;

      // Menu reached through hide(): the first choice goes back to the main menu and restarts the
      // background tune when sound is on, the second leads to 17.
      case 30:
        drawBackground(g);
        drawTopBorder(g);
        drawMenuBars(g);
        drawHeader(g, -1, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              if (GameCore.soundOn)
              {
                GameCore.playBackground("/Wa.bin");
              }
              pushState(135);
              break;
            case 1:
              pushState(17);
              break;
            default:
              break;
          }
        }
        break;

      // Place screen after a finished variant: shows the rank label for entry 0 (text 128 +
      // countRank) and either the place label with text 128 + pendingSelection or, when the total
      // missed the table, two fixed lines.
      case 31:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        drawTopBorder(g);
        drawHeader(g, -1, 58, true, 2);
        int savedSlot = GraphicsUtil.getCurrentSlot();
        GraphicsUtil.setCurrentSlot(2);
        short rankLabel;
        if (secondMode)
          rankLabel = GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + countRank(0, statsB)));
        else
          rankLabel = GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + countRank(0, statsA)));
        drawItems(g, recordOffset);
        // Positions come from the rectangles of records 5 and 7 (dataOffset + 40 and + 56)
        // computed by layoutEntries.
        int rowBase = dataOffset + 40;
        short rowX = GraphicsUtil.readShortAt(buf, rowBase + 0);
        short rowY = GraphicsUtil.readShortAt(buf, rowBase + 2);
        GraphicsUtil.readShortAt(buf, rowBase + 4);
        GraphicsUtil.readShortAt(buf, rowBase + 6);
        int nextBase = dataOffset + 56;
        short nextY = GraphicsUtil.readShortAt(buf, nextBase + 2);
        short nextH = GraphicsUtil.readShortAt(buf, nextBase + 6);
        short placeLabel = GraphicsUtil.readShortAt(buf, 4369);
        int placeW = GraphicsUtil.measureText(buf, placeLabel);
        // The second fixed line sits one and a half times getSlotByte(2) lower.
        int lineH = 3 * GraphicsUtil.getSlotByte(2) / 2;
        GraphicsUtil.drawText(g, buf, rankLabel, rowX + placeW + 3, rowY, 0, 4 | 0x10);
        if (pendingSelection != -1)
        {
          short rankName = GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + pendingSelection));
          GraphicsUtil.drawText(g, buf, placeLabel, rowX, nextY + nextH + 3, 0, 4 | 0x10);
          GraphicsUtil.drawText(g, buf, rankName, rowX + placeW + 3, nextY + nextH + 3, 0, 4 | 0x10);
        }
        else
        {
          short firstLine = GraphicsUtil.readShortAt(buf, 4385);
          short secondLine = GraphicsUtil.readShortAt(buf, 4387);
          GraphicsUtil.drawText(g, buf, firstLine, rowX, nextY + nextH + 3, 0, 4 | 0x10);
          GraphicsUtil.drawText(g, buf, secondLine, rowX, nextY + nextH + 3 + lineH, 0, 4 | 0x10);
        }
        GraphicsUtil.setCurrentSlot(savedSlot);
        // Leaving resets the placement to -2 and pushes the main menu so backing out of the hub
        // returns there.
        if (!timeoutExpired && !tapped) break;
        pendingSelection = -2;
        history[historyTop++] = 135;
        pushState(150);
        break;
      }

      // Alternative place screen with fixed 40-pixel offsets in slot 2; it leaves the same way as
      // state 31.
      case 32:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        drawTopBorder(g);
        drawHeader(g, -1, 57, true, 2);
        GraphicsUtil.setCurrentSlot(2);
        short rankLabel;
        if (secondMode)
          rankLabel = GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + countRank(0, statsB)));
        else
          rankLabel = GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + countRank(0, statsA)));
        int rowBase = dataOffset + 40;
        short rowX = GraphicsUtil.readShortAt(buf, rowBase + 0);
        short rowY = GraphicsUtil.readShortAt(buf, rowBase + 2);
        GraphicsUtil.readShortAt(buf, rowBase + 6);
        short nextY = GraphicsUtil.readShortAt(buf, dataOffset + 56 + 2);
        short message;
        if (pendingSelection != -1)
        {
          message = GraphicsUtil.readShortAt(buf, 4371);
          GraphicsUtil.drawText(g, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + pendingSelection)), rowX + 40, nextY + 10, 0, 4 | 0x10);
        }
        else
        {
          message = GraphicsUtil.readShortAt(buf, 4389);
        }
        GraphicsUtil.readShortAt(buf, 4119 + 2 * (128 + pendingSelection));
        GraphicsUtil.drawText(g, buf, rankLabel, rowX + 40, rowY, 0, 4 | 0x10);
        GraphicsUtil.drawText(g, buf, message, rowX, nextY + 10, 0, 4 | 0x10);
        drawItems(g, recordOffset);
        if (!timeoutExpired && !tapped) break;
        pendingSelection = -2;
        history[historyTop++] = 135;
        pushState(150);
        break;
      }

      // Main menu: clears the history because it is the root, draws six stripes at the y of
      // records 2, 4, ..., 12 and acts on the tapped choice. Choice 3 toggles sound in place;
      // update relabels that entry and starts or stops the tune on the next frame.
      case 135:
      {
        byte[] buf = GameScreen.getBuffer(0);
        historyTop = 0;
        drawBackground(g);
        for (int i = 0; i < 6; i++)
        {
          drawStripes(g, GraphicsUtil.readShortAt(buf, dataOffset + (2 + 2 * i) * 8 + 2), i == selection);
        }
        drawHeader(g, 52, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              gameMode = 24;
              maxedA = false;
              maxedB = false;
              pushState(147);
              break;
            case 1:
              gameMode = 150;
              pushState(147);
              break;
            case 2:
              pushState(26);
              break;
            case 3:
              GameCore.soundOn = !GameCore.soundOn;
              GameCore.savedSoundOn = GameCore.soundOn;
              break;
            case 4:
              pushState(138);
              break;
            case 5:
              pushState(16);
              break;
            default:
              break;
          }
        }
        break;
      }

      // Submenu leading to the scrolling screens 11, 12 and 13.
      case 138:
        drawBackground(g);
        drawTopBorder(g);
        drawMenuBars(g);
        drawHeader(g, 56, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              pushState(11);
              break;
            case 1:
              pushState(12);
              break;
            case 2:
              pushState(13);
              break;
            default:
              break;
          }
        }
        break;

      // Picks the variant: the first choice sets secondMode, the second clears it. Mode 24
      // continues to rider choice 148; mode 150 opens the hub when the variant is unlocked and
      // name entry otherwise.
      case 147:
        drawBackground(g);
        drawTopBorder(g);
        drawMenuBars(g);
        drawHeader(g, 56, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              secondMode = true;
              break;
            case 1:
              secondMode = false;
              break;
            default:
              break;
          }
          switch (gameMode)
          {
            case 24:
              pushState(148);
              break;
            case 150:
              if (secondMode)
              {
                if (unlockedB)
                {
                  pushState(150);
                  break;
                }
                pushState(156);
                break;
              }
              if (unlockedA)
              {
                pushState(150);
                break;
              }
              pushState(156);
              break;
            default:
              break;
          }
        }
        break;

      // Rider choice: the selected triangle entry is framed by two filled rectangles, with cursor
      // frames 0 and 1 drawn above and below it.
      case 148:
      {
        drawBackground(g);
        drawTopBorder(g);
        drawRule(g, 19);
        AnimatedSprite s = null;

        switch (selection)
        {
          case 0:
            s = GameCore.first.sprite;
            break;
          case 1:
            s = GameCore.second.sprite;
            break;
          case 2:
            s = GameCore.current.sprite;
            break;
          default:
            break;
        }

        g.setColor(16770092);
        g.fillRect(GameCore.triangle[selection].sprite.x - 5, GameCore.triangle[selection].sprite.y - 5, GameCore.triangle[selection].sprite.width + 10,
            GameCore.triangle[selection].sprite.height + 10);
        g.setColor(14580000);
        g.fillRect(GameCore.triangle[selection].sprite.x - 4, GameCore.triangle[selection].sprite.y - 4, GameCore.triangle[selection].sprite.width + 8,
            GameCore.triangle[selection].sprite.height + 8);
        s.paint(g);
        cursor.setFrame(0);
        cursor.setPosition(SpriteLayer.viewWidth / 2 - cursor.width / 2, GameCore.triangle[selection].sprite.getCenterY() - GameCore.triangle[selection].sprite.height / 2 - 19);
        cursor.paint(g);
        cursor.setFrame(1);
        cursor.setPosition(SpriteLayer.viewWidth / 2 - cursor.width / 2, GameCore.triangle[selection].sprite.getCenterY() + GameCore.triangle[selection].sprite.height / 2 + 8);
        cursor.paint(g);
        drawHeader(g, 56, 55, true, 2);
        drawItems(g, recordOffset);
        // A tap stores the choice as the variant's player slot; in mode 150 it also unlocks the
        // variant, resets its progress and opens the hub, while mode 24 continues to track choice
        // 149.
        if (tapped)
        {
          if (secondMode)
            playerSlotB = (byte) selection;
          else
            playerSlotA = (byte) selection;
          if (gameMode == 150)
          {
            if (secondMode)
              unlockedB = true;
            else
              unlockedA = true;
            resetState();
            pushState(150);
            break;
          }
          pushState(149);
        }
        break;
      }

      // Track choice: draws the shape for GameCore.level + 1 with drawGraph. The markers appear in
      // the normal variant, where at least three tracks are offered, and in the second variant
      // once levelB is above 15 and more than one track is open.
      case 149:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        drawTopBorder(g);
        drawSlot(g, 3);
        images[4].getHeight();
        int halfW = images[4].getWidth() / 2;
        int leftX = SpriteLayer.viewWidth - SpriteLayer.viewWidth / 2 - halfW * 3 / 2 + 4;
        int rowBase = dataOffset + 24;
        short rowY = GraphicsUtil.readShortAt(buf, rowBase + 2);
        short rowH = GraphicsUtil.readShortAt(buf, rowBase + 6);
        int graphH = 52;
        // Centres a 52-pixel graph between the bottom of record 3 and a point 14 pixels above the
        // screen bottom.
        int graphY = rowY + rowH + (SpriteLayer.viewHeight - (rowY + rowH + graphH + 14)) / 2;
        drawGraph(g, GameCore.level + 1, graphY + 4, 3);
        if (levelB > 15 && secondMode || !secondMode)
        {
          cursor.setFrame(0);
          cursor.setPosition(SpriteLayer.viewWidth / 2 - cursor.width / 2 + 2, (SpriteLayer.viewHeight - graphH + 2) / 2 - 5);
          cursor.paint(g);
          cursor.setFrame(1);
          cursor.setPosition(SpriteLayer.viewWidth / 2 - cursor.width / 2 + 2, (SpriteLayer.viewHeight + graphH + 2) / 2 + 11);
          cursor.paint(g);
        }
        drawHeader(g, 56, 55, true, 2);
        drawItems(g, recordOffset);
        // On tap the triangle is rotated to start at the player's slot before the title states 14
        // and 15 hand off.
        if (state == 9 && timeoutExpired || tapped)
        {
          if (secondMode) GameCore.swapTriangle(playerSlotB, (playerSlotB + 1) % 3, (playerSlotB + 2) % 3);
          else GameCore.swapTriangle(playerSlotA, (playerSlotA + 1) % 3, (playerSlotA + 2) % 3);
          pushState(14);
        }
        break;
      }

      // Hub of mode 150: shows the current track's name and shape or, once the variant is
      // finished, a single centred text. Choice 0 starts the next round, or shows the standings
      // with the main menu as the only history entry when finished; choice 1 opens the shop and
      // choice 2 the reset confirmation.
      case 150:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        drawTopBorder(g);
        drawMenuBars(g);
        int swatchY = 84 + 17;
        drawRule(g, swatchY);
        int savedSlot = GraphicsUtil.getCurrentSlot();
        GraphicsUtil.setCurrentSlot(1);
        if (maxedA && !secondMode || maxedB && secondMode)
        {
          int sOff = 0 + GraphicsUtil.readShortAt(buf, 4177);
          GraphicsUtil.drawText(g, buf, sOff, (SpriteLayer.viewWidth - GraphicsUtil.measureText(buf, sOff)) / 2, (SpriteLayer.viewHeight - GraphicsUtil.getSlotByte(1)) * 3 / 4, 0, 0);
        }
        else
        {
          int sOff = 0 + GraphicsUtil.readShortAt(buf, 4261);
          int sW = (SpriteLayer.viewWidth - GraphicsUtil.measureText(buf, sOff)) / 2;
          int sH = (SpriteLayer.viewHeight - GraphicsUtil.getSlotByte(1)) / 2;
          GraphicsUtil.drawText(g, buf, sOff, sW, swatchY, 0, 0);
        }
        if (!maxedA && !secondMode || !maxedB && secondMode)
        {
          drawGraph(g, GameCore.level + 1, swatchY + 18, 5);
        }
        GraphicsUtil.setCurrentSlot(savedSlot);
        drawHeader(g, 58, 55, true, 2);
        drawItems(g, recordOffset);
        if (tapped)
        {
          switch (selection)
          {
            case 0:
              if (maxedA && !secondMode || maxedB && secondMode)
              {
                historyTop = 0;
                history[historyTop++] = 135;
                pushState(8);
                break;
              }
              if (secondMode) GameCore.swapTriangle(playerSlotB, (playerSlotB + 1) % 3, (playerSlotB + 2) % 3);
              else GameCore.swapTriangle(playerSlotA, (playerSlotA + 1) % 3, (playerSlotA + 2) % 3);
              pushState(15);
              break;
            case 1:
              pushState(29);
              break;
            case 2:
              pushState(25);
              break;
            default:
              break;
          }
        }
        break;
      }

      // Name entry writes the chosen byte and a zero after it into the variant's name text every
      // frame, so the preview always ends at the cursor. Selections 0 to 25 give 97 + selection,
      // the ASCII letters a to z; selection 26 writes byte 43 and also ends entry.
      case 156:
      {
        byte[] buf = GameScreen.getBuffer(0);
        drawBackground(g);
        drawTopBorder(g);
        if (nameCursor == 0) drawHeader(g, -1, 55, true, 2);
        else drawHeader(g, 108, 55, true, 2);
        int nameBase;
        if (secondMode) nameBase = 0 + GraphicsUtil.readShortAt(buf, 4327);
        else nameBase = 0 + GraphicsUtil.readShortAt(buf, 4325);
        byte entry;
        // A queued back press steps the cursor back, and the zero written below then erases the
        // previous letter.
        if (queuedBack && nameCursor > 0)
        {
          entry = 0;
          nameCursor--;
          queuedBack = false;
        }
        else entry = (byte) (selection < 26 ? 97 + selection : 43);
        buf[nameBase + nameCursor] = entry;
        buf[nameBase + nameCursor + 1] = 0;
        int savedSlot = GraphicsUtil.getCurrentSlot();
        GraphicsUtil.setCurrentSlot(0);
        int promptOff = 0 + GraphicsUtil.readShortAt(buf, 4337);
        int promptW = GraphicsUtil.measureText(buf, promptOff);
        GraphicsUtil.drawText(g, buf, promptOff, (SpriteLayer.viewWidth - promptW) / 2, SpriteLayer.viewHeight - 35, 0, 0);
        GraphicsUtil.setCurrentSlot(savedSlot);
        drawItems(g, recordOffset);
        // A tap keeps the letter and moves on; entry ends at eight taps or on choice 26, and the
        // byte before the new cursor is then zeroed. Example: a, b, then 26 leaves the cursor at
        // 3, clears position 2 and keeps "ab". Choosing 26 first keeps no letters, so the cursor
        // steps back and entry continues; at eight taps the eighth letter is cleared, keeping
        // seven.
        if (tapped)
        {
          nameCursor++;
          if (nameCursor < 8 && selection != 26) break;
          buf[nameBase + nameCursor - 1] = 0;
          if (nameCursor > 1)
          {
            // A name of at least one letter leads to rider choice.
            pushState(148);
            break;
          }
          if (selection == 26) nameCursor--;
        }
        break;
      }

      default:
        break;
    }
    // Clearing here makes each press act on a single rendered frame.
    tapped = false;
  }

  public void renderParticle(Graphics g, AnimatedSprite particle)
  {
  }

  /**
   * Per-frame logic: entry setup for a new state, the timeout, scrolling and per-state work.
   * Returns false only in state 17, which ends this scene.
   */
  public boolean update()
  {
    long now = GameScreen.lastTime;
    // Entering a state resets the per-screen values so no scroll, selection or tap carries over
    // from the previous screen.
    if (stateChanged)
    {
      recordOffset = -1;
      scrollable = false;
      scrollY = 0;
      dragDelta = 0;
      scrollMin = 0;
      scrollMax = 0;
      frameIndex = 0;
      listActive = false;
      scrollVelocity = 0;
      selection = 0;
      selectionMax = 0;
      optionActive = false;
      optionDir = 0;
      optionIndex = 0;
      optionCount = 0;
      tapped = false;
      GraphicsUtil.setCharSpacing(1);
    }

    // A deadline of 0 means none is set; clearing it when it fires keeps timeoutExpired true for
    // one update only.
    timeoutExpired = deadline != 0L && deadline - now < 0L;
    if (timeoutExpired) deadline = 0L;

    // Scrolling: dragDelta grows by one per update in the key's direction until its size is 6, and
    // a key in the opposite direction first drops it to 0. Example: holding down from rest gives
    // steps of 1, 2, 3, 4, 5, 6, 6, ... pixels; scrollY is then clamped.
    if (scrollable && scrollVelocity != 0)
    {
      int dir = GraphicsUtil.sign(dragDelta);
      int speed = dir * dragDelta;
      if (dragDelta == 0 || scrollVelocity == dir)
      {
        if (speed < 6)
        {
          dragDelta += scrollVelocity;
        }
      }
      else dragDelta = 0;
      scrollY += dragDelta;

      if (scrollY < scrollMin) scrollY = scrollMin;
      else if (scrollY > scrollMax) scrollY = scrollMax;
    }

    switch (state)
    {
      // The first intro screen loads the saved data and copies the loaded sound setting into
      // GameCore.savedSoundOn, which saveRecords writes back.
      case 2:
        if (stateChanged)
        {
          recordOffset = 5228;
          loadRecords();
          GameCore.savedSoundOn = GameCore.soundOn;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          deadline = now + 2500L;
        }
        break;

      case 3:
        if (stateChanged)
        {
          recordOffset = 5236;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          deadline = now + 2500L;
        }
        break;

      // Results entry: places the three pending sprites in evenly spaced columns and, in mode 150,
      // books the round into the active variant.
      case 6:
        if (stateChanged)
        {
          recordOffset = 5244;
          byte[] buf = GameScreen.getBuffer(0);
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          if (secondMode) GameCore.swapTriangle(playerSlotB, (playerSlotB + 1) % 3, (playerSlotB + 2) % 3);
          else GameCore.swapTriangle(playerSlotA, (playerSlotA + 1) % 3, (playerSlotA + 2) % 3);
          // The results leave on their own after 50000 ms.
          deadline = now + 50000L;
          int scrW = SpriteLayer.viewWidth;
          int rowBase = dataOffset + 24;
          int dimY = GraphicsUtil.readShortAt(buf, rowBase + 2) + GraphicsUtil.readShortAt(buf, rowBase + 6);
          int maxW = 0;
          for (int i = 0; i < 3; i++)
          {
            Sprite s2 = GameCore.pending[i].sprite;
            if (s2.width > maxW) maxW = s2.width;
          }
          // Equal gaps around three columns as wide as the widest sprite, e.g. width 176 and
          // widest 40 give (176 - 120) / 4 = 14.
          int cellSpacing = (scrW - 3 * maxW) / 4;
          for (int i = 0; i < 3; i++)
          {
            AnimatedSprite cell = GameCore.pending[i].sprite;
            cell.setFrame(7);
            int centerX = (maxW - cell.width) / 2;
            // (2 * i + 1) % 3 puts entry 0 in the middle column, entry 1 on the left and entry 2
            // on the right; each is centred within its column.
            cell.x = cellSpacing + (2 * i + 1) % 3 * (cellSpacing + maxW) + centerX;
            cell.y = dimY;
          }
          // Mode 150 adds each entry's score to the variant's stats, raises the level up to its
          // cap (20 for the second variant, 15 for the normal one) and marks the variant finished
          // at the cap.
          if (gameMode == 150)
          {
            if (secondMode)
            {
              for (int i = 0; i < 3; i++) statsB[i] += GameCore.triangle[i].score;
              if (levelB < 20) levelB++;
              if (levelB >= 20)
              {
                maxedB = true;
                advanceReady = true;
              }
              // Prize by triangle[0].iIdx: 0 pays 500 money and shows 5000, 1 pays 300 and shows
              // 3000, 2 pays 100 and shows 1000; any other value pays nothing and keeps the
              // previous scoreAward.
              switch (GameCore.triangle[0].iIdx)
              {
                case 0:
                  moneyAlt += 500;
                  scoreAward = 5000;
                  break;
                case 1:
                  moneyAlt += 300;
                  scoreAward = 3000;
                  break;
                case 2:
                  moneyAlt += 100;
                  scoreAward = 1000;
                  break;
                default:
                  break;
              }
            }
            else
            {
              for (int i = 0; i < 3; i++) statsA[i] += GameCore.triangle[i].score;
              if (levelA < 15) levelA++;
              if (levelA >= 15)
              {
                maxedA = true;
                advanceReady = true;
              }
              switch (GameCore.triangle[0].iIdx)
              {
                case 0:
                  moneyNormal += 500;
                  scoreAward = 5000;
                  break;
                case 1:
                  moneyNormal += 300;
                  scoreAward = 3000;
                  break;
                case 2:
                  moneyNormal += 100;
                  scoreAward = 1000;
                  break;
                default:
                  break;
              }
              // Normal variant only: 1000 bonus for each full 500 of triangle[0]'s score, and a
              // tenth of it as money; e.g. a score of 1234 gives a bonus of 2000 and 200 money.
              bonus = GameCore.triangle[0].score / 500 * 1000;
              moneyNormal += bonus / 10;
            }
            int[] stats = secondMode ? statsB : statsA;
            byte base = secondMode ? playerSlotB : playerSlotA;
            // countRank gives each entry a distinct place 0 to 2, so each slot of GameCore.sorted
            // receives one entry, ordered by accumulated stats.
            for (int i = 0; i < 3; i++) GameCore.sorted[countRank(i, stats)] = GameCore.triangle[(base + i) % 3];
            GameCore.swapTriangle(0, 1, 2);
          }
          // A finished variant updates its score table: the five stored score texts (ids 83 to 87,
          // or 88 to 92 for the second variant) are parsed, stats[0] is added as a sixth value,
          // and the six are sorted so the top five can be written back highest first.
          if (maxedA && !secondMode || maxedB && secondMode)
          {
            int[] arr = new int[6];
            for (int i = 0; i < 5; i++)
            {
              if (secondMode)
              {
                arr[i] = parseDigits(arr, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (88 + i)), 5);
                arr[5] = statsB[0];
              }
              else
              {
                arr[i] = parseDigits(arr, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (83 + i)), 5);
                arr[5] = statsA[0];
              }
              // Bytes below the ASCII digit zero make parseDigits negative; such totals count as
              // 0.
              if (arr[i] < 0) arr[i] = 0;
            }
            sortAscending(arr, 6);
            pendingSelection = -1;
            // pendingSelection ends as the last of the five places whose value equals stats[0], or
            // -1 when none does.
            for (int i = 0; i < 5; i++)
            {
              int itemOff;
              if (secondMode)
              {
                itemOff = GraphicsUtil.readShortAt(buf, 4119 + 2 * (88 + i));
                if (arr[5 - i] == statsB[0]) pendingSelection = i;
              }
              else
              {
                itemOff = GraphicsUtil.readShortAt(buf, 4119 + 2 * (83 + i));
                if (arr[5 - i] == statsA[0]) pendingSelection = i;
              }
              // Each total is written as five characters with leading zeros, e.g. 345 gets 0, 0
              // and then 345 from the third position, giving 00345; totals of 10000 and above are
              // written as they are.
              if (arr[5 - i] < 10000 && arr[5 - i] >= 1000)
              {
                GraphicsUtil.writeNumber(0, buf, itemOff);
                GraphicsUtil.writeNumber(arr[5 - i], buf, itemOff + 1);
              }
              else if (arr[5 - i] < 1000 && arr[5 - i] >= 100)
              {
                GraphicsUtil.writeNumber(0, buf, itemOff);
                GraphicsUtil.writeNumber(0, buf, itemOff + 1);
                GraphicsUtil.writeNumber(arr[5 - i], buf, itemOff + 2);
              }
              else if (arr[5 - i] < 100 && arr[5 - i] >= 10)
              {
                GraphicsUtil.writeNumber(0, buf, itemOff);
                GraphicsUtil.writeNumber(0, buf, itemOff + 1);
                GraphicsUtil.writeNumber(0, buf, itemOff + 2);
                GraphicsUtil.writeNumber(arr[5 - i], buf, itemOff + 3);
              }
              else if (arr[5 - i] < 10)
              {
                GraphicsUtil.writeNumber(0, buf, itemOff);
                GraphicsUtil.writeNumber(0, buf, itemOff + 1);
                GraphicsUtil.writeNumber(0, buf, itemOff + 2);
                GraphicsUtil.writeNumber(0, buf, itemOff + 3);
                GraphicsUtil.writeNumber(arr[5 - i], buf, itemOff + 4);
              }
              else GraphicsUtil.writeNumber(arr[5 - i], buf, itemOff);
            }
            // A placed total inserts the variant's current name into its name table at the same
            // place.
            if (pendingSelection != -1)
            {
              int nameOff = 0;
              if (secondMode)
              {
                shiftRecords(secondMode, 5, pendingSelection, nameOff + GraphicsUtil.readShortAt(buf, 4327));
              }
              else
              {
                shiftRecords(secondMode, 5, pendingSelection, nameOff + GraphicsUtil.readShortAt(buf, 4325));
              }
            }
          }

          // Progress, money and the score table are saved only in mode 150.
          if (gameMode == 150) saveRecords();
        }
        // Runs on every update of state 6, not only on entry.
        if (GameCore.soundOn)
        {
          GameCore.playBackground("/Wa.bin");
          break;
        }
        GameCore.stopBackground();
        break;

      // Standings entry: restores the triangle order, rebuilds GameCore.sorted from the stats and
      // places the sprites as state 6 does.
      case 8:
        if (stateChanged)
        {
          GameCore.swapTriangle(0, 1, 2);
          int[] stats = secondMode ? statsB : statsA;
          byte base = secondMode ? playerSlotB : playerSlotA;
          for (int i = 0; i < 3; i++) GameCore.sorted[countRank(i, stats)] = GameCore.triangle[(base + i) % 3];
          listActive = false;
          recordOffset = 5257;
          byte[] buf = GameScreen.getBuffer(0);
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          deadline = now + 50000L;
          int scrW = SpriteLayer.viewWidth;
          int rowBase = dataOffset + 24;
          int rowH = GraphicsUtil.readShortAt(buf, rowBase + 2) + GraphicsUtil.readShortAt(buf, rowBase + 6);
          int maxCol = 0;
          for (int i = 0; i < 3; i++)
          {
            Sprite slotToken = GameCore.sorted[i].sprite;
            if (slotToken.width > maxCol) maxCol = slotToken.width;
          }
          int colSpacing = (scrW - 3 * maxCol) / 4;
          for (int i = 0; i < 3; i++)
          {
            AnimatedSprite slotToken = GameCore.sorted[i].sprite;
            slotToken.setFrame(7);
            int centerX = (maxCol - slotToken.width) / 2;
            slotToken.x = colSpacing + (2 * i + 1) % 3 * (colSpacing + maxCol) + centerX;
            slotToken.y = rowH;
          }
        }
        break;

      case 11:
      case 12:
      case 13:
        if (stateChanged)
        {
          switch (state)
          {
            case 11:
              recordOffset = 5346;
              break;
            case 12:
              recordOffset = 5654;
              break;
            case 13:
              recordOffset = 5802;
              break;
            default:
              break;
          }
          GraphicsUtil.setCurrentSlot(2);
          layoutEntries(recordOffset);
          byte[] buf = GameScreen.getBuffer(0);
          byte itemCount = buf[recordOffset];
          int lastRow = dataOffset + (itemCount - 1) * 8;
          short rowY = GraphicsUtil.readShortAt(buf, lastRow + 2);
          short rowH = GraphicsUtil.readShortAt(buf, lastRow + 6);
          scrollable = true;
          scrollMin = 0;
          // When scrolled to the end, the bottom of the last record sits 15 pixels above 13/15 of
          // the height; shorter content gives 0 and no scrolling. Example: a last record ending at
          // 300 with a height of 160 gives 300 - 138 + 15 = 177.
          scrollMax = Math.max(0, rowY + rowH - 13 * SpriteLayer.viewHeight / 15 + 15);
        }
        break;

      case 14:
        break;

      // Round setup: the player's triangle entry gets values from the variant's upgrades (upgrade
      // 1 adds 5 per level to the first argument, upgrade 0 at level 3 lowers the fourth to 2,
      // upgrade 2 passes its level), while the two others get values from GameCore.level, e.g.
      // level 12 gives 0 and 6. The intro image is released and the game switches to a new
      // Callback scene.
      case 15:
        if (stateChanged)
        {
          int yCursor = 26;
          int xStart = 2;
          int xBase = 0;
          int wAlt = 3;
          int[] levels = secondMode ? upgradesB : upgradesA;
          switch (levels[1])
          {
            case 1:
              yCursor += 5;
              break;
            case 2:
              yCursor += 10;
              break;
            case 3:
              yCursor += 15;
              break;
            default:
              break;
          }
          switch (levels[0])
          {
            case 1:
            case 2:
              wAlt = 3;
              break;
            case 3:
              wAlt = 2;
              break;
            default:
              break;
          }
          GameCore.triangle[0].setup(yCursor, xStart, xBase, wAlt, 5, levels[2], sideToggle);
          GameCore.triangle[1].setup(yCursor - 1, xStart + 1, xBase + 5, 2, GameCore.level / 10 - 1, 2 + GameCore.level / 3, (sideToggle + 1) % 2);
          GameCore.triangle[2].setup(yCursor - 2, xStart + 1, xBase + 5, 2, GameCore.level / 10 - 1, 2 + GameCore.level / 3, (sideToggle + 1) % 2);
          GameCore.stopBackground();
          clearImage();
          Callback cb = new Callback();
          MXUnleashed.game.setScene(cb);
        }
        break;

      // Layout runs again after alignRows because alignRows changes record sizes that the
      // positions depend on.
      case 16:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 2;
          recordOffset = 5313;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
        }
        break;

      // State 17 tells the caller to end this scene.
      case 17:
        return false;

      case 25:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 2;
          recordOffset = 5003;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
        }
        break;

      // setColumn moves records 4 onward to one eighth of the width.
      case 26:
        if (stateChanged)
        {
          int midX = SpriteLayer.viewWidth / 8;
          listActive = false;
          recordOffset = 5109;
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
          setColumn(4, midX);
        }
        break;

      case 27:
        if (stateChanged)
        {
          int midX = SpriteLayer.viewWidth / 8;
          listActive = false;
          recordOffset = 5036;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
          setColumn(4, midX);
        }
        break;

      // Entering the shop drops any pending tap and stops the bar animation; afterwards the bar
      // range follows the highlighted upgrade.
      case 29:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 3;
          recordOffset = 4967;
          tapped = false;
          countingUp = false;
          flashOn = false;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
        }
        if (lastSelection != selection) updateBarBounds();
        lastSelection = selection;
        break;

      case 30:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 2;
          recordOffset = 6100;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
        }
        break;

      case 31:
        if (stateChanged)
        {
          recordOffset = 6133;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
        }
        break;

      case 32:
        if (stateChanged)
        {
          recordOffset = 6176;
          GraphicsUtil.setCurrentSlot(2);
          layoutEntries(recordOffset);
        }
        break;

      case 135:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 6;
          recordOffset = 4701;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(1, 14);
          layoutEntries(recordOffset);
          if (secondMode) GameCore.swapTriangle(playerSlotB, (playerSlotB + 1) % 3, (playerSlotB + 2) % 3);
          else GameCore.swapTriangle(playerSlotA, (playerSlotA + 1) % 3, (playerSlotA + 2) % 3);
          menuOffset = -30;
        }
        // Writes the sound entry's text id (46, or 47 with sound on) into the id byte of record 8,
        // 4744 = 4701 + 1 + 8 × 5 + 2, and lays out again so the label follows each toggle.
        GameScreen.getBuffer(0)[4744] = (byte) (46 + (GameCore.soundOn ? 1 : 0));
        layoutEntries(recordOffset);
        if (GameCore.soundOn)
        {
          GameCore.playBackground("/Wa.bin");
          break;
        }
        GameCore.stopBackground();
        break;

      case 138:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 3;
          recordOffset = 5270;
          // Sets byte 4 of record 0 (5270 + 1 + 4) to 2, the boxed style bit drawItems reads.
          GameScreen.getBuffer(0)[5275] = 2;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
        }
        break;

      case 147:
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 2;
          recordOffset = 4802;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
        }
        break;

      case 148:
      {
        byte[] buf = GameScreen.getBuffer(0);
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 3;
          recordOffset = 4835;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          int rowBase = dataOffset + 24;
          short rowY = GraphicsUtil.readShortAt(buf, rowBase + 2);
          short rowH = GraphicsUtil.readShortAt(buf, rowBase + 6);
          layoutEntries(recordOffset);
          alignRows(4, 14);
          // Centres the three triangle sprites in the space between the bottom of record 3 and 14
          // pixels above the screen bottom.
          int tokenY = rowY + rowH + (SpriteLayer.viewHeight - (rowY + rowH + 14)) / 2;

          for (int i = 0; i < 3; i++)
          {
            AnimatedSprite row = GameCore.triangle[i].sprite;
            row.x = (SpriteLayer.viewWidth - row.width) / 2;
            row.y = tokenY - row.height / 2;
            row.setFrame(7);
          }
        }
        // Each frame the id byte of record 3 (4835 + 1 + 15 + 2 = 4853) becomes 16 + selection so
        // its text follows the choice.
        buf[4853] = (byte) (16 + selection);
        layoutEntries(recordOffset);
        break;
      }

      case 149:
      {
        if (stateChanged)
        {
          // Tracks offered: the normal variant gets levelA + 1, at least 3 and at most 15; the
          // second variant gets levelB - 14, at most 5. Example: levelA 6 gives 7 tracks and
          // levelB 15 gives 1.
          int maxLevel = Math.max(3, levelA + 1);
          if (maxLevel > 15) maxLevel = 15;
          int maxBonus = levelB - 15 + 1;
          if (maxBonus > 5) maxBonus = 5;
          listActive = true;
          selectionMax = secondMode ? maxBonus : maxLevel;
          recordOffset = 4858;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(4, 14);
        }
        byte[] buf = GameScreen.getBuffer(0);
        int sel = selection;

        // The highlighted track becomes GameCore.level, offset by 15 in the second variant, and
        // its name is written into the text whose offset is stored at 4261.
        GameCore.level = secondMode ? 15 + sel : sel;
        short nameLabel = GraphicsUtil.readShortAt(buf, 4261);
        GraphicsUtil.writeString(cityNames[GameCore.level], buf, 0 + nameLabel);
        layoutEntries(recordOffset);
        break;
      }

      // Hub entry reloads the saved data, then restores soundOn from savedSoundOn because
      // loadRecords overwrites it; the history is reset to hold only the main menu.
      case 150:
      {
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 3;
          loadRecords();
          GameCore.soundOn = GameCore.savedSoundOn;
          historyTop = 0;
          history[historyTop++] = 135;
          if (secondMode)
          {
            recordOffset = 4881;
            GameCore.level = levelB;
            GameCore.swapTriangle(playerSlotB, (playerSlotB + 1) % 3, (playerSlotB + 2) % 3);
          }
          else
          {
            recordOffset = 4924;
            GameCore.level = levelA;
            GameCore.swapTriangle(playerSlotA, (playerSlotA + 1) % 3, (playerSlotA + 2) % 3);
          }
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 110);
        }
        byte[] buf = GameScreen.getBuffer(0);
        short nameLabel = GraphicsUtil.readShortAt(buf, 4261);
        // Below the cap, record 3 shows text id 26 and the current city name; at the cap it shows
        // id 77 and seasonText.
        if (GameCore.level < 20 && secondMode || GameCore.level < 15)
        {
          currentName = cityNames[GameCore.level];
          buf[recordOffset + 1 + 15 + 2] = 26;
        }
        else
        {
          currentName = seasonText;
          buf[recordOffset + 1 + 15 + 2] = 77;
        }
        GraphicsUtil.writeString(currentName, buf, 0 + nameLabel);
        layoutEntries(recordOffset);
        break;
      }

      // The name is measured again every frame, and records 2 onward are placed so it stays
      // centred as letters are added.
      case 156:
      {
        if (stateChanged)
        {
          listActive = true;
          selectionMax = 27;
          if (secondMode) recordOffset = 5205;
          else recordOffset = 5182;
          nameCursor = 0;
          historyTop = 0;
          GraphicsUtil.setCurrentSlot(0);
          layoutEntries(recordOffset);
          alignRows(2, 14);
          layoutEntries(recordOffset);
        }
        byte[] buf = GameScreen.getBuffer(0);
        short nameLabel;
        if (secondMode) nameLabel = GraphicsUtil.readShortAt(buf, 4327);
        else nameLabel = GraphicsUtil.readShortAt(buf, 4325);
        int labelWidth = GraphicsUtil.measureText(buf, nameLabel);
        setColumn(2, SpriteLayer.viewWidth / 2 - labelWidth / 2);
        break;
      }

      default:
        break;
    }

    // On entry the hover row is recomputed from the starting selection.
    if (stateChanged)
    {
      hoverRow = -1;
      if (recordOffset != -1 && selectionMax > 0)
      {
        findSelectedRow(recordOffset, selection);
      }
    }
    stateChanged = false;
    return true;
  }

  /**
   * Fills four horizontal bands. Each fill is taller than its band, but the next one starts at the
   * band's lower edge and paints over the excess; with a height of 146 the visible edges fall at
   * 58, 89 and 115.
   */
  public static void drawBackground(Graphics g)
  {
    int scrW = SpriteLayer.viewWidth;
    int scrH = SpriteLayer.viewHeight;

    int yHorizon = scrH * 58 / 146;
    g.setColor(13568513);
    g.fillRect(0, 0, scrW, yHorizon);

    int y1 = yHorizon;
    int yMid1 = y1 + scrH * 31 / 146;
    g.setColor(10684417);
    g.fillRect(0, y1, scrW, yMid1);

    int y2 = yMid1;
    int yMid2 = y2 + scrH * 26 / 146;
    g.setColor(8521216);
    g.fillRect(0, y2, scrW, yMid2);

    int y3 = yMid2;
    int yFloor = scrH - y3;
    g.setColor(5374976);
    g.fillRect(0, y3, scrW, yFloor);
  }

  /**
   * Soft-key boxes in the bottom corners; an id of -1 leaves that corner empty. The left box uses
   * slot 2, the right one the given slot.
   */
  public static void drawHeader(Graphics g, int topId, int bottomId, boolean enabled, int slot)
  {
    drawLeftSideButton(g, topId, enabled, slot);
    drawSideButton(g, bottomId, enabled, slot);
  }

  /**
   * Writes money and the next price in hundreds, e.g. money 1250 and price 700 give "12 k" and
   * "7k", or "max" at level 3. The strings end with a zero byte like the texts in the buffer,
   * since the byte-based text calls read up to one. Each is centred in a box itemW wide.
   */
  private void drawPriceLabels(Graphics g, int lx, int y, int rx, int itemW)
  {
    int slot = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(1);

    if (secondMode)
    {
      moneyText = Long.toString(moneyAlt / 100L);
      if (upgradesB[selection] < 3)
      {
        costText = Long.toString(priceTable[selection][upgradesB[selection]] / 100L);
        costText = (new StringBuffer()).append(costText).append("k\0").toString();
      }
      else
      {
        costText = " ";
        costText = (new StringBuffer()).append(costText).append("max \0").toString();
      }
    }
    else
    {
      moneyText = Long.toString(moneyNormal / 100L);
      if (upgradesA[selection] < 3)
      {
        costText = Long.toString(priceTable[selection][upgradesA[selection]] / 100L);
        costText = (new StringBuffer()).append(costText).append("k\0").toString();
      }
      else
      {
        costText = " ";
        costText = (new StringBuffer()).append(costText).append("max\0").toString();
      }
    }

    moneyText = (new StringBuffer()).append(moneyText).append(" k\0").toString();

    int moneyW = GraphicsUtil.measureText(moneyText.getBytes(), 0);
    GraphicsUtil.drawText(g, moneyText.getBytes(), 0, lx + 1 + (itemW - moneyW) / 2, y + 4, 0, 4 | 0x10);

    int costW = GraphicsUtil.measureText(costText.getBytes(), 0);
    GraphicsUtil.drawText(g, costText.getBytes(), 0, rx + 1 + (itemW - costW) / 2, y + 4, 0, 4 | 0x10);

    GraphicsUtil.setCurrentSlot(slot);
  }

  /**
   * Box a quarter of the width and a tenth of the height at x, y, a label at the left edge, then
   * the money in this box and the price in the box at x = 104.
   */
  private void drawButton(Graphics g, int x, int y)
  {
    int scrW = SpriteLayer.viewWidth;
    int scrH = SpriteLayer.viewHeight;
    g.setColor(16647425);
    g.fillRect(x, y, scrW / 4, scrH / 10);
    g.setColor(0);
    g.fillRect(x + 1, y + 1, scrW / 4 - 2, scrH / 10 - 2);

    int savedSlot = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(1);
    byte[] buf = GameScreen.getBuffer(0);
    GraphicsUtil.drawText(g, buf, 0 + GraphicsUtil.readShortAt(buf, 4205), 2, y + 4, 0, 4 | 0x10);
    GraphicsUtil.setCurrentSlot(savedSlot);

    drawPriceLabels(g, x, y, 104, scrW / 4 - 2);
  }

  /**
   * Draws a rule at the y of rectangle index.
   */
  private void drawSlot(Graphics g, int index)
  {
    drawRule(g, GraphicsUtil.readShortAt(GameScreen.getBuffer(0), dataOffset + index * 8 + 2));
  }

  /**
   * Band 14 pixels tall: 1-pixel lines at y and y + 13 around a 12-pixel fill.
   */
  private void drawRule(Graphics g, int y)
  {
    g.setColor(16711680);
    g.fillRect(0, y, SpriteLayer.viewWidth, 1);

    g.setColor(0);
    g.fillRect(0, y + 1, SpriteLayer.viewWidth, 12);

    g.setColor(16711680);
    g.fillRect(0, y + 13, SpriteLayer.viewWidth, 1);
  }

  /**
   * Lists the five score texts of one variant (ids 88 to 92 when alt, else 83 to 87), the first in
   * slot 1 and the rest in slot 2, at x + 107. Rows are 26 pixels apart with a small extra step: y
   * - 4 for the first and y + 104 for the fifth.
   */
  public void drawMenuColumn(Graphics g, int x, int y, boolean alt)
  {
    byte[] buf = GameScreen.getBuffer(0);
    int iconX = 107;
    int rowHeight = 26;
    int count = 5;
    int saved = GraphicsUtil.getCurrentSlot();
    for (int i = 0; i < count; i++)
    {
      if (i == 0) GraphicsUtil.setCurrentSlot(1);
      else GraphicsUtil.setCurrentSlot(2);
      short labelOff;
      if (alt)
      {
        labelOff = GraphicsUtil.readShortAt(buf, 4119 + 2 * (88 + i));
        GraphicsUtil.measureText(buf, 0 + labelOff);
      }
      else
      {
        labelOff = GraphicsUtil.readShortAt(buf, 4119 + 2 * (83 + i));
        GraphicsUtil.measureText(buf, 0 + labelOff);
      }
      GraphicsUtil.drawText(g, buf, labelOff, x + iconX, rowHeight * i - (4 - i) + y, 0, 4 | 0x10);
    }
    GraphicsUtil.setCurrentSlot(saved);
  }

  /**
   * Draws the records at recordOffset with the rectangles stored from dataOffset. A record takes
   * the next 8-byte rectangle only when it has flag 0x04, otherwise it draws at 0, 0; type 1 is
   * text, type 2 an image and other types draw nothing.
   */
  private void drawItems(Graphics g, int recordOffset)
  {
    byte[] buf = GameScreen.getBuffer(0);
    byte count = buf[recordOffset];
    int cursor = 0;
    int countOverlay = 0;

    for (int i = 0; i < count; i++)
    {
      int recBase = recordOffset + 1 + 5 * i;
      int extBase = dataOffset;
      byte type = buf[recBase];
      byte flags = buf[recBase + 1];
      int imageId = buf[recBase + 2] & 0xFF;

      boolean hasRect = (flags & 0x04) != 0;
      short clipX = 0, clipY = 0, clipW = 0, clipH = 0;
      if (hasRect)
      {
        clipX = GraphicsUtil.readShortAt(buf, extBase + cursor);
        clipY = GraphicsUtil.readShortAt(buf, extBase + cursor + 2);
        clipW = GraphicsUtil.readShortAt(buf, extBase + cursor + 4);
        clipH = GraphicsUtil.readShortAt(buf, extBase + cursor + 6);
        cursor += 8;
      }

      // Flag 0x40 adds the record's index to its id, so a run of records can name consecutive
      // texts or images with one stored id.
      if ((flags & 0x40) != 0) imageId += i;

      // Skip off-screen items
      if (clipY + clipH + 20 < scrollY || clipY - 20 > scrollY + SpriteLayer.viewHeight)
        continue;

      switch (type)
      {
        case 1:
        {
          boolean hasStyle = (flags & 0x10) != 0;
          int savedSlot = GraphicsUtil.getCurrentSlot();
          int drawSlot = savedSlot;
          boolean underline = false, strike = false, boxed = false, extend = false;
          if (hasStyle)
          {
            // Style byte: bits 0xC0 pick the slot (both set gives 2, 0x40 alone 0, 0x80 alone 1,
            // neither keeps the current one); 0x04 underlines, 0x01 strikes, 0x02 boxes, 0x08
            // extends the underline to the right edge.
            byte style = buf[recBase + 4];
            if ((style & 0xC0) == 192) drawSlot = 2;
            else if ((style & 0x40) == 64) drawSlot = 0;
            else if ((style & 0x80) == 128) drawSlot = 1;
            underline = (style & 0x04) != 0;
            strike = (style & 0x01) != 0;
            boxed = (style & 0x02) != 0;
            extend = (style & 0x08) != 0;
          }

          int yPad = 0;
          // Boxed or struck text gets a full-width band starting 4 pixels below the rectangle's
          // top and is pushed 7 pixels down; layoutEntries added 10 to the height for this.
          if (strike || boxed)
          {
            g.setColor(16647425);
            g.fillRect(0, 4 + clipY - scrollY, SpriteLayer.viewWidth, clipH - 4);
            yPad += 7;
          }

          boolean underlined = underline || boxed || extend;
          int textId = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * imageId);

          GraphicsUtil.setCurrentSlot(drawSlot);
          GraphicsUtil.drawText(g, buf, textId, clipX, clipY + yPad - scrollY, 0, 4 | 0x10);

          // The underline is a white pixel row with a black one below it, running from 0 when
          // boxed (else the text's x) to the screen edge when extended (else the text's right
          // end).
          if (underlined)
          {
            int lineStartX = boxed ? 0 : clipX;
            int lineEndX = extend ? SpriteLayer.viewWidth : clipX + clipW;
            int lineY = clipY + yPad + GraphicsUtil.getSlotByte(0) - 1 - scrollY;
            g.setColor(16777215);
            g.drawLine(lineStartX, lineY, lineEndX, lineY);
            g.setColor(0);
            g.drawLine(lineStartX, lineY + 1, lineEndX, lineY + 1);
          }
          else if (strike)
          {
            int lineY = clipY + clipH / 2 - scrollY;
            g.setColor(16777215);
            g.drawLine(0, lineY, clipX - 2, lineY);
            g.drawLine(clipX + clipW + 2, lineY, SpriteLayer.viewWidth, lineY);
            g.setColor(0);
            g.drawLine(0, lineY + 1, clipX - 2, lineY + 1);
            g.drawLine(clipX + clipW + 2, lineY + 1, SpriteLayer.viewWidth, lineY + 1);
          }

          GraphicsUtil.setCurrentSlot(savedSlot);
          countOverlay++;
          break;
        }

        case 2:
        {
          // Image frames: the low nibble of byte 4 is the frame count, and the high nibble picks
          // fixed frame n - 1, or frameIndex when 0. The image is clipped to one frame and shifted
          // left by frame × width, e.g. frame 2 of 24-pixel frames draws at x - 48.
          boolean hasFrames = (flags & 0x20) != 0;
          int frames = 1;
          int frameSel = 0;
          if (hasFrames)
          {
            frames = buf[recBase + 4] & 0x0F;
            frameSel = buf[recBase + 4] >> 4;
          }
          int shiftX = 0;
          if (frames != 1)
          {
            GraphicsUtil.saveClip(g, clipRect);
            GraphicsUtil.setClipRect(g, clipX, clipY, clipW, clipH);
            shiftX = (frameSel == 0 ? frameIndex : frameSel - 1) * clipW;
          }
          g.drawImage(images[imageId], clipX - shiftX, clipY - scrollY, 4 | 0x10);
          if (frames != 1)
            GraphicsUtil.setClipArray(g, clipRect);
          break;
        }

        default:
          break;
      }
    }
  }

  /**
   * Box 46 × 14 in the bottom-left corner, 5 pixels from the side, with the text centred in it.
   */
  private static void drawLeftSideButton(Graphics g, int id, boolean enabled, int fontSlot)
  {
    if (id == -1) return;
    byte[] buf = GameScreen.getBuffer(0);
    int scrH = SpriteLayer.viewHeight;
    int savedSlot = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(2);
    int off = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * id);
    int textW = GraphicsUtil.measureText(buf, off);
    g.setColor(enabled ? 16647425 : 16647425);
    g.fillRect(5, scrH - 15, 46, 14);
    g.setColor(0);
    g.fillRect(6, scrH - 14, 44, 13);
    GraphicsUtil.drawText(g, buf, off, 5 + (46 - textW) / 2, scrH - 14, 0, 0);
    GraphicsUtil.setCurrentSlot(savedSlot);
  }

  /**
   * Draws shape number index as a closed, skewed polyline. The word table at 7685 holds cumulative
   * end offsets, so the shape's points lie between the previous entry and its own, three bytes
   * each, with x and y in the first two bytes multiplied by scale. A shape with no points draws
   * nothing.
   */
  private void drawGraph(Graphics g, int index, int y, int scale)
  {
    byte[] buf = GameScreen.getBuffer(0);
    int baseW = 15 * scale;
    int fullW = baseW + baseW / 4;
    // Centres a width of 15 × scale plus a quarter, then shifts right by a quarter of 15 × scale,
    // offsetting the leftward skew of each point.
    int xOffset = (SpriteLayer.viewWidth - fullW) / 2 + 15 * scale / 4;
    int endIdx = GraphicsUtil.readShortAt(buf, 7685 + index * 2);
    int startIdx;
    int totalPoints;
    if (index > 0)
    {
      startIdx = GraphicsUtil.readShortAt(buf, 7685 + index * 2 - 2);
      totalPoints = (endIdx - startIdx) / 3;
    }
    else
    {
      totalPoints = endIdx / 3;
      startIdx = 0;
    }
    if (totalPoints == 0) return;

    int currX = 0, currY = 0;
    int shift = 0;

    // Pass 0 draws a black copy 2 pixels down and right, and pass 1 draws the white line over it.
    for (int pass = 0; pass < 2; pass++)
    {
      for (int i = 0; i <= totalPoints; i++)
      {
        int previousX = currX, previousY = currY;
        // The index wraps with % (3 × totalPoints), so step totalPoints reads the first point
        // again and closes the shape; e.g. with 4 points step 4 reads offset 0.
        int dataIdx = 2 + startIdx + 3 * i % (3 * totalPoints);
        currX = buf[7149 + dataIdx] * scale;
        currY = buf[7149 + dataIdx + 1] * scale;

        int xDiff = currX - previousX;
        int yDiff = currY - previousY;
        // A segment is shallow when the integer |dy / dx| is 0, i.e. |dy| < |dx|. Each segment is
        // drawn as two lines one pixel apart, shifted sideways for steep segments and vertically
        // for shallow ones.
        boolean steep = !(xDiff != 0 && Math.abs(yDiff / xDiff) < 1);
        int thickH = 0, thickV = 0;
        if (steep) thickH = 1;
        else thickV = 1;

        // Points are skewed left by a quarter of their height
        int lastShift = shift;
        shift = currY / 4;

        if (i != 0)
        {
          int sx1 = xOffset + previousX - lastShift;
          int sy1 = y + previousY;
          int sx2 = xOffset + currX - shift;
          int sy2 = y + currY;

          int offset;
          if (pass == 0)
          {
            offset = 2;
            g.setColor(0);
          }
          else
          {
            offset = 0;
            g.setColor(16777215);
          }

          if (sy1 <= sy2)
          {
            g.drawLine(sx1 + offset, sy1 + offset, sx2 + offset + thickV, sy2 + offset + thickH);
            g.drawLine(sx1 + offset + thickH, sy1 + offset + thickV, sx2 + offset + 1, sy2 + offset + 1);
          }
          else
          {
            g.drawLine(sx2 + offset + thickV, sy2 + offset + thickH, sx1 + offset, sy1 + offset);
            g.drawLine(sx2 + offset + 1, sy2 + offset + 1, sx1 + offset + thickH, sy1 + offset + thickV);
          }
          g.drawLine(sx2 + offset, sy2 + offset, sx2 + offset, sy2 + offset);
        }
      }
    }
  }

  /**
   * Draws a stripe behind each choice, reading every second rectangle from record 3; e.g. 8
   * records give (8 - 2) / 2 = 3 rows at records 3, 5 and 7, and the row equal to selection is
   * highlighted.
   */
  private void drawMenuBars(Graphics g)
  {
    byte[] buf = GameScreen.getBuffer(0);
    int listStart = dataOffset + 24;
    int rowCount = (buf[recordOffset] - 2) / 2;

    for (int i = 0; i < rowCount; i++)
    {
      boolean isSelected = selection == i;
      GraphicsUtil.readShortAt(buf, listStart + 16 * i);
      short rowY = GraphicsUtil.readShortAt(buf, listStart + 16 * i + 2);

      if (isSelected)
      {
        drawStripes(g, rowY, true);
      }
      else
      {
        drawStripes(g, rowY, false);
      }
    }
  }

  /**
   * Draws text id centred at mid-height. Id 73 blinks: while it shows, blinkCount rises each call
   * and the text hides once it passes 10; while it is hidden, the count falls and the text returns
   * below 1, giving periods of about 11 calls each.
   */
  public static void drawTitle(Graphics g, int id, boolean dim)
  {
    byte[] buf = GameScreen.getBuffer(0);
    GraphicsUtil.getSlotByte(0);
    int savedSlot = GraphicsUtil.getCurrentSlot();
    if (id == 73 && blinkVisible)
    {
      GraphicsUtil.setCurrentSlot(0);
      int off = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * id);
      int textW = GraphicsUtil.measureText(buf, off);
      GraphicsUtil.drawText(g, buf, off, (SpriteLayer.viewWidth - textW) / 2, SpriteLayer.viewHeight / 2, 0, 0);
      GraphicsUtil.setCurrentSlot(savedSlot);
      blinkCount++;
      if (blinkCount > 10) blinkVisible = false;
    }
    else if (id != 73)
    {
      GraphicsUtil.setCurrentSlot(0);
      int off = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * id);
      int textW = GraphicsUtil.measureText(buf, off);
      GraphicsUtil.drawText(g, buf, off, (SpriteLayer.viewWidth - textW) / 2, SpriteLayer.viewHeight / 2, 0, 0);
      GraphicsUtil.setCurrentSlot(savedSlot);
    }
    else if (!blinkVisible)
    {
      blinkCount--;
      if (blinkCount < 1) blinkVisible = true;
    }
  }

  /**
   * Draws a 10-pixel bar under ranked entry slotIndex and, outside state 6, that entry's
   * accumulated points, found by its riderId relative to the player's slot. The label above the
   * sprite is text 19, 20 or 21, chosen by the entry's riderId relative to triangle[0]'s.
   */
  private void drawEntry(Graphics g, int slotIndex, int x, int y, int bottom)
  {
    byte[] buf = GameScreen.getBuffer(0);
    int entryW = SpriteLayer.viewWidth / 5;
    g.setColor(16647425);
    g.fillRect(x, y, entryW, 1);
    g.setColor(6489603);
    g.fillRect(x, y + 1, entryW, 8);
    g.setColor(16647425);
    g.fillRect(x, y + 9, entryW, 1);
    int savedSlot = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(1);
    if (state != 6)
    {
      int[] stats = secondMode ? statsB : statsA;
      byte base = secondMode ? playerSlotB : playerSlotA;
      int textOff = 0 + GraphicsUtil.readShortAt(buf, 4239);
      // writeNumber's return value is taken as the digit count, so the zero byte lands right after
      // the digits and ends the text.
      buf[textOff + GraphicsUtil.writeNumber(stats[GraphicsUtil.positiveMod(GameCore.sorted[slotIndex].riderId - base, 3)], buf, textOff)] = 0;
      int textW = GraphicsUtil.measureText(buf, textOff);
      GraphicsUtil.drawText(g, buf, textOff, x + (entryW / 2 - textW / 2), y + 2, 0, 4 | 0x10);
    }
    GraphicsUtil.setCurrentSlot(2);
    int labelId = 0;
    switch (GraphicsUtil.positiveMod(GameCore.sorted[slotIndex].riderId - GameCore.triangle[0].riderId, 3))
    {
      case 0:
        labelId = 19;
        break;
      case 1:
        labelId = 20;
        break;
      case 2:
        labelId = 21;
        break;
      default:
        break;
    }
    int labelOff = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * labelId);
    int labelW = GraphicsUtil.measureText(buf, labelOff);
    GraphicsUtil.drawText(g, buf, labelOff, x + (SpriteLayer.viewWidth / 5 / 2 - labelW / 2), bottom - 25, 0, 4 | 0x10);
    GraphicsUtil.setCurrentSlot(savedSlot);
  }

  /**
   * Three columns at 10, 40 and 70 percent of the width, each a fifth wide and reaching half, 65
   * and 80 percent of the height, drawn as four nested fills each one pixel narrower; a label sits
   * near each column's bottom.
   */
  private void drawPriceColumns(Graphics g)
  {
    int scrH = SpriteLayer.viewHeight;
    int scrW = SpriteLayer.viewWidth;
    int colW = scrW * 20 / 100;
    int yTop = scrH * 2 / 100;

    byte[] buf = GameScreen.getBuffer(0);
    int saved = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(1);

    int x1 = scrW * 10 / 100;
    int colBottom = scrH / 2;
    g.setColor(16770092);
    g.fillRect(x1, yTop, colW, colBottom);
    g.setColor(16733740);
    g.fillRect(x1 + 1, yTop, colW - 2, colBottom - 1);
    g.setColor(16063261);
    g.fillRect(x1 + 2, yTop, colW - 4, colBottom - 2);
    g.setColor(11599874);
    g.fillRect(x1 + 3, yTop, colW - 6, colBottom - 3);
    int offA = 0 + GraphicsUtil.readShortAt(buf, 4179);
    int wA = GraphicsUtil.measureText(buf, offA);
    GraphicsUtil.drawText(g, buf, offA, x1 + 1 + (colW / 2 - wA / 2), colBottom - SpriteLayer.viewHeight / 6 - 9, 0, 4 | 0x10);

    int x2 = scrW * 40 / 100;
    int yBottom2 = scrH * 65 / 100;
    g.setColor(16770092);
    g.fillRect(x2, yTop, colW, yBottom2);
    g.setColor(16733740);
    g.fillRect(x2 + 1, yTop, colW - 2, yBottom2 - 1);
    g.setColor(16063261);
    g.fillRect(x2 + 2, yTop, colW - 4, yBottom2 - 2);
    g.setColor(11599874);
    g.fillRect(x2 + 3, yTop, colW - 6, yBottom2 - 3);
    int offB = 0 + GraphicsUtil.readShortAt(buf, 4181);
    int wB = GraphicsUtil.measureText(buf, offB);
    GraphicsUtil.drawText(g, buf, offB, x2 + 1 + (colW / 2 - wB / 2), yBottom2 - SpriteLayer.viewHeight / 6 - 11, 0, 4 | 0x10);

    int x3 = scrW * 70 / 100;
    int yBottom3 = scrH * 80 / 100;
    g.setColor(16770092);
    g.fillRect(x3, yTop, colW, yBottom3);
    g.setColor(16733740);
    g.fillRect(x3 + 1, yTop, colW - 2, yBottom3 - 1);
    g.setColor(16063261);
    g.fillRect(x3 + 2, yTop, colW - 4, yBottom3 - 2);
    g.setColor(11599874);
    g.fillRect(x3 + 3, yTop, colW - 6, yBottom3 - 3);
    int offC = 0 + GraphicsUtil.readShortAt(buf, 4183);
    int wC = GraphicsUtil.measureText(buf, offC);
    GraphicsUtil.drawText(g, buf, offC, x3 + 1 + (colW / 2 - wC / 2), yBottom3 - SpriteLayer.viewHeight / 6 - 14, 0, 4 | 0x10);

    GraphicsUtil.setCurrentSlot(saved);
  }

  /**
   * Right-hand counterpart of drawLeftSideButton, 5 pixels from the right edge, drawing its text
   * in fontSlot.
   */
  private static void drawSideButton(Graphics g, int id, boolean enabled, int fontSlot)
  {
    if (id == -1) return;
    byte[] buf = GameScreen.getBuffer(0);
    int scrH = SpriteLayer.viewHeight;
    int savedSlot = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(fontSlot);
    int btnW = 46;
    int off = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * id);
    int textW = GraphicsUtil.measureText(buf, off);
    int x = SpriteLayer.viewWidth - (btnW + 5);
    if (id == 9) btnW = 46;
    g.setColor(16647425);
    g.fillRect(x, scrH - 15, btnW, 14);
    g.setColor(0);
    g.fillRect(x + 1, scrH - 14, btnW - 2, 13);
    GraphicsUtil.drawText(g, buf, off, x + (btnW - textW) / 2, scrH - 14, 0, 0);
    GraphicsUtil.setCurrentSlot(savedSlot);
  }

  /**
   * Full-width band from y - 4 to y + 15: four graded lines, a 12-pixel centre, and the same lines
   * mirrored below. A highlighted band takes its three outer colours from colorPhase, which
   * advances every second call, so its colours cycle through four sets over 30 calls.
   */
  private void drawStripes(Graphics g, int y, boolean highlight)
  {
    int scrW = SpriteLayer.viewWidth;
    if (highlight)
    {
      int _i4;
      int _i5;
      int _i6;
      switch (colorPhase)
      {
        case 0: case 1: case 2: case 3:
          _i6 = 7548703;
          _i5 = 13650473;
          _i4 = 16733740;
          break;
        case 4: case 5: case 6: case 7:
          _i6 = 13650473;
          _i5 = 16733740;
          _i4 = 16063261;
          break;
        case 8: case 9: case 10: case 11:
          _i6 = 16733740;
          _i5 = 16063261;
          _i4 = 16063261;
          break;
        case 12: case 13: case 14: case 15:
          _i6 = 16063261;
          _i5 = 16063261;
          _i4 = 16063261;
          break;
        default:
          _i6 = 7548703;
          _i5 = 13650473;
          _i4 = 16733740;
          break;
      }
      g.setColor(_i6);
      g.fillRect(0, y - 4, scrW, 1);
      g.setColor(_i5);
      g.fillRect(0, y - 3, scrW, 1);
      g.setColor(_i4);
      g.fillRect(0, y - 2, scrW, 1);
      g.setColor(16063261);
      g.fillRect(0, y - 1, scrW, 1);
      g.setColor(0);
      g.fillRect(0, y, scrW, 12);
      g.setColor(16063261);
      g.fillRect(0, y + 12, scrW, 1);
      g.setColor(_i4);
      g.fillRect(0, y + 13, scrW, 1);
      g.setColor(_i5);
      g.fillRect(0, y + 14, scrW, 1);
      g.setColor(_i6);
      g.fillRect(0, y + 15, scrW, 1);
      if (flickerToggle)
      {
        if (colorPhase < 14) colorPhase++;
        else colorPhase = 0;
        flickerToggle = false;
      }
      else flickerToggle = true;
    }
    else
    {
      g.setColor(7559199);
      g.fillRect(0, y - 4, scrW, 1);
      g.setColor(11438393);
      g.fillRect(0, y - 3, scrW, 1);
      g.setColor(16759852);
      g.fillRect(0, y - 2, scrW, 1);
      g.setColor(16770092);
      g.fillRect(0, y - 1, scrW, 1);
      g.setColor(11621120);
      g.fillRect(0, y, scrW, 12);
      g.setColor(16770092);
      g.fillRect(0, y + 12, scrW, 1);
      g.setColor(16759852);
      g.fillRect(0, y + 13, scrW, 1);
      g.setColor(11438393);
      g.fillRect(0, y + 14, scrW, 1);
      g.setColor(7559199);
      g.fillRect(0, y + 15, scrW, 1);
    }
  }

  /**
   * 16-pixel strip at the top: graded edge lines at y 1 to 3 and 13 to 15 around a black centre.
   */
  private void drawTopBorder(Graphics g)
  {
    int scrW = SpriteLayer.viewWidth;

    int _bL = scrW;
    g.setColor(0xFF0000);
    g.fillRect(0, 1, _bL, 1);
    g.setColor(0x880000);
    g.fillRect(0, 2, _bL, 1);
    g.setColor(0x000000);
    g.fillRect(0, 3, _bL, 1);
    g.setColor(0x000000);
    g.fillRect(0, 4, _bL, 9);
    g.setColor(0x000000);
    g.fillRect(0, 13, _bL, 1);
    g.setColor(0x880000);
    g.fillRect(0, 14, _bL, 1);
    g.setColor(0xFF0000);
    g.fillRect(0, 15, _bL, 1);
  }

  /**
   * Box like drawButton's at x, y, with a label right-aligned 2 pixels to its left.
   */
  private void drawLabelBox(Graphics g, int x, int y)
  {
    int scrW = SpriteLayer.viewWidth;
    int scrH = SpriteLayer.viewHeight;
    g.setColor(16647425);
    g.fillRect(x, y, scrW / 4, scrH / 10);
    g.setColor(0);
    g.fillRect(x + 1, y + 1, scrW / 4 - 2, scrH / 10 - 2);

    int savedSlot = GraphicsUtil.getCurrentSlot();
    GraphicsUtil.setCurrentSlot(1);
    byte[] buf = GameScreen.getBuffer(0);
    int labelOff = 0 + GraphicsUtil.readShortAt(buf, 4207);
    GraphicsUtil.drawText(g, buf, labelOff, x - 2 - GraphicsUtil.measureText(buf, labelOff), y + 4, 0, 4 | 0x10);

    GraphicsUtil.setCurrentSlot(savedSlot);
  }

  /**
   * Draws the upgrade bar and advances its count-up. While counting, frames alternate between a
   * white frame without growth and a frame that grows barMin and the fill by one, so 0 to 40 takes
   * 80 frames. Once counting stops, the bounds are recomputed and the fill shows barMax.
   */
  private void drawProgress(Graphics g)
  {
    int scrW = SpriteLayer.viewWidth;
    int scrH = SpriteLayer.viewHeight;
    int fillColor = 16647425;
    if (countingUp && flashOn)
    {
      flashOn = false;
      fillColor = 16777215;
    }
    else if (countingUp)
    {
      if (barMin < barMax)
      {
        flashOn = true;
        barMin++;
        barFill = barMin;
      }
      else countingUp = false;
      fillColor = 16647425;
    }
    else
    {
      flashOn = false;
      updateBarBounds();
      barFill = barMax;
    }

    // The frame starts at x = height / 10 + 7 and y 139 and is three quarters of the width minus 6
    // wide; the two dividers split the inner width into thirds.
    int outerX = scrW / 4 * 3;
    int outerLen = scrH / 10;
    g.setColor(fillColor);
    g.fillRect(outerLen + 7, 139, outerX - 6, outerLen);

    int innerX = scrW / 4 * 3 - 8;
    int innerH = scrH / 10 - 2;
    g.setColor(0);
    g.fillRect(outerLen + 8, 140, innerX, innerH);

    g.setColor(16770092);
    g.fillRect(outerLen + 8, 140, barFill, innerH);

    int bodyStart = outerLen + 7;

    int tickSpacing = innerX / 3;
    int dividerH = scrH / 10;
    g.setColor(fillColor);
    g.fillRect(bodyStart + tickSpacing, 139, 1, dividerH);
    g.setColor(fillColor);
    g.fillRect(bodyStart + tickSpacing * 2, 139, 1, dividerH);
  }

  /**
   * Shop header: bands at the top, the name of the selected upgrade (text 40, 41 or 42) near the
   * middle, and cursor frames 0 and 1 above and below that name.
   */
  private void drawHeaderBar(Graphics g, int slotIdx)
  {
    int scrW = SpriteLayer.viewWidth;
    int scrH = SpriteLayer.viewHeight;

    int headerH = 14;

    g.setColor(11599874);
    g.fillRect(0, 0, scrW, scrH * 3 / 100);

    g.setColor(16063261);
    g.fillRect(0, scrH * 3 / 100, scrW, 2);
    g.setColor(16063261);
    g.fillRect(0, scrH * 3 / 100 + headerH, scrW, 2);

    g.setColor(11599874);
    g.fillRect(0, scrH * 3 / 100 + headerH + 1, scrW, scrH / 10);

    g.setColor(16063261);
    g.fillRect(0, scrH * 3 / 100 + headerH + 4 + scrH / 10, scrW, 2);

    int labelId = 0;
    switch (slotIdx)
    {
      case 0:
        labelId = 40;
        break;
      case 1:
        labelId = 41;
        break;
      case 2:
        labelId = 42;
        break;
      default:
        break;
    }

    byte[] buf = GameScreen.getBuffer(0);
    int labelOff = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * labelId);
    int textX = scrW / 2 - cursor.width / 2;
    int textY = scrH * 3 / 100 + headerH + 25 + scrH / 10 + 20;
    GraphicsUtil.drawText(g, buf, labelOff, textX - GraphicsUtil.measureText(buf, labelOff) / 2 + 10, textY, 0, 4 | 0x10);

    cursor.setFrame(0);
    cursor.setPosition(textX, textY - 12);
    cursor.paint(g);

    cursor.setFrame(1);
    cursor.setPosition(textX, textY + 14);
    cursor.paint(g);
  }

  /**
   * Acts on key presses only, and not in state 0. The first group of codes sets tapped, except in
   * the score tables, where it switches between 26 and 27. The second group erases a typed letter
   * during name entry, opens the quit confirmation from the main menu, quits from screen 3 and
   * otherwise returns to the previous screen.
   */
  public void onButton(int key, boolean down)
  {
    if (state == 0) return;
    if (down)
    {
      switch (key)
      {
        case 512:
        case 32768:
        case 65536:
        case 2097152:
          if (state == 26)
          {
            initSlots(slotMap, 93, 83);
            pushState(27);
            break;
          }
          if (state == 27)
          {
            initSlots(slotMap, 98, 88);
            pushState(26);
            break;
          }
          tapped = true;
          break;

        case 16384:
        case 4194304:
          if (state == 156 && nameCursor > 0)
          {
            queuedBack = true;
            break;
          }
          if (state == 135)
          {
            pushState(16);
            break;
          }
          if (state == 3)
          {
            pushState(17);
            break;
          }
          goBack();
          break;

        default:
          break;
      }
    }
  }

  /**
   * vy sets the scroll direction for update and, in a list, moves selection by its sign through
   * GraphicsUtil.positiveMod over selectionMax. In the shop a move stops the count-up, so the
   * newly highlighted upgrade's bar is shown full.
   */
  public void onKey(int vx, int vy)
  {
    if (state == 0) return;
    scrollVelocity = GraphicsUtil.sign(vy);
    if (listActive && vy != 0)
    {
      if (state == 29) countingUp = false;
      if (selectionMax > 0)
      {
        selection = GraphicsUtil.positiveMod(selection + scrollVelocity, selectionMax);
        if (recordOffset != -1)
          findSelectedRow(recordOffset, selection);
      }
    }
    optionDir = GraphicsUtil.sign(vx);
    if (optionActive && vx != 0 && optionCount > 0)
    {
      optionIndex = GraphicsUtil.positiveMod(optionIndex + optionDir, optionCount);
      optionChanged = true;
    }
  }

  /**
   * Stops the tune and moves the screen to menu 30.
   */
  public void hide()
  {
    GameCore.stopBackground();
    pushState(30);
  }

  public void onFocus(boolean focus)
  {
  }

  public void show()
  {
  }

  /**
   * Place 0 to 2 of entry slotIdx: one for each other entry with more points, and on a tie the
   * lower index ranks first. Example {5, 9, 5}: entry 1 gets 0, entry 0 gets 1 and entry 2 gets 2,
   * so the three places never coincide.
   */
  private int countRank(int slotIdx, int[] stats)
  {
    int rank = 0;
    for (int k = 1; k < 3; k++)
    {
      int other = (slotIdx + k) % 3;
      if (stats[slotIdx] < stats[other] || stats[slotIdx] == stats[other] && slotIdx > other) rank++;
    }
    return rank;
  }

  /**
   * Pops the previous state; with an empty history nothing happens.
   */
  private void goBack()
  {
    if (historyTop > 0)
    {
      state = history[--historyTop];
      stateChanged = true;
    }
  }

  /**
   * Only states with bit 0x80 (128 and above) are remembered, so confirmation, result and table
   * screens never become back targets.
   */
  private void pushState(int next)
  {
    if ((state & 0x80) != 0)
      history[historyTop++] = state;
    state = next;
    stateChanged = true;
  }

  /**
   * Resets the history and enters state 0, whose render loads assets and picks the first screen.
   */
  private void init(boolean intro)
  {
    historyTop = 0;
    slotOrder = new int[5];
    hitRects = new int[8];
    introMode = intro;
    pushState(0);
  }

  /**
   * Lays out the records at offset in two passes. Pass 0 stores each record's width and height in
   * its rectangle and grows the enclosing group's size: stacked groups take the widest member and
   * the sum of heights, side-by-side groups the sum of widths and the tallest member. Pass 1
   * places each record after the previous member of its group, or at the group's origin, then
   * applies centring and indent, using group sizes that only pass 0 can complete.
   */
  private void layoutEntries(int offset)
  {
    byte[] buf = GameScreen.getBuffer(0);
    byte count = buf[offset];
    int posX = 0;
    int posY = 0;
    int itemW = 0;
    int itemH = 0;
    for (int pass = 0; pass < 2; pass++)
    {
      int vertical = 1;
      int groupStart = -1;
      int groupId = -1;
      int groupX = 0;
      int groupY = 0;
      int groupW = SpriteLayer.viewWidth;
      int groupH = SpriteLayer.viewHeight;
      int groupRect = dataOffset;
      int prevRec = -1;
      int prevRect = -1;
      int nextVertical = 0;
      int rect = dataOffset;
      // The condition is the same as i < count.
      for (int i = 0; i <= count && i != count; i++)
      {
        int rec = offset + 1 + i * 5;
        byte type = buf[rec];
        byte flags = buf[rec + 1];
        int textId = 0xFF & buf[rec + 2];
        byte align = buf[rec + 3];
        boolean hasStyle = false;
        byte style = 0;
        if ((flags & 0x40) != 0) textId += i;
        switch (type)
        {
          case 1:
            hasStyle = (flags & 0x10) != 0;
            if (hasStyle) style = buf[rec + 4];
            if (pass == 0) // measure
            {
              int savedSlot = GraphicsUtil.getCurrentSlot();
              int drawSlot = savedSlot;
              boolean strike = false;
              boolean boxed = false;
              if (hasStyle)
              {
                if ((style & 0xC0) == 192) drawSlot = 2;
                else if ((style & 0x40) == 64) drawSlot = 0;
                else if ((style & 0x80) == 128) drawSlot = 1;
                strike = (style & 0x01) != 0;
                boxed = (style & 0x02) != 0;
              }
              int off = 0 + GraphicsUtil.readShortAt(buf, 4119 + 2 * textId);
              GraphicsUtil.setCurrentSlot(drawSlot);
              itemW = GraphicsUtil.measureText(buf, off);
              itemH = GraphicsUtil.getSlotByte(drawSlot);
              // Leaves room for the band drawItems paints behind boxed or struck text.
              if (strike || boxed)
              {
                itemH += 10;
              }
              GraphicsUtil.setCurrentSlot(savedSlot);
            }
            break;
          case 2:
            if (pass == 0)
            {
              int regions = 1;
              if ((flags & 0x20) != 0)
              {
                // The image width is divided by the frame count so a single frame is measured.
                regions = buf[rec + 4] & 0x0F;
              }
              Image img = images[textId];
              itemW = img.getWidth() / regions;
              itemH = img.getHeight();
            }
            break;
          // Type 3 takes its width and height from bytes 2 and 4 of the record; alignRows writes
          // byte 4.
          case 3:
            itemW = buf[rec + 2];
            itemH = buf[rec + 4];
            break;
          // Types 8 and 9 mark groups, 8 stacking members vertically and 9 side by side; the
          // direction takes effect when the marker starts a new group, whose id is the marker's id
          // byte.
          case 8:
          case 9:
            nextVertical = type == 8 ? 1 : 0;
            if (pass == 0)
            {
              itemW = 0;
              itemH = 0;
            }
            break;
          default:
            break;
        }
        if (pass == 0) // measure
        {
          GraphicsUtil.writeShort(buf, rect + 4, (short) itemW);
          GraphicsUtil.writeShort(buf, rect + 6, (short) itemH);
          if (groupId > -1)
          {
            if (vertical != 0)
            {
              groupW = Math.max(groupW, itemW);
              groupH += itemH;
            }
            else
            {
              groupW += itemW;
              groupH = Math.max(groupH, itemH);
            }
            GraphicsUtil.writeShort(buf, groupRect + 4, (short) groupW);
            GraphicsUtil.writeShort(buf, groupRect + 6, (short) groupH);
          }
        }
        else // position
        {
          itemW = GraphicsUtil.readShortAt(buf, rect + 4);
          itemH = GraphicsUtil.readShortAt(buf, rect + 6);
          // The first member of a group starts at the group's origin.
          if (prevRec == -1)
          {
            posX = groupX;
            posY = groupY;
          }
          else
          {
            short prevX = GraphicsUtil.readShortAt(buf, prevRect);
            short prevY = GraphicsUtil.readShortAt(buf, prevRect + 2);
            short prevW = GraphicsUtil.readShortAt(buf, prevRect + 4);
            short prevH = GraphicsUtil.readShortAt(buf, prevRect + 6);
            if (vertical != 0)
            {
              posX = groupX;
              posY = prevY + prevH;
            }
            else
            {
              posX = prevX + prevW;
              posY = groupY;
            }
          }
          // Align bit 0x01 centres horizontally and 0x04 vertically within the group's size;
          // before any group, that size is the whole screen.
          if ((align & 0x01) != 0) posX = groupX + (groupW - itemW) / 2;
          if ((align & 0x04) != 0) posY = groupY + (groupH - itemH) / 2;
          // Style bits 0x30 indent by 5, 15 or 25 pixels.
          if (hasStyle && (style & 0x30) != 0)
          {
            switch ((style & 0x30) >> 4)
            {
              case 1:
                posX += 5;
                break;
              case 2:
                posX += 15;
                break;
              case 3:
                posX += 25;
                break;
              default:
                break;
            }
          }
          GraphicsUtil.writeShort(buf, rect, (short) posX);
          GraphicsUtil.writeShort(buf, rect + 2, (short) posY);
        }
        // A record with bit 3 in its type and an id above the current group's starts a new group
        // at its own position and size, after saving the previous group's values into hitRects.
        // One with the same id continues the group, and a lower id changes nothing.
        if ((type & 8) != 0)
        {
          if (groupId < textId)
          {
            if (groupId > -1)
            {
              hitRects[2 * groupId] = groupStart;
              hitRects[2 * groupId + 1] = groupRect;
            }
            vertical = nextVertical;
            groupId = textId;
            groupX = posX;
            groupY = posY;
            groupW = itemW;
            groupH = itemH;
            groupRect = rect;
            prevRec = -1;
            prevRect = -1;
          }
          else if (groupId == textId)
          {
            prevRec = rec;
            prevRect = rect;
          }
        }
        else
        {
          prevRec = rec;
          prevRect = rect;
        }
        rect += 8;
      }
    }
  }

  /**
   * Writes count as the x coordinate of every rectangle from index offset up to the record count.
   */
  private void setColumn(int offset, int count)
  {
    byte[] buf = GameScreen.getBuffer(0);
    byte byteCount = buf[recordOffset];
    for (int i = offset; i < byteCount; i++)
    {
      GraphicsUtil.writeShort(buf, dataOffset + i * 8, (short) count);
    }
  }

  /**
   * Computes vertical gaps for the records from offset on and stores them in byte 4 of every
   * second record: the first gap in the first, the shared gap in the rest. The height available is
   * the screen minus align minus the bottom of the record before offset, shared among (count -
   * offset) / 2 lines of getSlotByte(0) height. The byte cast keeps gaps of 0 to 127 intact, and
   * callers lay out again for the new sizes to apply.
   */
  private void alignRows(int offset, int align)
  {
    byte[] buf = GameScreen.getBuffer(0);
    byte count = buf[recordOffset];
    int rowOffset = dataOffset + offset * 8;
    int h = SpriteLayer.viewHeight - align;
    if (offset > 0)
    {
      h -= GraphicsUtil.readShortAt(buf, rowOffset - 8 + 2) + GraphicsUtil.readShortAt(buf, rowOffset - 8 + 6);
    }
    layoutCells(h, 2, 1, (count - offset) / 2, GraphicsUtil.getSlotByte(0), columnPos);
    for (int i = offset; i < count; i += 2)
    {
      int pos = columnPos[i == offset ? 0 : 1];
      buf[recordOffset + 1 + i * 5 + 4] = (byte) pos;
    }
  }

  /**
   * Loads into an empty slot only; a failed load leaves the slot null, and an occupied slot is
   * kept with a console notice.
   */
  public static void loadImage(int slot, String path)
  {
    if (images[slot] == null)
    {
      try
      {
        images[slot] = Image.createImage(path);
      }
      catch (IOException e) {}
    }
    else
    {
      System.out.print("[**] ");
      System.out.print(path);
      System.out.println(" is already loaded.");
    }
  }

  /**
   * Reads the record store in the id order saveRecords writes: 1–2 levels, 3–4 player slots, 5–10
   * stats, 11–12 money, 13–14 upgrades, 15 sound, 16–17 current names, 18–19 unlock flags, 20–29
   * the ten 10-byte name entries, 30–39 the ten 5-byte score texts. A missing or full store leaves
   * the current values; any other failure deletes the store.
   */
  private void loadRecords() {
    RecordStore rs = null;
    try {
      try {
        storeLoaded = false;
        rs = RecordStore.openRecordStore("mxv1", false);
        rs.getRecord(1, recordBuffer, 0);
        levelA = recordBuffer[0];
        // Being at a level cap restores the finished flag.
        if (levelA < 15) maxedA = false; else maxedA = true;
        rs.getRecord(2, recordBuffer, 0);
        levelB = recordBuffer[0];
        if (levelB < 20) maxedB = false; else maxedB = true;
        rs.getRecord(3, recordBuffer, 0);
        playerSlotB = recordBuffer[0];
        rs.getRecord(4, recordBuffer, 0);
        playerSlotA = recordBuffer[0];
        rs.getRecord(5, recordBuffer, 0);
        // Two bytes, low byte first, combined into an unsigned 16-bit value.
        statsA[0] = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(6, recordBuffer, 0);
        statsA[1] = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(7, recordBuffer, 0);
        statsA[2] = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(8, recordBuffer, 0);
        statsB[0] = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(9, recordBuffer, 0);
        statsB[1] = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(10, recordBuffer, 0);
        statsB[2] = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(11, recordBuffer, 0);
        moneyNormal = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(12, recordBuffer, 0);
        moneyAlt = (recordBuffer[0] & 0xff) + ((recordBuffer[1] & 0xff) << 8);
        rs.getRecord(13, recordBuffer, 0);
        upgradesA[0] = recordBuffer[0];
        upgradesA[1] = recordBuffer[1];
        upgradesA[2] = recordBuffer[2];
        rs.getRecord(14, recordBuffer, 0);
        upgradesB[0] = recordBuffer[0];
        upgradesB[1] = recordBuffer[1];
        upgradesB[2] = recordBuffer[2];
        rs.getRecord(15, recordBuffer, 0);
        if (recordBuffer[0] == 1) GameCore.soundOn = true;
        else GameCore.soundOn = false;
        byte[] buf = GameScreen.getBuffer(0);

        // Name bytes go into the texts whose offsets are stored at 4325 and 4327, the same texts
        // name entry edits.
        int i = 0 + GraphicsUtil.readShortAt(buf, 4325);
        rs.getRecord(16, recordBuffer, 0);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        i = 0 + GraphicsUtil.readShortAt(buf, 4327);
        rs.getRecord(17, recordBuffer, 0);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(18, recordBuffer, 0);
        if (recordBuffer[0] == 1) unlockedA = true;
        else unlockedA = false;
        rs.getRecord(19, recordBuffer, 0);
        if (recordBuffer[0] == 1) unlockedB = true;
        else unlockedB = false;

        rs.getRecord(20, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4305);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(21, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4307);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(22, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4309);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(23, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4311);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(24, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4313);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(25, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4315);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(26, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4317);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(27, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4319);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(28, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4321);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(29, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4323);
        for (int x = 0; x < 10; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(30, recordBuffer, 0);
        // The offsets at 4285 to 4303 belong to text ids 83 to 92 (4119 + 2 × id), the score
        // texts; those at 4305 to 4323 read above belong to ids 93 to 102, their names.
        i = 0 + GraphicsUtil.readShortAt(buf, 4285);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(31, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4287);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(32, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4289);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(33, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4291);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(34, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4293);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(35, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4295);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(36, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4297);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(37, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4299);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(38, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4301);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        rs.getRecord(39, recordBuffer, 0);
        i = 0 + GraphicsUtil.readShortAt(buf, 4303);
        for (int x = 0; x < 5; x++) buf[i + x] = recordBuffer[x];

        // Reached only when every read above succeeded.
        storeLoaded = true;
      } finally {
        // The store is closed even when a read fails; a failure while closing also reaches the
        // catches below.
        if (rs != null) rs.closeRecordStore();
      }
    } catch (RecordStoreNotFoundException e) {
    } catch (RecordStoreFullException e) {
    } catch (Exception e) {
      try { RecordStore.deleteRecordStore("mxv1"); } catch (RecordStoreException re) {}
    }
  }

  /**
   * Loads in stages keyed by screenId: stage 2 allocates and fills the shared buffer if it is
   * absent, reads dataOffset and binds three images to text slots 0 to 2; stage 3 adds one image;
   * stage 135 adds four more, the cursor sprite, the triangle and the city names. imagesLoaded
   * records the highest stage, so each runs once and a higher request also runs any lower stage
   * still missing.
   */
  private void loadAssets(int screenId)
  {
    if (images == null) images = new Image[70];
    if (screenId >= 2 && imagesLoaded < 2)
    {
      if (GameScreen.buffer == null)
      {
        GameScreen.allocBuffer(7937);
        GraphicsUtil.loadResource("/menu.bin", GameScreen.buffer, true);
      }
      byte[] buf = GameScreen.getBuffer(0);
      int versionOff = 0 + GraphicsUtil.readShortAt(buf, 4603);
      GraphicsUtil.writeNumber(1, buf, versionOff);
      GraphicsUtil.writeNumber(1, buf, versionOff + 2);
      GraphicsUtil.writeNumber(9, buf, versionOff + 3);
      GraphicsUtil.writeNumber(0, buf, versionOff + 5);
      // The rectangle area's offset is the first entry of the table at 4119 that text ids also
      // index.
      dataOffset = 0 + GraphicsUtil.readShortAt(buf, 4119);
      if (introMode) loadImage(0, "/M2.png");
      loadImage(8, "/F0.png");
      loadImage(9, "/F1.png");
      loadImage(10, "/F2.png");
      GraphicsUtil.setSlot(images[8], buf, 6453, 0);
      GraphicsUtil.setSlot(images[9], buf, 6596, 1);
      GraphicsUtil.setSlot(images[10], buf, 6762, 2);
      imagesLoaded = 2;
    }
    if (screenId >= 3 && imagesLoaded < 3)
    {
      loadImage(3, "/M0.png");
      imagesLoaded = 3;
    }
    if (screenId >= 135 && imagesLoaded < 135)
    {
      loadImage(4, "/M1.png");
      loadImage(11, "/S1.png");
      loadImage(15, "/S2.png");
      loadImage(19, "/S3.png");
      // Frames 0 and 1 of this sprite are drawn above and below selections in several states.
      cursor = new AnimatedSprite(images[4], 23, 12);
      GameCore.initTriangle(1, 1, 1);
      imagesLoaded = 135;

      if (cityNames == null)
      {
        cityNames = new String[20];
        cityNames[0] = "los angeles ca";
        cityNames[1] = "san diego ca";
        cityNames[2] = "memphis tn";
        cityNames[3] = "lincoln ne";
        cityNames[4] = "provo ut";
        cityNames[5] = "las vegas nv";
        cityNames[6] = "pittsburgh pa";
        cityNames[7] = "charlotte nc";
        cityNames[8] = "springfield il";
        cityNames[9] = "dallas tx";
        cityNames[10] = "norfolk va";
        cityNames[11] = "rochester ny";
        cityNames[12] = "cinncinati oh";
        cityNames[13] = "houston tx";
        cityNames[14] = "atlanta ga";
        cityNames[15] = "ocotillo wells";
        cityNames[16] = "sierra vista";
        cityNames[17] = "morenci mines";
        cityNames[18] = "montauk plains";
        cityNames[19] = "maple plateau";
      }
    }
  }

  public static void onEnter() {}

  /**
   * Deletes and recreates the store, then adds every value in the order loadRecords reads them; on
   * a new store addRecord hands out ids from 1, so this order fixes the record ids and must stay
   * in step with loadRecords. A failure stops the writes where it happens and is not reported.
   */
  private void saveRecords() {
    try { RecordStore.deleteRecordStore("mxv1"); } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {}
    RecordStore rs = null;
    try {
      int i = 0;
      rs = RecordStore.openRecordStore("mxv1", true);
      recordBuffer[0] = levelA;
      rs.addRecord(recordBuffer, 0, 1);
      recordBuffer[0] = levelB;
      rs.addRecord(recordBuffer, 0, 1);
      recordBuffer[0] = playerSlotB;
      rs.addRecord(recordBuffer, 0, 1);
      recordBuffer[0] = playerSlotA;
      rs.addRecord(recordBuffer, 0, 1);
      // Only the low 16 bits are kept, e.g. 70000 is stored as 4464.
      recordBuffer[0] = (byte)(statsA[0] & 0xff);
      recordBuffer[1] = (byte)(statsA[0] >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(statsA[1] & 0xff);
      recordBuffer[1] = (byte)(statsA[1] >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(statsA[2] & 0xff);
      recordBuffer[1] = (byte)(statsA[2] >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(statsB[0] & 0xff);
      recordBuffer[1] = (byte)(statsB[0] >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(statsB[1] & 0xff);
      recordBuffer[1] = (byte)(statsB[1] >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(statsB[2] & 0xff);
      recordBuffer[1] = (byte)(statsB[2] >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(moneyNormal & 0xff);
      recordBuffer[1] = (byte)(moneyNormal >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)(moneyAlt & 0xff);
      recordBuffer[1] = (byte)(moneyAlt >> 8);
      rs.addRecord(recordBuffer, 0, 2);
      recordBuffer[0] = (byte)upgradesA[0];
      recordBuffer[1] = (byte)upgradesA[1];
      recordBuffer[2] = (byte)upgradesA[2];
      rs.addRecord(recordBuffer, 0, 3);
      recordBuffer[0] = (byte)upgradesB[0];
      recordBuffer[1] = (byte)upgradesB[1];
      recordBuffer[2] = (byte)upgradesB[2];
      rs.addRecord(recordBuffer, 0, 3);
      // The sound setting written is savedSoundOn, which is also copied back into soundOn.
      GameCore.soundOn = GameCore.savedSoundOn;
      if (GameCore.soundOn) recordBuffer[0] = 1;
      else recordBuffer[0] = 0;
      rs.addRecord(recordBuffer, 0, 1);
      byte[] buf = GameScreen.getBuffer(0);
      i = 0 + GraphicsUtil.readShortAt(buf, 4325);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4327);
      rs.addRecord(buf, i, 10);
      if (unlockedA) recordBuffer[0] = 1;
      else recordBuffer[0] = 0;
      rs.addRecord(recordBuffer, 0, 1);
      if (unlockedB) recordBuffer[0] = 1;
      else recordBuffer[0] = 0;
      rs.addRecord(recordBuffer, 0, 1);
      i = 0 + GraphicsUtil.readShortAt(buf, 4305);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4307);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4309);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4311);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4313);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4315);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4317);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4319);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4321);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4323);
      rs.addRecord(buf, i, 10);
      i = 0 + GraphicsUtil.readShortAt(buf, 4285);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4287);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4289);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4291);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4293);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4295);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4297);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4299);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4301);
      rs.addRecord(buf, i, 5);
      i = 0 + GraphicsUtil.readShortAt(buf, 4303);
      rs.addRecord(buf, i, 5);
      storeLoaded = true;
    } catch (RecordStoreFullException e) {
    } catch (RecordStoreException e) {
    } catch (Exception e) {
    } finally {
      try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) {
      } catch (Exception e) {}
    }
  }

  /**
   * Selection sort of the first count values, smallest first.
   */
  private void sortAscending(int[] arr, int count)
  {
    for (int i = 0; i < count - 1; i++)
    {
      int m = i;
      for (int j = i + 1; j < count; j++)
        if (arr[j] < arr[m]) m = j;
      int tmp = arr[i]; arr[i] = arr[m]; arr[m] = tmp;
    }
  }

  /**
   * Inserts a 10-byte name at place idx of a variant's five-entry name table (text ids 98 to 102
   * for the second variant, 93 to 97 otherwise). Entries idx to 3 move down one place, bottom
   * first so none is overwritten before it is copied; the last entry drops out and srcOff's bytes
   * fill place idx. The branches for idx 2 and 3 make the same moves as the general loop, and with
   * idx 4 nothing moves.
   */
  private void shiftRecords(boolean secondMode, int count, int idx, int srcOff)
  {
    byte[] buf = GameScreen.getBuffer(0);
    short destOff;
    if (secondMode)
    {
      destOff = GraphicsUtil.readShortAt(buf, 4119 + 2 * (98 + idx));
      if (idx != count - 2)
      {
        if (idx == 2)
        {
          for (int k = 4; k >= 3; k--)
          {
            GraphicsUtil.copyBytes(buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (98 + k - 1)), 10, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (98 + k)));
          }
        }
        else
        {
          for (int k = count - 1; k >= idx + 1; k--)
          {
            GraphicsUtil.copyBytes(buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (98 + k - 1)), 10, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (98 + k)));
          }
        }
      }
      else
      {
        GraphicsUtil.copyBytes(buf, GraphicsUtil.readShortAt(buf, 4321), 10, buf, GraphicsUtil.readShortAt(buf, 4323));
      }
    }
    else
    {
      destOff = GraphicsUtil.readShortAt(buf, 4119 + 2 * (93 + idx));
      if (idx != 3)
      {
        if (idx == 2)
        {
          for (int k = 4; k >= 3; k--)
          {
            GraphicsUtil.copyBytes(buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (93 + k - 1)), 10, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (93 + k)));
          }
        }
        else
        {
          for (int k = count - 1; k >= idx + 1; k--)
          {
            GraphicsUtil.copyBytes(buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (93 + k - 1)), 10, buf, GraphicsUtil.readShortAt(buf, 4119 + 2 * (93 + k)));
          }
        }
      }
      else
      {
        GraphicsUtil.copyBytes(buf, GraphicsUtil.readShortAt(buf, 4311), 10, buf, GraphicsUtil.readShortAt(buf, 4313));
      }
    }
    GraphicsUtil.copyBytes(buf, srcOff, 10, buf, destOff);
  }

  /**
   * Reads the first five bytes as ASCII digits with weights 10000 down to 1; positions past 4 add
   * nothing and out is not touched. Example: "00345" gives 345.
   */
  private int parseDigits(int[] out, byte[] buf, int offset, int length)
  {
    int result = 0;
    for (int k = 0; k < length; k++)
    {
      int digit = buf[offset + k];
      digit -= 48;
      switch (k)
      {
        case 0:
          result += digit * 10000;
          break;
        case 1:
          result += digit * 1000;
          break;
        case 2:
          result += digit * 100;
          break;
        case 3:
          result += digit * 10;
          break;
        case 4:
          result += digit * 1;
          break;
        default:
          break;
      }
    }
    return result;
  }

  /**
   * Releases the image in slot 0 before the hand-off to another scene and asks the VM to collect
   * it.
   */
  public void clearImage()
  {
    images[0] = null;
    System.gc();
  }

  /**
   * Finds the record index of the targetIndex-th record with flag 0x80, counting from 0; hoverRow
   * gets -1 when fewer such records exist.
   */
  public void findSelectedRow(int offset, int targetIndex)
  {
    byte[] buf = GameScreen.getBuffer(0);
    byte count = buf[offset];
    int matchIndex = 0;
    int trackedCount = -1;

    for (int k = 0; k < count; k++)
    {
      int off = recordOffset + 1 + k * 5;
      byte flags = buf[off + 1];
      byte id = buf[off + 2];
      if ((flags & 0x80) != 0)
      {
        if (matchIndex == targetIndex)
        {
          trackedCount = k;
          break;
        }
        matchIndex++;
      }
    }

    hoverRow = trackedCount;
  }
}
