/*
 * SyncServer: a plain stand-in for the maker's sign-in, licence, billing and content server, which
 * can't be had. It is no part of the app. Run it as
 *
 *     java stubs/SyncServer.java PORT DIR [STORE]
 *
 * It listens on 127.0.0.1:PORT only. One port speaks both transports the app uses: the sync
 * client's request frames (the wire format of common/CFSCP.java: "FSCP", int32 length, UTF-8
 * command, int32 CRC32 of key1+command+key2; reply int32 N and N bytes, N < 0 refuses) and plain
 * HTTP GET for DIR/book (the book root: root.ini lists its files with their sizes) and DIR/web
 * (the web folder: ad icons under web/icon/).
 *
 * Each answer is made from DIR/server.ini (read again for every request) and the files of DIR:
 * Check and Login answer success (Login with the announcement, interval, server time = now and
 * the other fields of the settings, no purchase, no control rights); Suggest, Sync and UserOperate
 * are appended to STORE (default DIR/store) as suggest.txt, sync.txt, operate.log; AllAppId and
 * AdBook answer the settings' lists; DownFile sends a file of DIR/book, or DIR/qrcode.png (a plain
 * placeholder) as the code image qr_<order>.png of an open order, or refuses. As a licence server
 * it refuses every Register, Order2, RestorePay and UnbindPay; as a billing service it opens
 * orders (STORE/orders.txt) that stay unpaid: PayComplete and PayInfo answer "wait".
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.CRC32;

public class SyncServer {
	static Path dir, store;
	static int orderSerial;

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/SyncServer.java PORT DIR [STORE]");
			System.exit(2);
		}
		dir = Paths.get(args[1]).toAbsolutePath().normalize();
		store = args.length > 2 ? Paths.get(args[2]).toAbsolutePath().normalize() : dir.resolve("store");
		Files.createDirectories(store);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("SyncServer on 127.0.0.1:" + server.getLocalPort() + " folder " + dir + " store " + store);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			s.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			byte[] magic = new byte[4];
			in.readFully(magic);
			String head = new String(magic, StandardCharsets.ISO_8859_1);
			if (head.equals("FSCP"))
				frame(s, in, out);
			else if (head.equals("GET "))
				http(in, out);
			out.flush();
		} catch (IOException e) {
			System.out.println("connection: " + e);
		}
	}

	/** One request frame: check its signature, answer it, or refuse with N = -1. */
	static void frame(Socket s, DataInputStream in, DataOutputStream out) throws IOException {
		int len = in.readInt();
		if (len < 0 || len > 1 << 20) {
			out.writeInt(-1);
			return;
		}
		byte[] data = new byte[len];
		in.readFully(data);
		int sign = in.readInt();
		Map<String, String> set = settings();
		CRC32 crc = new CRC32();
		crc.update(set.getOrDefault("SignKey1", "").getBytes(StandardCharsets.UTF_8));
		crc.update(data);
		crc.update(set.getOrDefault("SignKey2", "").getBytes(StandardCharsets.UTF_8));
		String cmd = new String(data, StandardCharsets.UTF_8);
		byte[] reply = null;
		if ((int) crc.getValue() == sign)
			reply = answer(cmd, set, s);
		String code = cmd.indexOf(',') > 0 ? cmd.substring(0, cmd.indexOf(',')) : cmd;
		System.out.println(code + " -> " + (reply == null ? "refused" : reply.length + " bytes"));
		if (reply == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(reply.length);
		out.write(reply);
	}

	/** The command is "code,version,,host,level,app,minor,r2:" and the '|'-separated parameters. */
	static byte[] answer(String cmd, Map<String, String> set, Socket s) throws IOException {
		int comma = cmd.indexOf(',');
		String code = comma < 0 ? cmd : cmd.substring(0, comma);
		int at = cmd.indexOf(",r2:");
		String data = at < 0 ? "" : cmd.substring(at + 4);
		String[] p = Arrays.copyOf(data.split("\\|", -1), 20);
		for (int i = 0; i < p.length; i++)
			if (p[i] == null) p[i] = "";
		String text;
		switch (code) {
		case "Check":
			text = "success";
			break;
		case "Login":
			append("login.log", p[1] + " version " + p[2] + " channel " + p[7]);
			String web = "http://" + s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort() + "/" + set.getOrDefault("WebPath", "web/");
			text = join("success", set.getOrDefault("SyncInterval", "60"), Long.toString(System.currentTimeMillis() / 1000),
					set.get("MinVersion"), "0", "", set.getOrDefault("AdType", "0"), set.get("FreeLessons"),
					set.get("Announcement"), set.get("ExpireTime"), set.get("ReviewTime"), set.get("OperateFilter"), "",
					set.get("Config"), web, "0", "", set.get("ForceUpdateInfo"));
			break;
		case "Suggest":
			append("suggest.txt", data);
			text = "success";
			break;
		case "Sync":
			append("sync.txt", data);
			text = "success";
			break;
		case "UserOperate":
			append("operate.log", p[0] + " " + p[1]);
			text = "success";
			break;
		case "AllAppId":
			text = isEmpty(set.get("AllAppId")) ? "fail" : join("success", set.get("AllAppId"));
			break;
		case "AdBook":
			text = join("success", set.get("AdBook"));
			break;
		case "DownFile":
			// an open order's code: the placeholder DIR/qrcode.png under the name ScanReady3 gave
			if (p[0].matches("qr_\\d+\\.png") && orderExists(p[0].substring(3, p[0].length() - 4)))
				return Files.readAllBytes(dir.resolve("qrcode.png"));
			Path file = inside(dir.resolve("book"), p[0]);
			return file == null ? null : Files.readAllBytes(file);
		case "Register":
		case "Order2":
		case "RestorePay":
		case "UnbindPay":
			// the licence server: nothing is ever registered, restored or unbound here
			append("licence.log", code + " " + data + " refused");
			text = join("fail", "0", "0", set.get("RefuseText"));
			break;
		case "ScanReady3":
			text = openOrder(p[0], p[1], set);
			break;
		case "CancelScan":
			text = orderExists(p[0]) ? "success" : "fail";
			if (text.equals("success"))
				append("orders.txt", p[0] + "|cancelled");
			break;
		case "PayComplete":
			if (!orderExists(p[0])) {
				text = join("fail", "0", "0", "");
				break;
			}
			append("orders.txt", p[0] + "|unpaid|" + p[2] + " " + p[3]);
			text = join("wait", set.getOrDefault("PayWait", "30"));
			break;
		case "PayInfo":
			text = join("wait", set.getOrDefault("PayWait", "30"));
			break;
		default:
			return null;
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A new order for the products (a, b or ab) at the price asked: it waits for a payment that never comes. */
	static synchronized String openOrder(String products, String price, Map<String, String> set) throws IOException {
		String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++orderSerial);
		String amount = Integer.toString(parseInt(price));
		append("orders.txt", orderNo + "|open|" + products + " " + amount);
		return join("success", orderNo, products, amount, amount, set.getOrDefault("PayTimeout", "1200"), orderNo, now(), "1",
				"qr_" + orderNo + ".png");
	}

	static boolean orderExists(String orderNo) throws IOException {
		Path f = store.resolve("orders.txt");
		if (orderNo.isEmpty() || !Files.exists(f))
			return false;
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8))
			if (line.contains("\t" + orderNo + "|"))
				return true;
		return false;
	}

	/** GET of the book root (root.ini is the list of its files) and of the web folder; anything else is 404. */
	static void http(DataInputStream in, DataOutputStream out) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String[] request = r.readLine().split(" ");
		for (String line = r.readLine(); line != null && !line.isEmpty(); line = r.readLine())
			;
		String path = URLDecoder.decode(request[0].replaceFirst("\\?.*", ""), StandardCharsets.UTF_8);
		byte[] body = null;
		if (path.equals("/book/root.ini"))
			body = rootList().getBytes(StandardCharsets.UTF_8);
		else {
			Path file = null;
			if (path.startsWith("/book/"))
				file = inside(dir.resolve("book"), path.substring(6));
			else if (path.startsWith("/web/"))
				file = inside(dir.resolve("web"), path.substring(5));
			if (file != null)
				body = Files.readAllBytes(file);
		}
		System.out.println("GET " + path + " -> " + (body == null ? "404" : body.length + " bytes"));
		String status = body == null ? "404 Not Found" : "200 OK";
		if (body == null)
			body = "404 Not Found".getBytes(StandardCharsets.ISO_8859_1);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	/** root.ini: "/name|size" for each file of the book root. */
	static String rootList() throws IOException {
		StringBuilder b = new StringBuilder("// files of the book root: /name|size\r\n");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("book"))) {
			List<Path> list = new ArrayList<>();
			files.forEach(list::add);
			Collections.sort(list);
			for (Path f : list)
				if (Files.isRegularFile(f) && !f.getFileName().toString().startsWith("."))
					b.append('/').append(f.getFileName()).append('|').append(Files.size(f)).append("\r\n");
		}
		return b.toString();
	}

	/** The regular file name names under base, or null (missing, or outside base as with "../"). */
	static Path inside(Path base, String name) {
		Path file = base.resolve(name).normalize();
		return !name.isEmpty() && file.startsWith(base) && Files.isRegularFile(file) ? file : null;
	}

	/** DIR/server.ini: key=value lines; [sections] and # comments are skipped. */
	static Map<String, String> settings() throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String line : Files.readAllLines(dir.resolve("server.ini"), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#") && !line.startsWith("["))
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return map;
	}

	/** Reply fields joined by '|' (a '|' inside a value would shift the fields, so it is dropped). */
	static String join(String... fields) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			b.append(i > 0 ? "|" : "").append(fields[i] == null ? "" : fields[i].replace("|", " "));
		return b.toString();
	}

	static synchronized void append(String name, String line) throws IOException {
		Files.write(store.resolve(name), (now() + "\t" + line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
