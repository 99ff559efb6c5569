/*
 * Serves as the game's MIDlet entry point and a holder of shared static helpers. The first
 * startApp builds the canvas and loads saved progress, and later lifecycle calls only set the
 * pause flag. init loads a bitmap font and fills a character-to-glyph table, which drawString uses
 * to measure and draw text. The class also reads length-prefixed resources and ';'-separated text
 * segments, and keeps three ints in a one-record store. wrapLine and splitLines share the static
 * wrapped flag, and init must run before any text is drawn or read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameUtil extends MIDlet {
	
	/**
	 * Indexed by the character code, each entry holds that character's glyph position; init fills
	 * it, and characters missing from the font map keep glyph 0.
	 */
	public static byte[] charIndex = new byte[128];
    public static Random rng = new Random(); 
    
	public static MIDlet midlet;
	public static GameCanvas screen;
	
	public static int displayHeight, displayWidth, unlockedLevel = 1;
	public static String textFile;
	
	public static int lastLevel=1, bestScore=0;
	public static String[] keyNames = new String[0];
	public static Font[] fonts = new Font[0];
	public static int[] fontFlags = new int[0];
	public static boolean paused=false, wrapped;
	public static boolean firstRun = true;
	
	protected void startApp(){
		GameUtil.resumeGame();
	}
	protected void pauseApp(){
		GameUtil.pause();
	}
	protected void destroyApp(boolean b){
		GameUtil.quit();
	}
	
	/**
	 * Running init here sets midlet, font and charIndex before startApp can reach resumeGame.
	 */
	public GameUtil(){
		init(this);
	}
	
	public static final void quit(){
		if (screen != null)
			screen.stop();
		screen=null;
		Display.getDisplay(midlet).setCurrent(screen);
		midlet.notifyDestroyed();
	}
	
	/**
	 * Does a linear search over the parallel arrays keyNames, fonts and fontFlags, which must keep
	 * equal lengths; it returns the first entry whose flag and name both match, or null.
	 */
	public static final Font findEntry(String k, int i){
		for(int j=0; j<keyNames.length; ++j)
			if (i == fontFlags[j] && 0 == k.compareTo(keyNames[j]))
				return fonts[j];
		return null;
	}
	
	// Hands the event to the ad service.
	public static final void sendEvent(final String event, final int value){
		AdService.event(event, value);
	}
	
	/**
	 * A missing or empty property skips the parse, and a non-numeric one throws inside the try;
	 * both cases return def.
	 */
	public static final int getIntProperty(final String prop, final int def){
		try {
			final String str = midlet.getAppProperty(prop);
			if (null != str && 0 < str.length())
				return Integer.parseInt(str);
		} catch (final Exception e) {
		}
		return def;
	}
	public static final int randomInt(int limit) {
		// The zero check prevents a division by zero in the modulo.
		return (0 == limit) ? 0 : Math.abs(rng.nextInt()) % limit;
	}
	public final static InputStream openResource(String s) {
		return midlet.getClass().getResourceAsStream(s);
	}
	
	public static final int getDisplayHeight(){
		// A value of 0 means not yet read, so the property is read once and then cached.
		return (displayHeight == 0) ? 
				(displayHeight = getIntProperty("Device-Display-Height", 208)) : displayHeight;
	}
	
	public static final int getDisplayWidth(){
		return (displayWidth == 0) ? 
				(displayWidth = getIntProperty("Device-Display-Width", 176)) : displayWidth;
	}
		
	/**
	 * Keeps the first len entries of each parallel array and adds one empty slot at index len for
	 * the caller to fill; len is expected to be the current length.
	 */
	public static final void growArrays(final int len){
		final Font[] newFonts = new Font[len + 1];
		final String[] newKeyNames =new String[len + 1];
		System.arraycopy(keyNames, 0, newKeyNames, 0, len);
		System.arraycopy(fonts, 0, newFonts, 0, len);
		final int[] newFontFlags = new int[len+1];
		System.arraycopy(fontFlags, 0, newFontFlags, 0, len);
		keyNames = newKeyNames;
		fonts = newFonts;
		fontFlags = newFontFlags;
	}
	
	public static final void init(final MIDlet midlet){
	    GameUtil.midlet = midlet;
	    font = Font.load("/k13.hex");
	    
	    // text segment 19 lists the glyph order of the bitmap font
		final String fontmap = readText(19);
	    // Each character's code becomes the index and its position the value, so a repeated
	    // character keeps its last position.
	    for (int i = 0; i < fontmap.length(); ++i){
	      byte tmp = (byte)fontmap.charAt(i);
	      charIndex[tmp] = (byte)i;
	    }
	}
		
	public static final void loadState() {
		try {
			// Reads the three ints in the order saveState writes them; a missing store yields an
			// empty array, so readInt throws and the defaults below apply.
			final ByteArrayInputStream bis = new ByteArrayInputStream(readRecord("rms_data"));
			final DataInputStream dis = new DataInputStream(bis);
			lastLevel=dis.readInt();
			bestScore=dis.readInt();
			unlockedLevel=dis.readInt();
		} catch (Exception e) {
			lastLevel=1;
			bestScore=0;
			unlockedLevel=1;
		}
	}
	
	// x == 10000 centres the text horizontally; a null Graphics only measures the width
	public static final int drawString(final Graphics g, final String s, int x, final int y){
		final byte[] p = s.getBytes();
		// For centring, the text is first measured with a null Graphics and the leftover width is
		// halved: a display width of 176 with 60-pixel text gives x0 = 58.
		final int x0 = (x != 10000) ? x : ((getDisplayWidth() - drawString(null, s, 0, 0)) >> 1);
		x = x0;
		for (int i = 0; i < p.length; ++i) {
			if (p[i] == ' ')
				x += 6;
			else {
				final byte glyph = charIndex[p[i]];
				if (null != g) font.draw(g, glyph, x, y);
				x += font.getFrameWidth(glyph) + font.glyphSpacing(glyph);
			}
		}
		// The pixel width advanced, which is what centring and wrapLine measure.
		return (x - x0);
	}
	
	// the length prefix is either one byte counting RGB triples or a little-endian 16-bit byte count
	public static final byte[] readResource(final String s, final boolean palette) {
		try {
			final InputStream is = openResource(s);
			// With palette set, one byte counts RGB triples, so 5 gives 15 bytes; otherwise a 16-bit
			// little-endian byte count is read.
			int len = palette ? (is.read() * 3) : ((is.read() & 0xff) | (is.read() << 8));
			// A triple count of 0 is read as 256 entries, or 768 bytes.
			if (palette && 0 == len)
				len = 768;
			final byte[] b = new byte[len];
			Font.readFully(is, b);
			is.close();
			return b;
		} catch (Exception e) {
			return null;
		}		    	
	}
	
	public static final byte[] readPalette(final String s) {
		return readResource(s, true);
	}

	public final static byte[] readRecord(String name) {
		// Starting from an empty array means a missing or empty store returns zero length rather
		// than null; only the first record is read.
		byte[] result = new byte[0];
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				result = rs.getRecord(re.nextRecordId());
			rs.closeRecordStore();
		} catch (Exception e) {}
		return result;
	}
	
	public final static byte[] readConfig() {
		try {
			InputStream is = openResource("/k45.hex");
			// The length prefix is a single byte, so the block holds at most 255 bytes.
			byte[] b = new byte[is.read()];
			Font.readFully(is, b);
			is.close();
			return b;
		} catch (Exception e) {
			return null;
		}
	}
	
	// returns the segment-th ';'-separated entry of the file, without carriage returns
	public final static String readSegment(int segment, String fileName) {
		try {
			InputStream is = openResource(fileName);
			String result = "";
			// For segment 1 of "ab;cd;ef", the first ';' drops segment to 0, "cd" is collected,
			// and the next ';' drops it to -1 and stops the read; a segment past the end gives "".
			for (int c = is.read(); c >= 0; c = is.read())
				if (c == ';') 
					{ if (--segment < 0) break; }
					else if (segment == 0 && c != '\r')
						result += (char) c;
			is.close();
			System.gc();
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	public final static String readText(int segment) {
		return readSegment(segment, (textFile == null) ? "/k44.hex" : textFile);
	}
	
	public final static String wrapLine(String s, int width) {
		// Cutting at a newline sets wrapped, so that splitLines also skips the newline character.
		final int i = s.indexOf("\n");
		if (i >= 0) {
			wrapped = true;
			s = s.substring(0, i);
		}
		while (drawString(null, s, 0, 0) > width)
			do {
				// Once trimming starts, the cut lies before any newline, so the flag is cleared.
				wrapped = false;
				s = s.substring(0, s.length() - 1);
			} while (!s.endsWith(" ") && s.length() > 1 && s.indexOf(" ") > 0);
		return s;
	}
	
	public static final Vector splitLines(final Vector list, final String text, final int width){
	    int i = 0;
	    while (true) {
	    	if (i < text.length() && text.charAt(i) == ' ') {
	    		++i;
	    		continue;
	    	}
	    	// Each pass skips leading spaces and then wraps a chunk of at most 30 characters
	    	// starting at i.
	    	final int j = Math.min(text.length(), i + 30);
	    	wrapped = false;
	    	final String line = wrapLine(new String(text.substring(i, j)), width);
	    	// Advances by the characters kept, plus one for a consumed newline.
	    	i += (wrapped ? 1 :0) + line.length();
	    	list.addElement(line.trim());
	    	if (i >= text.length()) 
	    		return list;
	    }
	}
	
	public static final String[] wrapText(String text, int width) {
		final Vector buf = splitLines(new Vector(), text, width);
		final String[] lines = new String[buf.size()];
		for (int i = 0; i < lines.length; ++i)
			lines[i] = (String) buf.elementAt(i);
		return lines;
	}
	
	public static final void saveState() {
		// The unlocked level never drops below the last level played and is capped at
		// stageCount + 1.
		unlockedLevel=Math.max(unlockedLevel, lastLevel);
		unlockedLevel=Math.min(unlockedLevel, GameCanvas.stageCount+1);
		try {
			// Fields are written in the order loadState reads them, and write failures are
			// ignored.
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(lastLevel);
			dos.writeInt(bestScore);
			dos.writeInt(unlockedLevel);
			writeRecord("rms_data", bos.toByteArray());
		} catch (final Exception e) {}
	}
	
	public final static void pause() {
		paused = true;
		// The canvas is optional here, since pause can arrive before or after one exists.
		if (null != screen) screen.frameCounter = 3;
	}
	
	public final static void resumeGame() {
		// Only the first call creates the canvas at level 1 and loads state before starting it;
		// later calls just repeat pause.
		if (firstRun) {
			firstRun = false;
			screen = new GameCanvas(1);
			loadState();
			screen.start();
			Display.getDisplay(midlet).setCurrent(screen);
		}
		else pause();
	}
	
	public final static void writeRecord(String s, byte[] data) {
		try {
			// Deleting first leaves the store with exactly one record, the one readRecord returns,
			// and a failure because the store is absent is ignored.
			RecordStore.deleteRecordStore(s);
		} catch (Exception e) {}
		try {
			RecordStore rs = RecordStore.openRecordStore(s, true);
			try {
				rs.addRecord(data, 0, data.length);
			} finally {
				// The store is closed even when addRecord throws.
				rs.closeRecordStore();
			}
		} catch (Exception e) {}
	}

	public static Font font;
	public static int language = 0, languageCount = 1;
}
