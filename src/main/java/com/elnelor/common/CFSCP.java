package com.elnelor.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Request transport of the sync client: one TCP connection per request.
 *
 * Request frame:  "FSCP" (4 ASCII bytes), int32 N, N bytes of the UTF-8 command, int32 signature.
 * Reply frame:    int32 N, then N bytes of body; N < 0 means the server refuses the request.
 * All int32 are big-endian. The signature is the CRC32 of key1 + command + key2 (UTF-8 bytes,
 * keys from setKeys, "" if unset), so the server can reject frames not made by this client.
 * request() returns the body as UTF-8 text, or "" on refusal, timeout or a broken connection;
 * requestBytes() returns the body bytes, or null in those cases. The timeout covers the connect
 * and each read. bind() chooses the local address (int IPv4, 0 = any) and port (0 = any).
 */
public class CFSCP {
	/**
	 * A declared reply length above this (64 × 1024 × 1024 = 67,108,864 bytes) is handled like a
	 * refusal, so a bad length never allocates a huge buffer.
	 */
	static final int MAX_REPLY = 64 * 1024 * 1024;
	private int localAddr;
	private int localPort;
	private String key1 = "", key2 = "";

	public CFSCP() {
	}
	public void bind(int addr, int localPort) {
		this.localAddr = addr;
		this.localPort = localPort;
	}
	public void setKeys(String key1, String key2) {
		this.key1 = key1 == null ? "" : key1;
		this.key2 = key2 == null ? "" : key2;
	}
	public String request(String host, int port, String cmd, int timeoutMs) {
		byte[] body = requestBytes(host, port, cmd, timeoutMs);
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}
	public byte[] requestBytes(String host, int port, String cmd, int timeoutMs) {
		if (StrCls.isEmpty(host) || port <= 0)
			return null;
		// cmd must not be null.
		byte[] data = cmd.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket()) {
			if (localAddr != 0 || localPort != 0) {
				// The int address is read high byte first, so 0x7F000001 binds 127.0.0.1.
				byte[] a = {(byte)(localAddr >>> 24), (byte)(localAddr >>> 16), (byte)(localAddr >>> 8), (byte)localAddr};
				socket.bind(new InetSocketAddress(InetAddress.getByAddress(a), localPort));
			}
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			// The connect timeout covers only the connect; this makes each later read throw
			// SocketTimeoutException, an IOException, after timeoutMs.
			socket.setSoTimeout(timeoutMs);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes("FSCP");
			out.writeInt(data.length);
			out.write(data);
			// The signature covers exactly the UTF-8 bytes sent above, so both sides hash the same
			// data.
			out.writeInt(sign(key1, data, key2));
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int len = in.readInt();
			if (len < 0 || len > MAX_REPLY)
				return null;
			byte[] body = new byte[len];
			// A connection closed before N bytes arrive throws EOFException and ends as null.
			in.readFully(body);
			return body;
		} catch (IOException e) {
			return null;
		}
	}
	/** The frame signature: CRC32 of key1 + data + key2. */
	static int sign(String key1, byte[] data, String key2) {
		CRC32 crc = new CRC32();
		crc.update(key1.getBytes(StandardCharsets.UTF_8));
		crc.update(data);
		crc.update(key2.getBytes(StandardCharsets.UTF_8));
		// getValue lies in 0..2^32-1; the cast keeps its low 32 bits, which writeInt sends
		// unchanged.
		return (int)crc.getValue();
	}
}
