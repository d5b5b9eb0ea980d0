/*
 * Lays out and drives a vertical menu of text rows drawn from a sprite sheet, showing visibleCount
 * of the items at a time and adding up and down arrow buttons when not all of them fit. The
 * constructor derives all geometry from the size of the normal row frame. paint draws the arrows,
 * row frames and labels, and scrolls an overlong selected label sideways. handleInput turns
 * pointer and key events into selection changes and sends a confirmed choice to a GameScreen
 * handler picked by GameScreen.state. The sprite sheet is static: the first instance loads it and
 * every later menu reuses it.
 */
import javax.microedition.lcdui.Graphics;

public class ListMenu {
   public int firstVisible;
   public int selectedIndex;
   public int visibleCount;
   public int itemCount;
   public boolean wrapAround;
   private int originX;
   private int originY;
   private int scrollBarWidth;
   private int totalHeight;
   private int itemWidth;
   private int itemHeight;
   private int arrowWidth;
   private int arrowHeight;
   private int rowStep;
   private int gap;
   private int arrowTop;
   private int textX;
   private int upArrowY;
   private int downArrowY;
   /**
    * Loaded by the first menu from the entry index it was given; later menus reuse it and ignore
    * their own entry index.
    */
   private static Sprite sprites;
   private int[] items;
   /**
    * Y of each on-screen row position, indexed 0 to visibleCount-1 rather than by item index.
    */
   private int[] rowY;
   private Animation[] rows;
   public boolean pendingSelect;
   private boolean visible;
   private boolean showArrows;
   private Sprite background;
   public String[] labels;
   public String suffix;
   public int titleFont;
   public int itemAnchor;
   /**
    * Per-frame step (-1, 0 or +1) added to scrollOffset while an overlong selected label animates;
    * key and confirm actions reset both to 0.
    */
   public byte scrollDir;
   public int scrollOffset;
   public int normalSprite;
   public int selectedSprite;
   public int upArrowPressed;
   public int upArrowIdle;
   public int downArrowPressed;
   public int downArrowIdle;
   /**
    * True only while the pointer is held on that arrow, so paint draws the pressed frame.
    */
   public boolean upHeld;
   public boolean downHeld;

   /**
    * Moves the selection up one row and scrolls the window when the selection is already at its
    * top. At item 0 it wraps to the last item only if wrapAround is set; otherwise nothing
    * changes. It does nothing when every item is visible.
    */
   private static final void moveSelectionUp(ListMenu var0) {
      if(var0.itemCount == var0.visibleCount) {
         return;
      } else {
         if(var0.firstVisible == var0.selectedIndex) {
            if(var0.firstVisible == 0) {
               if(var0.wrapAround) {
                  // Wrap example: with 10 items and 3 visible, the window starts at 7 and item 9
                  // is selected.
                  var0.firstVisible = var0.itemCount - var0.visibleCount;
                  var0.selectedIndex = var0.itemCount - 1;
               }
            } else {
               var0.firstVisible += -1;
               var0.selectedIndex += -1;
            }
         } else {
            var0.selectedIndex += -1;
         }

      }
   }

   private static final void moveSelectionDown(ListMenu var0) {
      if(var0.itemCount == var0.visibleCount) {
         return;
      } else {
         // The selection is on the bottom visible row, so the window scrolls unless it already
         // ends at the last item (firstVisible == itemCount - visibleCount).
         if(var0.selectedIndex == var0.firstVisible + var0.visibleCount - 1) {
            if(var0.firstVisible == var0.itemCount - var0.visibleCount) {
               if(var0.wrapAround) {
                  var0.firstVisible = 0;
                  var0.selectedIndex = var0.firstVisible;
               }
            } else {
               ++var0.firstVisible;
               ++var0.selectedIndex;
            }
         } else {
            ++var0.selectedIndex;
         }

      }
   }

