/*
 * Runs a timed word game on a 4x4 board of letter dice. startGame deals the board and starts a
 * one-second timer thread, and key and pointer input move the current die and grow a chain of
 * adjacent dice. Submitted chains are kept as distinct words. When timeLeft reaches zero, endGame
 * looks the words up in the sorted "/words.txt" dictionary on a separate thread, scores them and
 * shows an Alert, while the timer thread animates the "computing score" dots. Painting goes
 * through an off-screen image, with the layout computed on the first paint from the small font,
 * and readLine is also used by LocalizedStrings.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.kvm.MathFP;

/**
 * Canvas showing the letter grid, the countdown timer and the
 * game over screen.
 */
public final class BoggleCanvas extends Canvas implements Runnable {


	/**
	 * Whether the game is over => show game over screen.
	 */
	boolean gameOver = true;
	
	/**
	 * Checked before every feedback sound played through AlertType.
	 */
	private boolean soundEnabled = true;
	
	/**
	 * Needed by AlertType.playSound and to show the results Alert.
	 */
	private Display display;
	/**
	 * Created lazily in paint as the small size of the default face and style, then reused for
	 * every frame.
	 */
	private Font font;
	
	/**
	 * Whether the clock is suspended without ending the current game.
	 */
	private boolean paused = false;
	
	/**
	 * Width and height of a cell on the board.
	 */
	private int cellSize = -1;
	
	/**
	 * Height of a cell; set to the cell width so that cells are square.
	 */
	private int cellHeight;
	
	/**
	 * The x and y of the board's top-left cell.
	 */
	private int boardX, boardY;
	
	/**
	 * The game board.
	 */
	private Die[][] dice;
	
	/**
	 * The currently selected die.
	 */
	private Die selectedDie;
	
	/**
	 * Last die added to the current chain.
	 */
	private Die lastSelected;
	
	/**
	 * Copied from the dice array in startGame; the input, adjacency and drawing loops run over
	 * these bounds.
	 */
	private int rows, cols;
	
	/**
	 * Current chain of dice for the word being formed.
	 */
	private Vector chain = new Vector(4);
	
	/** 
	 * Words entered, without duplicates. When the game ends
	 *  we score these. 
	 */
	private Vector foundWords = new Vector(10);
	
	/** 
	 * Thread to control the Timer. 
	 */
	private Thread timerThread;
	
	/**
	 * Both in seconds; the timer thread decrements timeLeft once per unpaused second, and their
	 * integer ratio picks the bar colour.
	 */
	private int initialTime, timeLeft;
	
	/** 
	 * Is the score currently being displayed... 
	 */
	private boolean resultsShown = false;
	
	/** 
	 * Number of points scored this round 
	 */
	private int score;
	
	/**
	 * Frame of progressive dots animation that 
	 * appears when scoring.
	 */
	private int animFrame = -1;
	
	/**
	 * Lower-most portion of the screen to leave unpainted, 
	 * to accommodate the PTT soft key, if available.
	 */
	private int bottomBarHeight = 0;


	/** Whether the display supports color. */
	private boolean colorDisplay;

	/**
	 * The grid width and height including the white space
	 * around the dice. The left and top borders are included, 
	 * but the right edge and bottom edges begin where the last
	 * cell ends (they include any PTT padding wanted).
	 */
	private int gridWidth, gridHeight;
	
	/**
	 * Width of a char in the font.
	 */
	private int charWidth;

	/**
	 * Height of a char in the font.
	 */
	private int charHeight;

	/**
	 * The off-screen buffer everything is drawn to, and the
	 * tiled background image.
	 */
	private Image offscreen, background;

	/**
	 * Set in the constructor; it widens the padding, the gaps between dice and bottomBarHeight.
	 */
	private boolean hasPttKey = false;
	
	/**
	 * Whether the user has hidden the game.
	 */	
	protected boolean hidden = false;

	
	/**
	 * Owner told through showContinueMenu when a running game comes back into view.
	 */
	private WordWizard wizard;
	
	/**
	 * Shared by createBoard and pickUnusedDie for the choice of dice and faces.
	 */
	private static final Random random = new Random();
	
