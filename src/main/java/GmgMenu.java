/*
 * Runs an optional promotional link screen whose settings come from application descriptor
 * attributes or, when an attribute is absent, from a bracketed key file in the resources.
 * loadConfig must run first, because it sets the mode, location, type and app state that init and
 * every later call read. init then fills static arrays of URLs, image names and messages and picks
 * the starting state. After that the caller alternates update (keys) and paint until isDone is
 * true; both go through the one handleEvent state machine. release drops the loaded data so the
 * next init reads it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GmgMenu extends CanvasUtil {
	
	/**
	 * Indexed by the inherited language value to build per-language keys such as "GMG-Menu-fr".
	 */
	private static final String languages[] = { "en", "fr", "it", "de", "es", "pt" };
	
	// GMG-Mode
	private static final byte MODE_DISABLED = 0;
	private static final byte MODE_ENABLED = 1;
	private static final byte MODE_SLIDESHOW = 2;
	private static byte mode = MODE_DISABLED;
	
	// type
	private static final byte TYPE_WAP = 0;
	private static final byte TYPE_STATIC = 1;
	private static byte type = TYPE_WAP;
	private static byte appState = 0; // 0-open, 1-close
	
	// GMG-Location
	private static final byte LOCATION_BOOT = 0;
	private static final byte LOCATION_MENU = 1;
	private static final byte LOCATION_EXIT = 2;
	/**
	 * Stays EXIT whenever mode is disabled, because loadConfig only parses GMG-Location for a
	 * non-disabled mode.
	 */
	private static byte location = LOCATION_EXIT;			// default location
	
	// events passed to handleEvent
	private static final byte EVENT_KEYS = 1;
	private static final byte EVENT_PAINT = 2;
	
	public static int getLocation() {
		return location;
	}
	
	private static String menuTitle;
	
	public static String getTitle() {
		// The title is built once and cached; release does not clear it. A "GMG-Menu-gn" entry,
		// when present, overrides the per-language title.
		if (menuTitle == null) {
			menuTitle = readProperty("GMG-Menu-" + languages[language]);
			final String titleGn = readProperty("GMG-Menu-gn");
			if (titleGn != null) menuTitle = titleGn;
		}
		return menuTitle;
	}
	
	private static StringBuffer settingsText;
	/**
	 * Descriptor attributes win; the settings file is read once and kept in settingsText until
	 * release. Lookup in the file is case-insensitive and trimmed, and an empty value yields null.
	 */
	private static String readProperty(String field) {
		StringBuffer in = null;
		final String attr = midlet.getAppProperty(field);
		if (attr != null) {
			in = unescape(attr.trim());
		} else {
			if (settingsText == null) {
				settingsText = readTextFile("GMG/GMG_settings.txt");
			}
			if (settingsText != null && settingsText.length() != 0) {
				StringBuffer value = new StringBuffer();
				int valueOffset = -1;
				// Text after '[' accumulates as a candidate key until ']', where it is compared
				// with the field. A later duplicate key overwrites valueOffset, so the last
				// occurrence wins.
				for (int i = 0; i < settingsText.length(); ++i) {
					if (settingsText.charAt(i) == '[') {
						value.setLength(0);
					} else if (settingsText.charAt(i) == ']') {
						if (value.toString().toLowerCase().trim().equals(field.toLowerCase().trim())) {
							valueOffset = i + 1;
						}
					} else {
						value.append(settingsText.charAt(i));
					}
				}
				if (valueOffset != -1) {
					value.setLength(0);
					char ch = 0;
					// The value runs from just after ']' up to the next '[' or the end of the
					// text, so newlines are kept and only removed by trim. For example,
					// "[GMG-Type] static\n[GMG-Location]menu" gives "static" for GMG-Type.
					for (int i = valueOffset; i < settingsText.length() && ch != '['; ++i) {
						ch = settingsText.charAt(i);
						if (ch != '[') {
							value.append(ch);
						}
					}
					if (value.length() > 0) {
						in = unescape(value.toString().trim());
					}
				}
			}
		}
		return (in != null) ? in.toString() : null;
	}
	
	public static void loadConfig() {
		String attr;
		// GMG-Mode is read from the descriptor only, never from the settings file; any value other
		// than "on" or "slideshow" disables the screen.
		attr = midlet.getAppProperty("GMG-Mode");
		if (attr != null) {
			attr = attr.toLowerCase().trim();
			if (attr.equals("on")) {
				mode = MODE_ENABLED;
			} else if (attr.equals("slideshow")) {
				mode = MODE_SLIDESHOW;
			} else {
				mode = MODE_DISABLED;
			}
		} else {
			mode = MODE_DISABLED;
		}
		
		// In disabled mode, location, type and appState keep whatever values they already hold.
		if (mode != MODE_DISABLED) {
			attr = readProperty("GMG-Location");
			if (attr != null) {
				attr = attr.toLowerCase().trim();
				if (attr.equals("boot")) {
					location = LOCATION_BOOT;
				} else if (attr.equals("menu")) {
					location = LOCATION_MENU;
				} else {
					location = LOCATION_EXIT;
				}
			} else {
				location = LOCATION_EXIT;
			}
			
			attr = readProperty("GMG-Type");
			if (attr != null) {
				attr = attr.toLowerCase().trim();
				if (attr.equals("wap")) {
					type = TYPE_WAP;
				} else if (attr.equals("static")) {
					type = TYPE_STATIC;
				} else {
					type = TYPE_WAP;
				}
			} else {
				type = TYPE_WAP;
			}
			
			attr = readProperty("GMG-AppState");
			if (attr != null) {
				attr = attr.toLowerCase().trim();
				if (attr.equals("open")) {
					appState = 0;
				} else if (attr.equals("close")) {
					appState = 1;
				} else {
					appState = 0;
				}
			} else {
				appState = 0;
			}
		}
	}
	
	// states
	private static final byte STATE_WELCOME_MENU = 1;
	private static final byte STATE_URL_DIALOG = 2;
	private static final byte STATE_WARNING = 3;
	private static byte state;
	
	private static boolean finished = false;
	
	/**
	 * Handles key input (g is null then) or drawing for the current state. It sets finished to
	 * hand control back, or moves between the welcome slides, the URL confirmation dialog and the
	 * close warning.
	 */
	private static void handleEvent(final byte event, final Graphics g) {
		final int margin = 40;
		
		switch (state) {
		case STATE_URL_DIALOG:
			switch (event) {
			case EVENT_KEYS:
				if (isKeyPressed(2097153)) {
					// OK
					if (appState == 0 || location == LOCATION_EXIT) {
						openUrl("http://" + urls[index]);
						if (mode == MODE_SLIDESHOW && location != LOCATION_EXIT) {
							state = STATE_WELCOME_MENU;
						} else {
							finished = true;
						}
					} else {
						state = STATE_WARNING;
					}
				}
				if (isKeyPressed(4194304)) {
					// back
					if (mode == MODE_SLIDESHOW) {
						state = STATE_WELCOME_MENU;
					} else {
						finished = true;
					}
				}
				break;
				
			case EVENT_PAINT:
				if (promptText != null) {
					g.setColor(0xffffff);
					font.drawWrapped(g, promptText, 256 - margin, 1);
				}
				if (location == LOCATION_EXIT && mode == MODE_ENABLED) {
					MenuScreen.drawBottomLabels(g, (short) 18, (short) 20);
				} else {
					MenuScreen.drawBottomLabels(g, (short) 18, (short) 19);
				}
				break;
			}
			break;
			
		case STATE_WELCOME_MENU:
			switch (event) {
			case EVENT_KEYS:
				if (isKeyPressed(4194304)) {
					// back
					finished = true;
				}
				// OK acts only in WAP type and on a slide that has a URL; back has already set
				// finished, but state changes here still apply.
				if (type == TYPE_WAP && isKeyPressed(2097153) && urls[index] != null) {
					// OK
					if (urls[index] == defaultUrl) {
						state = STATE_URL_DIALOG;
					} else if (appState != 0 && location != LOCATION_EXIT) {
						state = STATE_WARNING;
					} else {
						openUrl("http://" + urls[index]);
						if (mode == MODE_SLIDESHOW && location != LOCATION_EXIT) {
							state = STATE_WELCOME_MENU;
						} else {
							finished = true;
						}
					}
				}
				if (isKeyPressed(16)) {
					// next
					if (++index >= urlCount) index = urlCount - 1; else menuImage = null;
				}
				if (isKeyPressed(8)) {
					// previous
					if (--index < 0) index = 0; else menuImage = null;
				}
				break;
				
			case EVENT_PAINT:
				// Slide images are loaded lazily on the first paint after a change and then
				// reused.
				if (menuImage == null && imageNames[index] != null) {
					menuImage = CanvasUtil.loadImage("GMG/" + imageNames[index]);
				}
				if (menuImage != null) {
					// Centres the image in a 240-pixel width: a 200-wide image is drawn at x =
					// (240-200)>>1 = 20.
					g.drawImage(menuImage, (240 - menuImage.getWidth()) >> 1, 2, Graphics.TOP | Graphics.LEFT);
				} else if (type == TYPE_STATIC) {
					g.setColor(0xffffff);
					font.drawWrapped(g, message + defaultUrl, 320 - font.getLineHeight() - 3 - margin, 9);
				}
				
				if (messages[index] != null) {
					g.setColor(0xffffff);
					font.drawWrapped(g, messages[index], 320 - font.getLineHeight() - 2 - margin, 9);
				}
				
				final int centralPosition = (location == LOCATION_EXIT) ? 20 : 19;
				
				if (type == TYPE_STATIC && mode == MODE_ENABLED) {
					MenuScreen.drawBottomLabels(g, (short) -1, (short) 19);
				} else {
					if (type == TYPE_WAP && urls[index] != null) {
						MenuScreen.drawBottomLabels(g, (short) 18, (short) centralPosition);
					} else {
						MenuScreen.drawBottomLabels(g, (short) -1, (short) centralPosition);
					}
				}
				
				// Arrows show only when another slide exists in that direction.
				if (index < urlCount - 1) {
					CanvasUtil.fillTriangle(g, 130, 314, 122, 310, 122, 318);
				}
				if (index > 0) {
					CanvasUtil.fillTriangle(g, 110, 314, 118, 318, 118, 310);
				}
				break;
			}
			break;

		case STATE_WARNING:
			switch (event) {
			case EVENT_KEYS:
				if (isKeyPressed(2097153)) {
					// OK
					openUrl("http://" + urls[index]);
					exitApp();
				}
				if (isKeyPressed(4194304)) {
					// back
					if (urls[index] == defaultUrl) {
						state = STATE_URL_DIALOG;
					} else if (mode == MODE_SLIDESHOW) {
						state = STATE_WELCOME_MENU;
					} else {
						finished = true;
					}
				}
				break;
				
			case EVENT_PAINT:
				if (closeText != null) {
					g.setColor(0xffffff);
					font.drawWrapped(g, closeText, 256 - margin, 1);
				}
				MenuScreen.drawBottomLabels(g, (short) 18, (short) 19);
				break;
			}
			break;
		}
	}
	
	public static void paint(final Graphics g) {
		handleEvent(EVENT_PAINT, g);
	}
	
	/**
	 * Splits on commas into count = commas + 1 buffers, so "a.png,b.png" gives two items, and ",,"
	 * gives three empty ones.
	 */
	private static StringBuffer[] splitCsv(final StringBuffer value, int from, int to) {
		int count = 1;
		for (int i = value.length(); --i >= 0;) {
			if (value.charAt(i) == ',') ++count;
		}
		
		final StringBuffer[] items = new StringBuffer[count];
		int p = 0;
		for (int i = 0; i < count; ++i) {
			items[i] = new StringBuffer();
			// A comma or the end of input closes the item; p then steps past that comma.
			for (boolean finished = false; !finished;) {
				if (!(p < value.length() && value.charAt(p) != ',')) {
					++p;
					finished = true;
				} else {
					items[i].append(value.charAt(p));
					++p;
				}
			}
		}
		return items;
	}
	
	private static StringBuffer unescape(final String value) {
		int i = 0, length = value.length();
        StringBuffer b = new StringBuffer();
        while (i < length) {
            char c = value.charAt(i);
            // The i + 6 bound keeps a truncated escape at the end of the string as literal text.
            if (c == '\\' && (i + 6) <= length && value.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                b.append(c);
                ++i;
            }
        }
        return b;
	}
	
	private static Image menuImage;
	/**
	 * Returns the boot image once. Switching mode to disabled makes later calls return null and
	 * makes isEnabled false.
	 */
	public static Image takeImage() {
		Image image = null;
		if (mode == MODE_ENABLED && type == TYPE_STATIC && location == LOCATION_BOOT) {
			mode = MODE_DISABLED;
			image = CanvasUtil.loadImage("GMG/imgt.png");
		}
		return image;
	}
	
	private static boolean loaded = false;
	private static String defaultUrl;
	private static String[] urls;
	private static String[] imageNames;
	private static String[] messages;
	private static String message;
	private static String promptText;
	private static String closeText;
	
	private static int index;
	private static int urlCount;
	
	public static void init() {
		// Data loads only once until release; index, finished and state below are reset on every
		// call.
		if (!loaded) {
			defaultUrl = readProperty("GMG-URLT");
			urls = new String[4];
			imageNames = new String[4];
			messages = new String[4];
			message = readProperty("GMG-Message-" + languages[language]);

			if (mode == MODE_SLIDESHOW) {
				for (int i = 0; i < 3; ++i) {
					urls[i] = readProperty("GMG-URL" + (i + 1));
				}
				for (int i = 0; i < 4; ++i) {
					messages[i] = readProperty("GMG-Message-" + (i + 1) + '-' + languages[language]);
				}
				urlCount = 0;
				final String images = readProperty("GMG-Images");
				if (images != null) {
					// At most three image names are taken, and each one counts as one slide.
					StringBuffer[] imagesArr = splitCsv(new StringBuffer(images), -1, ',');
					for (int i = 0; i < imagesArr.length && i < 3; ++i) {
						imageNames[i] = imagesArr[i].toString().trim();
						++urlCount;
					}
				}
				// The default URL always becomes the slide after the images. With two images it is
				// stored at urls[2], replacing any GMG-URL3 value, and urlCount ends at 3. Its
				// message falls back to the generic message followed by the URL.
				urls[urlCount] = defaultUrl;
				if (messages[urlCount] == null) {
					messages[urlCount] = message + defaultUrl;
				}
				++urlCount;
			} else if (mode == MODE_ENABLED) {
				if (type == TYPE_STATIC) {
					// The static variant shows the single boot image as its only slide.
					imageNames[0] = "imgt.png";
					urlCount = 1;
				} else {
					urls[urlCount] = defaultUrl;
				}
			}
			
			// messages
			promptText = readProperty("GMG-Prompt-" + languages[language]);
			closeText = readProperty("GMG-Close-" + languages[language]);
			
			// A "GMG-Prompt-sp" entry, when present, overrides the per-language prompt.
			final String prompt = readProperty("GMG-Prompt-sp");
			if (prompt != null) {
				promptText = prompt;
			}
			
			loaded = true;
		}
		
		index = 0;
		finished = false;
		// Slideshow and static modes start on the slides; every other mode starts on the URL
		// confirmation dialog.
		if (mode == MODE_SLIDESHOW) {
			state = STATE_WELCOME_MENU;
		} else if (mode == MODE_ENABLED && type == TYPE_STATIC) {
			state = STATE_WELCOME_MENU;
		} else {
			state = STATE_URL_DIALOG;
		}
	}
	
	public static boolean isDone() {
		return finished;
	}
	
	public static void update() {
		handleEvent(EVENT_KEYS, null);
	}
	
	public static boolean isEnabled() {
		return mode != MODE_DISABLED;
	}
	
	public static void release() {
		// Clearing settingsText and loaded forces both the file and the properties to be read
		// again on the next init.
		defaultUrl = null;
		urls = null;
		imageNames = null;
		messages = null;
		message = null;
		promptText = null;
		closeText = null;
		menuImage = null;
		settingsText = null;
		
		loaded = false;
		collectGarbage();
	}
	
}
