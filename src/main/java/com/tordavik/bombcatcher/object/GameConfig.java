package com.tordavik.bombcatcher.object;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tordavik.bombcatcher.constants.Constants;

import java.util.Date;
import java.util.UUID;

/**
 * Une configuration du jeu courant
 * 
 */
public class GameConfig {

	private String lastLevel; // La chaine de caractères représentant le
								// dernier niveau
	private String playerName; // Le nom du joueur
	/**
	 * Filled by initDeviceId or setDeviceID, and null until then.
	 */
	private String deviceID; // L'identifiant de l'appareil
	private String address; // L'adresse du joueur
	private Date lastConnection; // Date de dernière connexion
	private int currentLevelVersion; // La version du niveau par défaut
	private Date lastDateCustomLevelPlayed; // La dernière date à laquelle un
											// niveau personnalisé a été joué
	private int nbCustomLevelPlayed; // Le nombre de niveaux personnalisés
										// joués
	private boolean tutorialDone; // Si le tutoriel du jeu a été fait
	private Score score; // Le score du joueur
	private TopScores topScores; // Les meilleurs scores
	private Level lastLevelObject; // L'objet du dernier niveau joué par le
									// joueur

	// Propriétés par défaut du niveau
	private String defaultLevelName; // Le nom du niveau par défaut
	private int defaultLevelWidth; // La largeur du niveau en nombre de
									// carrés
	private int defaultLevelHeight; // La hauteur du niveau en nombre de
									// carrés
	private int defaultTimeToExplode; // Le temps avant que la bombe explose

	/**
	 * Separates the fields of completeSerialize, so it must not appear in the player name or
	 * device ID.
	 */
	public static final String PARAM_SEPARATOR = "{#-#}";

	public GameConfig() {

		// The defaults are a 4 by 6 square grid and 30 before a bomb explodes.
		this.defaultLevelWidth = Constants.DEFAULT_LEVEL_WIDTH;
		this.defaultLevelHeight = Constants.DEFAULT_LEVEL_HEIGHT;
		this.defaultLevelName = Constants.DEFAULT_LEVEL_NAME;
		this.defaultTimeToExplode = Constants.DEFAULT_TIME_TO_EXPLODE;

	}

	public GameConfig(String lastLevel, String playerName, Date lastConnection,
			String defaultLevelName, int defaultLevelWidth,
			int defaultLevelHeight, int currentLevelVersion,
			Date lastDateCustomLevelPlayed, int nbCustomLevelPlayed,
			boolean tutorialDone) {

		// This constructor sets no score, top scores, device ID or address, and it leaves
		// defaultTimeToExplode at 0.
		this.lastLevel = lastLevel;
		this.playerName = playerName;
		this.lastConnection = lastConnection;
		this.defaultLevelName = defaultLevelName;
		this.defaultLevelWidth = defaultLevelWidth;
		this.defaultLevelHeight = defaultLevelHeight;
		this.currentLevelVersion = currentLevelVersion;
		this.lastDateCustomLevelPlayed = lastDateCustomLevelPlayed;
		this.nbCustomLevelPlayed = nbCustomLevelPlayed;
		this.tutorialDone = tutorialDone;

	}

	/**
	 * Initialise l'identifiant du smartphone d'après plusieurs identifiants
	 * uniques (IMEI, numéro de série de la carte SIM, android ID)
	 * 
	 * @param activity
	 *            L'activité d'où est appelée la méthode
	 */
	public void initDeviceId(Activity activity) {

		// Reading the device ID and SIM serial needs the READ_PHONE_STATE permission. Without it
		// these calls throw SecurityException.
		final TelephonyManager tManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;

		// Concatenating with "" turns a null return into the text "null", so hashCode below can
		// always be called.
		tmDevice = "" + tManager.getDeviceId();
		tmSerial = "" + tManager.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						activity.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		// The Android ID hash forms the most significant 64 bits. The device ID hash, shifted left
		// 32 and ORed with the SIM serial hash, forms the least significant 64. The same inputs
		// give the same UUID on every call.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String deviceId = deviceUuid.toString();

		if (deviceId != null) {

			deviceID = deviceId;

		}

	}

