/*
 * Runs a UDP chat relay whose table size and port come from the first and second command-line
 * arguments. main receives datagrams in a loop and asks checkArray where the sender belongs. An
 * unknown sender with a free slot is registered, and its first datagram is taken as its name. A
 * known sender's datagram is relayed to every registered address through broadCastMessage. When no
 * slot is free the sender gets the limit code instead. All replies go to the shared static port,
 * the same port the server listens on.
 */
package chatserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Calendar;

public class Chatserver {
	private static int port;
	private static String welcome;
	private static byte[] sorry;

	// returns the index of a free slot, a value above the table's size if the address is already known, -1 if the table is full
	public static int checkArray (InetAddress[] myList,InetAddress newUser){ 
		boolean foundInTable=false;
		int position = -1;
		for (int i=0;i<myList.length;i++) {
			if(myList[i]==null && position==-1)	position =i; 
			else if(newUser.equals(myList[i]))	{
				foundInTable=true;break; }
		}
		if (foundInTable) return myList.length+1;
		else return position;
	}
	/**
	 * Sends the same bytes to every non-null entry and returns how many sends did not throw. The
	 * count is raised before each send and lowered again in whichever catch handles the failure.
	 */
	public static int broadCastMessage(InetAddress[] myList,byte[] received,DatagramSocket mySocket){
		DatagramPacket outGo;
	 
		int clientsMessaged=0;
		int tSize= myList.length;
		for(int i=0;i<tSize;i++) {
			if (myList[i]!=null){
				outGo = new DatagramPacket(received,received.length,myList[i],port);
				clientsMessaged++;
				try{ mySocket.send(outGo); 
				}catch (PortUnreachableException e) { clientsMessaged--;
				System.out.println("Port: "+myList[i].getHostAddress()+e.getMessage());
				}catch(SocketException e){
					clientsMessaged--;
					System.out.println("Socket: "+e.getMessage());
				}catch(IOException e){
					clientsMessaged--;
					System.out.println("IOexception: "+myList[i].getHostAddress()+ e.getMessage());}}
		}
		return clientsMessaged;
	}private static InetAddress[] make_user_singletable(InetAddress newUser){
		InetAddress[] newUserT= new InetAddress[1];
		newUserT[0]=newUser;
		return newUserT;}

	public static void main(String args[]){
		welcome="welcome to BobChat";
		int size=Integer.parseInt(args[0]);
		// UTF-16 output from getBytes carries a byte-order mark, and clients have to decode with
		// the same charset.
		try {sorry ="bobchaterroruserlimitreached".getBytes("UTF-16");
		}catch(UnsupportedEncodingException e1){
			System.out.println("could not encode handshake code sorry "+e1.getMessage());
		}
		port=Integer.parseInt(args[1]);
		DatagramSocket listenSocket = null;	

		InetAddress userTable[]=new InetAddress[size];
		String userName[]=new String[size];
		for ( int i=0;i<size;i++) { userTable[i]=null; userName[i]=null;}
		try {listenSocket = new DatagramSocket(port);
		} catch (SocketException e) {
			System.out.println("Socket: "+e.getMessage());
			return;
		}catch(Exception e){
			System.out.println("Weird excption "+e.getMessage());
			return;
		}

		// One buffer is reused for every receive, so only the first getLength() bytes of inCome
		// belong to the current datagram.
		byte[] buffer = new byte[1000];

		while(true) {
			DatagramPacket inCome = new DatagramPacket(buffer, buffer.length);
			try {
				listenSocket.receive(inCome);
			}catch(IOException e){
				System.out.println("IO receive ; "+e.getMessage());
			}
			System.out.print("got "+ inCome.getLength()+ " bytes - " +"from"+ inCome.getAddress());

			InetAddress newUser=inCome.getAddress();

			int i = checkArray(userTable,newUser);	
			if (i==-1) {System.out.println("client limit maxed");
			InetAddress[] newUserT = make_user_singletable(newUser);	
			broadCastMessage(newUserT, sorry, listenSocket);

			}else if(i>size) {
				// The copy is trimmed to the received length so that bytes left over from a longer
				// earlier datagram are not relayed.
				int broadCastDone=broadCastMessage(userTable,Arrays.copyOf(inCome.getData(), inCome.getLength()), listenSocket);
				System.out.println("broadcasted to "+ broadCastDone +" clients. ");
			}else if (i<=size && i>=0)	{
				InetAddress[] newUserT=make_user_singletable(newUser);
				byte[] welcomeUser = new byte[1000] ;
				boolean stringConversion = true;
				try	{	
					// The new client's first datagram is decoded as UTF-16 and stored as its name
					// at the free slot.
					userName[i]=new String(inCome.getData(), inCome.getOffset(), inCome.getLength(), "UTF-16");
					welcomeUser=(userName[i]+welcome+"server time is "+Calendar.getInstance().getTime()).getBytes("UTF-16");
				} catch (UnsupportedEncodingException e) {
					System.out.println(" could not read client name or or encode welcome message: possibly using a different charset "+ e.getMessage());
					stringConversion=false;
				}
				// The address is stored only if both conversions succeeded. It then gets the bare
				// welcome as a handshake, followed by the personal greeting with server time.
				// success is 1 only when that greeting was sent.
				if(stringConversion)	{	userTable[i]=newUser;//add user
				try{ broadCastMessage(newUserT, welcome.getBytes("UTF-16"), listenSocket);
				} catch (UnsupportedEncodingException e) {
					System.out.println("could not encode accept handshake"+e.getMessage());	}
				int success=broadCastMessage(newUserT,welcomeUser,listenSocket);
				if(success==1) System.out.println("a new user added:"+userTable[i]);
				}	
			}
		}
	}

}
