/*
 * Builds command frames for a lighting and effects controller and sends them over the inherited
 * serial port. Each frame starts with 0x55 0xAA and carries a big-endian length in bytes 2-3 that
 * counts from byte 4 through the final checksum. The last byte is the XOR of every byte from index
 * 2 up to the one before it.
 */
package com.calsavex.serialeffectlib;

public class LightDeviceManager extends DeviceManager {


	@Deprecated
	public boolean turnOnPenwu(byte soundNum,byte time) {
		// Fifteen-byte frame with length 0x0B; soundNum and time fill bytes 6 and 12.
		byte[] bytes = new byte[15];
		bytes[0] = 0x55;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x00;
		bytes[3] = 0x0B;
		bytes[4] = 0x00;
		bytes[5] = 0x03;
		bytes[6] = soundNum;
		bytes[7] = (byte) 0xAA;
		bytes[8] = 0x2A;
		bytes[9] = 0x30;
		bytes[10] = 0x03;
		bytes[11] = 0x00;
		bytes[12] = time;
		bytes[13] = 0x7D;
		byte sum = 0;
		for (int i = 2; i < bytes.length-1; i++) {
			sum ^= bytes[i];
		}
		bytes[14] = sum;
		return  sendBytes(bytes);
	}


	/**
	 * 打开泡沫溢出音效
	 */
	@Deprecated
	public boolean turnOnPaomo(byte soundNum,byte time) {
		byte[] bytes = new byte[15];
		bytes[0] = 0x55;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x00;
		bytes[3] = 0x0B;
		bytes[4] = 0x00;
		bytes[5] = 0x03;
		bytes[6] = soundNum;
		bytes[7] = (byte) 0xAA;
		bytes[8] = (byte) 0xAA;
		bytes[9] = 0x30;
		bytes[10] = 0x0C;
		bytes[11] = 0x00;
		bytes[12] = time;
		bytes[13] = 0x2D;
		byte sum = 0;
		for (int i = 2; i < bytes.length-1; i++) {
			sum ^= bytes[i];
		}
		bytes[14] = sum;
		return  sendBytes(bytes);
	}


	/**
	 * 打开无线通道
	 */
	public boolean turnOnWirelessChannel(byte channel,byte open){
		// Nine-byte frame: the length 0x05 covers bytes 4 to 8.
		byte[] bytes = new byte[9];
		bytes[0]=0x55;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x00;
		bytes[3] = 0x05;
		bytes[4] = 0x00;
		bytes[5] = 0x03;
		bytes[6] = channel;
		bytes[7] = open;
		byte sum = 0;
		for (int i = 2; i < bytes.length-1; i++) {
			sum ^= bytes[i];
		}
		bytes[8] = sum;
		return  sendBytes(bytes);
	}


	/**
     * 开灯，distance 为准时渐变时间，单位S
	 */
	public boolean turnOnLight(byte index,short distance){
		byte[] bytes;
		bytes = new byte[10];
		bytes[0] = 0x55;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x00;
		bytes[3] = 0x06;
		bytes[4] = 0x00;
		bytes[5] = 0x01;
		bytes[6] = index;
		// distance is split high byte first, e.g. 300 (0x012C) becomes 0x01, 0x2C.
		bytes[7] = (byte) (distance >> 8);
		bytes[8] = (byte) (distance & 0xFF);
		byte sum = 0;
		for (int i = 2; i < bytes.length - 1; i++) {
			sum ^= bytes[i];
		}
		bytes[9] = sum;
		return sendBytes(bytes);
	}

	/**
	 * 关灯
	 */
	public boolean turnOffLight(byte index){
		byte[] bytes;
		bytes = new byte[10];
		bytes[0] = 0x55;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x00;
		bytes[3] = 0x06;
		bytes[4] = 0x00;
		bytes[5] = 0x01;
		bytes[6] = index;
		// Same frame as turnOnLight, with 0xFF 0xFF in place of the two distance bytes.
		bytes[7] = (byte) 0xFF;
		bytes[8] = (byte) 0xFF;

		byte sum = 0;
		for (int i = 2; i < bytes.length - 1; i++) {
			sum ^= bytes[i];
		}
		bytes[9] = sum;
		return sendBytes(bytes);
	}

	/**
	 * 关闭所有灯光
	 */
	public boolean turnOffAllLights(){
		byte[] bytes;
		bytes = new byte[10];
		bytes[0] = 0x55;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x00;
		bytes[3] = 0x06;
		bytes[4] = 0x00;
		bytes[5] = 0x00;
		bytes[6] = (byte) 0xFF;
		bytes[7] = (byte) 0x00;
		bytes[8] = (byte) 0x00;

		// Worked checksum: bytes 2-8 are 00 06 00 00 FF 00 00, so the XOR is 0x06 ^ 0xFF = 0xF9.
		byte sum = 0;
		for (int i = 2; i < bytes.length - 1; i++) {
			sum ^= bytes[i];
		}
		bytes[9] = sum;
		return sendBytes(bytes);
	}


	public boolean updateDmxLight(byte index, byte[] bytes) {
		boolean result = false;
		// A null or empty payload sends nothing and returns false.
		if (bytes != null && bytes.length >=1){
			byte[] sendCommand = new byte[12+bytes.length];
			// count is the frame length from byte 4 onward (8 fixed bytes plus the payload), and
			// count2 counts the three zero bytes plus the payload. For 3 payload bytes the frame
			// is 15 bytes, with count 11 and count2 6.
			short count = (short) (8+bytes.length);
			short count2 = (short) (3+bytes.length);
			sendCommand[0] = 0x55;
			sendCommand[1] = (byte) 0xAA;
			sendCommand[2] = (byte) (count>>8);
			sendCommand[3] = (byte) (count&0xFF);
			sendCommand[4] = 0x00;
			sendCommand[5] = 0x02;
			sendCommand[6] = (byte) (count2>>8);
			sendCommand[7] = (byte) (count2&0xFF);
			sendCommand[8] = 0x00;
			sendCommand[9] = 0x00;
			sendCommand[10] = 0x00;
			for (int i = 0; i < bytes.length; i++) {
				sendCommand[11+i] = bytes[i];
			}
			byte sum = 0;
			for (int i = 2; i < sendCommand.length - 1; i++) {
				sum ^= sendCommand[i];
			}
			sendCommand[sendCommand.length - 1] = sum;
			result = sendBytes(sendCommand);
		}
		return result;
	}

}
