/*
 * Drives the Diamond MIDlet through one shared Phone and judges its behaviour only by sampling
 * screen pixels after key presses. Each check polls until an expected colour appears or times out.
 * Wallpapers are told apart by their colour in wallpapers, and toolbar buttons are read at a fixed
 * point on row 205 from their left x in buttonX. A button's red byte shows whether it is
 * highlighted. Most tests first call start to reach the toolbar screen, and the @After hook closes
 * the MIDlet so the next test starts without a running one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Each job of Diamond, run on the phone; the placeholder art gives every picture and button its own colour.
public class DiamondTest {
   /**
    * Colour of wallpaper n at index n. With eight entries, browsing past 7 wraps to 0 and back
    * from 0 wraps to 7, as keysAndToolbarBrowseWallpapersBothWays checks.
    */
   private static final int[] wallpapers = new int[]{0xC00000, 0x00C000, 0x0000C0, 0xC0C000, 0xC000C0, 0x00C0C0, 0x808080, 0xF08000};
   /**
    * Left edge x of each of the seven toolbar buttons; the slot numbers in the tests index this
    * array.
    */
   private static final int[] buttonX = new int[]{2, 26, 50, 81, 105, 129, 153};
   private static final int square = 0xFFFFFF;
   private static final int toolbar = 0x404040;
   private static final int up = -1;
   private static final int left = -3;
   private static final int right = -4;
   private static final int fire = -5;
   private static final int rightSoft = -7;
   /**
    * Static so every test reuses the same Phone.
    */
   private static final Phone phone = new Phone();
   // as the README runs it: MicroEmulator's own Timer, put in by its class loader, sometimes misses a task scheduled as it starts
   private static final String[] run = new String[]{"--appclassloader", "system"};

   private static IntPredicate is(int color) {
      return pixel -> pixel == color;
   }

   /**
    * Waits until the centre pixel turns 0x20A0A0, presses '0', then waits for the toolbar colour
    * at (76, 196). Either timeout fails the calling test through assertTrue.
    */
   private void start() throws Exception {
      phone.start(run);
      assertTrue(phone.waitFor(88, 110, is(0x20A0A0)));
      phone.press('0');
      assertTrue(phone.waitFor(76, 196, is(toolbar)));
   }

   /**
    * Polls four points near the screen corners for the wallpaper's colour. Because && stops at the
    * first point that times out, a failure can take about 15 s. The half-second pause runs whether
    * or not the colours matched.
    */
   private boolean shows(int wallpaper) throws Exception {
      int color = wallpapers[wallpaper];
      boolean shown = phone.waitFor(5, 20, is(color)) && phone.waitFor(170, 20, is(color)) && phone.waitFor(5, 190, is(color)) && phone.waitFor(170, 190, is(color));
      Thread.sleep(500L);
      return shown;
   }

   private int button(int slot) {
      // Samples 10 px right of the button's left edge on row 205, so slot 3, for example, is read
      // at (91, 205).
      return phone.pixel(buttonX[slot] + 10, 205);
   }

   private boolean highlighted(int slot) {
      // The pixel already has its top byte cleared, so shifting by 16 leaves only the red byte:
      // 0xB06860 >> 16 is 0xB0, which counts as highlighted, while 0x50 does not.
      return this.button(slot) >> 16 == 0xB0;
   }

   // the blink tints the chosen button's picture red, which takes from its blue
   private boolean blinks(int slot) throws Exception {
      // (pixel & 0xff) is the blue byte, and it must fall below 0x60 within the poll's 15 s.
      return phone.waitFor(buttonX[slot] + 10, 205, pixel -> (pixel & 0xff) < 0x60);
   }

   @After
   public void close() {
      // Runs after every test, passed or failed, so the next start finds no running context.
      phone.close();
   }

   @Test
   public void startShowsLoadingBarBothLogosThenFirstWallpaperUnderToolbar() throws Exception {
      // The checks follow the order the test name gives: the bar colour at (16, 137), the
      // untouched background at (16, 100), then each logo colour at the centre, each waited for in
      // turn.
      phone.start(run);
      assertTrue(phone.waitFor(16, 137, is(0xFFFF66)));
      assertEquals(0x303060, phone.pixel(16, 100));
      assertTrue(phone.waitFor(88, 110, is(0x20A0A0)));
      assertTrue(phone.waitFor(88, 110, is(0xA0A020)));
      assertTrue(this.shows(0));
      assertEquals(toolbar, phone.pixel(76, 205));
      // Slot 1 starts highlighted, and the other tests count their left and right presses from it.
      assertTrue(this.highlighted(1));
   }

   @Test
   public void keysAndToolbarBrowseWallpapersBothWays() throws Exception {
      this.start();
      phone.press('3');
      assertTrue(this.shows(1));
      // '1' steps back and '3' steps forward; the second '1' from wallpaper 0 wraps to 7.
      phone.press('1');
      assertTrue(this.shows(0));
      phone.press('1');
      assertTrue(this.shows(7));
      // From slot 1, left highlights slot 0, whose fire steps back from 7 to 6. Two rights then
      // reach slot 2, whose fire steps forward.
      phone.press(left);
      phone.press(fire);
      assertTrue(this.shows(6));
      phone.press(right);
      phone.press(right);
      phone.press(fire);
      assertTrue(this.shows(7));
      phone.press('3');
      assertTrue(this.shows(0));
   }

   @Test
   public void highlightMovesAlongToolbarAndWraps() throws Exception {
      this.start();
      phone.press('4');
      assertTrue(this.highlighted(0));
      // 0x50 is the red byte of a button that is not highlighted.
      assertEquals(0x50, this.button(1) >> 16);
      // Left from slot 0 wraps to slot 6, and right from slot 6 wraps back to slot 0.
      phone.press(left);
      assertTrue(this.highlighted(6));
      phone.press(right);
      assertTrue(this.highlighted(0));
      phone.press('6');
      assertTrue(this.highlighted(1));
   }

   @Test
   public void effectsButtonCyclesFourTransitions() throws Exception {
      this.start();
      // Expected colour of button 5 after each press. Only the green byte differs between
      // transitions, and the red byte 0xB0 shows the button stays highlighted.
      int[] icons = new int[]{0xB06860, 0xB07860, 0xB08860, 0xB05860};
      // Four rights move the highlight from slot 1 to slot 5.
      for(int slot = 1; slot < 5; ++slot) {
         phone.press(right);
      }

      for(int effect = 0; effect < 4; ++effect) {
         phone.press(fire);
         assertEquals(icons[effect], this.button(5));
         // Each '3' advances one wallpaper, so after effect e the screen shows wallpaper e + 1.
         phone.press('3');
         assertTrue(this.shows(effect + 1));
      }
   }

   @Test
   public void slideshowMovesOnByItselfUntilStopped() throws Exception {
      this.start();
      // Fire on slot 1 starts the slideshow, which must reach wallpapers 1 and 2 with no further
      // key.
      phone.press(fire);
      assertTrue(this.shows(1));
      assertTrue(this.shows(2));
      // 300 ms after '3', the lower-right sample still holds wallpaper 2.
      phone.press('3');
      Thread.sleep(300L);
      assertEquals(wallpapers[2], phone.pixel(155, 180));
      // The second fire brings the toolbar back, and 2.5 s later wallpaper 2 is still shown.
      phone.press(fire);
      assertTrue(phone.waitFor(76, 205, is(toolbar)));
      Thread.sleep(2500L);
      assertEquals(wallpapers[2], phone.pixel(20, 20));
   }

   @Test
   public void zoomKeysAndMenuStopAtLimits() throws Exception {
      this.start();
      // After '9', x 78 shows the wallpaper and x 79 the square.
      phone.press('9');
      assertTrue(phone.waitFor(78, 110, is(wallpapers[0])));
      assertTrue(phone.waitFor(79, 110, is(square)));
      // Two presses of '7' put the square's edge at x 77.
      phone.press('7');
      phone.press('7');
      assertTrue(phone.waitFor(77, 110, is(square)));
      // Two rights reach slot 3. After one up, the point (91, 185) above that button holds
      // 0x50B860.
      phone.press(right);
      phone.press(right);
      phone.press(up);
      assertEquals(0x50B860, phone.pixel(91, 185));
      // Three ups then fire pick an entry that puts the square back at x 78, with the wallpaper at
      // x 77.
      phone.press(up);
      phone.press(up);
      phone.press(fire);
      assertTrue(phone.waitFor(77, 110, is(wallpapers[0])));
      assertEquals(square, phone.pixel(78, 110));
      // After zooming in again, up, up, fire makes button 3 blink and leaves the square at x 79.
      phone.press('9');
      assertTrue(phone.waitFor(78, 110, is(wallpapers[0])));
      phone.press(up);
      phone.press(up);
      phone.press(fire);
      assertTrue(this.blinks(3));
      assertEquals(square, phone.pixel(79, 110));
   }

   @Test
   public void panMovesViewToPictureEdgeAndMenuCentresIt() throws Exception {
      this.start();
      // Three rights reach slot 4. Fire there, then right held for a second, shifts the view until
      // the square starts at x 69.
      for(int slot = 1; slot < 4; ++slot) {
         phone.press(right);
      }

      phone.press(fire);
      phone.hold(right);
      Thread.sleep(1000L);
      phone.release(right);
      assertTrue(phone.waitFor(69, 110, is(square)));
      assertEquals(wallpapers[0], phone.pixel(68, 110));
      // The sequence fire, up, up, fire returns the square to x 78.
      phone.press(fire);
      phone.press(up);
      phone.press(up);
      phone.press(fire);
      assertTrue(phone.waitFor(77, 110, is(wallpapers[0])));
      assertEquals(square, phone.pixel(78, 110));
      // Once zoomed in by '9', fire on slot 4 makes that button blink, and right then moves the
      // highlight on to slot 5.
      phone.press('9');
      phone.press(fire);
      assertTrue(this.blinks(4));
      phone.press(right);
      assertTrue(this.highlighted(5));
   }

   @Test
   public void toolbarHidesShowingChosenIconUntilIdle() throws Exception {
      this.start();
      // Two lefts wrap from slot 1 through 0 to 6. Fire there hides the toolbar and leaves the
      // colour 0xB0C860 at (11, 208).
      phone.press(left);
      phone.press(left);
      phone.press(fire);
      assertTrue(phone.waitFor(11, 208, is(0xB0C860)));
      assertEquals(wallpapers[0], phone.pixel(76, 205));
      // That colour is still shown 3 s later and then gives way to the wallpaper; '#' brings the
      // toolbar back.
      Thread.sleep(3000L);
      assertEquals(0xB0C860, phone.pixel(11, 208));
      assertTrue(phone.waitFor(11, 208, is(wallpapers[0])));
      phone.press('#');
      assertTrue(phone.waitFor(76, 205, is(toolbar)));
   }

   @Test
   public void exitDialogClosesOrEndsMidlet() throws Exception {
      this.start();
      // The right soft key opens a dialog marked 0x00F000 at (61, 110). Fire on that first choice
      // returns to the picture, while right then fire on the second choice ends the MIDlet.
      phone.press(rightSoft);
      assertTrue(phone.waitFor(61, 110, is(0x00F000)));
      phone.press(fire);
      assertTrue(phone.waitFor(88, 110, is(square)));
      phone.press(rightSoft);
      assertTrue(phone.waitFor(61, 110, is(0x00F000)));
      phone.press(right);
      assertTrue(phone.waitFor(114, 110, is(0x00F010)));
      phone.press(fire);
      assertTrue(phone.ended());
   }

   @Test
   public void hiddenCanvasStandsStillUntilShownAgain() throws Exception {
      this.start();
      phone.press(fire);
      assertTrue(this.shows(1));
      // A Form replaces the canvas for 4 s while the slideshow runs. 300 ms after the canvas
      // returns, the lower-right sample is still wallpaper 1, and wallpaper 2 follows.
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      Displayable canvas = display.getCurrent();
      display.setCurrent(new Form("call"));
      Thread.sleep(4000L);
      display.setCurrent(canvas);
      Thread.sleep(300L);
      assertEquals(wallpapers[1], phone.pixel(155, 180));
      assertTrue(this.shows(2));
   }

   @Test
   public void missingPicturesEndMidlet() throws Exception {
      File pictures = new File("target/classes/g");
      File moved = new File("target/classes/g.moved");
      // Moves the g folder aside before the MIDlet starts. The finally block renames it back so
      // later tests still find it.
      assertTrue(pictures.renameTo(moved));
      try {
         phone.start(run);
         assertTrue(phone.ended());
      } finally {
         moved.renameTo(pictures);
      }
   }
}