	/**
	 * The 16 letter dice, each with 6 faces.
	 */
	private static final String[][] letterDice = {
		{ "A", "A", "E", "E", "N", "G" },
		{ "E", "L", "D", "R", "X", "I" },
		{ "E", "E", "U", "S", "I", "N" },
		{ "S", "E", "I", "T", "S", "O" },
		{ "A", "C", "S", "O", "P", "H" },
		{ "H", "T", "U", "R", "W", "E" },
		{ "W", "O", "O", "T", "A", "T" },
		{ "N", "E", "E", "H", "W", "G" },
		{ "N", "H", "N", "L", "R", "Z" },
		{ "C", "O", "U", "M", "T", "I" },
		{ "T", "R", "E", "T", "Y", "L" },
		{ "Y", "E", "D", "L", "R", "V" },
		{ "B", "B", "A", "O", "J", "O" },
		{ "S", "Y", "I", "D", "T", "T" },
		{ "F", "A", "K", "P", "F", "S" },
		{ "QU", "U", "M", "H", "N", "I" }
	};	
	
	/*
	 * Buffer of dictionary words being checked.
	 */
	private String[] candidates;
	

	public BoggleCanvas(Display display, WordWizard wizard) {
		this.display = display;
		this.wizard = wizard;
		colorDisplay = display.isColor();
		
		try {
			// hasPttKey is true only when the device names key code -50 "PTT"; getKeyName may
			// throw for a code the device does not map, and any Throwable leaves the flag false.
			hasPttKey = "PTT".equals(getKeyName(-50)); 
		} catch ( Throwable t ) { }
		// The bottom strip left unpainted is 11 pixels with that key and 1 without; the layout,
		// the frame border and the vertical centring all subtract it.
		bottomBarHeight = hasPttKey? 11: 1;
		
		// The buffer matches the canvas size at construction; paint draws into it and copies it to
		// the screen in one step.
		offscreen = Image.createImage(getWidth(), getHeight());
		try {
			// A missing or unreadable "/bg.png" leaves background null, and drawBackground then
			// only fills a plain colour.
			background = Image.createImage("/bg.png");
		} catch ( Exception ex ) { }
	}
	
	public boolean getSoundEnabled() { return soundEnabled; }
	public void setSoundEnabled(boolean b) { soundEnabled = b; }
	
	public void setPaused( boolean b ) {
		// Only flags the timer thread, which skips its countdown and repaint while set; the board
		// and words are kept.
		this.paused = b;
	}
	
	
	/**
	 * Starts the game (display the board, begin the timer).
	 * @param initialTime In seconds.
	 */
	public void startGame( int initialTime ) {
		// Board
		this.initialTime = initialTime;
		// Each startGame deals a fresh board, so the previous dice and their flags are dropped.
		dice = createBoard( 4, 4, colorDisplay );
		rows = dice.length;
		cols = dice[0].length;
		// Current cell
		selectedDie = dice[0][0];
		// The top-left die starts as the cursor; the input handlers dereference selectedDie
		// without checks, so it must be set before any input arrives.
		selectedDie.current = true;
		// Word chain and used words
		chain.removeAllElements();
		// Clearing foundWords here matters because endGame scores every word in it.
		foundWords.removeAllElements();
		lastSelected = null;
		// Other
		timeLeft = initialTime;
		score = 0;
		resultsShown = false;
		animFrame = -1;
		// With gameOver false the timer thread counts down again and the input handlers stop
		// ignoring events.
		gameOver = false;
		paused = false;
		hidden = false;
		
		// The timer thread loops forever, so it is created once and reused by later games; the
		// fields reset above are what restart the countdown.
		if ( timerThread == null ) {
			timerThread = new Thread(this);
			timerThread.start();
		}

		repaint();
	}
	
