/*
 * Gathers device build details and OpenGL ES capabilities into four groups of text lines: device,
 * renderer, limits and extensions. From them it derives eight capability flags and the point-size
 * and texture-size clamp limits. The constructor fills the device lines and flag 7. queryGlInfo
 * must then run with a current GL context to fill the other groups, flags 0 to 4 and the limits.
 * isSupported, checkMinMaxValue and getMinDimension read that shared state, and getInfo joins any
 * group into one string. Each queryGlInfo call appends to the line vectors, and no code here
 * clears them.
 */
package com.pelmera.tools;

import android.os.Build;
import android.util.Log;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class PhoneAbilities {

	// (Technical) Display specifics
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	// Logging target and level
	private LogOutput logger = null;
	private int logLevel = 1;
	
	// General Phone information
	private boolean isGL11 = false;
	private boolean gl11VersionOk = false;
	private boolean glReliable = false;
	/**
	 * Running sum of the alpha, red, green and blue bit depths read in queryGlInfo, e.g. 8+8+8+8 =
	 * 32; it is added to, not reset.
	 */
	private int colorBits = 0;
	
	// retrieved informations
	private String productName = "not yet loaded";
	private String deviceName = "not yet loaded";
	private int sdkVersion = -1;
	
	private Vector deviceLines = new Vector();

	private Vector rendererLines = new Vector();
	private Vector limitLines = new Vector();
	private Vector extensionLines = new Vector();
	
	
	// helper for easier overall stability:
	private boolean[] supported = new boolean[8];	// 8 values representing specific capabilities /details
	/**
	 * Until queryGlInfo runs with a GL object both pairs hold 0, so checkMinMaxValue returns 0 for
	 * any value.
	 */
	private int[] minLimits = new int[2];	// minimum / maximum SAFE values for checkMinMaxValue()
	private int[] maxLimits = new int[2];	// 0=point-size, 1=texture-size
	
	/**
	 * Records build properties as labelled device lines; the assignments inside the add calls keep
	 * DEVICE and PRODUCT in deviceName and productName for the device checks.
	 */
	public PhoneAbilities(LogOutput logger, int logLevel) {
		this.logger = logger;
		this.logLevel = logLevel;
		
		deviceLines.add("BOARD: " + Build.BOARD);
		deviceLines.add("BRAND: " + Build.BRAND);
		deviceLines.add("CPU_ABI: " + Build.CPU_ABI);
		deviceLines.add("DEVICE: " + (deviceName = Build.DEVICE));
		deviceLines.add("DISPLAY: " + Build.DISPLAY);
		deviceLines.add("ID: " + Build.ID);
		deviceLines.add("MANUFACTURER: " + Build.MANUFACTURER);
		deviceLines.add("MODEL: " + Build.MODEL);
		deviceLines.add("PRODUCT: " + (productName = Build.PRODUCT));
		deviceLines.add("TAGS: " + Build.TAGS);
		deviceLines.add("TYPE: " + Build.TYPE);
		sdkVersion = Build.VERSION.SDK_INT;
		deviceLines.add("ANDROID VERSION: " + getAndroidVersion());
		
		// Flag 7 starts true and is cleared only when the upper-cased device name contains one of
		// the four listed model strings and the SDK level is 14 or higher; a match logs at level
		// 1, so logger must be non-null in that case.
		supported[7] = true;
		// capability 7 is disabled on these devices when running Android 4+
		if ((deviceName.toUpperCase().contains("GT-I9100") || deviceName.toUpperCase().contains("SCH-I889")
			 || deviceName.toUpperCase().contains("GT-N7000") || deviceName.toUpperCase().contains("I777")) && (sdkVersion >= 14)) {
			supported[7] = false;
			this.logger.log(1, "PhoneAbilities Custom: " + deviceName + " AND OsVersion>=14 (Android 4+ / ICS)");
		}
	}

	// Returns whether the capability with the given id (0-7) is supported.
	public boolean isSupported(int id) throws RuntimeException {
		// Ids 0 to 7 are valid and anything else throws; flags 5 and 6 are never assigned in this
		// class and read false.
		if (id >= 0 && id < 8) {
		    return supported[id];
		}
		throw (new RuntimeException("PhoneAbilities.isSupported() unknown id given: " + id));
	}


	// Simply checks against max AND min values for a given pre-defined case.
	public int checkMinMaxValue(int value, int id) throws RuntimeException {
		// Id 0 clamps a point size and id 1 a texture size to the limits queryGlInfo stored; e.g.
		// with a reported point range of 1 to 64, 100 becomes 64, and a texture size of 1 becomes
		// 2.
		if (id >= 0 && id < 2) {
			if (value > maxLimits[id]) {
			    value= maxLimits[id];
			} else if (value < minLimits[id]) {
			    value= minLimits[id];
			}
		    return value;
		}
		throw (new RuntimeException("PhoneAbilities.checkMinMaxValue() unknown id given: " + id));

	}

	/**
	 * Returns the smaller of the stored view width and height, e.g. 480 for 480x800; both are 0
	 * until queryGlInfo stores them.
	 */
	public int getMinDimension () {
		int height = viewHeight;
		if (viewWidth < height) {
			return viewWidth;
		}
		return height;
	}
	
	/**
	 * Maps the running SDK level to a version string from a fixed table; level 10000 gives "udb"
	 * and any unlisted level gives the number followed by "??", e.g. 17 gives "17??".
	 */
	public static String getAndroidVersion() {
		String androidOs;
		switch (android.os.Build.VERSION.SDK_INT) {
    		case 3: {
    			androidOs = "1.5";
    			break;
    		}
    		case 4: {
    			androidOs = "1.6";
    			break;
    		}
    		case 5: {
    			androidOs = "2.0";
    			break;
    		}
    		case 6: {
    			androidOs = "2.0.1";
    			break;
    		}
    		case 7: {
    			androidOs = "2.1";
    			break;
    		}
    		case 8: {
    			androidOs = "2.2";
    			break;
    		}
    		case 9: {
    			androidOs = "2.3";
    			break;
    		}
    		case 10: {
    			androidOs = "2.3.3";
    			break;
    		}
    		case 11: {
    			androidOs = "3.0";
    			break;
    		}
    		case 12: {
    			androidOs = "3.1";
    			break;
    		}
			case 13: {
				androidOs = "3.2";
				break;
			}
			case 14: {
				androidOs = "4.0";
				break;
			}
			case 15: {
				androidOs = "4.0.3";
				break;
			}
			case 16: {
				androidOs = "4.1";
				break;
			}
    		case 10000: {
    			androidOs = "udb";
    			break;
    		}
    		default: {
    			androidOs = String.valueOf(android.os.Build.VERSION.SDK_INT)
    					+ "??";
    			break;
    		}
		}
		return androidOs;
	}

	/**
	 * Must run where gl has a current context, and tagHack must be non-null whenever gl is. The
	 * view size is always recorded; with a null gl only a "not used" line is added, and the flags
	 * and limits keep their earlier values.
	 */
	public void queryGlInfo(GL10 gl, int viewWidth, int viewHeight, String tagHack) {
	
		// Store current view data
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		rendererLines.add("View Width: " + this.viewWidth + " Height: " + this.viewHeight);
	
		// If the GL object is set, we can continue reading specific details. Without it, we simply skip it.
		if (gl == null) {
			rendererLines.add("OpenGL ES API: not used/present");
		} else {
	
			// GL String queries. 
			addGlStringValue(gl, rendererLines, "OpenGL ES API", "1.0 available");
			String glVendor = gl.glGetString(GL10.GL_VENDOR);

			String glRenderer = gl.glGetString(GL10.GL_RENDERER);
			String glVersion = gl.glGetString(GL10.GL_VERSION);
	
			// A non-empty tag is appended to deviceName and glRenderer before the device checks
			// below, so a tag containing a matched string forces that branch; the tag also stays
			// in deviceName for later calls.
			if (tagHack.length() > 0) {
				Log.e("com.pelmera.misc", "WARNING: PhoneAbilities currently running with manually set custom_trigger:"+tagHack);
				deviceName += " " + tagHack;
				glRenderer += " " + tagHack;
			}
			
			// 1.1 counts only when gl implements GL11 and the version string contains "1.1". Only
			// a GL11 object starts with glReliable true, and each device or renderer match below
			// can clear it.
			isGL11 = (gl instanceof GL11);
			gl11VersionOk = isGL11;
			
			if (isGL11) {
				gl11VersionOk = glVersion.contains("1.1");
				glReliable = true;
			}
			
			// default
			supported[0] = true;
			supported[2] = true;
			supported[4] = true;
			
			if (glRenderer.contains("MSM7500")) {
				glReliable = false;
				logger.log(1, "PhoneAbilities Custom: Renderer==MSM7500");
			}
			if (deviceName.contains("GT-I5700")) {
				glReliable = false;
				logger.log(1, "PhoneAbilities Custom: Device==GT-I5700");
			}
			// This renderer also loses flag 4, and further down its point-size maximum is capped
			// at 6.
			if (glRenderer.contains("PixelFlinger")) {
				glReliable = false;
				logger.log(1, "PhoneAbilities Custom: Renderer==PixelFlinger (WARNING: very slow!)");
				supported[4] = false;
			}
			if (deviceName.contains("SPH M910") || deviceName.contains("SPH-M910")) {
				glReliable = false;
				logger.log(1, "PhoneAbilities Custom: Device==SPH M910");
			}
			if (deviceName.contains("aloha")) {
				supported[0] = false;
				logger.log(1, "PhoneAbilities Custom: Device==aloha");
			}
			// For example, a GL11 object whose version string lacks "1.1" leaves both flags false
			// even though glReliable is true.
			supported[1] = (glReliable && gl11VersionOk);
			supported[3] = (glReliable && gl11VersionOk);

	
			// Reports only the first failing condition, in this order: unreliable, then version
			// mismatch, then plain availability.
			if (isGL11) {
				if (!glReliable)
					addGlStringValue(gl, rendererLines, "OpenGL ES API", "1.1 available, but has been tagged as not reliable on this phone!");
				else if (!gl11VersionOk)
					addGlStringValue(gl, rendererLines, "OpenGL ES API", "1.1 available, but GL Version is not 1.1!");
				else
					addGlStringValue(gl, rendererLines, "OpenGL ES API", "1.1 available");
			}
			
			addGlStringValue(gl, rendererLines, "GL Vendor", glVendor);
			addGlStringValue(gl, rendererLines, "GL Renderer", glRenderer);
			addGlStringValue(gl, rendererLines, "GL Version", glVersion);
	
			// GL Integer queries
			int[] tempValues = new int[2];
			
			// Each channel's bit count is logged and the four color channels are summed into
			// colorBits; depth and stencil are only logged.
			gl.glGetIntegerv(GL10.GL_ALPHA_BITS, tempValues, 0);
			colorBits += tempValues[0];
			addGlIntValue(gl, rendererLines, "Alpha Bits", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_RED_BITS, tempValues, 0);
			colorBits += tempValues[0];
			addGlIntValue(gl, rendererLines, "Red Bits", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_GREEN_BITS, tempValues, 0);
			colorBits += tempValues[0];
			addGlIntValue(gl, rendererLines, "Green Bits", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_BLUE_BITS, tempValues, 0);
			colorBits += tempValues[0];
			addGlIntValue(gl, rendererLines, "Blue Bits", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_DEPTH_BITS, tempValues, 0);
			addGlIntValue(gl, rendererLines, "Depth Bits", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_STENCIL_BITS, tempValues, 0);
			addGlIntValue(gl, rendererLines, "Stencil Bits", tempValues[0]);
	
			// Range queries return two values (min and max), so the array holds both.
			gl.glGetIntegerv(GL10.GL_ALIASED_POINT_SIZE_RANGE, tempValues, 0);
			// The aliased point range becomes the clamp limits for id 0; the limits line below
			// still shows the range the driver reported, not the cap of 6.
			minLimits[0] = tempValues[0];
			maxLimits[0] = tempValues[1];
			if (glRenderer.contains("PixelFlinger")) {
				// limit point sizes on the software renderer
					maxLimits[0] = 6;
			}
	
	
			addGlStringValue(gl, limitLines, "Aliased Point Size Range", "" + tempValues[0] + " to "
					+ tempValues[1]);
			gl.glGetIntegerv(GL10.GL_ALIASED_LINE_WIDTH_RANGE, tempValues, 0);
			addGlStringValue(gl, limitLines, "Aliased Line Width Range", "" + tempValues[0] + " to "
					+ tempValues[1]);
			gl.glGetIntegerv(GL10.GL_SMOOTH_POINT_SIZE_RANGE, tempValues, 0);
			addGlStringValue(gl, limitLines, "Smooth Point Size Range", "" + tempValues[0] + " to "
					+ tempValues[1]);
			gl.glGetIntegerv(GL10.GL_SMOOTH_LINE_WIDTH_RANGE, tempValues, 0);
			addGlStringValue(gl, limitLines, "Smooth Line Width Range", "" + tempValues[0] + " to "
					+ tempValues[1]);
	
	
			// (just) Integer queries
			gl.glGetIntegerv(GL10.GL_MAX_LIGHTS, tempValues, 0);
			addGlIntValue(gl, limitLines, "Max Lights", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_MAX_MODELVIEW_STACK_DEPTH, tempValues, 0);
			addGlIntValue(gl, limitLines, "Max Modelview Stack Depth", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_MAX_PROJECTION_STACK_DEPTH, tempValues, 0);
			addGlIntValue(gl, limitLines, "Max Projection Stack Depth", tempValues[0]);
	
			// GL_MAX_TEXTURE_SIZE:  defines width+height!!
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, tempValues, 0);

			// texture size is clamped to at least 2
			minLimits[1] = 2;
			// The texture-size limit for id 1 runs from 2 up to the reported maximum, e.g. 2 to
			// 2048.
			maxLimits[1] = tempValues[0];
			addGlIntValue(gl, limitLines, "Max Texture Size", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_STACK_DEPTH, tempValues, 0);
			addGlIntValue(gl, limitLines, "Max Texture Stack Depth", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, tempValues, 0);
			addGlIntValue(gl, limitLines, "Max Texture Units", tempValues[0]);
			gl.glGetIntegerv(GL10.GL_MAX_VIEWPORT_DIMS, tempValues, 0);	// NOTE: returns TWO values actually!
			addGlIntValue(gl, limitLines, "Max Viewport Dimensions", tempValues[0]);
	
			// GL_MAX_CLIP_PLANES is queried only through a GL11 object.
			if (isGL11) {
				gl.glGetIntegerv(GL11.GL_MAX_CLIP_PLANES, tempValues, 0);
				addGlIntValue(gl, limitLines, "GL11 MAX_CLIP_PLANES", tempValues[0]);
			}
	
			// The extension string is split on single spaces and each name is stored unlabelled,
			// one line per name.
			String tempExtensions[] = gl.glGetString(GL10.GL_EXTENSIONS).split(" ");
			for (int i = 0; i < tempExtensions.length; i++) {
				addGlStringValue(gl, extensionLines, null, tempExtensions[i]);
			}
	
		}
		
		// All collected lines, including those from earlier calls, are logged with a "Phone | "
		// prefix only when the logger accepts logLevel; extensions are numbered from 1, and a
		// final line comes from RandomUtil.getCurrentInfo.
		if (logger.isLoggable(logLevel)) {
			int i;
			for (i = 0; i < deviceLines.size(); i++) {
				logger.log(logLevel, "Phone | " + (String) deviceLines.elementAt(i));
			}
			for (i = 0; i < rendererLines.size(); i++) {
				logger.log(logLevel, "Phone | " + (String) rendererLines.elementAt(i));
			}
			for (i = 0; i < limitLines.size(); i++) {
				logger.log(logLevel, "Phone | " + (String) limitLines.elementAt(i));
			}
			for (i = 0; i < extensionLines.size(); i++) {
				logger.log(logLevel, "Phone | " + (i+1) + ": " + (String) extensionLines.elementAt(i));
			}
			logger.log(logLevel, "Phone | Current " + RandomUtil.getCurrentInfo());
		}
	
	}

	/**
	 * Formats the integer as text and defers to addGlStringValue, so the same error check applies.
	 */
	public void addGlIntValue(GL10 gl, Vector lines, String message, int retrieved) {
		addGlStringValue(gl, lines, message, "" + retrieved);
	}

	/**
	 * Reads and clears the GL error flag after the query whose result is passed in. With no error
	 * it adds "message: value", or the value alone for a null message; otherwise it adds an error
	 * line naming the code instead of the value.
	 */
	public void addGlStringValue(GL10 gl, Vector lines, String message, String retrieved) {
		int glError = gl.glGetError();
		if (glError == GL10.GL_NO_ERROR) {
			if (message != null)
				lines.add(message + ": " + retrieved);
			else
				lines.add(retrieved);
		} else if (message != null) {
			lines.add("OpenGL Error while retrieving " + message + ": " + glErrorToString(glError));
		} else {
			lines.add("OpenGL Error while retrieving " + glErrorToString(glError));
		}
	}

	/**
	 * Builds "format:X, type:Y" from the constant names, e.g. GL_RGB with GL_UNSIGNED_SHORT_5_6_5
	 * gives "format:GL_RGB, type:GL_UNSIGNED_SHORT_5_6_5"; an unmatched value gives "unknown" in
	 * its slot.
	 */
	public static String glFormatToString(int glFormat, int glFormatType) {
		String temp = "format:";
	
		switch (glFormat) {
		case GL10.GL_ALPHA: {
			temp += "GL_ALPHA";
			break;
		}
		case GL10.GL_RGB: {
			temp += "GL_RGB";
			break;
		}
		case GL10.GL_RGBA: {
			temp += "GL_RGBA";
			break;
		}
		case GL10.GL_LUMINANCE: {
			temp += "GL_LUMINANCE";
			break;
		}
		case GL10.GL_LUMINANCE_ALPHA: {
			temp += "GL_LUMINANCE_ALPHA";
			break;
		}
		default: {
			temp += "unknown";
		}
		}
		temp += ", type:";
		switch (glFormatType) {
		case GL10.GL_UNSIGNED_BYTE: {
			temp += "GL_UNSIGNED_BYTE";
			break;
		}
		case GL10.GL_UNSIGNED_SHORT_4_4_4_4: {
			temp += "GL_UNSIGNED_SHORT_4_4_4_4";
			break;
		}
		case GL10.GL_UNSIGNED_SHORT_5_5_5_1: {
			temp += "GL_UNSIGNED_SHORT_5_5_5_1";
			break;
		}
		case GL10.GL_UNSIGNED_SHORT_5_6_5: {
			temp += "GL_UNSIGNED_SHORT_5_6_5";
			break;
		}
		default: {
			temp += "unknown";
		}
		}
	
		return temp;
	}

	/**
	 * Puts the numeric code before the matching constant name; an unmatched code ends in "UNKNOWN
	 * error number!".
	 */
	public static String glErrorToString(int glError) {
		String temp;
		switch (glError) {
		case GL10.GL_NO_ERROR: {
			temp = glError + " GL_NO_ERROR";
			break;
		}
		case GL10.GL_INVALID_ENUM: {
			temp = glError + " GL_INVALID_ENUM";
			break;
		}
		case GL10.GL_INVALID_VALUE: {
			temp = glError + " GL_INVALID_VALUE";
			break;
		}
		case GL10.GL_INVALID_OPERATION: {
			temp = glError + " GL_INVALID_OPERATION";
			break;
		}
		case GL10.GL_STACK_OVERFLOW: {
			temp = glError + " GL_STACK_OVERFLOW";
			break;
		}
		case GL10.GL_STACK_UNDERFLOW: {
			temp = glError + " GL_STACK_UNDERFLOW";
			break;
		}
		case GL10.GL_OUT_OF_MEMORY: {
			temp = glError + " GL_OUT_OF_MEMORY";
			break;
		}
		default: {
			temp = glError + " UNKNOWN error number!";
		}
		}
		return temp;
	}
	
	/**
	 * Reads, and so clears, one pending GL error and logs it with op as the location; nothing is
	 * logged on GL_NO_ERROR.
	 */
	public static void checkGlError( GL10 gl, String op ) {
	    int error = gl.glGetError();
	    if (error != GL10.GL_NO_ERROR) {
	    	Log.e("com.pelmera.misc", "PhoneAbilities OpenGL Error: " + glErrorToString(error) + " at: " + op );
	    }
	}

	/**
	 * String.hashCode of the build device name, which gives the same value on every run on the
	 * same device.
	 */
	public static int getDeviceHash() {
		return (Build.DEVICE).hashCode();
	}

	/**
	 * where picks a group: 1 device, 2 renderer, 3 limits, 4 extensions, and any negative value
	 * all four; other values give an empty string. Extension entries are shortened and
	 * comma-separated, e.g. "GL_OES_point_sprite" becomes "point sprite, ". Other lines end with a
	 * newline when tabs is true, otherwise with a space.
	 */
	public String getInfo(int where, boolean tabs) {
		Vector lines = new Vector();
		if (where < 0 || where == 1)
			lines.addAll(deviceLines);
		if (where < 0 || where == 2)
			lines.addAll(rendererLines);
		if (where < 0 || where == 3)
			lines.addAll(limitLines);
		if (where < 0 || where == 4)
			lines.addAll(extensionLines);

		String info = "";
		for (int i = 0; i < lines.size(); i++) {
			if (extensionLines.contains(lines.elementAt(i))) {
				info += ((String) lines.elementAt(i)).replaceAll("GL_", "").replaceAll("OES_", "").replaceAll("_", " ").toLowerCase() + ", ";
			} else if (tabs) {
				info += ((String) lines.elementAt(i)) + "\n";
			} else {
				info += ((String) lines.elementAt(i)) + " ";
			}
		}
		return info;
	}

}