   /**
    * Builds a menu at origin var1 (x, y) over item text ids var2, which are kept rather than
    * copied, showing at most var3 rows. var4 gives six frame indices: normal, selected, up
    * pressed, up idle, down pressed, down idle. var5 is the pack entry for the shared sprite
    * sheet.
    */
   public ListMenu(int[] var1, int[] var2, int var3, int[] var4, int var5) {
      this.firstVisible = 0;
      this.selectedIndex = 0;
      this.visibleCount = 3;
      this.itemCount = 0;
      this.wrapAround = false;
      this.originX = 0;
      this.originY = 0;
      this.scrollBarWidth = 0;
      this.totalHeight = 0;
      this.itemWidth = 0;
      this.itemHeight = 0;
      this.arrowWidth = 0;
      this.arrowHeight = 0;
      this.rowStep = 0;
      this.gap = 0;
      this.arrowTop = 0;
      this.textX = 0;
      this.upArrowY = 0;
      this.downArrowY = 0;
      this.items = null;
      this.rowY = null;
      this.rows = null;
      this.pendingSelect = false;
      this.visible = true;
      this.showArrows = true;
      this.background = null;
      this.suffix = null;
      this.labels = null;
      this.upHeld = false;
      this.downHeld = false;
      this.normalSprite = var4[0];
      this.selectedSprite = var4[1];
      this.upArrowPressed = var4[2];
      this.upArrowIdle = var4[3];
      this.downArrowPressed = var4[4];
      this.downArrowIdle = var4[5];
      // Only the first menu loads the sheet: it opens pack "/1", reads entry var5 and closes the
      // pack again.
      if(sprites == null) {
         sprites = new Sprite();
         GameScreen.openPack("/1");
         sprites.load(GameScreen.readEntry(var5), 0);
         GameScreen.closePack();
      }

      this.items = var2;
      this.itemCount = this.items.length;
      this.visibleCount = var3;
      // Asking for more rows than there are items clamps to the item count, which also turns the
      // arrows off below.
      if(var3 > this.itemCount) {
         this.visibleCount = this.itemCount;
      }

      this.originX = var1[0];
      this.originY = var1[1];
      this.itemWidth = sprites.getFrameWidth(this.normalSprite);
      this.itemHeight = sprites.getFrameHeight(this.normalSprite);
      // Rows are spaced a quarter frame apart; a 40-pixel frame gives gap 10 and rowStep 50.
      this.gap = this.itemHeight / 4;
      this.rowStep = this.itemHeight + this.gap;
      this.arrowWidth = this.itemWidth;
      this.arrowHeight = this.itemHeight;
      this.arrowTop = this.originY;
      // With arrows shown, the first row starts below the up-arrow slot, while arrowTop keeps the
      // original top for the arrow and the clip.
      if(this.visibleCount != this.itemCount) {
         this.originY += this.arrowHeight + this.gap;
      }

      this.scrollBarWidth = this.itemWidth;
      // Spans two arrow slots, one gap and visibleCount rows with their gaps; e.g. height 40, gap
      // 10 and 3 rows give 80 + 10 + 150 = 240.
      this.totalHeight = 2 * this.arrowHeight + this.gap + this.visibleCount * (this.itemHeight + this.gap);
      // Both arrows are drawn at this x, centred in the slot using the width of the pressed
      // up-arrow frame.
      this.textX = this.originX + (this.arrowWidth - sprites.getFrameWidth(this.upArrowPressed)) / 2;
      // Vertical centring offset used by both arrows; the down arrow sits in the last arrowHeight
      // of totalHeight.
      int var6 = (this.arrowHeight - sprites.getFrameHeight(this.upArrowPressed)) / 2;
      this.upArrowY = this.arrowTop + var6;
      this.downArrowY = this.arrowTop + this.totalHeight - this.arrowHeight + var6;
      this.rows = new Animation[this.itemCount];
      this.rowY = new int[this.visibleCount];
      this.labels = new String[this.itemCount];
      // Arrays are compared by identity, so only GameScreen.answerItems itself gets font 2 and
      // letter prefixes.
      if(var2 == GameScreen.answerItems) {
         this.titleFont = 2;
         this.itemAnchor = 3;
      } else {
         this.titleFont = 0;
         this.itemAnchor = 3;
      }

      for(int var7 = 0; var7 < this.itemCount; ++var7) {
         Animation var8 = new Animation(1);
         this.rows[var7] = var8;
         if(var7 < this.visibleCount) {
            this.rowY[var7] = this.originY + var7 * this.rowStep;
         }

         if(var2 == GameScreen.answerItems) {
            // Item 0 becomes "A. " plus its text, item 1 "B. ", and so on.
            this.labels[var7] = "" + (char)('A' + var7) + ". " + TextUtil.getText(var2[var7]);
         } else {
            this.labels[var7] = TextUtil.getText(var2[var7]);
         }
      }

      this.showArrows = this.visibleCount < this.itemCount;
      this.scrollOffset = 0;
      this.scrollDir = 0;
   }

