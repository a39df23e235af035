import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.StringTokenizer;

public class Pitfall extends Applet {

 // Largest grid count per side and the special grid states
 static final int MAXGRIDS = 100;
 /**
  * Pit states sit above the highest neighbour count of 8, so counts and states share one int per
  * grid.
  */
 static final int PIT = 9;
 static final int DEATH = 10;

 // Sets the default sizes of some game settings

 // Displays grids in 9:6 ratio
 int gridsX = 30;
 int gridsY = 20;

 // Set the default size of game grids & border around pits
 int gridWidthX;
 int gridWidthY;

 int igridWidthX; // size for image file
 int igridWidthY; // size for image file

 int borderx;
 int bordery;

 int pitBorder = 3; // border around pit
 int littleBorder = 2; // border around tiny 'mines'

 // Number of pits, a quarter of the grids by default
 int numberOfPits = (gridsX*gridsY)/4; 
 /**
  * With 30 by 20 grids this gives 1+600/225 = 3 grids uncovered for free at the start.
  */
 int numberOfGimmies = (1+(gridsX*gridsY)/225);

 // Status of each grid: number of adjacent pits, PIT or DEATH
 int [][] gridStatus = new int[MAXGRIDS][MAXGRIDS];

 // Colors for each count of adjacent pits
 Color [] gridStatusColor = new Color[PIT];
 Color unselectedColor;

 // Initializes all grids as unselected & displayed as blank
 boolean [][] gridSelected = new boolean[MAXGRIDS][MAXGRIDS];

 // Determines that user has cleared the field or has hit a pit
 boolean done;
 int pitsFound;

 // Background picture and double buffering
 Image backgroundImage;
 Image offImage;
 Graphics offGraphics;
 int lastWidth;
 int lastHeight;

 // Optional choice of random background image
 String [] backgroundFilename = new String[0];

 public static void main(String [] args){
  Frame f = new Frame("Pitfall");
  f.addWindowListener(new WindowAdapter(){
   public void windowClosing(WindowEvent e){
    System.exit(0);
   }
  });

  Pitfall game = new Pitfall();
  f.add("Center", game);

  f.setSize(900,600);
  f.setLocationRelativeTo(null);
  f.show();

  // Optional choice of random background image
  game.backgroundFilename=args;

  // When run from main, init is never called, so the defaults stand and the game must be started
  // here, on the event thread that paints the board and handles its clicks.
  EventQueue.invokeLater(game::newGame);
 }

 // Depending on HTML or default, adds specific needs
 public void init() {

  // Overrides the x grid default if specified
  String value = getParameter("GRIDSX");
  // parseInt throws NumberFormatException on a non-numeric parameter.
  if (value!=null) gridsX = Integer.parseInt(value);

  // Ensures that parameters are is a reasonable range
  if (gridsX<1 || gridsX>MAXGRIDS) gridsX=30;

  // Overrides the y grid default if specified
  value = getParameter("GRIDSY");
  if (value!=null) gridsY = Integer.parseInt(value);

  // Ensures that parameters are is a reasonable range
  if (gridsY<1 || gridsY>MAXGRIDS) gridsY=20;

  // Overrides the number of pits, else takes a quarter of the grids set above
  value = getParameter("PITS");
  if (value!=null) numberOfPits = Integer.parseInt(value);
  else numberOfPits = (gridsX*gridsY)/4;

  // Ensures that parameters are is a reasonable range
  if (numberOfPits<1 || numberOfPits>(gridsX*gridsY)) numberOfPits = (gridsX*gridsY)/4;

  // Overrides the number of gimmies, else scales them to the grids set above
  value = getParameter("GIMMIES");

  if (value!=null) numberOfGimmies = Integer.parseInt(value);
  else numberOfGimmies = (1+(gridsX*gridsY)/225);

  // Ensures the gimmies stay in a reasonable range
  // Not too many and not too few
  if (numberOfGimmies<1 || numberOfGimmies>((gridsX+gridsY)/2)) numberOfGimmies = (1+(gridsX*gridsY)/225);

  // Adds in background photo options
  // Multiple pictures can be added by separate with spaces
  // "Photo1.gif Photo2.gif Photo3.gif"

  value = getParameter("BACKGROUND");
  if (value!=null) {
   StringTokenizer st = new StringTokenizer(value);
   backgroundFilename = new String[st.countTokens()];
   for (int i=0;i<backgroundFilename.length;i++){
    backgroundFilename[i] = st.nextToken();
   }
  }
  newGame();
 }

