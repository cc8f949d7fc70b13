/*
 * Runs chatserver.Chatserver as a separate process and talks to it over UDP from three sockets,
 * each sending and receiving UTF-16 encoded datagrams. Two users join and each gets a welcome
 * followed by a line that starts with their name. A message from one user comes back byte for byte
 * to both of them, and a third join is refused.
 */
package chatserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

// Clients listen on the server's own port, so the server runs in a network namespace of its own
// (needs root and iproute2); 10.213.0.0/29 is used only by this namespace and its veth pair.
class ChatserverTest {
	static final int PORT = 9876;
	static final InetSocketAddress SERVER = new InetSocketAddress("10.213.0.1", PORT);

	static void ip(String args) throws Exception {
		// The command is split on single spaces, so args cannot carry quoted words; waitFor blocks
		// until ip exits, but its exit status is not checked.
		new ProcessBuilder(("ip " + args).split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
	}

	static DatagramSocket user(String address) throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, PORT));
		s.connect(SERVER);	// so a datagram sent before the server is up comes back as PortUnreachable
		s.setSoTimeout(5000);
		return s;
	}

	static byte[] send(DatagramSocket s, String text) throws Exception {
		// Java's UTF-16 encoder writes a two-byte byte-order mark before the characters, so "hi"
		// becomes 6 bytes.
		byte[] data = text.getBytes("UTF-16");
		s.send(new DatagramPacket(data, data.length));
		return data;
	}

	static byte[] receive(DatagramSocket s) throws Exception {
		// Replies longer than 2000 bytes are cut to that length.
		DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
		s.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	static String join(DatagramSocket s, String name) throws Exception {
		// Keeps retrying while the server process starts: tries runs from 0 to 51, giving 52 sends
		// and about 10 s of 200 ms pauses before the exception is rethrown.
		for (int tries = 0; ; tries++) {
			send(s, name);
			try { assertEquals("welcome to BobChat", new String(receive(s), "UTF-16")); break;
			} catch (PortUnreachableException e) { if (tries > 50) throw e; Thread.sleep(200); }
		}
		// After the welcome, the server sends a second datagram, which is returned for the caller
		// to check.
		return new String(receive(s), "UTF-16");
	}

	@Test
	void welcomesRelaysAndRefusesPastTheLimit() throws Exception {
		ip("netns add chattest");
		Process server = null;
		try {
			ip("link add chatv0 type veth peer name chatv1 netns chattest");
			// Each user binds the same port, so each one needs its own address on the host side of
			// the veth pair.
			for (String a : new String[] {"2", "3", "4"}) ip("addr add 10.213.0." + a + "/29 dev chatv0");
			ip("link set chatv0 up");
			ip("-n chattest addr add 10.213.0.1/29 dev chatv1");
			ip("-n chattest link set chatv1 up");
			String java = System.getProperty("java.home") + "/bin/java";
			// The arguments are 2 and the port; after two users have joined, the test expects the
			// third to get the limit error.
			server = new ProcessBuilder("ip", "netns", "exec", "chattest", java, "-cp", "target/classes",
					"chatserver.Chatserver", "2", "" + PORT).redirectErrorStream(true).redirectOutput(new File("target/chatserver.log")).start();

			DatagramSocket ann = user("10.213.0.2"), bob = user("10.213.0.3"), cid = user("10.213.0.4");
			assertTrue(join(ann, "ann").startsWith("annwelcome to BobChatserver time is "));
			assertTrue(join(bob, "bob").startsWith("bobwelcome to BobChatserver time is "));
			byte[] sent = send(ann, "hi");
			assertArrayEquals(sent, receive(ann));
			assertArrayEquals(sent, receive(bob));
			send(cid, "cid");
			assertEquals("bobchaterroruserlimitreached", new String(receive(cid), "UTF-16"));
		} finally {
			if (server != null) server.destroy();
			// Runs even when an assertion fails, so the namespace and the veth pair inside it are
			// not left behind.
			ip("netns del chattest");
		}
	}
}
