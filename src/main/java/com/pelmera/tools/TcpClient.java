/*
 * Exchanges length-prefixed messages over a TCP socket. connect opens a socket with a 2.5 second
 * connect timeout and hands it to attachSocket, which takes its streams and sets 5 second read and
 * linger timeouts; receiveMessage then reads one message per call. ReceiveThread calls
 * receiveMessage in a loop and shares the package-private stopReceiving, receiving,
 * receivedMessages, log and logLevel fields with this class. disconnect uses those flags to stop
 * that loop before closing the streams and socket.
 */
package com.pelmera.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

//simple target pc <-> android tcp messages exchange

public class TcpClient {
	private String serverAddress = "192.168.178.22";
	/**
	* The port number of the server application
	*/

	private int serverPort  = 16001;
	/**
	* The Socket to connect to the server
	*/
	private Socket	socket	= null;

	/**
	* An OutputStream to write to
	*/
	private OutputStream outputStream = null;
	private PrintWriter writer = null;
	private InputStream inputStream = null;
	
	int logLevel = 2; 
	LogBase log = null;
	
	public TcpClient(LogBase logger, int logLevel) {
		this.log = logger;
		this.logLevel = logLevel;
	}
	
	/**
	 * setSoTimeout takes milliseconds, and a blocked read then throws SocketTimeoutException.
	 * setSoLinger takes its value in seconds, so the disconnect timeout is converted from ms.
	 */
	private void setTimeouts(int timeoutForRead, int timeoutForConnect) throws SocketException {
		if (socket != null) {
			log.log(logLevel, "TCPclient.setTimeouts(): setting timeout to " + timeoutForRead + " ms. disconnect timeout to " + timeoutForConnect + "ms.");
			socket.setSoTimeout(timeoutForRead);
			// Integer division: 5000 ms becomes a linger of 5 seconds, and anything below 1000 ms
			// becomes 0.
			socket.setSoLinger(true, timeoutForConnect / 1000);
		}
	}
	
	private static Socket openSocket(String server, int port) throws IOException {
		Socket t = null;
		// A null server yields a null socket rather than an exception.
		if (server != null) {
			InetAddress serverAddress = InetAddress.getByName(server);
			t = new Socket();
			t.connect(new InetSocketAddress(serverAddress,port), 2500); //connect timeout 2.5 seconds
		}
		return t;
	}
	
	public OutputStream connect(String server, int port) throws IOException {
		try {
			//create socket connection
			if (server != null) serverAddress = server;
			serverPort  = port;
			log.log(logLevel, "TCPclient.connect(): getting Adress to ServerIP:" + serverAddress);
			log.log(logLevel, "TCPclient.connect(): creating new socket on port:" + serverPort);
			socket = openSocket(serverAddress, serverPort);
			attachSocket(socket);
		
		} catch (Exception ex) {
			//clean up
			outputStream = null;
			inputStream = null;
			socket = null;
			throw ex;
		}
		return outputStream;
	}
	
	public OutputStream attachSocket(Socket sock) throws IOException {
		try {
			
			//take over the socket and its streams
			socket = sock;
			log.log(logLevel, "TCPclient.connect():  retrieving streams");
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			writer = new PrintWriter(outputStream);
			
			//set connection timeout
			setTimeouts(5000, 5000); // read, disconnect to 5 seconds
			
		} catch (Exception ex) {
			//clean up
			outputStream = null;
			inputStream = null;
			writer = null;
			socket = null;
			throw ex;
		}
		
		return outputStream;
	}

	private boolean disconnecting = false;
	public void disconnect() throws IOException, InterruptedException{
		int timeout = 0;
		// A second caller sleeps in one second steps until the first disconnect finishes.
		while (disconnecting) {
			log.log(logLevel, "TCPclient.disconnect(): disconnect is already in progress. Waiting since " + timeout + " seconds...");
			Thread.sleep(1000);
			timeout++;
		}
		disconnecting = true;

		if (receiveThread.isAlive()) {
			log.log(logLevel, "TCPclient.disconnect(): telling async receive message thread to stop.");
			stopReceiving = true;
			try {
				// receiving is cleared in ReceiveThread's finally block, so this returns once that
				// loop has left.
				while (receiving) {
					log.log(logLevel, "TCPclient.disconnect(): waiting for async receive message thread to stop...");
					Thread.sleep(1000);
				}
				log.log(logLevel, "TCPclient.disconnect(): async receive message thread stopped.");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
        if (socket != null) {
        	//close streams
        	log.log(logLevel, "TCPclient.disconnect(): flushing and closing streams...");
        	if (inputStream != null) inputStream.close();
        	if (writer != null) {
    			writer.flush();
    			writer.close();
    		}
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
			
			//close socket
            socket.close();
            socket = null;
        	log.log(logLevel, "TCPclient.disconnect(): disconnected.");
        }

        disconnecting = false;
	}
	
	
	public String receiveMessage() throws Exception {
		String msg = "";
		int len = -1;
		
		if (socket == null) {
            throw new Exception("Can't receive message: socket not connected!");
		}
		else {
			if (!socket.isConnected()) throw new Exception("Socket isConnected returns false!");

			log.log(logLevel+1, "TCPclient.receiveMessage_waiting(): waiting for message length ...");
			// One byte gives the length, 0 to 255, or -1 at end of stream; a blocked read throws
			// SocketTimeoutException after the read timeout.
			len = inputStream.read();
			
			// Zero or -1 leaves msg empty, which ReceiveThread treats as the end of receiving.
			if (len > 0) {
				//length received, receive message
				byte[] buffer = new byte[len];
				// read may return fewer bytes than asked, so the loop advances i until len bytes
				// arrive; the bytes 3,'a','b','c' give "abc".
				for (int i =0 ; i < len ;) {
					int bytesReceived = inputStream.read(buffer, i, len-i);
					if (bytesReceived > 0) {
						i += bytesReceived;
					}
		            else
		            	throw new Exception("Error on receiving message: no further data / end of stream before end of message!");
				}
				//byte -> string conversion
				msg = new String(buffer);
	        	log.log(logLevel+1, "TCPclient.receiveMessage_waiting(): received length: " + len + " message:" + msg);
			}
			else 
	        	log.log(logLevel, "TCPclient.receiveMessage_waiting(): received length: " + len + " no message!");
		}
		
		
		return msg;
	}


	boolean stopReceiving = false;
	boolean receiving = false;
	/**
	 * Filled by ReceiveThread with each non-empty message in arrival order.
	 */
	Vector receivedMessages = new Vector();
	
	private Thread receiveThread = new ReceiveThread(this);
	
}