	/**
	 * Computes the cell height, width, charWidth, charHeight, and overall
	 * board size and x and y in preparation to paint on the graphics.
	 * @param g Used to get the font and charWidth. 
	 */
	private void computeLayout( Graphics g ) {
		// Measured on the small font paint has just set; the width of 'M' serves as the character
		// width for the timer column.
		charWidth = g.getFont().charWidth('M');
		charHeight = g.getFont().getHeight();
		
		int padding = hasPttKey? 6: 3;
		int sidePadding = charWidth + charWidth/2 + 4; // Left bar width + padding
		
		// Example with a 176x208 canvas, charWidth 8 and no PTT key: padding 3, sidePadding
		// 8+4+4=16, so cellSize is (176-32-3)/4=35.
		cellSize = (getWidth() - sidePadding*2 - padding) / 4;
		
		// Same example: bottomBarHeight 1 gives cellHeight (208-1-3-1)/4=50, and both then become
		// min(35,50)=35.
		cellHeight = (getHeight() - bottomBarHeight - padding - 1) / 4;
		
		// Override to a square
		cellSize = Math.min( cellSize, cellHeight );
		cellHeight = cellSize;
		
		// The left and top-most borders begin on the x and y, but
		// the bottom and right-most border are at the cell width
		// and height.
		gridWidth = cellSize * 4 + padding;
		// Continuing: the grid is 35*4+3=143 square; the padding equals the extra offsets drawGame
		// adds across the three gaps, 1 or 2 pixels each.
		gridHeight = cellHeight * 4 + padding;
		
		// Final grid top-left spot.
		boardX = getWidth()/2 - gridWidth/2;
		// Continuing: boardX is 88-71=17 and boardY is 207/2-71=32, centring the grid in the area
		// above the bottom strip.
		boardY = (getHeight() - bottomBarHeight)/2 - gridHeight/2;

	}

	public void paint( Graphics g ) {
		Graphics g2 = g;
		// If offscreen is null, drawing goes straight to the screen Graphics; g2 keeps the screen
		// one for the final copy.
		if ( offscreen != null ) {
			g = offscreen.getGraphics();
		}

		if ( font == null ) {
			font = g.getFont();
			font = Font.getFont( font.getFace(), font.getStyle(), Font.SIZE_SMALL );
		}
		g.setFont( font );
		
		// cellSize stays -1 until the first paint, so the layout is computed then, after the small
		// font is set, and not on later paints.
		if ( cellSize == -1 ) {
			computeLayout( g );
		}

		// Background
		drawBackground(g);

		// Foreground (game, game over)
		drawGame( g );
		
        if ( offscreen != null ) {
        	g2.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }	
	}

