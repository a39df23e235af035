/*
 * Exercises the Pitfall applet through JUnit by starting it either through main or as an applet
 * under a proxy host, or by laying out fixed boards. The tests drive it with mouse and key events
 * through handleEvent and paint it into off-screen images. Helpers write state fields such as
 * gridStatus, gridSelected and the counts directly, and tests read them back. startMain and lay
 * record their window in the shared frame field, which close disposes after each test. The escape
 * test runs a nested class in a separate JVM, because the key is expected to end that process.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Needs an X display: java.applet.Applet cannot be built on a headless JVM.
public class PitfallTest {

 /**
  * Holds the generated pictures and serves as the applet's document base; JUnit removes it after
  * each test.
  */
 @Rule public TemporaryFolder folder = new TemporaryFolder();
 Frame frame;

 @After public void close() {
  if (frame != null) frame.dispose();
 }

 // Starts the game as main does and returns the applet in its window
 Pitfall startMain(String... args) throws Exception {
  Pitfall.main(args);
  // main starts the game on the event thread
  EventQueue.invokeAndWait(() -> {});
  Frame[] frames = Frame.getFrames();
  // The newest of all frames in this JVM is taken as the window main opened.
  frame = frames[frames.length-1];
  // The applet is expected to be the frame's first component.
  return (Pitfall) frame.getComponent(0);
 }

 // A started game whose grids are laid out from rows of counts, '*' for a pit, each grid 30 pixels
 Pitfall lay(String... rows) throws Exception {
  Pitfall p = new Pitfall();
  p.gridsX = rows[0].length();
  p.gridsY = rows.length;
  // newGame sizes the arrays with one pit and no gimmies, and its random layout is then
  // overwritten grid by grid.
  p.numberOfPits = 1;
  p.numberOfGimmies = 0;
  p.newGame();
  p.numberOfPits = 0;
  for (int y=0; y<p.gridsY; y++) {
   for (int x=0; x<p.gridsX; x++) {
    char c = rows[y].charAt(x);
    // A digit becomes its count by subtracting '0', so '3' gives 3, while '*' gives PIT.
    p.gridStatus[x][y] = c=='*' ? Pitfall.PIT : c-'0';
    // Covers again any grid that newGame uncovered.
    p.gridSelected[x][y] = false;
    // numberOfPits is recounted from the '*' grids, so that the win check and a fresh game through
    // 'n' use the laid-out pit count.
    if (c=='*') p.numberOfPits++;
   }
  }
  close();
  frame = new Frame();
  frame.add(p);
  // addNotify creates the native peer, so the applet can be sized and painted without showing the
  // window.
  frame.addNotify();
  // Each grid gets 30 pixels plus one, so a 3-by-3 board is 91 by 91.
  p.setSize(p.gridsX*30+1, p.gridsY*30+1);
  draw(p);
  return p;
 }

 // Paints the applet through its own update, on the event thread
 static BufferedImage draw(Pitfall p) throws Exception {
  BufferedImage shot = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
  // Painting on the event thread keeps it in order with work the game queued there.
  EventQueue.invokeAndWait(() -> {
   Graphics g = shot.getGraphics();
   p.update(g);
   g.dispose();
  });
  return shot;
 }

 static void click(Pitfall p, int x, int y, int modifiers) {
  // Aims at the centre of grid (x,y), so grid (1,0) is hit at (45,15). As the tests use them, no
  // modifier marks a pit, META_MASK uncovers a grid and ALT_MASK opens a region.
  p.handleEvent(new Event(p, 0, Event.MOUSE_DOWN, x*30+15, y*30+15, 0, modifiers));
 }

 static int count(Pitfall p, int state) {
  int n = 0;
  for (int x=0; x<p.gridsX; x++) {
   for (int y=0; y<p.gridsY; y++) {
    if (p.gridStatus[x][y]==state) n++;
   }
  }
  return n;
 }

 // Counts the uncovered grids, none of which may hold a pit
 static int opened(Pitfall p) {
  int n = 0;
  for (int x=0; x<p.gridsX; x++) {
   for (int y=0; y<p.gridsY; y++) {
    if (p.gridSelected[x][y]) {
     n++;
     assertNotEquals(Pitfall.PIT, p.gridStatus[x][y]);
    }
   }
  }
  return n;
 }

 // The end-of-game message is the only pure white drawn
 static boolean message(BufferedImage shot) {
  // Scans the band from y 8 to 23, right of x 20, for a white pixel.
  for (int x=20; x<shot.getWidth(); x++) {
   for (int y=8; y<24; y++) {
    if ((shot.getRGB(x, y) & 0xffffff)==0xffffff) return true;
   }
  }
  return false;
 }

 File picture(String name, Color color) throws Exception {
  // A solid 120-by-80 picture, whose width tells tests that the image was loaded.
  BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
  Graphics g = image.getGraphics();
  g.setColor(color);
  g.fillRect(0, 0, 120, 80);
  File file = new File(folder.getRoot(), name);
  ImageIO.write(image, "png", file);
  return file;
 }

 // Starts init as a host would, answering its parameters and images from the document base
 Pitfall startApplet(Map<String,String> params) throws Exception {
  URL base = folder.getRoot().toURI().toURL();
  // Answers both AppletStub and AppletContext calls, and getAppletContext returns the proxy itself
  // so getImage reaches this same handler. Absent parameters give null from the map, and other
  // methods answer null.
  InvocationHandler host = (proxy, method, args) -> switch (method.getName()) {
   case "getParameter" -> params.get(args[0]);
   case "getDocumentBase" -> base;
   case "getAppletContext" -> proxy;
   case "getImage" -> java.awt.Toolkit.getDefaultToolkit().getImage((URL) args[0]);
   default -> null;
  };
  Pitfall p = new Pitfall();
  p.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
   new Class<?>[] {AppletStub.class, AppletContext.class}, host));
  p.init();
  return p;
 }

 @Test public void startsAsProgramWithDefaultBoard() throws Exception {
  Pitfall p = startMain();
  assertEquals(900, frame.getWidth());
  assertEquals(600, frame.getHeight());
  assertEquals(30, p.gridsX);
  assertEquals(20, p.gridsY);
  assertEquals(150, count(p, Pitfall.PIT));
  // The default three gimmies uncover at least three grids at the start.
  assertTrue(opened(p)>=3);
  assertFalse(p.done);
 }

 @Test public void backgroundPictureShowsOnUncoveredBlankGrids() throws Exception {
  // Either picture may be chosen, so the centre of each uncovered blank grid must be red or green.
  Pitfall p = startMain(picture("a.png", Color.RED).getPath(), picture("b.png", Color.GREEN).getPath());
  assertEquals(120, p.backgroundImage.getWidth(null));
  BufferedImage shot = draw(p);
  for (int x=0; x<p.gridsX; x++) {
   for (int y=0; y<p.gridsY; y++) {
    if (p.gridSelected[x][y] && p.gridStatus[x][y]==0) {
     int rgb = shot.getRGB(p.borderx+x*p.gridWidthX+p.gridWidthX/2, p.bordery+y*p.gridWidthY+p.gridWidthY/2);
     assertTrue(rgb==Color.RED.getRGB() || rgb==Color.GREEN.getRGB());
    }
   }
  }
 }

 @Test public void appletTakesParametersAndPicturesFromDocumentBase() throws Exception {
  picture("a.png", Color.RED);
  picture("b.png", Color.GREEN);
  Pitfall p = startApplet(Map.of("GRIDSX", "12", "GRIDSY", "8", "PITS", "20", "GIMMIES", "2",
   "BACKGROUND", "a.png b.png"));
  assertEquals(12, p.gridsX);
  assertEquals(8, p.gridsY);
  assertEquals(20, count(p, Pitfall.PIT));
  assertEquals(2, p.numberOfGimmies);
  assertArrayEquals(new String[] {"a.png", "b.png"}, p.backgroundFilename);
  assertEquals(120, p.backgroundImage.getWidth(null));
  // Without PITS and GIMMIES both follow the grid count
  p = startApplet(Map.of("GRIDSX", "60", "GRIDSY", "40"));
  assertEquals(600, count(p, Pitfall.PIT));
  assertEquals(11, p.numberOfGimmies);
 }

 @Test public void appletParametersOutOfRangeFallBackToDefaults() throws Exception {
  // Each value lies out of range, so every setting keeps its default.
  Pitfall p = startApplet(Map.of("GRIDSX", "0", "GRIDSY", "101", "PITS", "601", "GIMMIES", "26"));
  assertEquals(30, p.gridsX);
  assertEquals(20, p.gridsY);
  assertEquals(150, p.numberOfPits);
  assertEquals(3, p.numberOfGimmies);
 }

 @Test public void uncoverShowsNumberOrOpensRegionUpToNumbers() throws Exception {
  Pitfall p = lay("02*20",
                  "03*30",
                  "02*20");
  // Uncovering the 3 at (1,1) shows only that grid.
  click(p, 1, 1, Event.META_MASK);
  assertTrue(p.gridSelected[1][1]);
  assertFalse(p.gridSelected[0][1]);
  // Opening the blank at (0,0) spreads down column 0 and stops at the numbers of column 1, short
  // of the pit column.
  click(p, 0, 0, Event.ALT_MASK);
  for (int y=0; y<3; y++) {
   assertTrue(p.gridSelected[0][y] && p.gridSelected[1][y]);
   assertFalse(p.gridSelected[2][y] || p.gridSelected[3][y] || p.gridSelected[4][y]);
  }
  assertFalse(p.done);
 }

 @Test public void markingPitLowersCountsAndOpensThoseReachingZero() throws Exception {
  Pitfall p = lay("1*10",
                  "1221",
                  "01*1");
  // Marking the pit at (1,0) lowers its neighbours, so (0,0) goes from 1 to 0 and (1,1) from 2 to
  // 1. (3,1), which is not next to it, keeps 1. Grids reaching zero open up to (0,2) and (3,1),
  // never the pit at (2,2).
  click(p, 1, 0, 0);
  assertEquals(1, p.pitsFound);
  assertEquals(0, p.gridStatus[0][0]);
  assertEquals(1, p.gridStatus[1][1]);
  assertEquals(1, p.gridStatus[3][1]);
  assertTrue(p.gridSelected[0][2] && p.gridSelected[3][1]);
  assertFalse(p.gridSelected[2][2]);
  assertFalse(p.done);
 }

 @Test public void markingEveryPitWins() throws Exception {
  Pitfall p = lay("1*1",
                  "111",
                  "000");
  click(p, 1, 0, 0);
  assertTrue(p.done);
  assertEquals(0, count(p, Pitfall.DEATH));
  assertTrue(message(draw(p)));
 }

 @Test public void uncoveringPitOrMarkingSafeGridLoses() throws Exception {
  Pitfall p = lay("1*1",
                  "222",
                  "1*1");
  // Uncovering the pit at (1,0) loses, and DEATH is shown on the other pit at (1,2).
  click(p, 1, 0, Event.META_MASK);
  assertTrue(p.done);
  assertEquals(Pitfall.DEATH, p.gridStatus[1][2]);
  assertTrue(message(draw(p)));
  // Clicks are ignored after the end
  click(p, 0, 0, Event.META_MASK);
  assertFalse(p.gridSelected[0][0]);

  p = lay("1*1",
          "111",
          "000");
  // Marking the safe grid (0,2) loses, and DEATH is shown on the pit at (1,0).
  click(p, 0, 2, 0);
  assertTrue(p.done);
  assertEquals(Pitfall.DEATH, p.gridStatus[1][0]);
 }

 @Test public void keyNStartsFreshBoardWithoutMessage() throws Exception {
  Pitfall p = lay("1*1",
                  "222",
                  "1*1");
  // Marking the safe grid (0,0) ends the game with the message.
  click(p, 0, 0, 0);
  assertTrue(message(draw(p)));
  p.handleEvent(new Event(p, 0, Event.KEY_PRESS, 0, 0, 'n', 0));
  assertFalse(p.done);
  // The fresh board keeps the two pits recounted by lay.
  assertEquals(2, count(p, Pitfall.PIT));
  assertEquals(0, count(p, Pitfall.DEATH));
  assertFalse(message(draw(p)));
 }

 // Run in its own JVM by the exit test
 public static class Escape {
  public static void main(String[] args) {
   // The escape key must end the process with status 0 before exit(3) is reached.
   new Pitfall().handleEvent(new Event(null, 0, Event.KEY_PRESS, 0, 0, Event.ESCAPE, 0));
   System.exit(3);
  }
 }

 @Test public void escapeEndsTheProgram() throws Exception {
  // Runs the same Java binary with the same class path, so Pitfall and this class are found.
  Process run = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
   "-cp", System.getProperty("java.class.path"), "PitfallTest$Escape").inheritIO().start();
  assertTrue(run.waitFor(60, TimeUnit.SECONDS));
  assertEquals(0, run.exitValue());
 }

 @Test public void resizeScalesAndRedrawsBoard() throws Exception {
  Pitfall p = lay("1*1",
                  "111",
                  "000");
  // At 181 by 121 pixels a 3-by-3 board gives 60-by-40 grids, and pixel (150,100) then falls in
  // the covered grid (2,2).
  p.setSize(181, 121);
  BufferedImage shot = draw(p);
  assertEquals(60, p.gridWidthX);
  assertEquals(40, p.gridWidthY);
  assertEquals(new Color(150,150,150).getRGB(), shot.getRGB(150, 100));
 }

 @Test(timeout = 20000)
 public void gimmiesStopWhenNoBlankGridIsLeft() {
  Pitfall p = new Pitfall();
  p.gridsX = 3;
  p.gridsY = 3;
  p.numberOfPits = 1;
  // With eight safe grids on a 3-by-3 board, the gimmies may open every blank grid, and the
  // timeout fails the test if newGame keeps searching for another.
  p.numberOfGimmies = 2;
  p.newGame();
  assertEquals(1, count(p, Pitfall.PIT));
  // Called for its check that no uncovered grid holds a pit.
  opened(p);
 }
}
