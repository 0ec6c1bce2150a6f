// Stand-in for the game server and the crash-report server, which this machine lacks. It is not
// the real server: a small program that listens with TLS on 127.0.0.1:9191 and speaks the
// message format of comm/MessageManager (uuid{#;#}type{#;#}detail{#;#}args...{#!#}), answering
// from what it was sent. Start: java stubs/server/GameServer.java (key: stubs/server.p12).

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class GameServer {

	static final String MESSAGE = "{#!#}", ARGUMENT = "{#;#}", LEVEL_FIELD = "{#__#}", SCORE_FIELD = "{#//#}", CONFIG_FIELD = "{#-#}";
	// Level.serialize() field positions
	static final int LEVEL_TYPE = 7, UID = 9, BEST_PUBLIC_TIME = 14, PUBLIC_NOTE = 15, LAST_CHANGE = 18, BEST_PUBLIC_TIME_OWNER = 19;
	// the sharer's own fields (must be sent, note, played, best time, best moves), not part of a shared level
	static final int[] PLAYER_FIELDS = {6, 8, 11, 12, 20};
	// Level.serializeUpdate() field positions
	static final int UPDATE_UID = 2, UPDATE_NOTE = 9, UPDATE_BEST_TIME = 10;

	/** A player seen through authentication: name, device id, levels played, total time. */
	static class Player {
		String name, deviceId;
		int levelsPlayed;
		long totalTime;
	}

	static final Map<String, String[]> levels = new LinkedHashMap<>();
	static final Map<String, Player> players = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "stubs";
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir + "/server.p12")) {
			keyStore.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(9191, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:9191");
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static String[] split(String text, String separator) {
		return text.split(Pattern.quote(separator), -1);
	}

	static void serve(Socket socket) {
		String session = UUID.randomUUID().toString();
		Player player = null;
		StringBuilder pending = new StringBuilder();
		try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			byte[] buffer = new byte[10000];
			for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
				pending.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
				for (int end = pending.indexOf(MESSAGE); end >= 0; end = pending.indexOf(MESSAGE)) {
					String[] fields = split(pending.substring(0, end), ARGUMENT);
					pending.delete(0, end + MESSAGE.length());
					player = handle(session, player, fields, out);
				}
			}
		} catch (Exception e) {
			System.out.println("connection ended: " + e);
		}
	}

	static void send(OutputStream out, String session, int type, int detail, String... args) throws Exception {
		StringBuilder message = new StringBuilder(session).append(ARGUMENT).append(type).append(ARGUMENT).append(detail);
		for (String arg : args) {
			message.append(ARGUMENT).append(arg);
		}
		out.write(message.append(MESSAGE).toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static synchronized Player handle(String session, Player player, String[] fields, OutputStream out) throws Exception {
		int type = Integer.parseInt(fields[1]), detail = fields.length > 2 ? Integer.parseInt(fields[2]) : 0;
		if (type == 0 && detail == 0) {
			for (int i = 3; i < fields.length; i++) {
				System.out.println("crash report:\n" + fields[i]);
			}
			send(out, "", 0, 1);
		} else if (type == 1 && detail == 0) {
			// version, application uuid, package, then GameConfig.completeSerialize()
			String[] config = split(fields[fields.length - 1], CONFIG_FIELD);
			player = players.computeIfAbsent(config[1], id -> new Player());
			player.deviceId = config[1];
			player.name = config[0];
			readScore(player, config[3]);
			System.out.println("authenticated " + player.name + " (" + player.deviceId + ") from " + fields[5] + ", session " + session);
			send(out, session, 1, 1);
		} else if (type == 2 && detail == 3) {
			long since = Long.parseLong(fields[3]);
			int sent = 0;
			for (String[] level : levels.values()) {
				if (Long.parseLong(level[LAST_CHANGE]) > since) {
					String[] copy = level.clone();
					copy[LEVEL_TYPE] = "1";
					send(out, session, 2, 0, String.join(LEVEL_FIELD, copy));
					sent++;
				}
			}
			System.out.println("update since " + since + ": " + sent + " level(s)");
			send(out, session, 2, 6, topScores());
			send(out, session, 2, 5);
		} else if (type == 2 && detail == 0) {
			String[] level = split(fields[4], LEVEL_FIELD);
			boolean known = levels.containsKey(level[UID]);
			if (!known) {
				for (int field : PLAYER_FIELDS) {
					level[field] = "0";
				}
				levels.put(level[UID], level);
			}
			System.out.println("shared level " + level[UID] + (known ? " already exists" : " stored"));
			send(out, session, 2, known ? 2 : 1);
		} else if (type == 2 && detail == 4) {
			String[] update = split(fields[4], LEVEL_FIELD);
			String[] level = levels.get(update[UPDATE_UID]);
			if (level != null) {
				int note = Integer.parseInt(update[UPDATE_NOTE]), bestTime = Integer.parseInt(update[UPDATE_BEST_TIME]);
				if (note > 0) {
					level[PUBLIC_NOTE] = String.valueOf(note);
				}
				int bestPublicTime = Integer.parseInt(level[BEST_PUBLIC_TIME]);
				if (bestTime > 0 && (bestPublicTime == 0 || bestTime < bestPublicTime)) {
					level[BEST_PUBLIC_TIME] = String.valueOf(bestTime);
					level[BEST_PUBLIC_TIME_OWNER] = player != null ? player.name : "null";
				}
				level[LAST_CHANGE] = String.valueOf(System.currentTimeMillis());
			}
			System.out.println("level result " + update[UPDATE_UID] + ": note " + update[UPDATE_NOTE] + ", best time " + update[UPDATE_BEST_TIME]);
		} else if (type == 2 && detail == 6 && player != null) {
			readScore(player, fields[3]);
			System.out.println("score of " + player.name + ": " + player.levelsPlayed + " level(s), " + player.totalTime + " ms");
			send(out, session, 2, 6, topScores());
		}
		return player;
	}

	/** Score.serialize(): levels played, total time, name, uid, position. */
	static void readScore(Player player, String score) {
		String[] fields = split(score, SCORE_FIELD);
		player.levelsPlayed = Integer.parseInt(fields[0]);
		player.totalTime = Long.parseLong(fields[1]);
	}

	/** TopScores.serialize() of the players seen, by levels played then total time. */
	static String topScores() {
		List<Player> ranking = new ArrayList<>(players.values());
		ranking.sort(Comparator.comparingInt((Player p) -> -p.levelsPlayed).thenComparingLong(p -> p.totalTime));
		List<String> scores = new ArrayList<>();
		for (int i = 0; i < ranking.size(); i++) {
			Player p = ranking.get(i);
			scores.add(p.levelsPlayed + SCORE_FIELD + p.totalTime + SCORE_FIELD + p.name + SCORE_FIELD + p.deviceId + SCORE_FIELD + (i + 1));
		}
		return String.join(CONFIG_FIELD, scores);
	}
}
