/*
 * Runs a 176 by 220 wallpaper viewer on a MIDP Canvas: after loading a background and 44 images
 * and playing splash screens, it shows one of eight wallpapers with a toolbar, transitions, zoom,
 * panning and an exit dialog. A Timer ticks every 45 ms and repaints whenever paint is idle, so
 * each animation advances one frame per paint. keyPressed only records a key, handleKey acts on it
 * in the next paint, and some drawing routines call it again while the key stays down. screenState
 * selects what paint draws; layoutTable and menuEntries hold each button's and menu entry's icon
 * and frame.
 */
import com.samsung.util.LCDLight;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in instance fields shared by paint, the timer thread and the key callbacks; of
 * these only paint is synchronized.
 */
public final class DiamondGameCanvas extends Canvas {
   /**
    * Focused toolbar slot 0 to 6; a slot maps to a layoutTable row by adding one for slots above
    * 1, because row 2 is an alternate icon for slot 1.
    */
   private int selectedSlot;
   private int savedSlot;
   private Timer timer;
   private int wallpaperIndex;
   private int previousWallpaperIndex;
   /**
    * Value paint dispatches on: 2 splash, 3 main screen, 4 quit, 5 wallpaper transition, 6 zoom
    * rendering, 7 panning, 8 exit dialog, 9 loading; showNotify starts no timer while it is 9.
    */
   private int screenState;
   /**
    * Draws onto the mutable 176 by 26 toolbar image that replaces images[35] during loading, so
    * drawToolbarButton changes the toolbar picture itself rather than the screen.
    */
   private Graphics overlayGraphics;
   private Image[] images;
   /**
    * 1 when stepping to the previous wallpaper and -1 for the next one; every transition routine
    * mirrors its motion by this sign.
    */
   private int direction;
   private DiamondMIDlet midlet;
   private boolean isToolbarShown;
   /**
    * Set when a toolbar toggle must wait for the running transition; drawFrame performs the toggle
    * once the transition completes.
    */
   private boolean hasPendingAction;
   private boolean isSlideshowOn;
   private Image wallpaperImage;
   private Image previousWallpaperImage;
   /**
    * Four ints per particle for drawParticles, enough for the 16 particles drawn on the second
    * splash.
    */
   private int[] particles = new int[64];
   private int stepCounter;
   private int idleTicks;
   /**
    * Index into menuEntries of the open pop-up menu, or 3 when no menu is open.
    */
   private int openMenu = 3;
   /**
    * Step of drawFrame: 0 draws the toolbar once, 1 swaps in the new wallpaper image, 2 plays the
    * transition.
    */
   private int phase = 0;
   /**
    * Each row lists four image indices for one icon, chosen by the frame number in layoutTable
    * column 1 or by the second int of a menuEntries pair; the last frame repeats the first.
    */
   public static final int[][] iconFrames = new int[][]{{0, 1, 2, 0}, {41, 42, 43, 41}, {3, 4, 5, 3}, {6, 6, 7, 6}, {19, 20, 21, 19}, {8, 9, 9, 8}, {10, 11, 11, 10}, {12, 13, 13, 12}, {14, 15, 15, 14}, {16, 17, 18, 16}, {22, 23, 24, 22}, {25, 26, 27, 25}, {28, 29, 30, 28}};
   /**
    * Icons available per layoutTable row; the row length sets how many entries drawMenu,
    * moveMenuCursor and pickMenuEntry handle for the button in that row.
    */
   public static final int[][] menuIcons = new int[][]{{1}, {2}, {3}, {0}, {10, 11, 9}, {4, 9}, {5, 6, 7, 8}, {12}};
   /**
    * Pairs of icon and frame for each pop-up menu; frame 1 marks the highlighted entry, and
    * pickMenuEntry moves the chosen icon to pair 0.
    */
   private int[][] menuEntries;
   /**
    * One row per toolbar button: column 0 is the iconFrames row, which for the zoom button doubles
    * as the changeZoom action; column 1 the frame; column 2 chooses whether the row itself (1) or
    * the next row (0) is drawn, letting slot 1 switch between rows 1 and 2; columns 4 and 5 the
    * position on the toolbar image.
    */
   public int[][] layoutTable;
   /**
    * Pairs of transition option and icon number; handleKey scans it to turn the icon picked in
    * menu 0 into optionIndex, e.g. icon 7 gives option 2.
    */
   public static final int[] effectIcons = new int[]{0, 5, 1, 6, 2, 7, 3, 8};
   public Display display;
   /**
    * 0 when a repaint has been requested, 2 while paint runs, 1 when idle; the timer requests a
    * repaint only in state 1, and animTicks counts the ticks that arrive while paint is busy.
    */
   private int paintState;
   private int animTicks;
   private int animStep;
   public boolean isAnimating;
   /**
    * Red tints of rising strength for drawBlink; the top byte is the blend weight read by
    * tintPixels.
    */
   public static final int[] fadeColors = new int[]{0x55ff0000, 0x99ff0000, 0xccff0000};
   /**
    * 21 by 21 scratch copy of previewPixels that drawBlink tints each frame, leaving the cached
    * preview untouched.
    */
   public int[] blinkPixels;
   private boolean animationDone;
   /**
    * Transition style used by drawFrame: 0 scroll, 1 slide-in, 2 row slide, 3 shuffle.
    */
   private int optionIndex;
   private int slideStep;
   /**
    * Strip offsets for drawSlideIn, read forwards or backwards depending on direction.
    */
   private static final int[] slideFrames = new int[]{0, 5, 15, 30, 45, 65, 80, 88, 120};
   public static final int slideFrameCount = slideFrames.length;
   /**
    * Horizontal offsets for drawScrollIn; the values pass 176 and settle back on it, so the new
    * wallpaper overshoots before it rests.
    */
   public static final int[] scrollFrames = new int[]{0, 10, 30, 50, 80, 120, 150, 165, 176, 184, 190, 184, 176};
   public static final int scrollFrameCount = scrollFrames.length;
   private int scrollIndex;
   /**
    * Cells of a 4 by 4 grid in a clockwise spiral from the top-left corner inwards; drawShuffle
    * reveals one cell per frame.
    */
   public static final int[] shuffleOrder = new int[]{0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9};
   private static final int shuffleOrderLength = shuffleOrder.length;
   private int shuffleStep;
   public int shuffleCell;
   /**
    * Vertical source offsets for the 11 one-pixel lines drawn at the moving edge in drawSlideStep,
    * giving a stretched seam.
    */
   private static final int[] rowOffsets = new int[]{1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30};
   private int rowCount;
   private int slideTicks;
   private int slideLimit;
   private int slidePosition;
   /**
    * Set by showNotify; loadAssets spins until it is true before painting its intro frames.
    */
   private boolean isVisible;
   /**
    * 176 by 220 off-screen buffer: transitions and zoom passes draw into it and the screen
    * routines copy it out.
    */
   public Image backImage;
   public Graphics backGraphics;
   /**
    * Shared state of nextRandom; 0 means not yet seeded.
    */
   private static int randomSeed;
   private int transitionTicks;
   /**
    * Slideshow request waiting for its button animation: 0 start, 1 stop, 2 none.
    */
   private int pendingChoice;
   /**
    * Step of the main screen: 4 redraws all buttons, 0 slides the toolbar in, 2 slides it out, 1
    * is the idle state that accepts most keys.
    */
   private int subState;
   private int toolbarY;
   /**
    * True while the small preview icon and the open bottom-left border corner are shown with the
    * toolbar hidden.
    */
   private boolean showHud;
   private long lastTickTime;
   private long idleTime;
   private Image sourceImage;
   /**
    * Counts the fixed intro frames that loadAssets paints itself at the start and end of loading.
    */
   private int introFrames;
   private boolean isLoadingFrame;
   /**
    * Loading steps done, capped at 47, the step count drawProgressBar divides by.
    */
   private int loadProgress;
   /**
    * Three timings per splash phase, indexed by animPhase * 3 + splashState - 1: frame counts for
    * states 1 and 3, milliseconds for state 2.
    */
   public static final int[] animTimings = new int[]{7, 3000, 7, 7, 5000, 7, 7, 300000, 7};
   private int animPhase;
   private Image splashImage;
   /**
    * 0 loads the splash image, 1 and 3 count frames, 2 holds for a time, 4 ends the splash.
    */
   public int splashState;
   public int splashTicks;
   private int[] backPixels;
   private int[] scratchPixels;
   public int splashWidth;
   public int splashHeight;
   private long splashStartTime;
   /**
    * Source pixels per screen pixel times 10000: 10000 is one to one, smaller values magnify and
    * larger values show more of the wallpaper.
    */
   private int zoomScale;
   /**
    * Order of the four zoom passes, as x parity plus twice y parity: even rows and even columns
    * first, then odd rows and even columns, then even rows and odd columns, then the rest.
    */
   private int[] tickOrder;
   private int subStep;
   private int zoomPhase;
   /**
    * 195 by 242 pixel copy of the wallpaper used as the zoom source; zoomTarget holds the 176 by
    * 220 result.
    */
   public int[] zoomPixels;
   private int[] zoomTarget;
   /**
    * State to go to after an intermediate one: 5 means a wallpaper change waits for a zoom reset,
    * 7 means panning resumes after a toolbar slide, and for the exit dialog it holds the state to
    * restore.
    */
   private int nextState;
   private int drawTicks;
   /**
    * viewX and viewY are the wallpaper point shown at the screen centre; 97 and 121 centre the 195
    * by 242 wallpaper, which is why a centred wallpaper is drawn at -9 and -11.
    */
   private int viewX;
   private int viewY;
   /**
    * Pan limits are kept in unzoomed units, the view coordinate times 10000 divided by zoomScale.
    */
   private int maxViewX;
   private int maxViewY;
   /**
    * Pixels per pan step; grows from 2 to 6 while a direction key is held and returns to 1 on
    * release.
    */
   private int moveStep;
   private int holdTicks;
   private int sideMarkerY;
   private int bottomMarkerY;
   private int minViewX;
   private int minViewY;
   /**
    * 21 by 21 pixels of the current preview icon, copied by updatePreview for drawBlink.
    */
   private int[] previewPixels;
   private Image previewImage;
   /**
    * Highlighted entry of the open menu; -1 right after opening with the toolbar shown, so the
    * first up press lands on entry 0.
    */
   public int cursorPos;
   public int prevCursorPos;
   private boolean isZoomMax;
   /**
    * 1 draws the wallpaper Image directly, 0 draws the zoomTarget pixel array after drawZoom has
    * converted the wallpaper.
    */
   private int renderMode;
   private int menuSelection;
   private int fadeStep;
   private boolean fadeIn;
   /**
    * Image pair for the two exit-dialog buttons, one pair per menuSelection value, so what is
    * drawn depends on which button is selected.
    */
   private int[][] buttonIcons;
   public int boxX;
   public int boxY;
   /**
    * layoutTable row of the focused slot, recomputed at the start of handleKey.
    */
   private int buttonRow;
   /**
    * Blocks handleKey while a transition started from the 1 and 3 keys runs; drawFrame clears it
    * when the transition ends.
    */
   private boolean isBusy;
   private boolean hasKeyEvent;
   private int lastKey;
   private int lastAction;
   /**
    * False between a press and its release; several draw routines repeat the last key while it is
    * false.
    */
   private boolean isKeyReleased;

