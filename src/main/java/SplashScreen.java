/**
 * Shows a splash screen until dismissed by the user with a key 
 * press or by touching the screen. If a delay is given, the splash 
 * screen is automatically dismissed after that number of milliseconds.
 */
public final class SplashScreen extends javax.microedition.lcdui.Canvas
	implements java.lang.Runnable {
	private javax.microedition.lcdui.Display display;

	private javax.microedition.lcdui.Displayable nextScreen;

	private javax.microedition.lcdui.Image splashImage;

	/**
	 * If greater than 0, dismiss the given screen after 
	 * this number of millis.
	 */
	private int delayMillis = -1;

	/**
	 * The background fill color.
	 */
	private int backgroundColor;

	private WordWizard wizard;

	
	/**
	 * @param wizard Checked for initialization before the next screen 
	 * is shown.
	 */
	public SplashScreen(
			javax.microedition.lcdui.Display display, 
			javax.microedition.lcdui.Displayable nextScreen,
			javax.microedition.lcdui.Image splashImage,
			String[] labels, int delayMillis, int bgColor, WordWizard wizard)
	{
		this.display = display;
		this.nextScreen = nextScreen;
		this.splashImage = splashImage;
		this.delayMillis = delayMillis;
		this.backgroundColor = bgColor;
		this.wizard = wizard;
	}
	

	////
	// Paint/show
	////

	protected void paint(javax.microedition.lcdui.Graphics g) {
		// backgroundColor is a packed 0xRRGGBB value passed to the constructor.
		g.setColor( backgroundColor );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.drawImage( splashImage, getWidth()/2, getHeight()/2, 
				javax.microedition.lcdui.Graphics.VCENTER |
				javax.microedition.lcdui.Graphics.HCENTER );
	}
	

	protected void showNotify() {
		// Wait for the delay if one is given
		if ( delayMillis > 0 ) {
			// Start the delay countdown in our wake
			new Thread(this).start();
		}
	}
	

	private void dismiss() {
		// Call once only so we can dismiss the screen before the delay
		// and effectively stop the delay thread
		if ( delayMillis == -1 ) {
			return;
		}
		delayMillis = -1;
		
		// Wait for the game's init in case the splash screen makes it to the 
		// start game menu before the game is ready to go
		while ( !wizard.initialized ) {
			try {
				Thread.currentThread().sleep(250);
			} catch ( Throwable t ) {}
		}

		// Push on the next screen
		display.setCurrent( nextScreen );	
	}	

	
	////
	// User input
	////
	
	protected void keyPressed(int keyCode) { 
		dismiss();
	}
	
	protected void pointerPressed( int x, int y ) {
		dismiss();
	}

	
	////
	// Run containing nothing but a delay that dismisses the screen
	// without waiting for the user.
	////
		
	public void run() {
		// Countdown if we have a delay
		if ( delayMillis > 0 ) {
			try {
				Thread.currentThread().sleep(delayMillis);
			} catch ( Exception ex ) {
				// Doesn't matter. Still dismissing now.
			}
			// Proceed if we didn't already dismiss the screen
			if ( delayMillis > 0 ) {
				dismiss();
			}
		}
	}
		


}
