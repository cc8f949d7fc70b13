/*
 * Accepts TCP clients on a background thread and relays each line a client sends to every
 * connected client. The constructor opens the ServerSocket and calls start, so run's accept loop
 * begins at once. Each accepted socket gets a TCPServerThread, which reports input back through
 * handle. The array clients and clientCounter are shared between the accept thread and those
 * threads. handle, remove and addThread are synchronized on the server to guard them.
 */
package myChat;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer implements Runnable{
	private int clientCounter = 0;
	private ServerSocket server = null;
	private Thread thread = null;
	/**
	 * Entries 0 to clientCounter-1 are live, so at most 50 clients can be connected at once.
	 */
	private TCPServerThread clients[] = new TCPServerThread[50];

	public TCPServer(int port){
		try{
			System.out.println ("Server: doing the set up ...");
			System.out.println ("Server: setting port at "+port);
			server = new ServerSocket(port); 
			System.out.println ("Server: started server on "+server); 
			start();
		}catch(IOException ioe){
			System.out.println ("Server: cannot start server at port "+port+".\n Error: "+ioe.getMessage());
		}
	}public void start(){
		if (thread == null){
			thread = new Thread(this); 
			thread.start();
		}
	}public void stop(){
		if (thread != null){
			// Thread.stop is skipped when stop runs on the accept thread itself, as it does after
			// an accept error. Setting thread to null then ends run's loop.
			if (thread != Thread.currentThread()) thread.stop(); 
			thread = null;
			try{ server.close();
			}catch(IOException ioe){System.out.println("Server: error while closing server: "+ioe);}
		}
	}public void run(){
		while(thread != null){
			try{ System.out.println("Server: waiting for clients ...\n");
			addThread(server.accept()); 
		}catch(IOException ioe){
			System.out.println("Server: input/output error: "+ioe+"\n");
			stop(); 
			System.out.println("Server: stopped server.\n");
		}}
	}
	private int findClient(int ID){
		for (int i = 0; i <clientCounter; i++)
			if(clients[i].getID() == ID) return i;
		return -1; }
	/**
	 * Any input containing "/exit" is not relayed. The sender alone gets "/exit" back and is then
	 * removed.
	 */
	public synchronized void handle(int ID, String input){
		if (!(input.contains("/exit"))){
			for (int i = 0; i <clientCounter; i++)	clients[i].send(input);
		}else {
			clients[findClient(ID)].send("/exit");
			remove(ID);
		}
	}
	public synchronized void remove(int ID){
		int pos = findClient(ID);
		if (pos >= 0){
			TCPServerThread toTerminate = clients[pos];

			System.out.println("Server: TERMINATING CLIENT thread with ID "+ID+" at position "+pos);
			// Entries after pos are shifted one place left, so the live entries stay packed at the
			// front of the array.
			if (pos <clientCounter-1)
				for (int i = pos+1; i <clientCounter; i++)
					clients[i-1] = clients[i];
			clientCounter--;
			try{ toTerminate.close();
			}catch(IOException ioe){System.out.println("Server: error while closing thread: "+ioe);}
			toTerminate.stop(); 
		}
	}private synchronized void addThread(Socket socket){
		if (clientCounter < clients.length){
			System.out.println("Server: new CLIENT ACCEPTED on "+socket);
			clients[clientCounter] = new TCPServerThread(this, socket);
			try{ clients[clientCounter].open();
			clients[clientCounter].start(); 
			// clientCounter rises only after open and start succeed. A failed client is
			// overwritten by the next accept, and its socket is closed.
			clientCounter++;
		}catch(IOException ioe){System.out.println("Server: error while opening thread: "+ioe);
			try{ socket.close();
			}catch(IOException e){System.out.println("Server: error while closing socket: "+e);}}
		}else System.out.println("Server: client refused, because maximum length of "+clients.length+" reached.");
	}

	public static void main(String args[]){
		int port=7896;
		new TCPServer(port);
	}
}