 // Starts a new game
 public void newGame() {

  // Resets the game state
  done = false;
  pitsFound = 0;

  // Generates board through determing status of objects in grid
  // Cleans the former board or initializes the array at the beginning
  for (int x=0; x<gridsX; x++) {
   for (int y=0; y<gridsY; y++) {
    gridStatus[x][y] = 0;
    gridSelected[x][y] = false;
   }
  }

  // Randomly sets 'mines'
  for (int i=0; i<numberOfPits; i++) {
   int x,y; 
   // Retries until it finds an empty grid. This ends only while pits do not exceed the grid count.
   do {
    x = (int) (Math.random()*gridsX);
    y = (int) (Math.random()*gridsY);
   } while (gridStatus[x][y]!=0);
   gridStatus[x][y] = PIT;
  }

  // Generates numbers to denote grids around mines
  for (int x=0; x<gridsX; x++) {
   for (int y=0; y<gridsY; y++) {
    // For all pit-free objects, this generates a number (0 to 8)
    if (gridStatus[x][y]!=PIT) {

     // Nested for loops test 9 grids (square) around each object in array
     // gridStatus[x][y] is center point
     for (int dx=-1; dx<=1; dx++) {
      for (int dy=-1; dy<=1; dy++) {

       // Loop only works for squares inside game field
       // gridStatus[x+dx][y+dy] is test point
       if (x+dx>-1 && x+dx<gridsX && y+dy>-1 && y+dy<gridsY)

        // Adds one each time test point contains mine
        if (gridStatus[x+dx][y+dy]==PIT) gridStatus[x][y]+=1;
      }
     }
    }
   }
  }

  // This adds gimmies after the board is generated, while covered grids with no adjacent pits remain
  for (int i=0; i<numberOfGimmies; i++) {
   int x,y;
   // Stops when an earlier fill has opened every blank grid or the board has none
   boolean blankLeft = false;
   for (x=0; x<gridsX; x++) {
    for (y=0; y<gridsY; y++) {
     if (gridStatus[x][y]==0 && !gridSelected[x][y]) blankLeft = true;
    }
   }
   if (!blankLeft) break;
   // Each gimmie starts on a covered grid with no adjacent pits, so its fill opens a region rather
   // than a single number.
   do {
    x = (int) (Math.random()*gridsX);
    y = (int) (Math.random()*gridsY);
   } while (gridStatus[x][y]!=0 || gridSelected[x][y]);
   // Button 3 takes the uncover path, which cannot hit a pit here.
   select(x,y,3);
  }

  // Assigns colors to each grid object
  unselectedColor = new Color(150,150,150);
  gridStatusColor[0] = new Color(225,225,225);
  gridStatusColor[1] = new Color(200,150,0);
  gridStatusColor[2] = new Color(0,200,200);
  gridStatusColor[3] = new Color(100,10,0);
  gridStatusColor[4] = new Color(0,0,255);
  gridStatusColor[5] = new Color(0,100,80);
  gridStatusColor[6] = new Color(0,0,100);
  gridStatusColor[7] = new Color(255,100,100);
  gridStatusColor[8] = new Color(255,0,100);

  // Selects a random background
  if (backgroundFilename.length>0) {
   int choice = (int) (Math.random()*backgroundFilename.length);
   try {
    backgroundImage = getImage( new URL (getDocumentBase(), backgroundFilename[choice]));
   }
   catch (Exception e) {
    // Falls back to the name as a local file path, which is the route taken for names given on the
    // command line.
    try {
     backgroundImage = Toolkit.getDefaultToolkit().getImage(backgroundFilename[choice]);
    }
    catch (Exception f) {
     System.out.println(e+"\n"+f);
     backgroundImage=null;
    }
   }
  }

  try {
   if (backgroundImage!=null) {
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(backgroundImage,0);
    // Blocks until the image has finished loading, so update can read its real width and height.
    tracker.waitForAll();
   }
  }
  catch (Exception e) {
   System.out.println(e);
  }

  // Forces update to rebuild the buffer and redraw every grid for the new board.
  lastWidth=-1;
  lastHeight=-1;

  repaint();
 }

 // Handles mouse clicks and keys
 public boolean handleEvent(Event evt) {
  if (evt.id !=evt.KEY_PRESS && evt.id != evt.KEY_ACTION) {
   if (evt.id==evt.MOUSE_DOWN) {
    // After a win or a loss, clicks are ignored until N starts a new game.
    if (done) return true;
    // In the AWT 1.0 event model a right click arrives as META_MASK and a middle click as
    // ALT_MASK; both uncover. The test is for equality, so any other modifier combination marks a
    // pit.
    if (evt.modifiers==evt.META_MASK) {
     select(Math.floorDiv(evt.x-borderx,gridWidthX),Math.floorDiv(evt.y-bordery,gridWidthY),3);
    }
    else if (evt.modifiers==evt.ALT_MASK) {
     select(Math.floorDiv(evt.x-borderx,gridWidthX),Math.floorDiv(evt.y-bordery,gridWidthY),3);
    }
    else {
     select(Math.floorDiv(evt.x-borderx,gridWidthX),Math.floorDiv(evt.y-bordery,gridWidthY),1);
    }
   }
  }
  else if (evt.key=='n' || evt.key=='N') {
   newGame();
  }
  else if (evt.key==evt.ESCAPE) {
   System.exit(0);
  }
  return true;
 }

