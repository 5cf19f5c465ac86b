/*
 * Shared constants: an enum of three player pairings, the preferences file and sound key, and the
 * brain-teaser settings file name.
 */
package com.caltavia.matches;

public final class Const {

	public enum LastMatchGameType {PLAYER_PLAYER, ANDROID_PLAYER, PLAYER_ANDROID};
	public static final String PREFS_NAME = "MATCHES_PREFS";
	public static final String SOUND_ENABLED = "SOUND_ENABLED";
	public static final String BRAIN_TEASER_SETTINGS_FILENAME = "brainTeaserSettings.dat";	
}