	/**
	 * Fills the whole canvas, then on colour displays tiles bg.png from the top-left in
	 * image-sized steps and draws a black frame whose bottom edge is at getHeight() -
	 * bottomBarHeight.
	 */
	private void drawBackground(Graphics g) {
		// Light yellow if color, white if b/w.
		if ( colorDisplay ) {
			g.setColor( 254, 242, 175 );
		} else {
			g.setColor( 255, 255, 255 );
		}
		g.fillRect( 0, 0, getWidth(), getHeight() );
		if ( colorDisplay ) {
			if ( background != null ) {
				for ( int x = 0; x < getWidth(); x += background.getWidth() ) {
					for ( int y = 0; y < getHeight(); y += background.getHeight() ) {
						g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			g.setColor(0, 0, 0);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - bottomBarHeight);
		}		
	}
	
	private void drawGame( Graphics g ) {
		g.setColor(0);
		// Before the first startGame, gameOver is true and resultsShown false, so this branch
		// draws the end screen and the unset dice array is not read; once scoring finishes,
		// resultsShown switches the canvas back to the last board.
		if ( gameOver && !resultsShown ) {
			g.drawString( WordWizard.strings.getString( "gameover.title" ),
					getWidth()/2, 
					(getHeight() - bottomBarHeight)/2 -
						(g.getFont().getHeight()/2),
					Graphics.HCENTER | Graphics.TOP );
			
			// animFrame 0 to 4 from the timer thread picks that many dots, always four characters
			// long; -1, set by startGame, shows none.
			String dots = "    ";
			if ( animFrame == 1 ) dots = ".   ";
			else if ( animFrame == 2 ) dots = "..  ";
			else if ( animFrame == 3 ) dots = "... ";
			else if ( animFrame == 4 ) dots = "....";
			g.drawString( 
					WordWizard.strings.getString( "gameover.computingScore" ) + 
					" " + dots, 
					getWidth()/2, 
					(getHeight() - bottomBarHeight)/2 +
						(g.getFont().getHeight()/2),
					Graphics.HCENTER | Graphics.TOP );
			
		} else {
			// Timer
			int x = boardX - charWidth/2  - 4;
		
			String str = Integer.toString(this.timeLeft);
			int w = charWidth;
			// The seconds are drawn one digit per line in a column left of the board, centred
			// vertically: "120" with charHeight 12 starts 18 pixels above the centre.
			int y = (getHeight() - bottomBarHeight)/2 - (charHeight * str.length())/2;
			// Draw each char
			for ( int i = 0; i < str.length(); i++ ) {
				// +1 because a bit off
				g.drawChar(str.charAt(i), x - w + 1, y + (i * charHeight), Graphics.TOP | Graphics.LEFT);
			}
			
			// Draw bar						
			if ( colorDisplay ) {
				// Integer ratio of initial to remaining time picks the colour: with initialTime
				// 180, timeLeft 30 gives 6 (red), 60 gives 3 (orange), 100 gives 1 (green); the
				// timeLeft > 0 tests keep the division off zero.
				if ( timeLeft > 0 && initialTime / timeLeft >= 5 ) {
					g.setColor(255, 0, 0);
				} else if ( timeLeft > 0 && initialTime / timeLeft >= 3 ) {
					g.setColor(255, 128, 0);					
				} else {
					g.setColor(0, 255, 50);
				}
			}
			int h = MathFP.toInt(MathFP.mul(MathFP.toFP(gridHeight), MathFP.div(MathFP.toFP(timeLeft), MathFP.toFP(initialTime))));
			// The bar fills upward from the bottom of the grid: its top is boardY + gridHeight -
			// h, so a larger h shows a taller bar inside the border drawn next.
			g.fillRect(x, boardY + (gridHeight - h), w/2, h);
			// Border
			g.setColor(0);
			g.drawRect(x, boardY, w/2, gridHeight);
	
			// Dice
			for ( int row = 0; row < rows; row++ ) {
				for ( int col = 0; col < cols; col++ ) {
					Die die = dice[row][col];
					// Extra spacing between dice when there is a PTT key
					int xOffset = hasPttKey? col*2: col;
					int yOffset = hasPttKey? row*2: row;
					// draw also records each die's bounds, which pointerPressed later hit-tests.
					die.draw(g,col*cellSize + boardX + xOffset,
							row*cellHeight + boardY + yOffset, 
							cellSize, cellHeight);
				}
			}
		}
	}
	
	protected void pointerPressed( int x, int y ) {
		// Hit-tests the bounds recorded by the last draw; a tapped die becomes the cursor and goes
		// to submitChain, so a tap acts like moving there and pressing fire, while taps outside
		// any die only repaint.
		if ( gameOver ) {
			return;
		}

		Die found = null;
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				Die die = dice[row][col];
				if ( die.containsPoint(x,y) ) {
					found = die;
					break;
				}
			}
		}
		
		if ( found != null ) {
			// Switch die
			selectedDie.current = false;
			selectedDie = found;
			selectedDie.current = true;
			submitChain();
		} 
		
		repaint();
	}
	
	protected void keyPressed( int key ) {
		if ( gameOver ) {
			return;
		}

		// The raw key is passed along with its game action so number keys can move, including
		// diagonally.
		int action = getGameAction( key );

		// Fire adds the selected die to the chain; other keys move
		// the selection.
		if ( action == Canvas.FIRE ) {
			submitChain();
		} else {
			handleKey( key, action );
		}
		
		repaint();
	}
	
