/*
 * Loads key=value text resources for the device locale and serves lookups from a Hashtable.
 * getBundle reads the "microedition.locale" property, normalises it and caches one instance per
 * base name and tag in a static table. The private constructor picks the most specific resource
 * file it can open and parses it line by line with BoggleCanvas.readLine. getString can upper-case
 * the values of keys starting with "menu.".
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Used to fetch localized strings from properties files packaged 
 * in the jar. The full locale (e.g. "es_MX") is tried first, then 
 * the language alone (e.g. "es"), then the default file.
 * <br><br>
 * Each line holds a key=value pair; lines starting with '#' are 
 * comments, and an empty line ends the file.
 */
public class LocalizedStrings {
		
		/**
		 * The set of name-value pairs from the resource or property file.
		 */
		private Hashtable entries = new Hashtable();
		/**
		 * Effectively "final"... a way of tracking which
		 * locale we were trying to load.
		 */
		private String localeSuffix = "";
		/**
		 * Fixed at construction; getString applies it only to keys with the "menu." prefix.
		 */
		private boolean uppercaseMenus = false;

		/**
		 * Sets up the properties with the given 
		 * ".properties" filename (always presumed to be
		 * the extension), properties file extensions unneeded.
		 */
		private LocalizedStrings( String filename, String tag, boolean uppercaseMenus ) {
			localeSuffix = tag;
			this.uppercaseMenus = uppercaseMenus;
			
			InputStream is = null;
			try {
				// Try the given language in tact (e.g., "es_MX")
				String langFile = "/" + filename + "_" + tag + ".properties";
				is = getClass().getResourceAsStream( langFile );
			}
			catch ( Throwable t ) {
			}
			if ( is == null ) {
				// Next, try without the country (e.g., "es")
				try {
					// A tag shorter than two characters, such as the empty tag used when no locale
					// is set, throws here and is caught, leading on to the default file.
					String language = tag.substring(0, 2);
					String langFile = "/" + filename + "_" + language + ".properties";
					is = getClass().getResourceAsStream( langFile );
				}
				catch ( Throwable t ) {
				}
				
				if ( is == null ) {
					// Next, try the default
					tag = "";
					String langFile = "/" + filename + ".properties";
					is = getClass().getResourceAsStream( langFile );				
				}
			}
				
			// Load the properties from the resource file, possibly the 
			// default file after failing to load the requested locale first.
			StringBuffer buf = new StringBuffer();
			String line = null;
			try {
				// Bytes are read as ISO-8859-1 characters
				while ( true ) {
					buf.setLength(0);
					BoggleCanvas.readLine(is, buf);
					line = buf.toString();
					// Reading stops at the first empty line or end of stream, so entries after a
					// blank line are not loaded; if no file opened, is stays null and readLine
					// returns empty at once, leaving no entries.
					if ( line == null || line.length() == 0 ) {
						break;
					}
					
					// # is a comment char
					if ( line.charAt( 0 ) == '#' ) {
						continue;
					}
					
					// Split the key=value pair
					int index = line.indexOf('=');
					// Split at the first '=', so values may contain '='; nothing is trimmed, lines
					// without '=' are ignored, and a repeated key keeps its last value.
					if ( index > -1 ) {
						String key = line.substring(0, index);
						String value = line.substring(index + 1, line.length());
						entries.put( key, value );
					}
				}
			}
			catch ( Throwable t ) {
			} finally {
				try { if ( is != null ) is.close(); } catch ( Throwable ex) { }
				is = null;
			}
		}		
		
		/**
		 * Returns the value for the given key, upper-cased for "menu." 
		 * keys if so configured, or null if there is none.
		 */
		public String getString( String key ) {
			String value = (String)entries.get( key );
			if ( uppercaseMenus && value != null && key != null && 
					key.startsWith("menu.") ) {
				value = value.toUpperCase();
			}
			return value;
		}
		
		/**
		 * Fetches a LocalizedStrings instance for the given path to the respective 
		 * "xyz.properties" text file, relative to this class's classloader, for the 
		 * right language or no particular language.
		 * @param baseName The filename without ".properties" and without any language 
		 * tag.
		 * @return The desired LocalizedStrings instance, or null if baseName is null.
		 */
		public static LocalizedStrings getBundle( String baseName, boolean uppercaseMenus ) {
			if ( baseName == null ) {
				return null;
			}
			// A property of "es-MX" becomes "es_MX", giving the cache key "strings_es_MX" for the
			// base name "strings".
			String tag = System.getProperty( "microedition.locale" );
			if ( tag == null ) {
				tag = "";
			}
			// Replace the hyphen with an underscore
			tag = tag.replace( '-', '_' );
			
			// Check for an existing bundle for this locale tag
			String key = bundleKey( baseName, tag );				
			// The cache key holds only base name and tag, so a later call with a different
			// uppercaseMenus flag gets the instance built first.
			LocalizedStrings bundle = (LocalizedStrings)bundles.get( key );
			if ( bundle == null ) {
				// Try to load it, then get the bundle.
				LocalizedStrings strings = 
					new LocalizedStrings( baseName, tag, uppercaseMenus );
				bundles.put( bundleKey( baseName, tag ), strings );
				bundle = (LocalizedStrings)bundles.get( key );
				// Otherwise back off to the key without the country tag.
				if ( bundle == null ) {
					if ( key.lastIndexOf( '_' ) > -1 ) {
						// Trim off the country tag
						bundle = (LocalizedStrings)bundles.get( 
								key.substring(0, key.lastIndexOf('_')) );
					}
				}
				if ( bundle == null ) {
					// Still no bundle => fetch the generic one
					bundle = (LocalizedStrings)bundles.get( baseName );
				}
					
			}
			return bundle;
		}

		/**
		 * Loaded bundles, keyed by base name and locale tag.
		 */
		private static Hashtable bundles = new Hashtable();
		
		protected static String bundleKey( String baseName, String tag ) {
			// A null or empty tag gives the bare base name: ("strings", "") yields "strings".
			if ( tag != null && tag.length() > 0 ) {
				return baseName + "_" + tag;
			} else {
				return baseName;
			}
		}


	}