   public static final void paint(ListMenu var0, Graphics var1) {
      if(var0 == null || !var0.visible) {
         return;
      }

      TextUtil.setFont(var0.titleFont);
      // The clip covers the whole menu column, from the up arrow's top through totalHeight.
      TextUtil.setClip(var1, var0.originX, var0.arrowTop, var0.scrollBarWidth, var0.totalHeight);
      if(var0.showArrows) {
         if(var0.upHeld) {
            sprites.draw(var1, var0.upArrowPressed, var0.textX, var0.upArrowY, 0);
         } else {
            sprites.draw(var1, var0.upArrowIdle, var0.textX, var0.upArrowY, 0);
         }

         if(var0.downHeld) {
            sprites.draw(var1, var0.downArrowPressed, var0.textX, var0.downArrowY, 0);
         } else {
            sprites.draw(var1, var0.downArrowIdle, var0.textX, var0.downArrowY, 0);
         }
      }

      for(int var2 = var0.firstVisible; var2 < var0.firstVisible + var0.visibleCount; ++var2) {
         // Each visible item is placed at the Y of its on-screen position, so scrolling reuses the
         // same rowY slots.
         var0.rows[var2].setPosition(var0.originX, var0.rowY[var2 - var0.firstVisible]);
         // Spare width after the label, keeping a tenth of the row as margin; zero or less means
         // the label does not fit. E.g. width 200 and a 190-pixel label give 200 - 190 - 20 = -10.
         int var3 = var0.itemWidth - TextUtil.stringWidth(var0.labels[var2]) - var0.itemWidth / 10;
         if(var2 == var0.selectedIndex) {
            // labels wider than the row scroll back and forth while selected
            if(var3 <= 0) {
               // The offset bounces between 0 and a negative limit four characters past the
               // overflow. E.g. -10 with 6-pixel characters gives -34; with originX 20 and width
               // 200 the limit is -34 - 20 + 12 = -42, so the offset falls to -43 and then climbs
               // back to 0.
               var3 -= 4 * TextUtil.getCharWidth();
               var0.scrollOffset += var0.scrollDir;
               if(var0.scrollOffset < var3 - var0.originX + var0.itemWidth / 16) {
                  var0.scrollDir = 1;
               } else if(var0.scrollOffset >= 0) {
                  var0.scrollDir = -1;
               }
            }

            sprites.draw(var1, var0.selectedSprite, var0.rows[var2].x, var0.rows[var2].y, 0);
         } else {
            sprites.draw(var1, var0.normalSprite, var0.rows[var2].x, var0.rows[var2].y, 0);
         }

         // Item id 11 in the GameScreen.pageRows array gets a suffix showing the sound setting:
         // choiceRows entry 0 when sound is on, 1 when it is off. suffix is rewritten for every
         // row, so it only holds the value of the row being drawn.
         if(var0.items == GameScreen.pageRows && var0.items[var2] == 11) {
            var0.suffix = ": " + TextUtil.strings[GameScreen.choiceRows[BaseCanvas.isSoundOn()?0:1]];
         } else {
            var0.suffix = "";
         }

         // Labels are centred by default; anchor 6 or a label that does not fit starts a sixteenth
         // of the row in from the left.
         int var4 = var0.originX + var0.itemWidth / 2;
         if(var0.itemAnchor == 6 || var3 <= 0) {
            var4 = var0.originX + var0.itemWidth / 16;
         }

         // Only the selected row adds scrollOffset, and overflowing labels always use anchor 6 so
         // the scroll moves their left edge.
         if(var2 == var0.selectedIndex) {
            if(var3 <= 0) {
               TextUtil.drawText(var0.labels[var2] + var0.suffix, var1, var0.itemWidth * 4, var4 + var0.scrollOffset, var0.rows[var2].y + var0.itemHeight / 2, 6);
            } else {
               TextUtil.drawText(var0.labels[var2] + var0.suffix, var1, var0.itemWidth * 4, var4 + var0.scrollOffset, var0.rows[var2].y + var0.itemHeight / 2, var0.itemAnchor);
            }
         } else if(var3 <= 0) {
            TextUtil.drawText(var0.labels[var2] + var0.suffix, var1, var0.itemWidth * 4, var4, var0.rows[var2].y + var0.itemHeight / 2, 6);
         } else {
            TextUtil.drawText(var0.labels[var2] + var0.suffix, var1, var0.itemWidth * 4, var4, var0.rows[var2].y + var0.itemHeight / 2, var0.itemAnchor);
         }
      }

   }

   /**
    * Draws frame var2 of the background sprite at the screen origin after widening the clip to
    * 240x320; it does nothing until setBackground supplies a sprite.
    */
   public static final void paintBackground(ListMenu var0, Graphics var1, int var2) {
      if(var0.background == null || !var0.visible) {
         return;
      }

      TextUtil.setClip(var1, 0, 0, 240, 320);
      var0.background.draw(var1, var2, 0, 0, 0);
   }