	/**
	 * Renvoie la sérialisation de la configuration du joueur
	 * 
	 * @return La chaine de caractères contenant la configuration du joueur
	 */
	public String completeSerialize() {

		// The field order is player name, device ID, last connection in milliseconds, then score.
		// A missing connection date is written as 0, and a missing score as a zero Score for this
		// player and device. A null name is written as "null".
		return playerName
				+ PARAM_SEPARATOR
				+ deviceID
				+ PARAM_SEPARATOR
				+ (lastConnection == null ? 0L : lastConnection.getTime())
				+ PARAM_SEPARATOR
				+ (score != null ? score.serialize() : new Score(0, 0, 0L,
						playerName, deviceID).serialize());

	}

	public String getLastLevel() {

		return lastLevel;

	}

	public void setLastLevel(String lastLevel) {

		this.lastLevel = lastLevel;

	}

	public String getPlayerName() {

		return playerName;

	}

	public void setPlayerName(String playerName) {

		this.playerName = playerName;

	}

	public Level getLastLevelObject() {

		return lastLevelObject;

	}

	public void setLastLevelObject(Level lastLevelObject) {

		this.lastLevelObject = lastLevelObject;

	}

	public String getDeviceID() {

		return deviceID;

	}

	public void setDeviceID(String deviceID) {

		this.deviceID = deviceID;

	}

	public String getAddress() {

		return address;

	}

	public void setAddress(String address) {

		this.address = address;

	}

	public Date getLastConnection() {

		return lastConnection;

	}

	public void setLastConnection(Date lastConnection) {

		this.lastConnection = lastConnection;

	}

	public String getDefaultLevelName() {

		return defaultLevelName;

	}

	public void setDefaultLevelName(String defaultLevelName) {

		this.defaultLevelName = defaultLevelName;

	}

	public int getDefaultLevelWidth() {

		return defaultLevelWidth;

	}

	public void setDefaultLevelWidth(int defaultLevelWidth) {

		this.defaultLevelWidth = defaultLevelWidth;

	}

	public int getDefaultLevelHeight() {

		return defaultLevelHeight;

	}

	public void setDefaultLevelHeight(int defaultLevelHeight) {

		this.defaultLevelHeight = defaultLevelHeight;

	}

	public int getCurrentLevelVersion() {

		return currentLevelVersion;

	}

	public void setCurrentLevelVersion(int currentLevelVersion) {

		this.currentLevelVersion = currentLevelVersion;

	}

	public Date getLastDateCustomLevelPlayed() {

		return lastDateCustomLevelPlayed;

	}

	public void setLastDateCustomLevelPlayed(Date lastDateCustomLevelPlayed) {

		this.lastDateCustomLevelPlayed = lastDateCustomLevelPlayed;

	}

	public int getNbCustomLevelPlayed() {

		return nbCustomLevelPlayed;

	}

	public void setNbCustomLevelPlayed(int nbCustomLevelPlayed) {

		this.nbCustomLevelPlayed = nbCustomLevelPlayed;

	}

	/**
	 * Indique si le tutoriel du jeu a été fait
	 * 
	 * @return True si le tutoriel a été fait, false sinon
	 */
	public boolean isTutorialDone() {

		return tutorialDone;

	}

	public void setTutorialDone(boolean tutorialDone) {

		this.tutorialDone = tutorialDone;

	}

	public Score getScore() {

		return score;

	}

	public void setScore(Score score) {

		this.score = score;

	}

	public TopScores getTopScores() {

		return topScores;

	}

	public void setTopScores(TopScores topScores) {

		this.topScores = topScores;

	}

	public int getDefaultTimeToExplode() {

		return defaultTimeToExplode;

	}

	public void setDefaultTimeToExplode(int defaultTimeToExplode) {

		this.defaultTimeToExplode = defaultTimeToExplode;

	}

}
