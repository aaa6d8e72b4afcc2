/*
 * Serves MicroEmulator as both its emulator context and its display component, so every region the
 * device paints lands in one 176×220 image that tests can sample. start launches the MIDlet on a
 * background thread. Key calls go through the bridge's display access with built-in pauses. pixel
 * and waitFor read the image under the same lock that repaintRequest paints with. ended joins the
 * starter thread before watching for the MIDlet's context to go, and close tears the context down
 * between runs.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

// The phone without a window: starts DiamondMIDlet in MicroEmulator, keeps what it paints and presses its keys.
// MicroEmulator keeps its first device, so one phone serves every start.
public class Phone implements EmulatorContext, DisplayComponent {
   private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
   private final InputMethod inputMethod = new J2SEInputMethod();
   private final FontManager fontManager = new J2SEFontManager();
   private Thread starter;
   /**
    * Off-screen copy of the display; its size bounds the coordinates that tests may sample.
    */
   private final J2SEMutableImage screen = new J2SEMutableImage(176, 220);

   public void start(String... options) {
      // Arrays.asList is fixed-size, so it is copied before the MIDlet class name is appended as
      // the last argument.
      final List<String> args = new ArrayList<String>(Arrays.asList(options));
      args.add("DiamondMIDlet");
      final Common emulator = new Common(this);
      // Initialisation runs on its own thread, so start returns at once and callers poll the
      // screen for progress.
      this.starter = new Thread() {
         public void run() {
            emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
         }
      };
      this.starter.start();
   }

   public boolean ended() throws InterruptedException {
      // Joining first makes sure initialisation has finished, whether the MIDlet started or not.
      this.starter.join();
      // The MIDlet is read once. The loop then polls every 5 ms, up to 3000 times (about 15 s),
      // for it to be absent, of another class, or without a context.
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      for(int wait = 0; wait < 15000; wait += 5) {
         if (midlet == null || !midlet.getClass().getName().equals("DiamondMIDlet") || MIDletBridge.getMIDletContext(midlet) == null) {
            return true;
         }

         Thread.sleep(5L);
      }

      return false;
   }

   public int pixel(int x, int y) {
      synchronized(this.screen) {
         // Shares its lock with repaintRequest, so a read never lands mid-paint. The mask drops
         // the alpha byte, turning 0xFF303060 into 0x303060.
         return ((BufferedImage) this.screen.getImage()).getRGB(x, y) & 0xffffff;
      }
   }

   public boolean waitFor(int x, int y, IntPredicate color) throws InterruptedException {
      // Makes 3000 tries 5 ms apart, about 15 s in all. A timeout returns false rather than
      // throwing, leaving the verdict to the caller's assert.
      for(int wait = 0; wait < 15000; wait += 5) {
         if (color.test(this.pixel(x, y))) {
            return true;
         }

         Thread.sleep(5L);
      }

      return false;
   }

   // waits out the frame in hand first: the canvas reads a key at its next frame
   public void hold(int keyCode) throws InterruptedException {
      Thread.sleep(200L);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
   }

   public void release(int keyCode) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      // With hold's 200 ms before it, this 150 ms wait puts at least 350 ms between one press and
      // the next key.
      Thread.sleep(150L);
   }

   public void press(int keyCode) throws InterruptedException {
      this.hold(keyCode);
      this.release(keyCode);
   }

   public void close() {
      // Destroying the context and clearing the current MIDlet leaves the bridge empty for the
      // next start and ended.
      if (MIDletBridge.getMIDletContext() != null) {
         MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
      }

      MIDletBridge.setCurrentMIDlet(null);
   }

   public DisplayComponent getDisplayComponent() {
      return this;
   }

   public InputMethod getDeviceInputMethod() {
      return this.inputMethod;
   }

   public DeviceDisplay getDeviceDisplay() {
      return this.deviceDisplay;
   }

   public FontManager getDeviceFontManager() {
      return this.fontManager;
   }

   public InputStream getResourceAsStream(String name) {
      // Resources load through the current MIDlet's class, so they resolve on the loader that
      // loaded it.
      return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
   }

   public boolean platformRequest(String url) {
      // No platform request is ever carried out.
      return false;
   }

   /**
    * Listeners are dropped, so no repaint is reported to them.
    */
   public void addDisplayRepaintListener(DisplayRepaintListener listener) {
   }

   public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
   }

   public MutableImage getDisplayImage() {
      return this.screen;
   }

   public void repaintRequest(int x, int y, int width, int height) {
      // Paints only the requested rectangle into the shared image, under the lock that pixel reads
      // with, and releases the Graphics each time.
      synchronized(this.screen) {
         Graphics graphics = this.screen.getImage().getGraphics();
         this.deviceDisplay.paintDisplayable(graphics, x, y, width, height);
         graphics.dispose();
      }
   }
}
