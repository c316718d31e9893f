/*
 * Periodically broadcasts a UDP announcement of this device's local address, port and group id on
 * each local network. It runs on a single background thread owned by a lazily created singleton.
 * Construction prepares the socket, the thread and the packet list; start launches the loop, pause
 * and resume gate sending, and stop ends the loop and closes the socket. Changing the group id
 * rebuilds the packets, and the send loop reads the new list on its next pass.
 */
package com.calsavex.mystyle.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UdpEcho implements Runnable {
	
	private static final String TAG = "udpEcho!";
	
	private static UdpEcho mInstance;
	
	private DatagramSocket mSocket = null;//the udp socket to send echo boardcast packet.
	private volatile boolean mStop = false;//stop the echo thread
	private boolean mPause = false;//pause the echo thread
	private int mSendPort = 10000;//udp default destination port.
	private int mEchoInterval = 5000;
	
	private Thread mSender = null;
	
	private List<InetAddress> destinations = null;	
	private List<DatagramPacket> mDpackets = null;
	
	private String mGroupId = "InvalidateGroup";
	private int mPort = 8080;
	
	private UdpEcho(){
		init();
	}
	
	public static UdpEcho getInstance(){
		if(mInstance == null){
			mInstance = new UdpEcho();
		}
		return mInstance;
	}
	
	public void init(){
		
		initData();
		try {
			mSocket = new DatagramSocket();
			mSender = new Thread(this);
		} catch (SocketException e) {
			e.printStackTrace();
			mStop = true;
		}
	}
	
	private void initData(){
		
		if(!mPause){
			try {
				// mPause also guards the rebuild: it keeps a second initData out and keeps the
				// sender quiet until finally clears it, including on the early retry return.
				mPause = true;
				List<String> broadcastIpAddr = Utils.getBroadcastIpAddr();
				List<String> echoIpAddr = Utils.getLocalIpAddress();
				
				// The i-th local address is paired with the i-th broadcast address, so both lists
				// must exist and have the same length; otherwise the whole rebuild is retried
				// after two seconds on a one-shot timer.
				if(broadcastIpAddr == null || echoIpAddr == null || broadcastIpAddr.size() != echoIpAddr.size()){
					
					// network not ready yet, retry later
					final Timer timer = new Timer();
					timer.schedule(new TimerTask(){
	
						@Override
						public void run() {
							timer.cancel();
							initData();
						}
						
					}, 2000L);
					return;
				}
				
				
				if(broadcastIpAddr.size() > 0){
					destinations = new ArrayList<InetAddress>(broadcastIpAddr.size());
					for(String bcIp: broadcastIpAddr){
						destinations.add(InetAddress.getByName(bcIp));
					}
				}else {
					mStop = true;
				}
				
				if(destinations == null || destinations.size() <= 0){
					mStop = true;
				}else {
					List<DatagramPacket> packets = new ArrayList<DatagramPacket>(destinations.size());
					
					if(destinations.size() != echoIpAddr.size()){
						mStop = true;
						Logger.e(TAG, "destinations and echoIpAddr mismatch");
					}else {
						
						for(int i = 0; i < destinations.size(); i++){
							byte[] data = (echoIpAddr.get(i) + ":" + mPort + "@" + mGroupId).getBytes(Charset.forName("UTF-8"));
							packets.add(new DatagramPacket(data, data.length, destinations.get(i), mSendPort));
						}
					}
					mDpackets = packets;
				}
			} catch (UnknownHostException e) {
				
				e.printStackTrace();
				mStop = true;
			}finally{
				mPause = false;
			}
		}
	}
	
	public void setInterval(int milliSecond){
		mEchoInterval = milliSecond;
	}
	
	public void resetEchoContents(){
		initData();
	}
	
	public void start() {
		
		// A finished thread cannot be started again, so the exception path rebuilds the socket and
		// packets and launches a fresh thread.
		if(mSender != null && !mSender.isAlive()){
			mStop = false;
			mPause = false;
			try{
				mSender.start();
			}catch (IllegalThreadStateException e){
				init();
				mSender = new Thread(this);
				mSender.start();
				
				Logger.e(TAG, "waring, reStart after stop the thread!!!");
			}
		}else {
			Logger.e(TAG, "thread has already started");
		}
	}
	
	public void pause() {
		mPause = true;
	}
	
	public void resume() {
		mPause = false;
	}
	
	public void stop() {
		
		mStop = true;
		if(mSocket != null){
			mSocket.disconnect();
			mSocket.close();
		}
	}

	public void setGroupId(String mGroupId) {
		Logger.e(TAG, "set group id" + mGroupId);
		this.mGroupId = mGroupId;
		resetEchoContents();
	}

	@Override
	public void run() {
		
		try {
			while(!mStop){
				
				if(!mPause && mDpackets != null && mDpackets.size() > 0){
					
					for(DatagramPacket dataPacket:mDpackets){
						mSocket.send(dataPacket);
					}
				}
				// The interval is read again on each pass, so setInterval takes effect after the
				// current sleep.
				Thread.sleep(mEchoInterval);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any send failure ends the loop, including one caused by stop closing the socket.
			mStop = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			mStop = true;
		}
	}

}
