// Stand-in for the game server, which can't be had here. It speaks RedDwarf's simple protocol to the
// real sgs-client on 127.0.0.1 and plays no game: each line typed on its standard input goes to the
// logged-in clients ("/join NAME" joins them to channel NAME, "/NAME text" sends on that channel), and
// each thing a client does is printed as one line. Start: mvn -q compile exec:java -Dexec.args=PORT
package gameserver;

import com.sun.sgs.impl.sharedutil.MessageBuffer;
import com.sun.sgs.protocol.simple.SimpleSgsProtocol;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class GameServer {
	private final ServerSocket server;
	private final Consumer<String> out;
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> channelIds = new ConcurrentHashMap<>();
	private final Thread accept;

	/** Listens on 127.0.0.1 at port (0: a free one) and hands each printed line to out. */
	public GameServer(int port, Consumer<String> out) throws IOException {
		this.out = out;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		accept = new Thread(() -> {
			try {
				while (true) {
					Thread read = new Thread(new Client(server.accept())::read);
					read.setDaemon(true);
					read.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Does what a typed line does: a session message, "/join NAME", or "/NAME text". */
	public void command(String line) {
		byte[] message;
		if (line.startsWith("/join ")) {
			String name = line.substring(6);
			byte[] id = channelIds.computeIfAbsent(name, n -> BigInteger.valueOf(channelIds.size() + 1).toByteArray());
			MessageBuffer join = new MessageBuffer(1 + MessageBuffer.getSize(name) + id.length);
			message = join.putByte(SimpleSgsProtocol.CHANNEL_JOIN).putString(name).putBytes(id).getBuffer();
		} else if (line.startsWith("/") && line.indexOf(' ') > 0) {
			String channel = line.substring(1, line.indexOf(' '));
			byte[] id = channelIds.get(channel);
			if (id == null) {
				out.accept("no channel " + channel);
				return;
			}
			byte[] text = line.substring(channel.length() + 2).getBytes(StandardCharsets.UTF_8);
			message = new MessageBuffer(3 + id.length + text.length).putByte(SimpleSgsProtocol.CHANNEL_MESSAGE)
					.putShort(id.length).putBytes(id).putBytes(text).getBuffer();
		} else {
			byte[] text = line.getBytes(StandardCharsets.UTF_8);
			message = new MessageBuffer(1 + text.length).putByte(SimpleSgsProtocol.SESSION_MESSAGE).putBytes(text)
					.getBuffer();
		}
		for (Client c : clients) {
			c.write(message);
		}
	}

	/** Returns once the port is free again: the socket closes only when the accepting thread has left. */
	public void close() throws IOException, InterruptedException {
		server.close();
		accept.join();
		for (Client c : clients) {
			c.socket.close();
		}
	}

	private class Client {
		final Socket socket;
		final DataOutputStream output;
		String name;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			output = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void write(byte[] message) {
			try {
				output.writeShort(message.length);
				output.write(message);
				output.flush();
			} catch (IOException e) {
				clients.remove(this);
			}
		}

		void read() {
			try (DataInputStream input = new DataInputStream(socket.getInputStream())) {
				while (true) {
					byte[] bytes = new byte[input.readUnsignedShort()];
					input.readFully(bytes);
					handle(new MessageBuffer(bytes));
				}
			} catch (IOException closed) {
				clients.remove(this);
			}
		}

		void handle(MessageBuffer in) throws IOException {
			switch (in.getByte()) {
			case SimpleSgsProtocol.LOGIN_REQUEST:
				in.getByte();
				name = in.getString();
				out.accept("login " + name + " " + in.getString());
				write(new MessageBuffer(1 + 8).putByte(SimpleSgsProtocol.LOGIN_SUCCESS)
						.putLong(System.nanoTime()).getBuffer());
				clients.add(this);
				break;
			case SimpleSgsProtocol.SESSION_MESSAGE:
				out.accept("session " + name + " " + rest(in));
				break;
			case SimpleSgsProtocol.CHANNEL_MESSAGE:
				byte[] id = in.getBytes(in.getShort());
				String channel = channelIds.entrySet().stream().filter(e -> Arrays.equals(e.getValue(), id))
						.map(Map.Entry::getKey).findFirst().orElse("?");
				out.accept("channel " + channel + " " + name + " " + rest(in));
				break;
			case SimpleSgsProtocol.LOGOUT_REQUEST:
				out.accept("logout " + name);
				clients.remove(this);
				write(new byte[] { SimpleSgsProtocol.LOGOUT_SUCCESS });
				socket.close();
				break;
			default:
				break;
			}
		}

		String rest(MessageBuffer in) {
			return new String(in.getBytes(in.limit() - in.position()), StandardCharsets.UTF_8);
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 1139, System.out::println);
		System.out.println("listening on 127.0.0.1:" + s.port());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			s.command(line);
		}
		s.close();
	}
}
