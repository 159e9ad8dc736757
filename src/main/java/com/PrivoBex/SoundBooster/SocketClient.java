/*
 * Plain TCP client. connectAndRead opens a socket to the given host and port, reports the
 * connection through the callback, then reads on the calling thread in a loop and passes each
 * chunk to onData. The loop ends once disconnect clears keepRunning. send writes through the
 * output stream that connectAndRead creates, so nothing is sent until the connection is open.
 * disconnect flushes and closes the output and drops the callback and both streams.
 */
package com.PrivoBex.SoundBooster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class SocketClient {
 
	/**
	 * The callback is volatile so a null set by disconnect on another thread is seen by the read
	 * loop.
	 */
	private volatile ConnectionCallback callback = null;
	private BufferedOutputStream out;
    private BufferedInputStream in;
    /**
     * volatile so the read loop, running on another thread, sees disconnect clearing it.
     */
    private volatile boolean keepRunning = false;

    public static String host = "192.168.212.129";
    public static int port = 21;
 
    public interface ConnectionCallback {
        void onConnected();
 
        void onError(String msg);
 
        void onData(byte[] data);
        
        void onWritten();
    }
 
    /**
     * host and port are static, so every instance shares the last values given to any constructor.
     */
    public SocketClient(ConnectionCallback callback, int dPort, String dHost) {
    	
        this.callback = callback;
        this.port = dPort;
        this.host = dHost;
    }
 
    /**
     * Blocks for as long as the connection lives, so it must run off the Android main thread.
     */
    public void connectAndRead() {
    	keepRunning = true;
        try {
        	InetAddress serverAddr = InetAddress.getByName(this.host);
            
        	App.logInfo("Connecting...");
        	Socket socket = new Socket(serverAddr, this.port);
        	callback.onConnected();
        	
        	try {

                in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
                
        	    // Each onData call receives a copy of just the bytes read, so a receiver may keep
        	    // the array while the buffer is reused.
        	    byte [] byteBuffer = new byte [200];
        	    int read = 0;
                while (keepRunning == true) {
                	read = in.read(byteBuffer);
                	if (read != 0) {
                		if (callback != null) {
                    		callback.onData(Arrays.copyOfRange(byteBuffer, 0, read));
                		}
                	}
                }
                
            } catch (Exception e) {
                callback.onError(e.toString());
            }
            socket.close();
             
        } catch (Exception e) {
        	if (callback != null) {
        		callback.onError(e.toString());
        	}
        }        
    }
    
    public void send(byte[] msg) {
    	if (out != null) {
			try {
                out.write(msg);
                out.flush();
                // onWritten fires only after the bytes are flushed; a failed write is logged
                // instead.
                callback.onWritten();
            } catch (Exception e) {
                App.logInfo("sendMessage ERROR " + e);
            }
		}
    }
    
    public void disconnect() {
    	keepRunning = false;
    	if (out != null) {
			try {
                out.flush();
                out.close();
            } catch (Exception e) {
                App.logInfo("stopClient ERROR " + e);
            }
		}
    	callback = null;
    	in = null;
    	out = null;
    }
}
