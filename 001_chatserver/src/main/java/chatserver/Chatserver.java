package chatserver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.Calendar;

public class Chatserver {
	private static int port;
	private static String welcome;
	private static byte[] sorry;

	// returns 0 if the address is already known, 1 if a free slot exists, -1 if the table is full
	public static int checkArray (InetAddress[] myList,InetAddress newUser){ 
		boolean foundInTable=false;
		int position = -1;
		int size=0;
		for (int i=0;i<myList.length;i++) {
			// Any empty slot makes the result 1, whichever index it sits at.
			if(myList[i]==null)	position =1; 
			else if(newUser.equals(myList[i]))	{
				foundInTable=true;break; }
		}
		// Post-increment yields the old value, so a known address returns 0.
		if (foundInTable) return size++;
		else return position;
	}
	public static int broadCastMessage(InetAddress[] myList,byte[] received,DatagramSocket mySocket){
		DatagramPacket outGo;
	 
		int no_client_messaged=0;
		int tSize= myList.length;
		for(int i=0;i<tSize;i++) {
			if (myList[i]!=null){
				// Every client is addressed at the server's own port, not at the port the datagram
				// came from.
				outGo = new DatagramPacket(received,received.length,myList[i],port);
				// Counted before the send and taken back on any failure, so the result is the
				// number of sends that did not throw.
				no_client_messaged++;
				try{ mySocket.send(outGo); 
				}catch (PortUnreachableException e) { no_client_messaged--;
				System.out.println("Port: "+myList[i].getHostAddress()+e.getMessage());
				}catch(SocketException e){
					no_client_messaged--;
					System.out.println("Socket: "+e.getMessage());
				}catch(IOException e){
					no_client_messaged--;
					System.out.println("IOexception: "+myList[i].getHostAddress()+ e.getMessage());}}
		}
		return no_client_messaged;
	}private static InetAddress[] make_user_singletable(InetAddress newUser){
		InetAddress[] newUserT= new InetAddress[1];
		newUserT[0]=newUser;
		return newUserT;}

	public static void main(String args[]){
		welcome="welcome to BobChat";
		int size=Integer.parseInt(args[0]);
		// Encoded as UTF-16 like every other message, so a byte order mark comes first.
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
		}catch(Exception e){
			System.out.println("Weird excption "+e.getMessage());
		}

		// One buffer is reused for every receive; longer datagrams are cut to 1000 bytes.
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
				int broadCastDone=broadCastMessage(userTable,inCome.getData(), listenSocket);
				System.out.println("broadcasted to "+ broadCastDone +" clients. ");
			}else if (i<=size && i>0)	{
				InetAddress[] newUserT=make_user_singletable(newUser);
				byte[] welcomeUser = new byte[1000] ;
				boolean stringConversion = true;
				try	{	
					// The first datagram from an unknown address is read as its user name.
					userName[i]=new String(inCome.getData(), inCome.getOffset(), inCome.getLength(), "UTF-16");
					welcomeUser=(userName[i]+welcome+"server time is "+Calendar.getInstance().getTime()).getBytes("UTF-16");
				} catch (UnsupportedEncodingException e) {
					System.out.println(" could not read client name or or encode welcome message: possibly using a different charset "+ e.getMessage());
					stringConversion=false;
				}
				// The address is stored only when both the name and the welcome were converted.
				if(stringConversion)	{	userTable[i]=newUser;//add user
				// The plain welcome goes out before the personalised one.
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