	private void submitChain() {
		// A die not yet in the chain is appended if it touches the last one; firing on a die
		// already in the chain submits it. Appending also submits once the letter total reaches
		// or passes WordWizard.maxLetters, since a "QU" die counts two letters.
		if ( !selectedDie.selected ) {
			// A non-adjacent die ends the current attempt: every chained die is unselected and the
			// new die is not added, so the player must fire again to start a fresh chain.
			if ( chain.size() > 0 && 
				 !isAdjacent( selectedDie, lastSelected ) ) {
				// Unselect failed word
				for ( int i = 0; i < chain.size(); i++ ) {
					Die die = (Die)chain.elementAt(i);
					die.selected = false;
				}
				chain.removeAllElements();
				lastSelected = null;
				// Sound
				if ( soundEnabled ) {
					AlertType.WARNING.playSound(display);		
				}
				return;
			}
			
			// Submit once the chain reaches the max num letters
			selectedDie.selected = true;
			lastSelected = selectedDie;
			chain.addElement( selectedDie );
			// Letters, not dice, are counted: a chain T, E, QU holds 4 letters.
			int numLetters = 0;
			for ( int i = 0; i < chain.size(); i++ ) {
				numLetters += ((Die)chain.elementAt(i)).letters.length();
			}
			// Below the limit the chain stays open and waits for more dice.
			if ( numLetters < WordWizard.maxLetters ) {
				return;
			}
		}

		// Chain submission: a word needs at least 3 dice
		if ( chain.size() >= 3 ) {
		
			// Submit our path and remove it. Scoring happens when the
			// game ends.
			StringBuffer s = new StringBuffer(6);
			// Letters are concatenated in chain order and each die unselected, so T, E, A gives
			// "TEA"; the chain and lastSelected are then reset for the next word.
			for ( int i = 0; i < chain.size(); i++ ) {
				Die die = (Die)chain.elementAt(i);
				s.append(die.letters);
				die.selected = false;
			}
			chain.removeAllElements();
			lastSelected = null;
			String word = s.toString();
			// A repeated word is kept once, so it scores once in endGame.
			if ( !foundWords.contains(word) ) {
				foundWords.addElement( word );
			}				
			// Sound
			if ( soundEnabled ) {
				AlertType.CONFIRMATION.playSound(display);			
			}
			
		} else {
			
			// Sound
			if ( soundEnabled ) {
				// Reached with fewer than three dice; the chain and its selections are left
				// unchanged.
				AlertType.WARNING.playSound(display);		
			}
		}
	}
	
	private boolean handleKey( int key, int action) {
		// Moves the cursor one cell in the key's direction, or diagonally for 1, 3, 7 and 9
		// through two recursive orthogonal moves with key -1, so that only the action drives them.
		// A number key with no game action is checked against the edge in its own direction, and
		// keys matching no branch leave the cursor where it is.
		boolean moved = false; 
		int direction = action != 0? action: key == '2'? Canvas.UP: key == '8'? Canvas.DOWN:
				key == '6'? Canvas.RIGHT: key == '4'? Canvas.LEFT: action;
		// Restricted by the edge of the board?
		if ( !selectedDie.canMove(direction, rows, cols) ) {
			if ( soundEnabled ) {
				AlertType.WARNING.playSound(display);			
			}
			return moved;
		}
		
		// Move and select
		Die prev = selectedDie;
		if ( action == Canvas.UP || key == '2' ) {
			moved = true;
			selectedDie = dice[prev.row - 1][prev.col];
		} else if ( action == Canvas.DOWN || key == '8' ) {
			moved = true;
			selectedDie = dice[prev.row + 1][prev.col];
		} else if ( action == Canvas.RIGHT || key == '6' ) {
			moved = true;
			selectedDie = dice[prev.row][prev.col + 1];
		} else if ( action == Canvas.LEFT || key == '4' ) {
			moved = true;
			selectedDie = dice[prev.row][prev.col - 1];			
		} else if ( key == '1' ) { // Top-left
			// Both edges are checked before the first step so a diagonal never stops halfway; each
			// recursive call updates the current flags itself.
			if ( selectedDie.canMove( Canvas.UP, rows, cols ) && 
				 selectedDie.canMove( Canvas.LEFT, rows, cols ) ) {
				
				// Move diagonally in two steps
				handleKey( -1, Canvas.UP );
				handleKey( -1, Canvas.LEFT );
				moved = true;
			}
			
		} else if ( key == '3' ) { // Top-right
			if ( selectedDie.canMove( Canvas.UP, rows, cols ) && 
				 selectedDie.canMove( Canvas.RIGHT, rows, cols ) ) {
				
				handleKey( -1, Canvas.UP );
				handleKey( -1, Canvas.RIGHT );
				moved = true;
			}

		} else if ( key == '7' ) {	// Bottom-left
			if ( selectedDie.canMove( Canvas.DOWN, rows, cols ) && 
				 selectedDie.canMove( Canvas.LEFT, rows, cols ) ) {
				
				handleKey( -1, Canvas.DOWN );
				handleKey( -1, Canvas.LEFT );
				moved = true;
			}

		} else if ( key == '9' ) { // Bottom-right
			if ( selectedDie.canMove( Canvas.DOWN, rows, cols ) && 
				 selectedDie.canMove( Canvas.RIGHT, rows, cols ) ) {
				
				handleKey( -1, Canvas.DOWN );
				handleKey( -1, Canvas.RIGHT );
				moved = true;
			}

		}
		
		// Select
		prev.current = false;
		selectedDie.current = true;
		
		return moved;
	}

