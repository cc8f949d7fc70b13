/*
 * Starts a TCPServer on a free port and connects two clients. It checks that every message is
 * relayed to all clients, the sender included. A message containing "/exit" gets only "/exit" back
 * to its sender before that connection is closed, while the other client keeps chatting.
 */
package myChat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class TCPServerTest {

	@Test
	void relaysToAllAndExitEndsOnlyTheSender() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is released again before the
		// server opens it.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		new TCPServer(port);
		Socket a = new Socket("localhost", port), b = new Socket("localhost", port);
		a.setSoTimeout(5000);
		b.setSoTimeout(5000);
		DataInputStream aIn = new DataInputStream(a.getInputStream()), bIn = new DataInputStream(b.getInputStream());
		DataOutputStream aOut = new DataOutputStream(a.getOutputStream()), bOut = new DataOutputStream(b.getOutputStream());

		bOut.writeUTF("bob joined the chat!");	// once ann has it, both are registered
		assertEquals("bob joined the chat!", aIn.readUTF());
		aOut.writeUTF("ann: hi");
		assertEquals("ann: hi", aIn.readUTF());
		String m = bIn.readUTF();
		// b's own join message was relayed to everyone, so it may arrive at b before ann's line.
		if (m.equals("bob joined the chat!")) m = bIn.readUTF();
		assertEquals("ann: hi", m);

		aOut.writeUTF("ann: bye /exit");
		assertEquals("/exit", aIn.readUTF());
		// Returning -1 means the server closed ann's connection.
		assertEquals(-1, aIn.read());
		bOut.writeUTF("bob: alone");
		assertEquals("bob: alone", bIn.readUTF());
	}
}