   public static final void handleInput(ListMenu var0) {
      if(var0 == null || !var0.visible) {
         return;
      }

      // The arrows are handled first, so with arrows shown an up or down key moves the selection
      // there, and GameScreen.clearKeys is called before the row loop.
      if(var0.showArrows) {
         handleArrows(var0);
      }

      // Each visible row is hit-tested before the keys are checked, so a pointer release on a row
      // sets pendingSelect and is confirmed in the same pass.
      for(int var1 = var0.firstVisible; var1 < var0.firstVisible + var0.visibleCount; ++var1) {
         handleRow(var0, var1);
         if(GameScreen.isUpPressed()) {
            // Without arrows the whole list is visible, so the selection moves directly and stops
            // at the ends instead of wrapping.
            if(!var0.showArrows) {
               var0.selectedIndex += var0.selectedIndex > 0?-1:0;
            }

            var0.scrollOffset = 0;
            var0.scrollDir = 0;
            GameScreen.clearKeys();
         } else if(GameScreen.isDownPressed()) {
            if(!var0.showArrows) {
               var0.selectedIndex += var0.selectedIndex < var0.itemCount - 1?1:0;
            }

            var0.scrollOffset = 0;
            var0.scrollDir = 0;
            GameScreen.clearKeys();
         } else if(GameScreen.isFirePressed() || var0.pendingSelect) {
            var0.pendingSelect = false;
            var0.scrollOffset = 0;
            var0.scrollDir = 0;
            switch(GameScreen.state) {
            case 1:
               GameScreen.onLanguageSelect();
               break;
            case 2:
               GameScreen.onSoundSelect();
               break;
            case 4:
               GameScreen.onMainMenuSelect();
               break;
            case 6:
               GameScreen.onOptionSelect();
               break;
            case 8:
               GameScreen.onPauseSelect();
               break;
            case 10:
               GameScreen.onAnswerSelect();
               break;
            case 12:
               GameScreen.onPlaySelect();
               break;
            case 14:
               GameScreen.onExitSelect();
               break;
            case 15:
               GameScreen.onNewGameSelect();
            }

            GameScreen.clearKeys();
         }
      }

   }

   /**
    * var1 is an item index and must be visible, because rowY is indexed by on-screen position. A
    * press on the row selects it; a release on it sets pendingSelect for handleInput.
    */
   public static final void handleRow(ListMenu var0, int var1) {
      var0.rows[var1].setPosition(var0.originX, var0.rowY[var1 - var0.firstVisible]);
      if(GameScreen.isPointerPressedIn(var0.originX, var0.rows[var1].y, var0.itemWidth, var0.itemHeight)) {
         var0.selectedIndex = var1;
      }

      if(GameScreen.isPointerReleasedIn(var0.originX, var0.rows[var1].y, var0.itemWidth, var0.itemHeight)) {
         var0.pendingSelect = true;
         GameScreen.clearPointer();
      }

   }

   public static final Sprite getBackground(ListMenu var0) {
      return var0.background;
   }

   public static final void setBackground(ListMenu var0, Sprite var1) {
      var0.background = var1;
   }

   public static int[] getItems(ListMenu var0) {
      return var0.items;
   }

   /**
    * The up button is the top arrowHeight of the column and the down button the bottom
    * arrowHeight. A press shows the pressed frame; a release or the matching key moves the
    * selection. Key and pointer state are cleared after each action.
    */
   public static final void handleArrows(ListMenu var0) {
      if(GameScreen.isPointerPressedIn(var0.originX, var0.arrowTop, var0.arrowWidth, var0.arrowHeight)) {
         var0.upHeld = true;
         GameScreen.clearKeys();
         GameScreen.clearPointer();
      } else {
         var0.upHeld = false;
      }

      if(GameScreen.isPointerReleasedIn(var0.originX, var0.arrowTop, var0.arrowWidth, var0.arrowHeight) || GameScreen.isUpPressed()) {
         moveSelectionUp(var0);
         var0.upHeld = false;
         GameScreen.clearKeys();
         GameScreen.clearPointer();
      }

      if(GameScreen.isPointerPressedIn(var0.originX, var0.arrowTop + var0.totalHeight - var0.arrowHeight, var0.scrollBarWidth, var0.arrowHeight)) {
         var0.downHeld = true;
         GameScreen.clearKeys();
         GameScreen.clearPointer();
      } else {
         var0.downHeld = false;
      }

      if(GameScreen.isPointerReleasedIn(var0.originX, var0.arrowTop + var0.totalHeight - var0.arrowHeight, var0.scrollBarWidth, var0.arrowHeight) || GameScreen.isDownPressed()) {
         moveSelectionDown(var0);
         var0.downHeld = false;
         GameScreen.clearKeys();
         GameScreen.clearPointer();
      }

   }
}