   /**
    * Sets the initial table state, selects the slot whose row already has frame 1, switches to
    * full screen and loads all assets before returning.
    */
   public DiamondGameCanvas(Display display, DiamondMIDlet midlet) {
      this.menuEntries = new int[][]{{5, 1, 6, 0, 7, 0, 8, 0}, {4, 1, 9, 0}, {10, 1, 11, 3, 9, 3}};
      this.layoutTable = new int[][]{{1, 0, 1, 0, 2, 2, 0}, {2, 1, 1, 0, 26, 2, 0}, {3, 0, 0, 0, 26, 2, 0}, {0, 0, 1, 0, 50, 2, 0}, {10, 0, 1, 0, 81, 2, 0}, {4, 3, 1, 0, 105, 2, 0}, {5, 0, 1, 0, 129, 2, 0}, {12, 0, 1, 0, 153, 2, 0}};
      this.paintState = 1;
      this.blinkPixels = new int[441];
      this.optionIndex = 0;
      this.scrollIndex = 1;
      this.shuffleCell = 0;
      this.rowCount = rowOffsets.length;
      this.pendingChoice = 2;
      this.subState = 4;
      this.showHud = true;
      this.animPhase = 0;
      this.splashState = 0;
      this.zoomScale = 10000;
      this.tickOrder = new int[]{0, 2, 1, 3};
      this.zoomPhase = 0;
      this.viewX = 97;
      this.viewY = 121;
      // At zoomScale 10000 this gives 195 - 88 - 1 = 106: centre 106 plus half the screen, 88,
      // reaches column 194, the wallpaper's last.
      this.maxViewX = 1950000 / this.zoomScale - 88 - 1;
      // Likewise 242 - 110 - 1 = 131 for the 242-row height.
      this.maxViewY = 2420000 / this.zoomScale - 110 - 1;
      this.moveStep = 1;
      this.minViewX = 88;
      this.minViewY = 110;
      this.previewPixels = new int[441];
      this.renderMode = 1;
      this.menuSelection = 0;
      this.fadeIn = true;
      this.buttonIcons = new int[][]{{38, 39}, {37, 40}};

      // Finds the first layoutTable row with frame 1 and turns it back into a slot; with the
      // initial table row 0 fails, row 1 matches and selectedSlot ends as 1. Had row 0 matched,
      // the loop would stop before its update and leave slot 0.
      for(int index = 0; this.layoutTable[index++][1] != 1; this.selectedSlot = index - (index > 1 ? 1 : 0)) {
      }

      this.setFullScreenMode(true);
      this.isToolbarShown = true;
      this.display = display;
      this.midlet = midlet;
      this.loadAssets();
   }

   /**
    * Called on every timer tick, so the backlight request is renewed about every 45 ms while the
    * canvas is shown; false does nothing.
    */
   public final void setBacklight(boolean on) {
      if (on) {
         LCDLight.on(36000);
      }

   }

   /**
    * Errors caught in paint, loadAssets and drawSplashState end here, which prints the message and
    * quits the MIDlet.
    */
   private void logError(String message) {
      System.out.println(message);
      DiamondMIDlet.quit();
   }

   /**
    * Starts the five-frame red blink that paint draws through drawBlink; the handlers use it as
    * feedback when an action has nothing to change, such as zooming past a limit.
    */
   public final void startAnimation() {
      this.isAnimating = true;
   }

   public final void drawBlink(Graphics graphics, int row) {
      // Steps 0 to 4 give tint indices 0, 1, 2, 1, 0; after step 4 the counter resets and
      // isAnimating clears.
      int colorIndex = 2 - Math.abs(this.animStep % 4 - 2);
      // With the toolbar shown the blink covers the button at its layoutTable x on the toolbar,
      // otherwise the preview at 1,198.
      int y = this.isToolbarShown ? this.toolbarY + 2 : 198;
      int x = this.isToolbarShown ? this.layoutTable[row][4] : 1;
      System.arraycopy(this.previewPixels, 0, this.blinkPixels, 0, this.previewPixels.length);
      // Tints the copy, not previewPixels, so each frame starts again from the unblended icon.
      tintPixels(fadeColors[colorIndex], this.blinkPixels, 21, 21);
      graphics.drawRGB(this.blinkPixels, 0, 21, x, y, 21, 21, false);
      if (this.animStep++ >= 4) {
         this.animStep = 0;
         this.isAnimating = false;
      }

   }

   // blends the color into every pixel using the color's alpha byte as weight
   public static final void tintPixels(int color, int[] pixels, int width, int height) {
      // Example: 0x55ff0000 gives alpha 85 and inverse 170, so a black pixel's red becomes 255 *
      // 85 >> 8 = 84.
      int alpha = color >> 24 & 255;
      int inverse = 255 - alpha;
      int index = width * height;

      while(index-- > 0) {
         int pixel = pixels[index];
         // The red product can pass the int range, but only its bits 24 to 31 survive the shift
         // and mask, and wrap-around leaves those intact. The result's alpha byte is always 0,
         // which drawRGB ignores when alpha is not processed.
         pixels[index] = (pixel & 0xff0000) * inverse + (color & 0xff0000) * alpha >> 8 & 0xff0000 | (pixel & 0xff00) * inverse + (color & 0xff00) * alpha >> 8 & 0xff00 | (pixel & 255) * inverse + (color & 255) * alpha >> 8 & 255;
      }
   }

   /**
    * Draws a slot's button onto the toolbar image: the slot becomes a row, column 2 may redirect
    * to the next row, and columns 0 and 1 pick the iconFrames image. For the focused slot the
    * preview is refreshed too, since it shows that button.
    */
   public final void drawToolbarButton(Graphics graphics, int slot) {
      int row = slot > 1 ? slot + 1 : slot;
      int entry = row + (this.layoutTable[row][2] == 1 ? 0 : 1);
      graphics.drawImage(this.images[iconFrames[this.layoutTable[entry][0]][this.layoutTable[entry][1]]], this.layoutTable[entry][4], this.layoutTable[entry][5], 0);
      if (this.selectedSlot == slot) {
         this.updatePreview(this.openMenu);
      }

   }

