/*
 * Runs a TcpClient's receive loop on its own thread. It calls receiveMessage repeatedly and queues
 * each non-empty message in receivedMessages. It stops on stopReceiving, on an empty message, or
 * on any exception other than a read timeout, and then disconnects the client.
 */
package com.pelmera.tools;

import java.net.SocketTimeoutException;

class ReceiveThread extends Thread{
	final TcpClient client;

	@Override
	public void run()
	{
	  client.log.log(client.logLevel, "TCPclient async_receiveMessage_thread: starting...");
	  try
	  {
	    client.stopReceiving = false;
	    client.receiving = true;
	    while (!client.stopReceiving)
	    {
	      String str = null;
	      try
	      {
	        str = client.receiveMessage();
	      }
	      catch (SocketTimeoutException ex)
	      {
	        // A timeout only means no data arrived in time; str stays null and the loop polls
	        // again.
	        client.log.log(client.logLevel + 1, "TCPclient async_receiveMessage_thread: received timeout from receiveMessage_waiting().");
	      }
	      if (str != null)
	      {
	        //an empty message ends receiving
	        if (str.length() <= 0)
	          break;
	        client.receivedMessages.add(str);
	      }
	      Thread.sleep(50L);
	    }
	  }
	  catch (Exception e)
	  {
	    e.printStackTrace();
	  }
	  finally
	  {
		client.log.log(client.logLevel, "TCPclient async_receiveMessage_thread: stopped.");
	    // Cleared before disconnect() so that call, made from this thread, does not wait for this
	    // thread to stop.
	    client.receiving = false;
		try {
			client.disconnect();
		} catch (Exception ex) {
			client.log.logException("TCPClient.async_receiveMessage_thread", "Exception while trying to disconnect", ex);
		}
	  }
	}
	
	ReceiveThread(TcpClient tcpClient){
		client = tcpClient;
	}
}
