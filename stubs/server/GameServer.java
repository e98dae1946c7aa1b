/*
 * Stand-in for the game server, which is not to be had: a plain program with a small world of its
 * own (the player, three other roles, four cards, one announcement, and the minions and objects of
 * the client's map file). It speaks the client's framing (short body length, command byte, body)
 * on 127.0.0.1.
 *
 *   java stubs/server/GameServer.java [port] [map file]
 *
 * It answers 6 (profiles) and 0x6C (card activation), sends 7, 0x6B, 76 and the roles' positions
 * after the player's first 6, with the player's cultivation (22), answers 11 (an action) with a hit
 * report computed from the target's HP and the skill, and now and then moves the other roles (20),
 * sends their HP (14) and a level-up (12), and has one of them attack the player (21, then 14 for
 * the player).
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class GameServer {
	static final int ENTITY_UPDATE = 20, HIT_REPORT = 21, CULTIVATION = 22;

	static class Role {
		int id, maxHp, hp, maxMp, mp, status, home, tile, cultivation = 1;
		String name, title, intro;

		Role(int id, String name, String title, String intro, int maxHp, int maxMp, int status, int home) {
			this.id = id; this.name = name; this.title = title; this.intro = intro;
			this.maxHp = hp = maxHp; this.maxMp = mp = maxMp; this.status = status; this.home = tile = home;
		}
	}

	static final Random random = new Random();
	static int width, height;
	static boolean[] blocked;
	/** HP and full HP of minions (type 1) and map objects (type 2), keyed "type:id". */
	static final Map<String, int[]> mapHp = new HashMap<>();
	static final int[] skills = { 1, 2, 3, 5, 6, 21, 27, 30 };
	static final String[][] cards = { { "疾风卡", "移动加快" }, { "金刚卡", "防御提升" }, { "回春卡", "生命回复" }, { "烈火卡", "攻击提升" } };
	static final Set<Integer> cardsInPlay = new HashSet<>();

	final Role player = new Role(1001, "玩家", "新手", "初入江湖", 300, 120, 1, 210);
	final List<Role> roles = List.of(new Role(2001, "李逍遥", "剑客", "蜀山弟子", 260, 100, 3, 170),
			new Role(2002, "赵灵儿", "女娲后人", "南诏公主", 200, 180, 4, 231),
			new Role(2003, "林月如", "林家堡", "鞭法了得", 240, 90, 2, 252));
	final DataOutputStream out;
	boolean loggedIn;

	GameServer(DataOutputStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
		loadMap(args.length > 1 ? args[1] : "src/main/resources/map.txt");
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("GameServer listening on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static void loadMap(String path) throws IOException {
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split(" ");
			if (f[0].equals("size")) {
				width = Integer.parseInt(f[1]);
				height = Integer.parseInt(f[2]);
				blocked = new boolean[width * height];
			} else if (f[0].equals("blocked")) {
				for (int i = 1; i < f.length; i++) blocked[Integer.parseInt(f[i])] = true;
			} else if (f[0].equals("object") || f[0].equals("minion")) {
				int hp = Integer.parseInt(f[5]);
				mapHp.put((f[0].equals("object") ? 2 : 1) + ":" + f[1], new int[] { hp, hp });
			}
		}
	}

	static void serve(Socket socket) {
		System.out.println("client connected");
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			GameServer world = new GameServer(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor();
			ticks.scheduleAtFixedRate(world::tick, 3, 3, TimeUnit.SECONDS);
			try {
				while (true) {
					int length = in.readUnsignedShort();
					int cmd = in.readUnsignedByte();
					byte[] body = new byte[length];
					in.readFully(body);
					world.handle(cmd, new DataInputStream(new ByteArrayInputStream(body)));
				}
			} finally {
				ticks.shutdownNow();
			}
		} catch (IOException e) {
			System.out.println("client gone: " + e);
		}
	}

	interface Body {
		void write(DataOutputStream d) throws IOException;
	}

	synchronized void send(int cmd, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		body.write(new DataOutputStream(bytes));
		out.writeShort(bytes.size());
		out.writeByte(cmd);
		bytes.writeTo(out);
		out.flush();
	}

	Role role(int id) {
		if (id == player.id) return player;
		for (Role r : roles) if (r.id == id) return r;
		return null;
	}

	synchronized void handle(int cmd, DataInputStream in) throws IOException {
		System.out.println("received command " + cmd);
		if (cmd == 6) {
			int id = in.readInt();
			if (!loggedIn) player.id = id;
			Role r = role(id);
			if (r != null) sendProfile(r);
			if (!loggedIn) {
				loggedIn = true;
				sendWorld();
			}
		} else if (cmd == 0x6C) {
			int cardId = in.readByte();
			if (cardId >= 1 && cardId <= cards.length) {
				cardsInPlay.add(cardId);
				send(0x6C, d -> writeCard(d, cardId));
			}
		} else if (cmd == 11) {
			hit(in.readInt(), in.readInt(), in.readInt());
		} else if (cmd == 76) {
			short type = in.readShort();
			int n = in.read();
			StringBuilder counts = new StringBuilder();
			for (int i = 0; i < n; i++) counts.append(in.readInt()).append(' ');
			System.out.println("announcement " + type + " answered: " + counts);
		}
	}

	void sendProfile(Role r) throws IOException {
		send(6, d -> {
			d.writeInt(r == player ? -1 : r.id);
			d.writeUTF(r.name);
			d.writeUTF(r.intro);
			d.writeByte(r.id % 3);
			d.writeByte(r.id % 2);
			d.writeByte(r.status / 2);
			d.writeByte(r.status);
			for (int i = 0; i < 8; i++) d.writeInt(r == player ? skills[i] : skills[(i + r.id) % 8]);
			d.writeInt(r.maxHp);
			d.writeInt(r.hp);
			d.writeShort(r.maxMp);
			d.writeShort(r.mp);
			for (int i = 0; i < 11; i++) d.writeShort(10 + r.status * i);
			d.writeUTF(r.title);
		});
	}

	void writeCard(DataOutputStream d, int cardId) throws IOException {
		d.writeByte(cardId);
		d.writeByte(cardsInPlay.contains(cardId) ? 2 : 1);
		d.writeShort(10 * cardId);
		d.writeByte(cardId - 1);
		d.writeInt(cardId * 2);
		d.writeUTF(cards[cardId - 1][0]);
		d.writeUTF(cards[cardId - 1][1]);
	}

	void sendWorld() throws IOException {
		send(7, d -> {
			d.writeByte(roles.size());
			for (Role r : roles) {
				d.writeInt(r.id);
				d.writeUTF(r.name);
				d.writeUTF(r.title);
				d.writeUTF(r.intro);
				d.writeByte(r.id % 3);
				d.writeByte(r.status);
				d.writeInt(r.maxHp);
				d.writeShort(r.maxMp);
			}
		});
		send(CULTIVATION, d -> d.writeInt(player.cultivation));
		cardsInPlay.add(1);
		cardsInPlay.add(3);
		send(0x6B, d -> {
			d.writeByte(cards.length);
			for (int id = 1; id <= cards.length; id++) {
				d.writeByte(0x6C);
				writeCard(d, id);
				d.writeByte(id);
				d.writeByte((id << 4) | id);
			}
		});
		send(76, d -> {
			d.writeShort(1);
			d.writeByte(2);
			d.writeInt(1);
			d.writeUTF("参加帮战的人数");
			d.writeInt(2);
			d.writeUTF("参加比武的人数");
		});
		for (Role r : roles) sendPosition(r);
	}

	void sendPosition(Role r) throws IOException {
		send(ENTITY_UPDATE, d -> {
			d.writeInt(r.id);
			d.writeByte(1);
			d.writeByte(r.tile / width);
			d.writeByte(r.tile % width);
			d.writeByte(0);
			d.writeByte(2);
			d.writeByte(0);
			d.writeBoolean(false);
		});
	}

	void sendHit(int id, int type, int opCode, int hp, int mp, int flags, int attackerId) throws IOException {
		send(HIT_REPORT, d -> {
			d.writeInt(id);
			d.writeByte(type);
			d.writeInt(opCode);
			d.writeInt(hp);
			d.writeInt(mp);
			d.writeInt(flags);
			d.writeByte(type);
			d.writeInt(attackerId);
			d.writeByte(0);
			d.writeBoolean(true);
		});
	}

	/** The skill's damage is 8 plus 3 for each step of code % 10. */
	static int damage(int code) {
		return 8 + (code % 10) * 3;
	}

	/** One hit in five is critical (flag 1) and doubles the skill's damage. */
	void hit(int targetId, int targetType, int code) throws IOException {
		boolean critical = random.nextInt(5) == 0;
		int damage = damage(code) * (critical ? 2 : 1);
		if (targetType == 0) {
			Role r = role(targetId);
			if (r == null) return;
			r.hp = Math.max(0, r.hp - damage);
			sendHit(r.id, 0, code, r.hp, r.mp, critical ? 1 : 0, player.id);
			sendHp(r);
			if (r.hp == 0) r.hp = r.maxHp;
		} else {
			int[] hp = mapHp.get(targetType + ":" + targetId);
			if (hp == null || hp[0] == 0) return;
			hp[0] = Math.max(0, hp[0] - damage);
			sendHit(targetId, targetType, code, hp[0], 0, hp[0] == 0 ? 4 : (critical ? 1 : 0), player.id);
			if (hp[0] == 0 && targetType == 1) {
				Executors.newSingleThreadScheduledExecutor().schedule(() -> {
					hp[0] = hp[1];
					sendHit(targetId, 1, -2, hp[0], 0, 0, -1);
					return null;
				}, 8, TimeUnit.SECONDS);
			}
		}
	}

	void sendHp(Role r) throws IOException {
		send(14, d -> {
			d.writeInt(r.id);
			d.writeInt(r.hp);
			d.writeShort(r.mp);
			d.writeInt(0);
		});
	}

	/**
	 * Every few seconds one role walks to an open tile near its home; now and then one heals, rises
	 * a level or attacks the player. An attack is reported on the attacker itself (type 0, which
	 * plays the action), with one of the first three skills, then the player's lowered HP follows.
	 */
	void tick() {
		try {
			if (!loggedIn) return;
			Role r = roles.get(random.nextInt(roles.size()));
			int row = r.home / width + random.nextInt(7) - 3, col = r.home % width + random.nextInt(7) - 3;
			if (row >= 0 && col >= 0 && row < height && col < width && !blocked[row * width + col]) {
				r.tile = row * width + col;
				sendPosition(r);
			}
			if (random.nextInt(4) == 0) {
				r.hp = Math.min(r.maxHp, r.hp + 20);
				sendHp(r);
			}
			if (random.nextInt(3) == 0) {
				int code = skills[random.nextInt(3)];
				player.hp = Math.max(0, player.hp - damage(code));
				sendHit(r.id, 0, code, r.hp, r.mp, 0, r.id);
				sendHp(player);
				if (player.hp == 0) player.hp = player.maxHp;
			}
			if (random.nextInt(10) == 0) {
				r.status++;
				r.maxHp += 20;
				send(12, d -> {
					d.writeInt(r.id);
					d.writeByte(r.status);
					d.writeInt(r.maxHp);
					d.writeShort(r.maxMp);
				});
			}
		} catch (IOException e) {
			System.out.println("tick: " + e);
		}
	}
}