	/**
	 * Returns true if the two dice are adjacent vertically,
	 * horizontally or diagonally.
	 */
	private boolean isAdjacent( Die die, Die die2 ) {
		// Tests the eight neighbours of die one by one, with bounds fixed at 0 to 3 for the 4x4
		// board startGame builds; a die is not its own neighbour. A die at row 0, col 3 checks
		// only left, lower-left and below.
		Die other = die.col > 0? dice[die.row][die.col - 1]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.col > 0 && die.row > 0? dice[die.row-1][die.col - 1]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.col > 0 && die.row < 3? dice[die.row+1][die.col - 1]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.col < 3? dice[die.row][die.col + 1]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.col < 3 && die.row > 0? dice[die.row-1][die.col + 1]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.col < 3 && die.row < 3? dice[die.row+1][die.col + 1]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.row > 0? dice[die.row-1][die.col]: null;
		if ( other == die2 ) {
			return true;
		}
		other = die.row < 3? dice[die.row+1][die.col]: null;
		if ( other == die2 ) {
			return true;
		}
		return false;
	}	
	
	private void endGame() {
		// Scoring runs on a new thread so the timer thread keeps animating the dots. Each found
		// word in the dictionary earns its length minus two ("TEA" 1, "QUEST" 3), and unknown
		// words are listed with an X. The score line is put first, then resultsShown switches the
		// canvas back to the board behind the Alert.
		gameOver = true;
		repaint();
		new Thread( new Runnable() {
			public void run()
			{
				Alert result = new Alert(WordWizard.strings.getString("gameover.title"));
				result.setTimeout(Alert.FOREVER);

				StringBuffer resultDetails = new StringBuffer(100);
				// words keeps foundWords' entry order, which sets the numbering in the result
				// list.
				String[] words = new String[foundWords.size()];
				foundWords.copyInto(words);
				// A valid word scores its length minus two
				Vector valid = findWords(words, WordWizard.maxLetters);
				int points = 0;
				for ( int i = 0; i < words.length; i++ ) {
					String word = words[i];
					// Entries read like "1) TEA (1)" for a valid word and "2)X ZZZ" for an invalid
					// one.
					resultDetails.append(i+1).append(')');
					if ( valid.contains( word ) ) {
						points = word.length() - 2;
						score += points;
						resultDetails
							.append(" ")
							.append(word)
							.append(" (")
							.append(points)
							.append(')')
							.append('\n');
					} else {
						resultDetails
							.append("X ")
							.append(word)
							.append('\n');
					}
				}
				
				// The localized template may hold "{0}" for the total and a literal backslash-n,
				// which the property loader keeps as two characters; both are replaced before the
				// line is inserted above the list.
				resultDetails.insert( 0, replaceAll( replaceAll( WordWizard.strings.getString("gameover.youScored") + "\n",
						"{0}", Integer.toString(score)),
						"\\n", "\n" ));

				result.setString( 
						resultDetails.toString() );
				
				// A FOREVER timeout keeps the Alert up until the user dismisses it.
				display.setCurrent(result); 
				resultsShown = true;				
			}
		} ).start();
	}
	
