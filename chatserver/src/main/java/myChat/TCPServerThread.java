/*
 * Serves one accepted client for a TCPServer. run reads length-prefixed UTF strings in a loop and
 * passes each to server.handle along with this client's ID, and send writes strings back to the
 * client. open must be called before run, send or close, because the streams stay null until it
 * runs.
 */
package myChat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TCPServerThread extends Thread{
	private TCPServer server = null;
	private Socket socket = null;
	private int ID = -1;
	private DataInputStream streamIn = null;
	private DataOutputStream streamOut = null;

	public TCPServerThread(TCPServer _server, Socket _socket){
		server = _server;
		socket = _socket;
		// The client's remote port is used as its ID.
		ID = socket.getPort();
	}public int getID(){
		return ID;
	}public void open() throws IOException{
		streamIn = new DataInputStream(socket.getInputStream());
		streamOut = new DataOutputStream(socket.getOutputStream());
	}public void run(){
		System.out.println("Server: CLIENT thread "+ID+" running.");
		try{ while(true) server.handle(ID, streamIn.readUTF());
		}catch(IOException ioe){
			System.out.println("Server: CLIENT "+ID+" error while reading: "+ioe);
			// Every read failure ends the loop and asks the server to drop this ID, including the
			// client closing its end, which readUTF reports as an EOFException.
			server.remove(ID);
		}
	}public void send(String msg){
		try{ streamOut.writeUTF(msg);
			streamOut.flush();
		}catch(IOException ioe){
			System.out.println("Server: CLIENT "+ID+" error while sending: "+ioe.getMessage());
		}
	}public void close() throws IOException{
		socket.close();
		streamIn.close();
		streamOut.close();
	}
}