 // Selects a grid: button 1 marks a pit, button 3 uncovers a pit-free grid
 public void select(int x, int y, int button){
  // Prevents out of array viewing
  if (x<0 || x>=gridsX || y<0 || y>=gridsY) return;
  // ignores previously selected grids
  if (gridSelected[x][y]) return;
  // Set before branching, so a second click on the same grid returns early above.
  gridSelected[x][y]=true;
  updateGrid(x,y,offGraphics);

  // Left clicks go here
  if (button==1) {
   // Marking a grid without a pit ends the game
   if (gridStatus[x][y]!=PIT) {
    error();
    return;
   }
   else {
    // reduces counts for surrounding grids with adjacent pits
    for (int i=-1; i<=1; i++) {
     for (int j=-1; j<=1; j++) {
      // Skips pits
      if (x+i>-1 && x+i<gridsX && y+j>-1 && y+j<gridsY &&
       gridStatus[x+i][y+j]!=PIT) {
       gridStatus[x+i][y+j]--;
       updateGrid(x+i,y+j,offGraphics);
      }
     }
    }

    // A neighbour whose count just reached zero is opened and flooded like a blank grid.
    for (int i=-1; i<=1; i++) {
     for (int j=-1; j<=1; j++) {
      // Uncovers neighbours that became blank space
      if (x+i>-1 && x+i<gridsX && y+j>-1 && y+j<gridsY &&
       gridStatus[x+i][y+j]==0) {
       gridSelected[x+i][y+j]=true;
       updateGrid(x+i,y+j,offGraphics);
       fill(x+i,y+j);
      }
     }
    }

    // Tracks the number of mines discovered and allows end of game
    pitsFound++;
    // Only correct marks reach here, since a wrong mark ends the game first.
    if (pitsFound==numberOfPits) done=true;
   }
  }

  // Right clicks go here
  if (button==3) {
   // If selected grid has pit, ends the game
   if (gridStatus[x][y]==PIT) {
    error();
    return;
   }
   else {
    // Marks grid as 'gimmied' 
    gridSelected[x][y]=true;
    updateGrid(x,y,offGraphics);
    if (gridStatus[x][y]==0) fill(x,y);
   } 
  }

  // Updates all grids
  for (int i=0; i<gridsX; i++) {
   for (int j=0; j<gridsY; j++) {
    updateGrid(i,j,offGraphics);
   }
  }
  repaint();
 }

 // Uncovers the pit-free area connected to a blank grid
 public void fill(int x, int y) {
  for (int i=-1; i<=1; i++) {
   for (int j=-1; j<=1; j++) {

    // Each grid is selected before recursing and selected grids are skipped, so no grid is entered
    // twice and the recursion ends.
    if (x+i>-1 && x+i<gridsX && y+j>-1 && y+j<gridsY &&
     gridStatus[x+i][y+j]!=PIT && !gridSelected[x+i][y+j]) {

     gridSelected[x+i][y+j]=true;
     updateGrid(x+i,y+j,offGraphics);

     // Only blank space spreads further
     if (gridStatus[x+i][y+j]==0) fill(x+i,y+j);
    }
   }
  }
 }

 // Ends the game and reveals the pits not yet found
 public void error() {
  done=true;
  for (int i=0; i<gridsX; i++) {
   for (int j=0; j<gridsY; j++) {
    if (gridStatus[i][j]==PIT && !gridSelected[i][j]) {
     // DEATH keeps unfound pits distinct from marked ones, which stay PIT and show the photo.
     gridStatus[i][j] = DEATH;
     gridSelected[i][j]=true;
     updateGrid(i,j,offGraphics);
    }
   }
  }
  repaint();
 }

