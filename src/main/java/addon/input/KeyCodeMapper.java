/*
 * Turns a Unicode code point into the sequence of key events that would type it. The key character
 * map it uses is loaded once, when the class initializes.
 */
package addon.input;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixnevan.corelib.logging.Logging;

public final class KeyCodeMapper {
	private static KeyCharacterMap keyCharacterMap = null;

	static {
		try {
			keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		} catch (Exception e) {
			Logging.error(KeyCodeMapper.class.getSimpleName(), "unable to load KeyCharacterMap.VIRTUAL_KEYBOARD");
		}
		// The built-in keyboard map is tried only when the virtual keyboard map could not be
		// loaded. If both fail, the map stays null and every lookup returns null.
		if (keyCharacterMap == null) {
			try {
				keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
			} catch (Exception e) {
				Logging.error(KeyCodeMapper.class.getSimpleName(), "unable to load KeyCharacterMap.BUILT_IN_KEYBOARD");
			}
		}
		if (keyCharacterMap == null) {
			Logging.error(KeyCodeMapper.class.getSimpleName(), "unable to load KeyCharacterMap - key injection not fully functional");
		}
	}

	public static KeyEvent[] toKeyEvents(final int keyCode) {
		KeyEvent[] keyEvents = null;

		// Code points above U+FFFF become two chars. Values outside the valid range make
		// Character.toChars throw IllegalArgumentException.
		final char[] chars = Character.toChars(keyCode);
		if (chars != null && keyCharacterMap != null) {
			keyEvents = keyCharacterMap.getEvents(chars);
		}

		return keyEvents;
	}
}