	protected void hideNotify() {
		setPaused( true );
		hidden = true;
	}
	
	protected void showNotify() {
		// The clock resumes first, then a game still running shows the wizard's continue menu;
		// hidden is cleared in either case.
		setPaused( false );
		if ( hidden && !gameOver ) {
			wizard.showContinueMenu();
		}
		hidden = false;
	}
	
	
	////
	// Timer thread
	////
	
	public void run() {
		// Never exits once started; each tick sleeps about a second. While paused nothing changes
		// and no repaint is requested.
		while ( true ) {
			try {
				Thread.currentThread().sleep(1000);
			} catch ( Exception ex ) {}
			
			if ( paused ) {
				continue;
			}
			
			if ( !gameOver ) {
				timeLeft--;
				// endGame runs on this thread only at the tick that reaches exactly zero; later
				// ticks cycle animFrame through 0 to 4.
				if ( timeLeft == 0 ) {
					endGame();
				}
			} else {
				animFrame++;
				if ( animFrame > 4 ) {
					animFrame = 0;
				}
			}
				
			
			repaint();
		}
	}	
	
	
	////
	// Board creation
	////
	
	public static Die[][] createBoard(int rows, int cols, boolean color) {
		// Deals a distinct die from letterDice to each cell and rolls one of its six faces;
		// rows*cols must not exceed the 16 dice, or pickUnusedDie has no unused index left to
		// find. The color flag becomes each die's shaded flag.
		Die[][] dice = new Die[rows][cols];
		Vector used = new Vector(16);
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				// Pick an unused one
				int index = pickUnusedDie(used);
				String[] faces = letterDice[index];
				// Select a random face of the available 6
				String letter = faces[ Math.abs(random.nextInt()) % faces.length ];
				Die die = new Die(row, col, letter, color);
				dice[row][col] = die;
			}
		}
		return dice;
	}
	
	private static int pickUnusedDie( Vector used ) {
		// Draws random indexes until one is not in used, then records it; the Integer wrapper is
		// needed because Vector holds objects and contains compares with equals. For the sixteenth
		// die about 16 draws are expected.
		Integer index = new Integer(Math.abs(random.nextInt()) % letterDice.length);                    
		while ( used.contains(index) ) {
			// Pick a different one
			index = new Integer(Math.abs(random.nextInt()) % letterDice.length);                    
		}
		used.addElement(index);
		return index.intValue();
	}

	
	////
	// Word lookup
	////
	
	/**
	 * Returns those of the given words that appear in the dictionary 
	 * resource "/words.txt". The dictionary is read in batches of 250 
	 * words, each batch being binary searched, so it must be sorted.
	 * @param words The words we have found.
	 * @param max The max length of dictionary words to consider.
	 */
	public synchronized Vector findWords( String[] words, int max ) {
		// Buffers up to 250 dictionary entries no longer than max, then binary-searches each full
		// batch for every given word; with 600 short entries, batches of 250, 250 and 100 are
		// searched. A missing resource makes readLine return an empty line at once, so an empty
		// Vector comes back.
		candidates = new String[250];
		Vector valid = new Vector();
		
		// Null or empty input returns before the resource is opened.
		if ( words == null || words.length == 0 ) {
			return valid;
		}

		InputStream is = getClass().getResourceAsStream("/words.txt");

		// Load a buffer of strings, then search the given word list in each
		// batch, listing matches.
		try {
			StringBuffer line = new StringBuffer(WordWizard.maxLetters);

			int index = 0;
			// Stop when we reach EOF or read a blank line.
			while ( true ) {
				line.setLength(0);
				BoggleCanvas.readLine(is, line);
				int length = line.length();
				// Check buffer and add (if not too long)
				if ( length <= max) {
					if ( length > 0 ) {
						candidates[index] = line.toString();
						index++;
					}
				} else {
					continue;
				}
				
				// Buffered as many as we can or reached the end of the file?
				if ( index == candidates.length || length == 0 ) {
					// Check this buffered batch of words against the given list
					matchWords( index, words, valid );
					index = 0;
				}
				
				// EOF?
				if ( length == 0 ) {
					break;
				}
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		} finally {
			try { is.close(); } catch ( Exception e ) {}
			is = null;
		}

		// Trash
		System.gc();
		
		return valid;
	}

	
	/**
	 * Checks the <code>numWords</code> in the cached candidates array 
	 * against the given word list and adds matches to the given valid 
	 * words vector.
	 * @param numWords The number of entries at the start of the cached 
	 * candidates array that hold a word.
	 * @param words The user words we need to check. 
	 * @param valid The vector of valid words we have so far.
	 */
	private synchronized void matchWords( int numWords, String[] words, Vector valid ) {
		// Iterate through the group of words we need to match at the same time
		for ( String selectedWord : words ) {
			// Start searching the cached candidates at beginToCompare
			int beginToCompare = 0;
			// Stop further comparisons at this ceiling index
			int endToCompare = numWords - 1;
			// Binary search of this portion of the word list, narrowing
			// our focus with each comparison.
			while ( beginToCompare <= endToCompare ) {
				// roughly split the interval
				int middleWordIndex = (beginToCompare + endToCompare)/2;
				// The search needs candidates 0 to numWords-1 ascending under String.compareTo, by
				// char code, and matches exactly, so case must agree with the dice letters.
				// Searching "TEA" in ANT, CAT, TEA: middle 1 is CAT, below TEA, so begin becomes
				// 2, and middle 2 matches.
				String middleWord = candidates[middleWordIndex];
				int comparison = middleWord.compareTo(selectedWord);
				// If 0 then we found one
				if ( comparison == 0 ) {
					// A word found in a batch is added once and its search stops there.
					valid.addElement(selectedWord);
					break;
				} else if ( comparison < 0 ) {
					// Focus in on the words after our midpoint
					beginToCompare = middleWordIndex + 1;
				} else {
					// Focus in on the words before our midpoint
					endToCompare = middleWordIndex - 1;
				}
			}			
		}		
	}
	
	
	////
	// Utilities
	////

	// Reads one line, without its line ending, appending each byte
	// as a char. Doesn't parse comments or escaped characters.
	public static void readLine( InputStream is, 
								 StringBuffer line ) 
	{
		// Each byte becomes one char, as in ISO-8859-1; '\r' is dropped and '\n' ends the line.
		// EOF, a null stream or a read error just return, so an empty result means a blank line or
		// the end, and both callers treat either as the end.
		try {				
			while ( true ) {
				int read = is.read();
				if ( read == -1 ) {
					// Reached eof
					return;
				}
				char c = (char)read;
				if ( c != '\r' ) {
					if ( c == '\n' ) {
						// End of line
						return;
					} else {
						line.append(c);
					}
				} // else, ignore \r
			}
		} catch ( Throwable t ) {
		}
	}
	
	/**
	 * Replaces every instance of the given replace string in the given 
	 * orig string with the given replacement string.
	 * @param orig String to search.
	 * @param replace String to search for (replace).
	 * @param replacement String to substitute into the original for each 
	 * string matching the replace string.
	 * @return The string with the replaced substring instead of the original
	 * replaceable string, or the original string if no replacement found (or
	 * one of the three given strings was, in fact, null).
	 * 
	 */
	public static String replaceAll( String orig, String replace, String replacement ) {
		// Null arguments or no match return orig itself. Otherwise the text before each match plus
		// the replacement are appended and orig is cut past the match, so inserted text is not
		// rescanned: replaceAll("a{0}b", "{0}", "7") gives "a7b".
		if ( orig == null || replace == null || replacement == null ) {
			return orig;
		} else if ( orig.indexOf( replace ) == -1 ) {
			// Nothing to replace
			return orig;
		} else {
			StringBuffer buf = new StringBuffer(orig.length());
			while ( true ) {
				int index = orig.indexOf(replace);
				if ( index != -1 ) {
					// Add up to replace and the replacement
					buf.append(orig.substring(0, index));
					buf.append( replacement );
					// Skip to the end of this replace string
					orig = orig.substring( index + replace.length() );
				} else {
					// All done
					buf.append(orig);
					break;
				}
			}
			return buf.toString();
		}
	}

}
