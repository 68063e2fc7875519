/*
 * Stand-in for an XBee ZigBee radio (a device on a serial port) that xbee-api 0.9.3 talks to through its own
 * XBeeConnection instead of RXTX. It speaks API mode 2 (escaped frames): answers AT commands from a register
 * set (SH, SL, AP, HV, ... ; a set stores the value), answers each TX request with a delivered TX status,
 * prints every frame sent over the air, and injects the frames of a scenario file.
 * A serial port setting "standin" picks it, "standin:<scenario file>" adds a scenario. Scenario lines:
 *   <ms after open> <kind> <64-bit source address, 16 hex digits> [text]
 * kinds: rx (ZigBee RX frame with the text), explicit (explicit RX frame, endpoints E8, cluster 0x11, profile
 * 0xC105), waspmote / waspmote-explicit (the text as a Waspmote application message, in fragments of up to
 * 60 bytes), announce (ZDO device announcement), echo (TX frames to this node come back from it as RX frames).
 */
package xbee;

import com.rapplogic.xbee.XBeeConnection;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.util.ByteUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XBeeStandIn implements XBeeConnection {
	private final LinkedList<Integer> input = new LinkedList<Integer>();
	private final Map<String, int[]> registers = new HashMap<String, int[]>();
	private final Set<String> echoNodes = Collections.synchronizedSet(new HashSet<String>());
	private int[] frame;
	private int frameLength = -1, frameIndex;
	private boolean escape;

	private final InputStream in = new InputStream() {
		public int read() {
			synchronized (input) {
				return input.isEmpty() ? -1 : input.removeFirst();
			}
		}

		public int available() {
			synchronized (input) {
				return input.size();
			}
		}
	};

	private final OutputStream out = new OutputStream() {
		public void write(int b) {
			receive(b & 0xff);
		}
	};

	/**
	 * Opens the XBee on the serial port, or on the stand-in for the port setting "standin" or
	 * "standin:&lt;scenario file&gt;".
	 */
	public static void open(XBee xbee, String port, int baudRate) throws XBeeException {
		if (port == null || !port.startsWith("standin")) {
			xbee.open(port, baudRate);
			return;
		}
		XBeeStandIn radio = new XBeeStandIn();
		if (port.startsWith("standin:")) {
			try {
				radio.play(port.substring("standin:".length()));
			} catch (IOException e) {
				throw new XBeeException(e);
			}
		}
		xbee.initProviderConnection(radio);
	}

	public XBeeStandIn() {
		registers.put("SH", new int[] { 0x00, 0x13, 0xa2, 0x00 });
		registers.put("SL", new int[] { 0x40, 0x0a, 0x0b, 0x0c });
		registers.put("AP", new int[] { 2 });
		registers.put("HV", new int[] { 0x19, 0x41 });
		registers.put("SC", new int[] { 0x7f, 0xff });
		registers.put("NJ", new int[] { 0xff });
		registers.put("OI", new int[] { 0x12, 0x34 });
		registers.put("MY", new int[] { 0x00, 0x00 });
		registers.put("NC", new int[] { 0x0a });
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		synchronized (input) {
			input.clear();
		}
	}

	public void setEcho(String address64) {
		echoNodes.add(address64.toLowerCase());
	}

	/** Plays a scenario file on a thread of its own. */
	public void play(String file) throws IOException {
		final List<String[]> lines = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new FileReader(file));
		for (String line = r.readLine(); line != null; line = r.readLine())
			if (line.trim().length() > 0 && !line.trim().startsWith("#"))
				lines.add(line.trim().split("\\s+", 4));
		r.close();
		Thread t = new Thread(new Runnable() {
			public void run() {
				long start = System.currentTimeMillis();
				for (String[] l : lines) {
					try {
						long wait = start + Long.parseLong(l[0]) - System.currentTimeMillis();
						if (wait > 0)
							Thread.sleep(wait);
					} catch (InterruptedException e) {
						return;
					}
					inject(l[1], l[2], l.length > 3 ? l[3] : "");
				}
			}
		}, "XBee stand-in scenario");
		t.setDaemon(true);
		t.start();
	}

	/** Injects one scenario event (see the head of this file). */
	public void inject(String kind, String address64, String text) {
		int[] addr = address(address64);
		int[] data = chars(text);
		if (kind.equals("rx"))
			injectFrame(concat(new int[] { 0x90 }, addr, new int[] { 0xff, 0xfe, 0x01 }, data));
		else if (kind.equals("explicit"))
			injectFrame(explicitRx(addr, 0xe8, 0xe8, 0x0011, 0xc105, data));
		else if (kind.equals("announce"))
			injectFrame(explicitRx(addr, 0, 0, 0x0013, 0x0000,
					concat(new int[] { 1, 0x34, 0x12 }, reverse(addr), new int[] { 0x8c })));
		else if (kind.equals("waspmote") || kind.equals("waspmote-explicit"))
			for (int[] fragment : waspmote(data))
				injectFrame(kind.equals("waspmote") ? concat(new int[] { 0x90 }, addr, new int[] { 0xff, 0xfe, 0x01 }, fragment)
						: explicitRx(addr, 0xe8, 0xe8, 0x0011, 0xc105, fragment));
		else if (kind.equals("echo"))
			setEcho(address64);
		else
			System.out.println("[XBee stand-in] unknown scenario event " + kind);
	}

	/** Waspmote application message fragments: seq, fragment id (count in the first, '#'), 16-bit source. */
	private static List<int[]> waspmote(int[] data) {
		List<int[]> fragments = new ArrayList<int[]>();
		int count = Math.max(1, (data.length + 59) / 60);
		for (int f = 0; f < count; f++) {
			int[] part = Arrays.copyOfRange(data, f * 60, Math.min(data.length, f * 60 + 60));
			fragments.add(concat(f == 0 ? new int[] { 7, count, '#', 0, 0, 0 } : new int[] { 7, count - f, 0, 0, 0 }, part));
		}
		return fragments;
	}

	private static int[] explicitRx(int[] addr, int srcEp, int dstEp, int cluster, int profile, int[] data) {
		return concat(new int[] { 0x91 }, addr, new int[] { 0xff, 0xfe, srcEp, dstEp, cluster >> 8, cluster & 0xff,
				profile >> 8, profile & 0xff, 0x01 }, data);
	}

	/** Puts an API frame (escaped, with length and checksum) on the input and wakes the library's reader. */
	public void injectFrame(int[] data) {
		int sum = 0;
		for (int d : data)
			sum += d;
		int[] body = concat(new int[] { data.length >> 8, data.length & 0xff }, data, new int[] { 0xff - (sum & 0xff) });
		synchronized (input) {
			input.add(0x7e);
			for (int b : body) {
				if (b == 0x7e || b == 0x7d || b == 0x11 || b == 0x13) {
					input.add(0x7d);
					b ^= 0x20;
				}
				input.add(b);
			}
		}
		synchronized (this) {
			notify();
		}
	}

	private synchronized void receive(int b) {
		if (b == 0x7e) {
			frameLength = -1;
			frameIndex = 0;
			frame = new int[2];
			escape = false;
			return;
		}
		if (frame == null)
			return;
		if (b == 0x7d) {
			escape = true;
			return;
		}
		if (escape) {
			b ^= 0x20;
			escape = false;
		}
		if (frameLength < 0) {
			frame[frameIndex++] = b;
			if (frameIndex == 2) {
				frameLength = (frame[0] << 8) | frame[1];
				frame = new int[frameLength + 1];
				frameIndex = 0;
			}
			return;
		}
		frame[frameIndex++] = b;
		if (frameIndex == frame.length) {
			final int[] data = Arrays.copyOf(frame, frameLength);
			frame = null;
			new Thread(new Runnable() {
				public void run() {
					handle(data);
				}
			}).start();
		}
	}

	private void handle(int[] d) {
		int frameId = d[1];
		if (d[0] == 0x08 || d[0] == 0x09) { // AT command
			String cmd = "" + (char) d[2] + (char) d[3];
			int[] value = Arrays.copyOfRange(d, 4, d.length);
			if (value.length > 0)
				registers.put(cmd, value);
			if (cmd.equals("ID"))
				registers.put("OP", value);
			int[] answer = value.length > 0 || !registers.containsKey(cmd) ? new int[0] : registers.get(cmd);
			if (frameId != 0)
				injectFrame(concat(new int[] { 0x88, frameId, d[2], d[3], 0 }, answer));
		} else if (d[0] == 0x10 || d[0] == 0x11) { // (explicit) ZigBee transmit request
			int[] addr = Arrays.copyOfRange(d, 2, 10);
			int[] payload = Arrays.copyOfRange(d, d[0] == 0x10 ? 14 : 20, d.length);
			System.out.println("[XBee stand-in] " + (d[0] == 0x10 ? "ZNetTxRequest" : "ZNetExplicitTxRequest") + " to "
					+ ByteUtils.toBase16(addr) + ": " + describe(payload));
			if (frameId != 0)
				injectFrame(new int[] { 0x8b, frameId, 0xff, 0xfe, 0, 0, 0 });
			if (echoNodes.contains(hex(addr)))
				injectFrame(concat(new int[] { 0x90 }, addr, new int[] { 0xff, 0xfe, 0x01 }, payload));
		} else {
			System.out.println("[XBee stand-in] frame not handled: " + ByteUtils.toBase16(d));
		}
	}

	/** The payload as text; a Waspmote fragment shows its header and its data. */
	private static String describe(int[] p) {
		if (p.length >= 6 && p[1] >= 1 && p[1] <= 5 && p[2] == '#')
			return "Waspmote seq " + p[0] + " fragment " + p[1] + " (first) \"" + text(p, 6) + "\"";
		if (p.length >= 5 && p[1] >= 1 && p[1] <= 5 && p[2] == 0)
			return "Waspmote seq " + p[0] + " fragment " + p[1] + " \"" + text(p, 5) + "\"";
		return "\"" + text(p, 0) + "\"";
	}

	private static String text(int[] p, int from) {
		StringBuilder b = new StringBuilder();
		for (int i = from; i < p.length; i++)
			b.append(p[i] >= 0x20 && p[i] < 0x7f ? String.valueOf((char) p[i]) : String.format("\\x%02x", p[i]));
		return b.toString();
	}

	private static int[] address(String hex) {
		int[] a = new int[8];
		for (int i = 0; i < 8; i++)
			a[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return a;
	}

	private static String hex(int[] a) {
		StringBuilder b = new StringBuilder();
		for (int x : a)
			b.append(String.format("%02x", x));
		return b.toString();
	}

	private static int[] chars(String s) {
		int[] a = new int[s.length()];
		for (int i = 0; i < a.length; i++)
			a[i] = s.charAt(i);
		return a;
	}

	private static int[] reverse(int[] a) {
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = a[a.length - 1 - i];
		return r;
	}

	private static int[] concat(int[]... parts) {
		int n = 0;
		for (int[] p : parts)
			n += p.length;
		int[] r = new int[n];
		int i = 0;
		for (int[] p : parts)
			for (int x : p)
				r[i++] = x;
		return r;
	}
}