 // Depending on object status, draws visual grid elements
 private void updateGrid(int x, int y, Graphics g) {

  // Nothing to draw before the off-screen buffer exists
  if (g==null) return;

  // Blank field
  if (!gridSelected[x][y]) {
   g.setColor(unselectedColor);
   g.fillRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
   g.setColor(Color.black);
   g.drawRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
  }

  // Open space - draws photo if included
  else if (gridStatus[x][y]==0) {
   if (backgroundImage==null) {
    g.setColor(Color.blue);
    g.fillRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
    g.setColor(Color.black);
    g.drawRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
   }
   else {
    // The picture is cut into gridsX by gridsY slices, and each grid shows its matching slice
    // stretched to the grid size. A 900-pixel-wide image over 30 grids gives 30-pixel slices.
    g.drawImage(backgroundImage,x*gridWidthX+borderx,y*gridWidthY+bordery,(x+1)*gridWidthX+borderx,(y+1)*gridWidthY+bordery,x*igridWidthX,y*igridWidthY,(x+1)*igridWidthX,(y+1)*igridWidthY,this);
   }
  }

  // Marked pit - draws photo if included
  else if (gridStatus[x][y]==PIT) {
   if (backgroundImage==null) {
    g.setColor(Color.blue);
    g.fillRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
    g.setColor(Color.black);
    g.drawRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
    g.fillOval(x*gridWidthX+borderx+pitBorder,y*gridWidthY+bordery+pitBorder,gridWidthX-2*pitBorder,gridWidthY-2*pitBorder);
   }
   else {
    g.drawImage(backgroundImage,x*gridWidthX+borderx,y*gridWidthY+bordery,(x+1)*gridWidthX+borderx,(y+1)*gridWidthY+bordery,x*igridWidthX,y*igridWidthY,(x+1)*igridWidthX,(y+1)*igridWidthY,this);
   }
  }

  // Pit revealed after the game ended
  else if (gridStatus[x][y]==DEATH) {
   g.setColor(unselectedColor);
   g.fillRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
   g.setColor(Color.black);
   g.drawRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
   g.fillOval(x*gridWidthX+borderx+pitBorder,y*gridWidthY+bordery+pitBorder,gridWidthX-2*pitBorder,gridWidthY-2*pitBorder);
  }

  // Number of adjacent pits drawn as small squares
  else {
   g.setColor(gridStatusColor[0]);
   g.fillRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);

   // Squares fill three per row from the bottom up. A count of 5 draws three on the bottom row and
   // two on the middle row.
   int px = x*gridWidthX;
   int py = (y+1)*gridWidthY;
   // Counts here run from 1 to 8, within the nine colors.
   g.setColor(gridStatusColor[gridStatus[x][y]]);
   for (int k=0; k<gridStatus[x][y]; k++) {
    if (k%3==0) {
     py-=gridWidthY/3;
     px = x*gridWidthX;
    }
    g.fillRect (px+borderx+littleBorder,py+bordery+littleBorder,gridWidthX/3-littleBorder,gridWidthY/3-littleBorder);
    px+=gridWidthX/3;
   }
   g.setColor(Color.black);
   g.drawRect(x*gridWidthX+borderx,y*gridWidthY+bordery,gridWidthX,gridWidthY);
  }
 }


 // Paints through the off-screen buffer
 public void paint(Graphics g) {
  update(g);
 }

 public void update(Graphics g) {

  if (backgroundImage!=null) {
   // Recomputed on every paint because the image size may not be known when the buffer is built.
   igridWidthX = backgroundImage.getWidth(this)/gridsX;
   igridWidthY = backgroundImage.getHeight(this)/gridsY;
  }

  // Detects any changes in the size of the window
  // Generates new field and background if changed
  int size_x = getSize().width;
  int size_y = getSize().height;

  if (size_x != lastWidth || size_y != lastHeight) {

   lastWidth = size_x;
   lastHeight = size_y;

   // Releases the old buffer's graphics before replacing it.
   if (offGraphics != null) offGraphics.dispose();
   offImage = createImage(size_x, size_y);
   offGraphics = offImage.getGraphics();

   // Scales size of each grid equally
   gridWidthX = (size_x-1)/gridsX;
   gridWidthY = (size_y-1)/gridsY;

   // Centers field within window
   borderx = (size_x-gridWidthX*gridsX)/2;
   bordery = (size_y-gridWidthY*gridsY)/2;

   if (backgroundImage!=null) {
    igridWidthX = backgroundImage.getWidth(this)/gridsX;
    igridWidthY = backgroundImage.getHeight(this)/gridsY;
   }

   // Redraws all grids
   for (int x=0; x<gridsX; x++) {
    for (int y=0; y<gridsY; y++) {
     updateGrid(x,y,offGraphics);
    }
   }
  }

  // Shows the end of game options
  if (done) {

   // Black text two pixels below and right of the white gives a drop shadow. It stays in the
   // buffer until the next full redraw.
   offGraphics.setColor(Color.BLACK);
   offGraphics.drawString("Press [N] for New Game", 22, 22);

   offGraphics.setColor(Color.WHITE);
   offGraphics.drawString("Press [N] for New Game", 20, 20);

   offGraphics.setColor(Color.BLACK);
   offGraphics.drawString("Press [ESC] to Exit Game", 22, 52);

   offGraphics.setColor(Color.WHITE);
   offGraphics.drawString("Press [ESC] to Exit Game", 20, 50);
  }
  g.drawImage(offImage, 0, 0, this);
 }
}
