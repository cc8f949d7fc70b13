package myChat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

public class TCPClient implements Runnable {

	private Socket socket = null;		//this socket should contain a socket to talk to the server.
	private Thread thread = null;
	private TCPClientThread client = null;
	private DataInputStream streamIn = null;
	private DataOutputStream streamOut = null;
	private String nickname = "";
	
	/**
	 * On an unknown host or I/O failure this only prints the error, and no thread is started.
	 */
	public TCPClient(String serverName, int serverPort, String _nickname) {
		System.out.println("Trying to establish connection to server "+ serverName + " on port "+ serverPort +".");
		System.out.println("Please wait ...");
		try {
			socket = new Socket(serverName,serverPort);		//Pass this reference of the server and its port.
			nickname = _nickname;
			System.out.println("Perfect, connection to server "+ serverName +" properly established!\n");
			start();
		} catch (UnknownHostException uhe){
			System.out.println("Host " + serverName + "is unknown, maybe wrong IP entered? Error: \n" + uhe.getMessage());
		} catch (IOException ioe){
			System.out.println("Input/Output exception: \n" + ioe.getMessage());
		}
		
	}
	
	//Initialize input and output streams
	public void start() throws IOException{
		streamIn = new DataInputStream(System.in);		//read from command line or terminal
		streamOut = new DataOutputStream(socket.getOutputStream());		//send messages via server
		// The guard keeps a repeated start() from creating a second sending thread or a second
		// join notice.
		if (thread == null){
			client = new TCPClientThread(this, socket);
			thread = new Thread(this);
			
			// The join notice goes out before the sending thread starts, so it always reaches the
			// server ahead of any typed line.
			streamOut.writeUTF(nickname+" joined the chat!");
			streamOut.flush();
			
			thread.start();
		}
	}
	
	@Override
	public void run(){
		// The loop ends once stop() clears thread, after a send error, the end of input or an exit command.
		while (thread != null){
			try{
				System.out.print("send: ");
				// writeUTF sends a two-byte length and then modified UTF-8, so a line over 65535
				// encoded bytes throws and ends the session through stop().
				String line = streamIn.readLine();			//read message from command line
				if (line == null) { stop(); break; }		//end of input leaves the chat
				streamOut.writeUTF(nickname+": " + line);
				streamOut.flush();		//clear buffers
			} catch (IOException ioe){
				System.out.println("Error while sending message: " + ioe.getMessage());
				stop();
			}
		}
	}
	
	public void handle(String message) {
		// Any message containing "/exit" anywhere ends the session; it is still printed
		// afterwards.
		if(message.contains("/exit")) {		//quit chat
			System.out.println("You decided to leave the chat server, thank you for visiting us.");
			System.out.println("Press return to exit ...");
			stop();
		}
		System.out.println(message+"\n");
	}

	public void stop(){
		if (thread != null){
			if (thread != Thread.currentThread()) thread.stop();		//the sending thread itself ends by leaving its loop
			thread = null;
		}
		
		try {
			//Close all resources (streams, sockets) to avoid resource leak.
			if(streamIn != null) streamIn.close();
			if(streamOut != null) streamOut.close();
			if(socket != null) socket.close();
		} catch (IOException ioe){
			System.out.println("Error while closing data streams and server socket. Error: \n" + ioe.getMessage());
		}
		client.close();
		client.stop();
	}
	
	
	
	public static void main(String[] args) {		//start client from command line here

	
		int serverPort = 7896;

		Scanner sc = new Scanner(System.in);
		System.out.println("Welcome to CommandLineChat 0.1 alpha");	
		System.out.println("====================================\n");	
		System.out.print("Enter server IP: ");
		String serverName = sc.nextLine();
		System.out.print("Choose your nickname: ");
		String nickName = sc.nextLine();
		
		new TCPClient(serverName, serverPort, nickName);
	}

}
