/*
 * Starts its own thread from the constructor and passes every UTF string read from the socket to
 * client.handle. The first read failure prints the error and calls client.stop, and that includes
 * the socket being closed.
 */
package myChat;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class TCPClientThread extends Thread {

	private TCPClient client = null;
	private DataInputStream streamIn = null;		//messages coming from the server

	public TCPClientThread(TCPClient _client, Socket socket) throws IOException {
		client = _client;
		streamIn = new DataInputStream(socket.getInputStream());
		// streamIn is assigned before start, so run never sees it as null.
		start();
	}

	@Override
	public void run(){
		try {
			while (true) client.handle(streamIn.readUTF());
		} catch (IOException ioe){
			System.out.println("Error while receiving message: " + ioe.getMessage());
			client.stop();
		}
	}

	public void close(){
		try {
			streamIn.close();
		} catch (IOException ioe){
			System.out.println("Error while closing input stream. Error: \n" + ioe.getMessage());
		}
	}
}
