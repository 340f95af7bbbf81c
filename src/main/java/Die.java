/*
 * Holds one board cell: its grid row and column, its face text, and the selected (in the word
 * chain) and current (cursor) flags that BoggleCanvas sets. draw paints it and records where it
 * was painted, which containsPoint later uses for touch hit-testing, and canMove reports whether a
 * neighbouring cell exists in a direction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One die on the board, showing the face it landed on.
 */
public final class Die {
		protected boolean selected = false;
		protected int row, col, 
				      x, y, 
				      width, height;
		protected String letters;
		protected boolean current = false;
		/**
		 * When true, draw fills the die with a colour that shows whether it is selected;
		 * BoggleCanvas passes the display's colour support.
		 */
		private boolean shaded = false;
		
		public Die( int row, int col, String letters, boolean shaded ) {
			this.row = row;
			this.col = col;
			this.letters = letters;
			this.shaded = shaded;
		}
		
		public void draw( Graphics g, int x, int y, int width, int height ) {
			// The bounds are stored first, so containsPoint reflects the latest frame. Selected
			// dice get a pink fill when shaded and a dotted grey outline, and the cursor gets two
			// extra outlines 1 and 2 pixels outside; stroke and colour are reset to solid black
			// before those and the letters.
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			if ( shaded ) {
				if ( selected ) {
					g.setColor(255, 128, 192);			
				} else {
					g.setColor(128, 128, 255);			
				}
				g.fillRoundRect(x + 2,y + 2,width - 3,height - 3,4,4);
			} 
			if ( selected ) {
				g.setStrokeStyle(Graphics.DOTTED);
				g.setColor(128, 128, 128);
			} 
			g.drawRoundRect(x, y, width, height, 4, 4);
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0, 0, 0);
			if ( current ) {
				g.drawRoundRect(x - 1,y - 1,width + 2,height + 2,4,4);
				g.drawRoundRect(x - 2,y - 2,width + 4,height + 4,4,4);
			}
			g.drawString(letters, x + width/2, 
					y + height/2 - g.getFont().getHeight()/2 + 1, 
					Graphics.HCENTER | Graphics.TOP);
		}
		
		/**
		 * Tells whether there is a cell next to this one in the given 
		 * direction on a board of the given dimensions.
		 * @param direction One of Canvas' UP, LEFT, DOWN, or RIGHT directions (game actions).
		 */
		public boolean canMove( int direction, int rows, int cols ) {
			// Any other value of direction, such as a non-directional game action, leaves hasCell true.
			boolean hasCell = true;
			switch ( direction ) {
				case Canvas.LEFT: 	hasCell = col != 0; 
									break;
				case Canvas.RIGHT: 	hasCell = (col + 1) != cols; 
									break;
				case Canvas.UP: 	hasCell = row != 0; 
									break;
				case Canvas.DOWN: 	hasCell = (row + 1) != rows; 
									break;
			}
			return hasCell;
		}
		
		/**
		 * Returns true if the given point is within the bounds of this die 
		 * as it was last drawn.
		 */
		public boolean containsPoint( int x, int y ) {
			// Bounds are half-open: a die drawn at x 17 with width 35 contains x 17 to 51.
			return x >= this.x && (x - this.x) < this.width &&
				   y >= this.y && (y - this.y) < this.height;
		}
	}
