/*
 * Drives a TCPClient while the test plays the server on a ServerSocket. System.in is replaced by a
 * pipe so the test can type lines to the client, and System.out by a buffer so it can check what
 * the client printed. Both are restored afterwards.
 */
package myChat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class TCPClientTest {

	@Test
	void chatsUntilTheServerSendsExit() throws Exception {
		// Saved so the finally block can put the real streams back for other tests.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		PipedOutputStream keys = new PipedOutputStream();
		try (ServerSocket server = new ServerSocket(0)) {
			System.setIn(new PipedInputStream(keys));
			// Autoflush makes each println reach the buffer right away, before the assertions read
			// it.
			System.setOut(new PrintStream(screen, true));
			new TCPClient("localhost", server.getLocalPort(), "ann");
			Socket s = server.accept();
			s.setSoTimeout(5000);
			DataInputStream sIn = new DataInputStream(s.getInputStream());
			DataOutputStream sOut = new DataOutputStream(s.getOutputStream());

			assertEquals("ann joined the chat!", sIn.readUTF());
			// The newline completes a line, which the client sends prefixed with its name, here as
			// "ann: hello".
			keys.write("hello\n".getBytes());
			keys.flush();
			assertEquals("ann: hello", sIn.readUTF());
			sOut.writeUTF("bob: hi ann");
			sOut.writeUTF("/exit");
			// Returning -1 shows the client closed its socket after receiving "/exit".
			assertEquals(-1, sIn.read());
			String shown = screen.toString();
			assertTrue(shown.contains("bob: hi ann"), shown);
			assertTrue(shown.contains("You decided to leave the chat server"), shown);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
	}

	@Test
	void leavesAtTheEndOfInput() throws Exception {
		InputStream in = System.in;
		PipedOutputStream keys = new PipedOutputStream();
		try (ServerSocket server = new ServerSocket(0)) {
			System.setIn(new PipedInputStream(keys));
			new TCPClient("localhost", server.getLocalPort(), "ann");
			Socket s = server.accept();
			s.setSoTimeout(5000);
			DataInputStream sIn = new DataInputStream(s.getInputStream());
			assertEquals("ann joined the chat!", sIn.readUTF());
			// Closing the pipe gives System.in end of input, after which the client is expected to
			// close its connection.
			keys.close();
			assertEquals(-1, sIn.read());
		} finally {
			System.setIn(in);
		}
	}
}