   /**
    * Setting the clip and then intersecting with the same rectangle leaves exactly that rectangle,
    * whatever clip was set before.
    */
   public final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
   }

   /**
    * Called between dropping references to large images or arrays and allocating new ones, so
    * memory can be reclaimed first.
    */
   private final void collectGarbage() {
      Thread.yield();
      System.gc();
      Thread.yield();
   }

   /**
    * Loads a wallpaper from a resource named after its number, e.g. 3 gives "/3.dat"; any failure
    * yields null instead of an exception.
    */
   private Image loadImage(int index) {
      try {
         return Image.createImage((new StringBuffer()).append("/").append(index).append(".dat").toString());
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Plays one frame of the wallpaper transition in screenState 5, drawing into the back buffer
    * through bufferGraphics and copying it to the screen.
    */
   public final void drawFrame(Graphics graphics, Graphics bufferGraphics) {
      switch (this.phase) {
         case 0:
            this.phase = 1;
            if (this.isToolbarShown) {
               graphics.drawImage(this.images[35], 0, 194, 0);
            }
            break;
         case 1:
            // Drops the zoom pixel arrays and collects garbage before two wallpaper Images are
            // held at once; drawing returns to Image mode.
            this.zoomPixels = null;
            this.zoomTarget = null;
            this.collectGarbage();
            this.previousWallpaperImage = null;
            this.renderMode = 1;
            // The outgoing image is reused when present, otherwise reloaded from its index, as
            // after drawZoom released wallpaperImage.
            this.previousWallpaperImage = this.wallpaperImage == null ? this.loadImage(this.previousWallpaperIndex) : this.wallpaperImage;
            this.wallpaperImage = null;
            this.collectGarbage();
            this.wallpaperImage = this.loadImage(this.wallpaperIndex);
            this.phase = 2;
         // Falls through so the first transition frame is drawn in the same paint that loaded the
         // images.
         case 2:
            switch (this.optionIndex) {
               case 0:
                  this.drawScrollIn(bufferGraphics);
                  break;
               case 1:
                  this.drawSlideIn(bufferGraphics);
                  break;
               case 2:
                  this.drawSlideStep(bufferGraphics, 8, 1);
                  break;
               case 3:
                  this.drawShuffle(bufferGraphics);
            }

            // Resets the back-buffer clip that the transition routines narrowed before the buffer
            // is shown.
            this.setClipRect(bufferGraphics, 0, 0, 176, 220);
            graphics.drawImage(this.backImage, 0, 0, 0);
            this.drawBorder(graphics);
            if (this.isToolbarShown) {
               graphics.drawImage(this.images[35], 0, 194, 0);
            }

            // On completion the view is recentred, the zoom reset and the main screen resumes in
            // its idle substate; the outgoing image is released.
            if (this.animationDone) {
               this.isBusy = false;
               this.previousWallpaperImage = null;
               this.collectGarbage();
               this.viewX = 97;
               this.viewY = 121;
               this.animationDone = false;
               this.phase = 0;
               this.subState = 1;
               this.zoomScale = 10000;
               this.screenState = 3;
               // A toolbar toggle requested during the transition is carried out now, and the key
               // is then treated as released so it does not also repeat.
               if (this.hasPendingAction) {
                  this.toggleToolbar(bufferGraphics);
                  this.hasPendingAction = false;
                  this.isKeyReleased = true;
               }

               // Another transition chains on only while the key is held and is select, key 49
               // still moving with direction 1, or key 51 with direction -1; otherwise slots 0 and
               // 2 get the focus frame back in place of the pressed one.
               if (this.isKeyReleased || this.lastAction != 8 && (this.lastKey != 49 || this.direction != 1) && (this.lastKey != 51 || this.direction != -1)) {
                  if (this.selectedSlot == 2 || this.selectedSlot == 0) {
                     this.layoutTable[this.buttonRow][1] = 1;
                     this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
                  }
               } else {
                  this.handleKey(this.lastKey, this.lastAction, bufferGraphics);
               }
            }
         default:
      }
   }

   /**
    * Steps slideStep from 1 to 8, reading slideFrames backwards for direction 1 (88 down to 0) and
    * forwards for -1 (5 up to 120). For 1 the new wallpaper grows inward over the old as two
    * strips 88 - offset wide from both edges; for -1 the old one shrinks outward over the new,
    * vanishing once offset reaches 88.
    */
   public final void drawSlideIn(Graphics graphics) {
      if (++this.slideStep < slideFrameCount) {
         int offset = slideFrames[(this.direction == 1 ? slideFrames.length - 1 : 0) - this.direction * this.slideStep];
         this.setClipRect(graphics, 0, 0, 176, 220);
         if (this.direction == 1) {
            graphics.drawImage(this.previousWallpaperImage, -this.viewX + 88, -this.viewY + 110, 0);
            this.setClipRect(graphics, 0, 0, 88 - offset, 220);
            graphics.drawImage(this.wallpaperImage, -9, -11, 0);
            this.setClipRect(graphics, 88 + offset, 0, 88 - offset, 220);
            graphics.drawImage(this.wallpaperImage, -9, -11, 0);
         } else {
            graphics.drawImage(this.wallpaperImage, -9, -11, 0);
            this.setClipRect(graphics, 0, 0, 88 - offset, 220);
            graphics.drawImage(this.previousWallpaperImage, -this.viewX + 88, -this.viewY + 110, 0);
            this.setClipRect(graphics, 88 + offset, 0, 88 - offset, 220);
            graphics.drawImage(this.previousWallpaperImage, -this.viewX + 88, -this.viewY + 110, 0);
         }
      } else {
         this.slideStep = 0;
         this.animationDone = true;
      }

   }

   /**
    * Draws both wallpapers side by side shifted by direction times scrollFrames; with direction 1
    * and offset 176 the new one lands at 176 - 176 - 9 = -9, its centred place. scrollIndex runs
    * from 1 to 12, skipping entry 0, and the black fill covers gaps at the edges.
    */
   public final void drawScrollIn(Graphics graphics) {
      int offset = this.direction * scrollFrames[this.scrollIndex];
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.drawImage(this.previousWallpaperImage, offset - this.viewX + 88, -this.viewY + 110, 0);
      // -97 + 88 is the centring offset -9, since the incoming wallpaper is always shown centred.
      graphics.drawImage(this.wallpaperImage, offset - this.direction * 176 - 97 + 88, -11, 0);
      if (++this.scrollIndex >= scrollFrameCount) {
         this.scrollIndex = 1;
         this.animationDone = true;
      }

   }

   /**
    * Reveals the new wallpaper one 44 by 56 cell per frame over 16 frames; direction 1 plays the
    * spiral backwards, from the centre out. Cell 7, for example, is column 3 row 1 at 132,56.
    */
   public final void drawShuffle(Graphics graphics) {
      if (this.shuffleStep < shuffleOrderLength) {
         if (this.direction == 1) {
            this.shuffleCell = shuffleOrder[shuffleOrderLength - this.shuffleStep++ - 1];
         } else {
            this.shuffleCell = shuffleOrder[this.shuffleStep++];
         }

         // Four rows of 56 cover 224 pixels, so the bottom cells reach past the 220-pixel screen.
         this.setClipRect(graphics, this.shuffleCell % 4 * 44, this.shuffleCell / 4 * 56, 44, 56);
         graphics.drawImage(this.wallpaperImage, -9, -11, 0);
      } else {
         this.animationDone = true;
         this.shuffleCell = 0;
         this.shuffleStep = 0;
      }

   }

   /**
    * Moves a horizontal edge by speed pixels per frame across slideLimit, 242 for mode 1 as
    * drawFrame uses: direction -1 starts at 0 and moves down revealing the new wallpaper above,
    * direction 1 starts at 242 - speed and moves up revealing it below. At the edge 11 one-pixel
    * lines taken from lower source rows form a stretched seam.
    */
   public final void drawSlideStep(Graphics graphics, int speed, int mode) {
      this.slideLimit = mode == 0 ? 195 : 242;
      this.slidePosition = this.direction == -1 ? this.slideTicks++ * speed : this.slideLimit - ++this.slideTicks * speed;
      // The move ends when the edge passes 242 going down, or rises above -3 times speed going up,
      // e.g. -24 for speed 8, so the seam leaves the screen completely.
      if (this.slidePosition <= this.slideLimit && this.direction == -1 || this.slidePosition >= -3 * speed && this.direction == 1) {
         Image image = this.direction == -1 ? this.wallpaperImage : this.previousWallpaperImage;

         for(int row = 0; row < this.rowCount; ++row) {
            this.setClipRect(graphics, 0, this.slidePosition + row, 195, 1);
            graphics.drawImage(image, -this.viewX + 88, -rowOffsets[row] - this.viewY + 110, 0);
         }

         switch (this.direction) {
            case -1:
               this.setClipRect(graphics, 0, 0, 195, this.slidePosition);
               break;
            case 1:
               this.setClipRect(graphics, 0, this.slidePosition + this.rowCount, 195, 242 + this.slidePosition);
         }

         graphics.drawImage(this.wallpaperImage, -9, -11, 0);
         // Restores the full-screen clip for the caller.
         graphics.setClip(0, 0, 176, 220);
      } else {
         this.animationDone = true;
         this.slideTicks = 0;
      }

   }

   /**
    * Creates the timer once and never during loading, when loadAssets paints by itself. Its task
    * keeps the backlight on and requests a repaint whenever paint is idle; otherwise the tick is
    * counted so paint repaints again as soon as it finishes.
    */
   public final void showNotify() {
      this.isVisible = true;
      if (this.timer == null && this.screenState != 9) {
         this.timer = new Timer();
         this.timer.schedule(new TimerTask() {
            public final void run() {
               if (DiamondGameCanvas.this.timer != null) {
                  DiamondGameCanvas.this.setBacklight(true);
                  ++DiamondGameCanvas.this.animTicks;
                  if (DiamondGameCanvas.this.paintState == 1) {
                     DiamondGameCanvas.this.animTicks = 0;
                     DiamondGameCanvas.this.paintState = 0;
                     DiamondGameCanvas.this.repaint(0, 0, 176, 220);
                  }

               }
            }
         }, 1L, 45L);
      }

      // Treats any key as released on showing, so the repeat checks do not act on a press recorded
      // before.
      this.isKeyReleased = true;
   }

   /**
    * Stops the timer so no repaints are requested while hidden; showNotify creates a new one.
    */
   public final void hideNotify() {
      this.isVisible = false;
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }

   /**
    * Runs only when a repaint was requested and marks itself busy. It handles the recorded key
    * first, then draws the current state, the idle hint, the preview and any blink; since the
    * timer only repaints while paint is idle, paint requests the next frame itself if ticks
    * arrived meanwhile.
    */
   public final synchronized void paint(Graphics graphics) {
      try {
         if (this.paintState == 0) {
            this.paintState = 2;
            this.setClipRect(graphics, 0, 0, 176, 220);
            if (this.screenState != 9) {
               if (this.hasKeyEvent) {
                  this.handleKey(this.lastKey, this.lastAction, graphics);
               }

               switch (this.screenState) {
                  case 2:
                     this.drawSplashState(graphics);
                     break;
                  case 3:
                     this.drawMainScreen(graphics);
                     break;
                  case 4:
                     // Quitting cancels the timer first; paintState stays 2, so no further frame
                     // is drawn.
                     this.hideNotify();
                     DiamondMIDlet.quit();
                     return;
                  case 5:
                     this.drawFrame(graphics, this.backGraphics);
                     break;
                  case 6:
                     this.drawZoom(graphics, this.zoomScale);
                     break;
                  case 7:
                     this.drawPan(graphics);
                     break;
                  case 8:
                     this.drawExitDialog(graphics);
                     this.setClipRect(graphics, 0, 0, 176, 220);
               }

               this.drawIdleHint(graphics);
               // With the toolbar hidden, the preview of the focused button or menu entry sits in
               // the bottom-left corner until the idle hint hides it.
               if (!this.isToolbarShown && this.showHud) {
                  this.drawBorder(graphics);
                  graphics.drawImage(this.previewImage, 1, 198, 0);
               }

               if (this.isAnimating) {
                  this.drawBlink(graphics, this.buttonRow);
               }

               this.hasKeyEvent = false;
               this.paintState = 1;
               if (this.animTicks > 0) {
                  this.animTicks = 0;
                  this.paintState = 0;
                  this.repaint(0, 0, 176, 220);
               }
            } else {
               // While loading, the frame is the background plus progress bar, or during intro
               // frames a copy of the pixels without drawing the bar again; 38720 is 176 times
               // 220.
               if (this.backPixels != null && this.scratchPixels != null) {
                  if (!this.isLoadingFrame) {
                     graphics.drawRGB(this.backPixels, 0, 176, 0, 0, 176, 220, false);
                     this.drawProgressBar(graphics, this.loadProgress);
                  } else if (this.isLoadingFrame) {
                     System.arraycopy(this.backPixels, 0, this.scratchPixels, 0, 38720);
                     graphics.drawRGB(this.scratchPixels, 0, 176, 0, 0, 176, 220, false);
                  }
               }

               this.hasKeyEvent = false;
               this.paintState = 1;
            }

            Thread.yield();
         }

      } catch (Throwable e) {
         // Any error during a frame ends the application through logError.
         this.logError(e.toString());
      }
   }

   /**
    * Scales progress 0 to 47 onto 144 pixels from x 16, e.g. 23 gives 23 * 144 / 47 = 70; two
    * lines in different yellows form the bar.
    */
   private void drawProgressBar(Graphics graphics, int progress) {
      graphics.setColor(0xffff66);
      graphics.fillRect(16, 137, progress * 144 / 47, 1);
      graphics.setColor(0xffcc00);
      graphics.fillRect(16, 138, progress * 144 / 47, 1);
   }

   /**
    * Seeds once from the clock, retrying until non-zero, then multiplies by 125 modulo 2796203;
    * the result lies between 0 and 2796202. If the seed ever becomes 0 it is seeded again on the
    * next call.
    */
   public static final int nextRandom() {
      if (randomSeed == 0) {
         do {
            randomSeed = (int)System.currentTimeMillis();
         } while(randomSeed == 0);
      }

      // The first product, from a clock-sized seed, can wrap; the remainder keeps Java's sign, so
      // a negative seed stays negative and Math.abs makes the result positive.
      randomSeed = randomSeed * 125 % 2796203;
      return Math.abs(randomSeed);
   }

   // each particle uses four ints: delay, remaining life, x and y
   public static final void drawParticles(Graphics graphics, int[] data, int count, int minX, int minY, int rangeX, int rangeY, int minDelay, int delayRange) {
      for(int index = 0; index < count; ++index) {
         int base = index << 2;
         // The delay stays negative after expiry, so every later call lowers life until the
         // respawn resets both.
         if (--data[base] < 0) {
            int life = --data[base + 1];
            if (life < 0) {
               data[base] = nextRandom() % delayRange + minDelay;
               data[base + 1] = 16;
               data[base + 2] = nextRandom() % rangeX + minX;
               data[base + 3] = nextRandom() % rangeY + minY;
            } else {
               int x = data[base + 2];
               int y = data[base + 3];
               graphics.setColor(0xffffff);
               switch (life >> 1) {
                  case 1:
                  case 6:
                  case 7:
                     graphics.drawLine(x, y + 1, x + 2, y + 1);
                     graphics.drawLine(x + 1, y, x + 1, y + 2);
                     break;
                  case 2:
                  case 5:
                     graphics.drawLine(x - 1, y + 1, x + 3, y + 1);
                     graphics.drawLine(x + 1, y - 1, x + 1, y + 3);
                     break;
                  case 3:
                  case 4:
                     graphics.drawLine(x - 2, y + 1, x + 4, y + 1);
                     graphics.drawLine(x + 1, y - 2, x + 1, y + 4);
                     graphics.fillRect(x, y, 3, 3);
                     break;
                  default:
                     break;
               }
            }
         }
      }

   }

   /**
    * Draws frame lines, outline and corner images; with showHud on, the left line stops at row 197
    * and the bottom line starts at x 22, leaving the preview corner open, and the two bottom-left
    * corner images are skipped.
    */
   public final void drawBorder(Graphics graphics) {
      graphics.setColor(0);
      int bottom = this.showHud ? 198 : 220;
      int left = this.showHud ? 22 : 0;
      graphics.drawLine(1, 10, 1, bottom - 1);
      graphics.drawLine(174, 0, 174, 220);
      graphics.drawLine(2, 1, 174, 1);
      graphics.drawLine(left, 218, 176, 218);
      graphics.setColor(0xb7bfff);
      graphics.drawRect(0, 0, 175, 219);
      graphics.drawImage(this.images[31], 1, 1, 0);
      graphics.drawImage(this.images[34], 1, 1, 0);
      graphics.drawImage(this.images[32], 165, 1, 0);
      graphics.drawImage(this.images[34], 174, 1, 0);
      if (!this.showHud) {
         graphics.drawImage(this.images[31], 1, 218, 0);
         graphics.drawImage(this.images[33], 1, 209, 0);
      }

      graphics.drawImage(this.images[32], 165, 218, 0);
      graphics.drawImage(this.images[33], 174, 209, 0);
   }

   /**
    * Choice 0 switches slot 1 to the icon in row 2 with focus frame, choice 1 back to row 1;
    * either clears pendingChoice to 2 and the press counter.
    */
   public final void applyChoice(int choice) {
      switch (choice) {
         case 0:
            this.layoutTable[2][1] = 1;
            this.layoutTable[2][2] = 1;
            this.layoutTable[1][2] = 0;
            break;
         case 1:
            this.layoutTable[1][1] = 1;
            this.layoutTable[2][2] = 0;
            this.layoutTable[1][2] = 1;
      }

      this.pendingChoice = 2;
      this.stepCounter = 0;
   }

   /**
    * Redraws the back buffer and border, then advances subState.
    */
   public final void drawMainScreen(Graphics graphics) {
      graphics.drawImage(this.backImage, 0, 0, 0);
      this.drawBorder(graphics);
      switch (this.subState) {
         case 4:
            // Runs once after resetState: all seven slots are painted onto the toolbar image
            // before it slides in.
            for(int slot = 0; slot < 7; ++slot) {
               this.drawToolbarButton(this.overlayGraphics, slot);
            }

            this.subState = 0;
         case 0:
            // The toolbar moves up 26 pixels over five frames: y = 220 - 26 * t / 5 gives 215,
            // 210, 205, 200, 194.
            graphics.drawImage(this.images[35], 0, this.toolbarY = 220 - 26 * ++this.transitionTicks / 5, 0);
            if (this.transitionTicks >= 5) {
               this.transitionTicks = 0;
               // A pan interrupted by the toolbar toggle resumes here with fresh limits.
               if (this.nextState == 7) {
                  this.recomputeLimits();
                  this.screenState = 7;
                  this.nextState = 0;
               }

               // Slot 6 gets focus frame 1 only if it is the focused slot, replacing the pressed
               // frame toggleToolbar set.
               this.layoutTable[7][1] = this.selectedSlot == 6 ? 1 : 0;
               this.drawToolbarButton(this.overlayGraphics, 6);
               this.subState = 1;
            }
            break;
         case 1:
            if (this.isToolbarShown) {
               graphics.drawImage(this.images[35], 0, 194, 0);
               if (this.openMenu != 3) {
                  this.drawMenu(graphics, this.openMenu);
               }
            }

            // A slideshow press shows the pressed icon for four frames and applies the choice on
            // the fifth; the early return keeps the slideshow timer from running in the same
            // frame.
            if (this.pendingChoice != 2) {
               int row = this.pendingChoice == 0 ? 1 : 2;
               if (this.stepCounter++ >= 4) {
                  this.isSlideshowOn = this.pendingChoice == 0;
                  this.applyChoice(this.pendingChoice);
               } else {
                  this.layoutTable[row][1] = 2;
               }

               this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
               return;
            }

            // With the slideshow on, every 40th idle frame starts a transition to the next
            // wallpaper, wrapping 7 to 0; handleKey sets idleTicks to 40 so the first change
            // follows right after the choice is applied.
            if (this.isSlideshowOn && ++this.idleTicks >= 40) {
               this.previousWallpaperIndex = this.wallpaperIndex;
               this.screenState = 5;
               this.wallpaperIndex = ++this.wallpaperIndex % 8;
               this.direction = -1;
               this.idleTicks = 0;
            }
            break;
         case 2:
            this.layoutTable[7][1] = 2;
            this.drawToolbarButton(this.overlayGraphics, 6);
            // Slides out: y = 220 - 26 * (5 - t) / 5 gives 200, 205, 210, 215, 220.
            graphics.drawImage(this.images[35], 0, this.toolbarY = 220 - 26 * (5 - ++this.transitionTicks) / 5, 0);
            if (this.transitionTicks >= 5) {
               this.layoutTable[7][1] = this.selectedSlot == 6 ? 1 : 0;
               this.updatePreview(this.openMenu);
               this.transitionTicks = 0;
               if (this.nextState == 7) {
                  this.recomputeLimits();
                  this.screenState = 7;
                  this.nextState = 0;
               }

               this.subState = 1;
            }
      }

   }

   /**
    * Used when the splash ends: enters the main screen at scale 10000 with a full button redraw
    * and toolbar slide-in.
    */
   public final void resetState() {
      this.zoomScale = 10000;
      this.subState = 4;
      this.screenState = 3;
      this.transitionTicks = 0;
   }

   /**
    * Adds the time since the previous call, so idleTime grows with real elapsed time across
    * paints.
    */
   public final void updateIdleTime(long now) {
      this.idleTime = this.idleTime + now - this.lastTickTime;
      this.lastTickTime = now;
   }

   /**
    * Restarts the idle clock and shows the preview only when the toolbar is hidden.
    */
   public final void resetIdleTimer() {
      this.idleTime = 0L;
      this.showHud = !this.isToolbarShown;
      this.lastTickTime = System.currentTimeMillis();
   }

   /**
    * Only with the toolbar hidden: any key event or held key restarts the clock, and after more
    * than 5000 ms the preview is erased once by redrawing background and border in its 21 by 21
    * corner.
    */
   public final void drawIdleHint(Graphics graphics) {
      if (!this.isToolbarShown) {
         if (this.hasKeyEvent || !this.isKeyReleased) {
            this.resetIdleTimer();
         }

         this.updateIdleTime(System.currentTimeMillis());
         if (this.idleTime > 5000L) {
            if (this.showHud) {
               this.showHud = false;
               this.setClipRect(graphics, 1, 198, 21, 21);
               graphics.drawImage(this.backImage, 0, 0, 0);
               this.drawBorder(graphics);
            }

            this.showHud = false;
         }
      }

   }

   /**
    * Called from the constructor. Reads a length-prefixed background image, shows it by painting
    * directly with repaint and serviceRepaints, then reads 44 length-prefixed images while the
    * progress bar advances. The background with the full bar is baked into backPixels for the
    * closing intro frames, after which the splash state and the timer start; any failure quits
    * through logError.
    */
   public final void loadAssets() {
      this.screenState = 9;
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/g"));

      try {
         byte[] data = new byte[stream.readUnsignedShort()];
         stream.readFully(data);
         this.sourceImage = Image.createImage(data, 0, data.length);
         int width = this.sourceImage.getWidth();
         int height = this.sourceImage.getHeight();
         this.backImage = Image.createImage(176, 220);
         this.backGraphics = this.backImage.getGraphics();
         this.backPixels = new int[height * width];
         // Keeps the background only as pixels, so the Image can be dropped before the other
         // images load.
         this.copyImagePixels(this.sourceImage, this.backPixels, width, width, height);
         this.sourceImage = null;
         this.collectGarbage();
         this.scratchPixels = new int[width * height];
         this.display.setCurrent(this);

         // showNotify sets isVisible once setCurrent shows the canvas; no timer starts yet because
         // screenState is 9.
         while(!this.isVisible) {
            Thread.yield();
         }

         this.isLoadingFrame = true;
         this.introFrames = 8;

         // Eight frames 45 ms apart, painted synchronously since the timer is not running.
         while(this.introFrames-- > 0) {
            Thread.sleep(45L);
            this.paintState = 0;
            this.repaint(0, 0, 176, 220);
            this.serviceRepaints();
            Thread.yield();
         }

         this.isLoadingFrame = false;
         this.wallpaperImage = this.loadImage(this.wallpaperIndex);
         this.images = new Image[44];
         this.advanceLoading();

         for(int index = 0; index < this.images.length; ++index) {
            byte[] imageData = new byte[stream.readUnsignedShort()];
            stream.readFully(imageData);
            this.images[index] = Image.createImage(imageData, 0, imageData.length);
            this.advanceLoading();
         }

         // Replaces the toolbar image with a mutable copy so buttons can be drawn onto it through
         // overlayGraphics.
         Image overlay = Image.createImage(176, 26);
         this.overlayGraphics = overlay.getGraphics();
         this.overlayGraphics.drawImage(this.images[35], 0, 0, 0);
         this.images[35] = overlay;
         this.advanceLoading();
         stream.close();
         this.advanceLoading();
         // After 47 advanceLoading calls the bar is full; the background with the bar is copied
         // back into backPixels for the second round of intro frames.
         this.backGraphics.drawRGB(this.backPixels, 0, 176, 0, 0, 176, 220, false);
         this.drawProgressBar(this.backGraphics, this.loadProgress);
         this.copyImagePixels(this.backImage, this.backPixels, 176, 176, 220);
         this.collectGarbage();
         this.advanceLoading();

         this.isLoadingFrame = true;
         this.introFrames = 0;

         while(this.introFrames < 8) {
            Thread.sleep(45L);
            this.paintState = 0;
            this.repaint(0, 0, 176, 220);
            this.serviceRepaints();
            Thread.yield();
            ++this.introFrames;
         }

         this.isLoadingFrame = false;
         this.collectGarbage();
         this.screenState = 2;
         // Prepares the back buffer with the centred first wallpaper for the main screen.
         this.backGraphics.drawImage(this.wallpaperImage, -this.viewX + 88, -this.viewY + 110, 0);
         // Starts the timer now that screenState is no longer 9.
         this.showNotify();
      } catch (Throwable e) {
         this.logError(e.toString());
      }
   }

   /**
    * Adds one step up to 47 and forces an immediate repaint; loadAssets makes 48 calls, so the
    * last leaves it at 47.
    */
   public final void advanceLoading() throws Exception {
      this.loadProgress += this.loadProgress < 47 ? 1 : 0;
      this.paintState = 0;
      this.repaint(0, 0, 176, 220);
      this.serviceRepaints();
   }

   /**
    * Centres the splash image on white. States 1 and 3 redraw its pixels and count frames up to
    * the timing, 7, state 1 then moving to 2 and state 3 to 4; state 2 waits for wall-clock time,
    * e.g. animPhase 0 reads animTimings[1] = 3000 ms and animPhase 1 reads animTimings[4] = 5000
    * ms.
    */
   private final void drawSplash(Graphics graphics) {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 176, 220);
      int x = 0;
      int y = 0;
      if (this.splashImage != null) {
         x = 176 - this.splashWidth >> 1;
         y = 220 - this.splashHeight >> 1;
         graphics.drawImage(this.splashImage, x, y, 0);
      }

      // splashState is at least 1 here, because drawSplashState loads the image and sets 1 before
      // drawing, so the index is never negative.
      int timing = animTimings[this.animPhase * 3 + this.splashState - 1];
      if (this.splashState != 1 && this.splashState != 3) {
         if (this.splashState == 2 && System.currentTimeMillis() - this.splashStartTime >= timing) {
            this.splashState = 3;
            this.splashTicks = 0;
         }
      } else {
         System.arraycopy(this.backPixels, 0, this.scratchPixels, 0, this.backPixels.length);
         graphics.drawRGB(this.scratchPixels, 0, this.splashWidth, x, y, this.splashWidth, this.splashHeight, false);
         if (this.splashTicks++ >= timing) {
            this.splashState = this.splashState == 1 ? 2 : (this.splashState == 3 ? 4 : 3);
            this.splashTicks = 0;
            this.splashStartTime = System.currentTimeMillis();
         }
      }
   }

   /**
    * Reads one row at a time into a width-sized buffer and copies it to row * width in target, so
    * only one extra row is allocated; target must hold width * height ints.
    */
   private void copyImagePixels(Image image, int[] target, int scanLength, int width, int height) {
      int[] line = new int[width];

      for(int row = 0; row < height; ++row) {
         image.getRGB(line, 0, scanLength, 0, row, width, 1);
         System.arraycopy(line, 0, target, row * width, width);
      }

      this.collectGarbage();
   }

   /**
    * State 0 reads splash number animPhase from its stream by skipping the earlier length-prefixed
    * entries, replaces the loading pixels with the splash pixels and falls into drawing. State 4
    * frees them and moves to the second splash, or after it calls resetState to enter the main
    * screen.
    */
   public final void drawSplashState(Graphics graphics) {
      switch (this.splashState) {
         case 0:
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s"));

            try {
               for(int index = 0; index < this.animPhase; ++index) {
                  stream.skip(stream.readUnsignedShort());
               }

               byte[] data = new byte[stream.readShort()];
               stream.readFully(data);
               stream.close();
               this.scratchPixels = null;
               this.backPixels = null;
               this.splashImage = null;
               this.collectGarbage();
               this.splashImage = Image.createImage(data, 0, data.length);
               this.splashWidth = this.splashImage.getWidth();
               this.splashHeight = this.splashImage.getHeight();
               this.backPixels = new int[this.splashWidth * this.splashHeight];
               this.copyImagePixels(this.splashImage, this.backPixels, this.splashWidth, this.splashWidth, this.splashHeight);
               this.scratchPixels = new int[this.splashWidth * this.splashHeight];
            } catch (Exception e) {
               this.logError(e.toString());
            }

            this.splashState = 1;
         case 1:
         case 2:
         case 3:
            this.drawSplash(graphics);
            if (this.animPhase == 1 && this.splashState == 2) {
               // Sparkles appear only while the second splash holds.
               drawParticles(graphics, this.particles, 16, 0, 0, 176, 220, 1, 15);
            }
            break;
         case 4:
            this.clearScreen(graphics);
            this.splashTicks = 0;
            this.splashImage = null;
            this.backPixels = null;
            this.scratchPixels = null;
            this.collectGarbage();
            this.splashState = 0;
            switch (this.animPhase) {
               case 0:
                  this.animPhase = 1;
                  break;
               case 1:
               case 2:
                  this.clearScreen(graphics);
                  this.animPhase = 0;
                  this.resetState();
            }
      }

      // A key press during any splash sets phase 1 and state 4, so the next frame ends the
      // splashes and goes straight to the main screen.
      if (this.hasKeyEvent) {
         this.animPhase = 1;
         this.splashState = 4;
      }

   }

   private final void clearScreen(Graphics graphics) {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 176, 220);
   }

   /**
    * Phase 0 shows the current picture once; phase 1 converts the wallpaper Image into the 195 by
    * 242 array zoomPixels, drops the Image and switches to pixel mode; phase 2 rebuilds zoomTarget
    * a quarter of the pixels per frame. Afterwards it repeats a held zoom key or returns to the
    * main screen or the waiting wallpaper transition.
    */
   public final void drawZoom(Graphics graphics, int scale) {
      switch (this.zoomPhase) {
         case 0:
            this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
            if (this.isToolbarShown) {
               graphics.drawImage(this.images[35], 0, 194, 0);
            }

            this.zoomPhase = 1;
            return;
         case 1:
            if (this.renderMode != 0) {
               this.previousWallpaperImage = null;
               this.collectGarbage();
               if (this.zoomPixels == null) {
                  this.zoomPixels = new int[47190];
               }

               this.collectGarbage();
               this.copyImagePixels(this.wallpaperImage, this.zoomPixels, 195, 195, 242);
               this.wallpaperImage = null;
               this.collectGarbage();
               if (this.zoomTarget == null) {
                  this.zoomTarget = new int[38720];
               }

               this.collectGarbage();
               this.renderMode = 0;
            }

            this.zoomPhase = 2;
         case 2:
            if (this.subStep < 4) {
               // the scaled image is filled in four interleaved passes
               int order = this.tickOrder[this.subStep++ % 4];
               int startX = order % 2;
               int startY = order / 2;
               // The source point under the screen's top-left corner: view centre minus half the
               // visible source span, e.g. viewX 97 at scale 5000 gives 97 - 44 = 53.
               int originX = this.viewX - (176 * scale / 10000 >> 1);
               int originY = this.viewY - (220 * scale / 10000 >> 1);

               try {
                  // step is scale / 10000 in 8.8 fixed point, e.g. 128 at scale 5000, so screen
                  // column 10 reads source column originX + 5.
                  int step = (scale << 8) / 10000;

                  for(int y = startY; y < 220; y += 2) {
                     // 195 is the zoomPixels row length, turning the source row into an array
                     // offset.
                     int sourceRow = (originY + scale * y / 10000) * 195;
                     int targetRow = y * 176;

                     for(int x = startX; x < 176; x += 2) {
                        // Forcing alpha 255 keeps the pixels opaque when drawZoomFrame draws with
                        // alpha processing.
                        this.zoomTarget[targetRow + x] = this.zoomPixels[originX + (step * x >> 8) + sourceRow] | 255 << 24;
                     }
                  }
               } catch (Exception e) {
               }

               this.drawZoomFrame(this.backGraphics, 0, 176, 0, 0, 176, 220);
               graphics.drawImage(this.backImage, 0, 0, 0);
               if (this.isToolbarShown) {
                  graphics.drawImage(this.images[35], 0, 194, 0);
               }

               return;
            } else if (this.screenState == 7 || this.subStep >= 4) {
               // Holding select on slot 3 restarts the passes with the next zoom step, unless a
               // transition started by the 1 or 3 key is running.
               if (!this.isKeyReleased && this.lastAction == 8 && this.selectedSlot == 3 && !this.isBusy) {
                  this.subStep = 0;
                  this.handleKey(this.lastKey, this.lastAction, graphics);
                  return;
               }

               if (this.screenState != 7) {
                  // A wallpaper change that waited for the zoom reset starts its transition now,
                  // or for slot 1 without a running transition the main screen returns;
                  // stepCounter 4 makes a waiting slideshow choice apply on the next idle frame.
                  if (this.nextState == 5) {
                     this.screenState = this.selectedSlot != 1 || this.isBusy ? 5 : 3;
                     this.stepCounter = 4;
                     this.nextState = 3;
                     this.subState = 1;
                     this.resetZoom();
                  } else {
                     this.screenState = 3;
                  }

                  this.zoomPhase = 0;
               }

               this.subStep = 0;
               // Restores the focus frame of the zoom button after its pressed frame.
               if (this.selectedSlot == 3) {
                  this.layoutTable[this.buttonRow][1] = 1;
                  this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
               }

               return;
            }
         default:
      }
   }

   /**
    * Returns to unzoomed state with the view centred; clampView keeps the centre within the
    * current limits.
    */
   public final void resetZoom() {
      this.isZoomMax = false;
      this.zoomPhase = 0;
      this.zoomScale = 10000;
      this.viewX = 97;
      this.viewY = 121;
      this.clampView();
   }

   /**
    * On the idle main screen it flips isToolbarShown and starts the matching slide, closing any
    * open menu and repainting that area; during a transition it only sets hasPendingAction; in pan
    * mode it clears the arrow markers and goes through the main screen with nextState 7 so panning
    * resumes after the slide.
    */
   public final void toggleToolbar(Graphics graphics) {
      switch (this.screenState) {
         case 3:
            if (this.subState == 1) {
               this.subState = this.isToolbarShown ? 2 : 0;
               this.isToolbarShown = !this.isToolbarShown;
               this.showHud = false;
               if (this.openMenu != 3) {
                  // Offset 354 is 2 * 176 + 2, the pixel at 2,2, so in pixel mode the 172 by 192
                  // area inside the border is redrawn.
                  this.drawZoomFrame(graphics, 354, 176, 2, 2, 172, 192);
                  this.closeMenu(this.cursorPos);
               }
            }
            break;
         case 5:
            this.hasPendingAction = true;
            break;
         case 7:
            this.clearMarkers(graphics);
            // drawTicks 10 keeps the blinking markers off for the first six pan frames, since
            // drawPan shows them only while drawTicks & 15 is below 8.
            this.drawTicks = 10;
            this.hasPendingAction = false;
            this.nextState = 7;
            this.screenState = 3;
            this.subState = this.isToolbarShown ? 2 : 0;
            this.isToolbarShown = !this.isToolbarShown;
      }

      // Hiding the toolbar restarts the idle clock and refreshes the preview; showing it hides the
      // preview and gives slot 6 its pressed frame.
      if (!this.isToolbarShown) {
         this.resetIdleTimer();
         if (this.screenState != 5) {
            this.updatePreview(this.openMenu);
         }
      } else {
         this.showHud = false;
         this.layoutTable[7][1] = 2;
      }

   }

   /**
    * Redraws the background over the four 7-pixel arrow spots at left, right, bottom and top, each
    * zoomTarget offset being y * 176 + x, e.g. 436 = 2 * 176 + 84 for the top one; the side and
    * bottom rows depend on the toolbar.
    */
   public final void clearMarkers(Graphics graphics) {
      int sideY = this.isToolbarShown ? 97 : 110;
      int bottomY = this.isToolbarShown ? 185 : 211;
      this.drawZoomFrame(graphics, sideY * 176 + 2, 176, 2, sideY, 7, 8);
      this.drawZoomFrame(graphics, sideY * 176 + 176 - 2 - 7, 176, 167, sideY, 7, 8);
      this.drawZoomFrame(graphics, bottomY * 176 + 84, 176, 84, bottomY, 7, 7);
      this.drawZoomFrame(graphics, 436, 176, 84, 2, 7, 8);
   }

   /**
    * Renders the view through drawZoom, then blinks an arrow on each side where the view can still
    * move, comparing the view in unzoomed units with the limits. One arrow image is drawn plainly
    * on the right and with Sprite transforms 6, 3 and 5 (270, 180 and 90 degrees) for top, left
    * and bottom.
    */
   public final void drawPan(Graphics graphics) {
      int scaledX = (this.viewX * 10000 << 8) / this.zoomScale >> 8;
      int scaledY = (this.viewY * 10000 << 8) / this.zoomScale >> 8;
      this.drawZoom(graphics, this.zoomScale);
      this.sideMarkerY = this.isToolbarShown ? 97 : 110;
      this.bottomMarkerY = this.isToolbarShown ? 185 : 211;
      if ((this.drawTicks++ & 15) < 8) {
         if (scaledX < this.maxViewX) {
            graphics.drawImage(this.images[36], 167, this.sideMarkerY, 0);
         }

         if (scaledY > this.minViewY) {
            graphics.drawRegion(this.images[36], 0, 0, 7, 7, 6, 84, 2, 0);
         }

         if (scaledX > this.minViewX) {
            graphics.drawRegion(this.images[36], 0, 0, 7, 7, 3, 2, this.sideMarkerY, 0);
         }

         if (scaledY < this.maxViewY) {
            graphics.drawRegion(this.images[36], 0, 0, 7, 7, 5, 84, this.bottomMarkerY, 0);
         }
      }

      // While a direction key stays down it is applied again each frame, with a step of 2 for the
      // first three frames, then 3, growing to 6 from the thirteenth.
      if (!this.isKeyReleased && (this.lastAction == 2 || this.lastAction == 5 || this.lastAction == 1 || this.lastAction == 6)) {
         this.moveStep = Math.min(Math.abs(this.holdTicks++ / 3) + 2, 6);
         this.handleKey(this.lastKey, this.lastAction, graphics);
      }

   }

   /**
    * Largest centres in unzoomed units, e.g. 195 - 89 = 106 and 242 - 111 = 131 at scale 10000, or
    * 301 and 373 at 5000.
    */
   private final void recomputeLimits() {
      this.maxViewX = 1950000 / this.zoomScale - 88 - 1;
      this.maxViewY = 2420000 / this.zoomScale - 110 - 1;
   }

   /**
    * Picks the focused button's current image, or with a menu open the image of the entry under
    * cursorPos, and copies its 21 by 21 pixels for drawBlink; the menu argument only matters in
    * the menu case.
    */
   public final void updatePreview(int menu) {
      int row = this.selectedSlot > 1 ? this.selectedSlot + 1 : this.selectedSlot;
      int entry = row + (this.layoutTable[row][2] == 1 ? 0 : 1);
      Image image = this.openMenu == 3 ? this.images[iconFrames[this.layoutTable[entry][0]][this.layoutTable[entry][1]]] : this.images[iconFrames[this.menuEntries[menu][this.cursorPos << 1]][this.menuEntries[menu][(this.cursorPos << 1) + 1]]];
      this.previewImage = image;
      this.copyImagePixels(image, this.previewPixels, 21, 21, 21);
   }

   /**
    * Left (action 2) moves focus down one slot, wrapping 0 to 6, anything else moves up, wrapping
    * 6 to 0; the old row gets frame 0, the new frame 1, and both buttons are redrawn.
    */
   public final void moveSelection(Graphics graphics) {
      this.savedSlot = this.selectedSlot;
      int offset = this.selectedSlot > 1 ? 1 : 0;
      this.layoutTable[this.savedSlot + offset][1] = 0;
      this.selectedSlot = this.lastAction == 2 ? (7 + this.selectedSlot - 1) % 7 : (this.selectedSlot + 1) % 7;
      offset = this.selectedSlot > 1 ? 1 : 0;
      this.layoutTable[this.selectedSlot + offset][1] = 1;
      this.drawToolbarButton(this.overlayGraphics, this.savedSlot);
      this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
   }

   /**
    * Stacks entries upwards from the button 21 pixels apart, entry 0 in the button's own place;
    * the count comes from menuIcons for buttonRow.
    */
   public final void drawMenu(Graphics graphics, int menu) {
      for(int index = 0; index < menuIcons[this.buttonRow].length; ++index) {
         graphics.drawImage(this.images[iconFrames[this.menuEntries[menu][index << 1]][this.menuEntries[menu][(index << 1) + 1]]], this.layoutTable[this.buttonRow][4], 194 - 21 * index + this.layoutTable[this.buttonRow][5], 0);
      }

   }

   /**
    * Example for menu 2 on row 4 with icons 10, 11, 9: choosing position 1, icon 11, makes 11 the
    * button icon and entry 0 with frame 1, and refills the rest in menuIcons order as 10 then 9,
    * with frame 0.
    */
   public final void pickMenuEntry(int menu, int position, int slot) {
      int row = slot > 1 ? slot + 1 : slot;
      int length = menuIcons[row].length;
      this.layoutTable[row][0] = this.menuEntries[menu][0] = this.menuEntries[menu][position << 1];
      this.menuEntries[menu][1] = 1;
      this.layoutTable[row][1] = 1;
      int target = length - 1;

      // Walks menuIcons backwards, filling positions from the last one down and skipping the
      // chosen icon.
      for(int index = length - 1; index >= 0; --index) {
         if (this.menuEntries[menu][0] != menuIcons[row][index]) {
            this.menuEntries[menu][target << 1] = menuIcons[row][index];
            this.menuEntries[menu][(target << 1) + 1] = 0;
            --target;
         }
      }

   }

   /**
    * Up (action 1) moves the cursor one entry up the stack and down moves it back, both wrapping;
    * a cursor of -1 counts as 0 for clearing, so the first up press lands on entry 0. The preview
    * follows only when the toolbar is hidden.
    */
   public final void moveMenuCursor(int menu) {
      int length = menuIcons[this.buttonRow].length;
      this.prevCursorPos = this.cursorPos >= 0 ? this.cursorPos : 0;
      // E.g. with three entries and cursor 0, down gives (0 + 3 - 1) % 3 = 2, the top entry.
      this.cursorPos = this.lastAction == 1 ? (this.cursorPos + 1) % length : (this.cursorPos + length - 1) % length;
      this.menuEntries[menu][2 * this.prevCursorPos + 1] = 0;
      this.menuEntries[menu][2 * this.cursorPos + 1] = 1;
      if (this.cursorPos != this.prevCursorPos && !this.isToolbarShown) {
         this.updatePreview(menu);
      }

   }

   /**
    * Pulls the view centre back inside the unzoomed limits, converting them to view units; above
    * scale 10000 it recentres at 97,121 instead. E.g. at scale 5000 a centre at or left of 88
    * becomes 88 * 5000 / 10000 = 44.
    */
   public final void clampView() {
      int scaledX = this.viewX * 10000 / this.zoomScale;
      int scaledY = this.viewY * 10000 / this.zoomScale;
      if (scaledX <= 88) {
         this.viewX = this.zoomScale <= 10000 ? 88 * this.zoomScale / 10000 : 97;
      } else if (scaledX >= this.maxViewX) {
         this.viewX = this.zoomScale <= 10000 ? this.maxViewX * this.zoomScale / 10000 : 97;
      }

      if (scaledY <= 110) {
         this.viewY = this.zoomScale <= 10000 ? 110 * this.zoomScale / 10000 : 121;
      } else if (scaledY > this.maxViewY) {
         this.viewY = this.zoomScale <= 10000 ? this.maxViewY * this.zoomScale / 10000 : 121;
      }

   }

   /**
    * Action 9 resets to scale 10000, 10 magnifies by lowering the scale 1000 at a time down to
    * 1000, and 11 shows more by raising it. Each change sets screenState 6 so drawZoom re-renders;
    * at a limit nothing changes. quiet, used by the number keys, skips the pressed-frame changes
    * and, for 10 and 11, the blink.
    */
   public final void changeZoom(int row, int action, Graphics graphics, boolean quiet) {
      this.subStep = 0;
      switch (action) {
         case 9:
            // Forced even at 10000 when a wallpaper change waits, so drawZoom still runs and
            // starts the transition.
            if (this.zoomScale != 10000 || this.nextState == 5) {
               this.isZoomMax = false;
               this.screenState = 6;
               this.zoomScale = 10000;
               if (!quiet) {
                  this.layoutTable[row][1] = 2;
               }
               break;
            }

            this.startAnimation();
            break;
         case 10:
            this.isZoomMax = false;
            if (this.zoomScale > 1000) {
               if (!quiet) {
                  this.menuEntries[2][3] = this.menuEntries[2][5] = this.layoutTable[5][1] = 0;
                  this.menuEntries[1][1] = 1;
                  this.layoutTable[row][1] = 2;
               }

               this.screenState = 6;
               // From above 10000 the first step goes straight back to 10000, e.g. 10999 becomes
               // 10000; below it 3000 becomes 2000.
               this.zoomScale -= this.zoomScale > 10000 ? this.zoomScale - 10000 : 1000;
            } else if (!quiet) {
               this.startAnimation();
            }
            break;
         case 11:
            if (!this.isZoomMax) {
               // E.g. 10000 becomes 13000, whose 1950000 / 13000 = 150 is not wider than the
               // screen, so the scale is capped and marked as maximum; 9000 becomes 10000 without
               // a cap.
               this.zoomScale += this.zoomScale < 10000 ? 1000 : 3000;
               if (1950000 / this.zoomScale <= 176 || 2420000 / this.zoomScale <= 220) {
                  // Math.min(11079, 11000) - 1 is 10999.
                  this.zoomScale = Math.min(11079, 11000) - 1;
                  this.isZoomMax = true;
               }

               this.screenState = 6;
               if (!quiet) {
                  this.layoutTable[row][1] = 2;
               }
            } else if (!quiet) {
               this.startAnimation();
            }
      }

      // Limits follow the new scale; only resets and action 11 also pull the view back inside
      // them.
      this.recomputeLimits();
      if (action == 9 || action == 11) {
         this.clampView();
      }

      // While a wallpaper change waits (nextState 5) the zoom button is not redrawn.
      if (this.nextState != 5) {
         this.drawToolbarButton(this.overlayGraphics, 4);
      }

   }

   /**
    * Clears the highlight at position, puts frame 1 back on entry 0 and marks no menu as open.
    */
   public final void closeMenu(int position) {
      this.menuEntries[this.openMenu][(position << 1) + 1] = 0;
      this.menuEntries[this.openMenu][1] = 1;
      this.openMenu = 3;
      this.cursorPos = 0;
   }

   /**
    * In pixel mode draws the given zoomTarget rectangle, offset being y * 176 + x of its top-left
    * pixel; in Image mode it ignores the rectangle and draws the whole wallpaper at the view.
    * Either way the border is redrawn.
    */
   public final void drawZoomFrame(Graphics graphics, int offset, int scanLength, int x, int y, int width, int height) {
      switch (this.renderMode) {
         case 0:
            graphics.drawRGB(this.zoomTarget, offset, scanLength, x, y, width, height, true);
            break;
         case 1:
            graphics.drawImage(this.wallpaperImage, -this.viewX + 88, -this.viewY + 110, 0);
      }

      this.drawBorder(graphics);
   }

   public final void drawButtons(Graphics graphics) {
      graphics.drawImage(this.images[this.buttonIcons[this.menuSelection][0]], 50, 98, 0);
      graphics.drawImage(this.images[this.buttonIcons[this.menuSelection][1]], 103, 98, 0);
   }

   /**
    * Draws a dark shadow one pixel down and right, then clips to the box and fills and outlines it
    * before the two buttons.
    */
   private void drawPanel(Graphics graphics, int width, int height) {
      graphics.setColor(0x202020);
      graphics.fillRect(this.boxX + 1, this.boxY + 1, width, height);
      this.setClipRect(graphics, this.boxX, this.boxY, width, height);
      graphics.setColor(0x99111177);
      graphics.fillRect(this.boxX, this.boxY, width - 1, height - 1);
      graphics.setColor(0xb7bfff);
      graphics.drawRect(this.boxX, this.boxY, width - 1, height - 1);
      this.drawButtons(graphics);
   }

   /**
    * Grows the box over five frames from the centre, e.g. step 3 gives 60 by 30 at 58,95, then
    * holds at 100 by 50. Closing shrinks it back to zero, restores the state saved in nextState
    * and settles a toolbar caught mid-slide into idle.
    */
   public final void drawExitDialog(Graphics graphics) {
      graphics.drawImage(this.backImage, 0, 0, 0);
      this.drawBorder(graphics);
      if (this.isToolbarShown) {
         graphics.drawImage(this.images[35], 0, 194, 0);
      }

      int width;
      int height;
      if (this.fadeIn && this.fadeStep < 5 || !this.fadeIn && this.fadeStep > 0) {
         this.fadeStep += this.fadeIn ? 1 : -1;
         width = 100 * this.fadeStep / 5;
         height = 50 * this.fadeStep / 5;
         this.boxX = 176 - width >> 1;
         this.boxY = 220 - height >> 1;
         this.drawPanel(graphics, width, height);
      } else if (this.fadeIn) {
         this.drawPanel(graphics, 100, 50);
      } else {
         this.screenState = this.nextState;
         this.nextState = 3;
         if (this.subState == 0 || this.subState == 2) {
            this.subState = 1;
            this.layoutTable[7][1] = this.selectedSlot == 6 ? 1 : 0;
            this.drawToolbarButton(this.overlayGraphics, 6);
         }

         this.transitionTicks = 0;
         this.fadeStep = 0;
         this.fadeIn = true;
      }

   }

   /**
    * In pixel mode it first resets the zoom with nextState 5, which drawZoom turns into the
    * transition; otherwise the transition starts at once. Side 0 goes back one wallpaper with
    * direction 1, any other side forward with -1, wrapping over eight: 0 becomes 7 and 7 becomes
    * 0.
    */
   public final void changeWallpaper(int side, int row, Graphics graphics, boolean quiet) {
      this.hasPendingAction = false;
      if (this.renderMode == 0) {
         this.viewX = 97;
         this.viewY = 121;
         this.screenState = 6;
         this.nextState = 5;
         this.changeZoom(row, 9, graphics, quiet);
      } else {
         this.screenState = 5;
      }

      this.previousWallpaperIndex = this.wallpaperIndex;
      this.direction = side == 0 ? 1 : -1;
      // Adding 8 before the modulo keeps the result non-negative when stepping back from 0.
      this.wallpaperIndex = side == 0 ? (8 + --this.wallpaperIndex) % 8 : ++this.wallpaperIndex % 8;
   }

   /**
    * Ignored while a key-started transition runs. Codes 35, 49, 51, 55 and 57 (Canvas KEY_POUND,
    * KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9) are shortcuts: toolbar toggle, wallpaper back and
    * forward, magnify and show more, the last four only on the idle main screen without slideshow.
    * Other keys use the action from mapKeyCode, whose values match Canvas UP 1, LEFT 2, RIGHT 5,
    * DOWN 6 and FIRE 8.
    */
   public final void handleKey(int keyCode, int action, Graphics graphics) {
      if (!this.isBusy) {
         this.buttonRow = this.selectedSlot > 1 ? this.selectedSlot + 1 : this.selectedSlot;
         int value;
         switch (keyCode) {
            case -8:
            case -7:
               // Codes -7 and -8 are ignored while the toolbar slides; in a fully open exit dialog
               // they first select the second button and then quit; in loading and splash they do
               // nothing; elsewhere they close an open menu, or else open the exit dialog, saving
               // the current state for its return.
               if (this.screenState != 3 || this.subState != 0 && this.subState != 2) {
                  if (this.screenState == 8 || this.screenState == 9 || this.screenState == 2) {
                     if (this.screenState == 8 && this.fadeStep == 5) {
                        switch (this.menuSelection) {
                           case 0:
                              this.menuSelection = 1;
                              break;
                           case 1:
                              this.screenState = 4;
                        }

                        return;
                     }
                     break;
                  }

                  if (this.openMenu != 3) {
                     this.closeMenu(this.cursorPos);
                     this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
                     return;
                  }

                  this.nextState = this.screenState;
                  this.screenState = 8;
                  return;
               }
               break;
            case 35:
               this.toggleToolbar(graphics);
               return;
            case 49:
            case 51:
               // Number-key changes set isBusy so further keys wait until drawFrame finishes the
               // transition.
               if (this.screenState == 3 && !this.isSlideshowOn && this.subState == 1) {
                  this.isBusy = true;
                  this.changeWallpaper(keyCode == 49 ? 0 : 2, this.buttonRow, graphics, true);
                  return;
               }
               break;
            case 55:
            case 57:
               if (this.screenState == 3 && !this.isSlideshowOn && this.subState == 1) {
                  value = keyCode == 55 ? 10 : 11;
                  this.changeZoom(this.buttonRow, value, graphics, true);
                  return;
               }
               break;
            default:
               switch (action) {
                  case 1:
                     // Up on the idle main screen opens the menu of slot 3 (menu 2) or slot 4
                     // (menu 1) if none is open, and the same press then moves the cursor; for
                     // other slots openMenu stays 3.
                     if (this.openMenu == 3 && this.nextState != 7 && this.screenState == 3 && this.subState == 1) {
                        switch (this.selectedSlot) {
                           case 3:
                              this.openMenu = 2;
                              break;
                           case 4:
                              this.openMenu = 1;
                        }

                        this.cursorPos = this.isToolbarShown ? -1 : 0;
                     }

                     if (this.openMenu != 3) {
                        this.moveMenuCursor(this.openMenu);
                     }

                     if (this.screenState == 7) {
                        // Panning up moves by moveStep only if it stays 2 * moveStep clear of the
                        // limit, else by 1 if possible; with no room left the limit is set to the
                        // current position so drawPan hides that arrow. E.g. at scale 10000 with
                        // minViewY 110, viewY 114 and step 3 gives 111 - 6 < 110, so the view
                        // moves 1 to 113.
                        value = (this.viewY - this.moveStep) * 10000 / this.zoomScale - 2 * this.moveStep >= this.minViewY ? this.moveStep : ((this.viewY - 1) * 10000 / this.zoomScale >= this.minViewY ? 1 : 0);
                        this.viewY -= value;
                        this.minViewY = value == 0 ? this.viewY * 10000 / this.zoomScale : this.minViewY;
                        return;
                     }
                     break;
                  case 2:
                     // Left or right while the slideshow runs stops it and restores slot 1's row-1
                     // icon.
                     if (this.isSlideshowOn && this.screenState != 8) {
                        this.applyChoice(1);
                        this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
                        this.isSlideshowOn = false;
                     }

                     switch (this.screenState) {
                        case 3:
                           if (this.subState == 1) {
                              if (this.openMenu != 3) {
                                 this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
                                 this.closeMenu(this.cursorPos);
                              }

                              this.moveSelection(graphics);
                           }
                           break;
                        case 7:
                           // Same rule as for up without the extra margin: at scale 10000 with
                           // viewX 90 and step 3 the view moves 1 to 89, then to 88, and the next
                           // press finds no room and fixes minViewX at 88.
                           value = (this.viewX - this.moveStep) * 10000 / this.zoomScale >= this.minViewX ? this.moveStep : ((this.viewX - 1) * 10000 / this.zoomScale >= this.minViewX ? 1 : 0);
                           this.viewX -= value;
                           this.minViewX = value == 0 ? this.viewX * 10000 / this.zoomScale : this.minViewX;
                           break;
                        case 8:
                           // In the exit dialog left and right toggle between its two buttons.
                           this.menuSelection = (2 + --this.menuSelection) % 2;
                           return;
                     }

                     return;
                  case 5:
                     if (this.isSlideshowOn && this.screenState != 8) {
                        this.applyChoice(1);
                        this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
                        this.isSlideshowOn = false;
                     }

                     switch (this.screenState) {
                        case 3:
                           if (this.subState == 1) {
                              if (this.openMenu != 3) {
                                 this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
                                 this.closeMenu(this.cursorPos);
                              }

                              this.moveSelection(graphics);
                           }
                           break;
                        case 7:
                           value = (this.viewX + this.moveStep) * 10000 / this.zoomScale <= this.maxViewX ? this.moveStep : ((this.viewX + 1) * 10000 / this.zoomScale <= this.maxViewX ? 1 : 0);
                           this.viewX += value;
                           this.maxViewX = value == 0 ? this.viewX * 10000 / this.zoomScale : this.maxViewX;
                           break;
                        case 8:
                           this.menuSelection = ++this.menuSelection % 2;
                           return;
                     }

                     return;
                  case 6:
                     if (this.openMenu != 3) {
                        this.moveMenuCursor(this.openMenu);
                     }

                     if (this.screenState == 7) {
                        value = (this.viewY + this.moveStep) * 10000 / this.zoomScale + 2 * this.moveStep <= this.maxViewY ? this.moveStep : ((this.viewY + 1) * 10000 / this.zoomScale <= this.maxViewY ? 1 : 0);
                        this.viewY += value;
                        this.maxViewY = value == 0 ? this.viewY * 10000 / this.zoomScale : this.maxViewY;
                        return;
                     }
                     break;
                  case 8:
                     switch (this.screenState) {
                        case 3:
                           if (this.openMenu == 3) {
                              if (this.subState == 1) {
                                 switch (this.selectedSlot) {
                                    case 0:
                                    case 2:
                                       // Select on slot 0 or 2 changes wallpaper with the pressed
                                       // frame shown; the slot number doubles as the side
                                       // argument.
                                       if (!this.isSlideshowOn && this.subState == 1) {
                                          this.layoutTable[this.buttonRow][1] = 2;
                                          this.isBusy = false;
                                          this.changeWallpaper(this.selectedSlot, this.buttonRow, graphics, false);
                                       }
                                       break;
                                    case 1:
                                       // Select on slot 1 toggles the slideshow: a zoomed view is
                                       // reset first with nextState 5; with the toolbar shown the
                                       // toggle is deferred through hasPendingAction until a
                                       // transition ends, and with the slideshow running and the
                                       // toolbar hidden the toolbar is shown at once. idleTicks 40
                                       // makes the first change immediate.
                                       if (this.renderMode == 0) {
                                          this.nextState = 5;
                                          this.screenState = 6;
                                          this.changeZoom(this.buttonRow, 9, graphics, false);
                                       }

                                       if (this.isToolbarShown) {
                                          this.hasPendingAction = true;
                                       } else if (this.isSlideshowOn) {
                                          this.toggleToolbar(graphics);
                                       }

                                       this.stepCounter = 0;
                                       this.pendingChoice = this.isSlideshowOn ? 1 : 0;
                                       this.idleTicks = 40;
                                       break;
                                    case 3:
                                       // Slot 3 applies the zoom action named by its current icon,
                                       // 9, 10 or 11.
                                       this.changeZoom(this.buttonRow, this.layoutTable[this.buttonRow][0], graphics, false);
                                       break;
                                    case 4:
                                       // Slot 4 enters pan mode unless the scale is at its
                                       // maximum, where it blinks.
                                       if (!this.isZoomMax) {
                                          this.recomputeLimits();
                                          this.screenState = 7;
                                          this.layoutTable[this.buttonRow][1] = 2;
                                       } else {
                                          this.startAnimation();
                                       }
                                       break;
                                    case 5:
                                       // Slot 5 cycles the transition style 0 to 3 and shows the
                                       // icon at that position of menu 0.
                                       this.optionIndex = (this.optionIndex + 1) % 4;
                                       this.layoutTable[6][0] = this.menuEntries[0][this.optionIndex << 1];
                                       break;
                                    case 6:
                                       this.toggleToolbar(graphics);
                                 }

                                 this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
                                 return;
                              }
                              break;
                           }

                           // With a menu open, select acts on the entry under the cursor and then
                           // closes the menu.
                           switch (this.openMenu) {
                              case 0:
                                 this.pickMenuEntry(this.openMenu, this.cursorPos, 5);
                                 this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);

                                 for(int cell = 0; cell < menuIcons[this.buttonRow].length; ++cell) {
                                    // Looks up the transition option paired with the chosen icon
                                    // in effectIcons.
                                    if (effectIcons[(cell << 1) + 1] == this.menuEntries[this.openMenu][0]) {
                                       this.optionIndex = effectIcons[cell << 1];
                                    }
                                 }

                                 this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
                                 this.cursorPos = 0;
                                 break;
                              case 1:
                                 this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
                                 // Menu 1: entry 0 enters pan mode like slot 4; entry 1 recentres
                                 // the view and re-renders, or blinks when it is already centred.
                                 switch (this.cursorPos) {
                                    case 0:
                                       if (!this.isZoomMax) {
                                          this.layoutTable[this.buttonRow][1] = 2;
                                          this.screenState = 7;
                                       } else {
                                          this.startAnimation();
                                       }
                                       break;
                                    case 1:
                                       if (this.viewX == 97 && this.viewY == 121) {
                                          this.startAnimation();
                                       } else {
                                          this.viewX = 97;
                                          this.viewY = 121;
                                          this.clampView();
                                          this.recomputeLimits();
                                          this.layoutTable[this.buttonRow][1] = 1;
                                          this.screenState = 6;
                                       }
                                 }

                                 this.menuEntries[1][3] = 0;
                                 this.menuEntries[1][1] = 1;
                                 this.cursorPos = 0;
                                 break;
                              case 2:
                                 // Menu 2: icon 9 only resets the zoom and leaves the button icon
                                 // unchanged; other icons become the button icon and their zoom
                                 // action runs.
                                 if (this.menuEntries[this.openMenu][this.cursorPos << 1] != 9) {
                                    this.pickMenuEntry(this.openMenu, this.cursorPos, 3);
                                    value = this.layoutTable[this.buttonRow][0];
                                 } else {
                                    this.isKeyReleased = true;
                                    this.menuEntries[this.openMenu][(this.cursorPos << 1) + 1] = 0;
                                    this.menuEntries[this.openMenu][1] = 1;
                                    value = 9;
                                 }

                                 this.drawZoomFrame(graphics, 0, 176, 0, 0, 176, 220);
                                 this.changeZoom(this.buttonRow, value, graphics, false);
                                 this.cursorPos = 0;
                           }

                           this.openMenu = 3;
                           this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
                           return;
                        case 5:
                           // During a slideshow transition with the toolbar hidden, select stops
                           // the slideshow and shows the toolbar once the transition ends.
                           if (this.isToolbarShown || !this.isSlideshowOn) {
                              break;
                           }

                           this.hasPendingAction = true;
                           this.stepCounter = 0;
                           this.pendingChoice = this.isSlideshowOn ? 1 : 0;
                           this.idleTicks = 40;
                           return;
                        case 6:
                           // While zoom passes render, select passes the focused button's icon
                           // number to changeZoom again.
                           this.changeZoom(this.buttonRow, this.layoutTable[this.buttonRow][0], graphics, false);
                           return;
                        case 7:
                           // Select in pan mode ends panning: one more zoom render runs and
                           // returns to the main screen, with menu 1 reset to entry 0.
                           this.layoutTable[this.buttonRow][1] = 1;
                           this.drawToolbarButton(this.overlayGraphics, this.selectedSlot);
                           this.screenState = 6;
                           this.subStep = 0;
                           this.openMenu = 3;
                           this.menuEntries[1][1] = 1;
                           this.menuEntries[1][3] = 0;
                           return;
                        case 8:
                           // In the dialog, select on the first button starts the closing
                           // animation and on the second quits on the next paint.
                           switch (this.menuSelection) {
                              case 0:
                                 if (this.fadeIn) {
                                    this.fadeStep = 5;
                                    this.fadeIn = false;
                                    return;
                                 }
                                 break;
                              case 1:
                                 this.screenState = 4;
                           }

                           return;
                     }
               }
         }

      }
   }

   // maps a key code to the action used by handleKey; soft keys also mark the key as released
   private int mapKeyCode(int keyCode) {
      int action = 0;
      try {
         // Codes -7, -8 and the listed number keys give action 0 so handleKey dispatches on the
         // code itself; keys 50, 52, 54 and 56 (KEY_NUM2, 4, 6, 8) map to up, left, right and
         // down, and 53 and -6 to FIRE.
         switch (keyCode) {
            case -8:
               break;
            case -7:
               this.isKeyReleased = true;
               break;
            case -6:
               this.isKeyReleased = true;
            // -6 falls through to 53 after marking the key released, so it selects once without
            // auto-repeat.
            case 53:
               return 8;
            case 35:
            case 42:
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
               return action;
            case 50:
               return 1;
            case 52:
               return 2;
            case 54:
               return 5;
            case 56:
               return 6;
            default:
               // getGameAction throws IllegalArgumentException for a code the device does not
               // know, which ends as action 0.
               return this.getGameAction(keyCode);
         }

         // Reached by -8 and -7 after their break, so both count as released at once.
         this.isKeyReleased = true;
      } catch (IllegalArgumentException e) {
      }

      return action;
   }

   /**
    * Only records the key; paint calls handleKey on the next frame, and key and action stay stored
    * for the repeat checks. isKeyReleased is cleared before mapKeyCode, so the codes it marks as
    * released stay released.
    */
   public final void keyPressed(int keyCode) {
      this.hasKeyEvent = true;
      this.isKeyReleased = false;
      this.lastKey = keyCode;
      this.lastAction = this.mapKeyCode(keyCode);
   }

   /**
    * Resets pan acceleration and stops every key repeat; the released code itself is not checked.
    */
   public final void keyReleased(int keyCode) {
      this.holdTicks = 0;
      this.moveStep = 1;
      this.isKeyReleased = true;
   }
}
