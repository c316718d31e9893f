/*
 * Makes random picks from fixed tables, all drawing on one shared Random: a four-character code
 * from 36 uppercase letters and digits, a text colour from a hex colour list, and a danmu type
 * from five integer values.
 */
package com.calsavex.mystyle.utils;

import java.util.Random;

public class RandomUtils {
	private static final int RANDOMCODE_NUM = 4;
	
	private static char[] charSequence = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private static Random random = new Random();

	private static String[] groupMessageTextColor = {"#ffff00","#00FFFF","#7FFFD4", "#0000FF","#8A2BE2","#A52A2A","#7FFF00","#FF7F50","#6495ED", "#DC143C", "#00FFFF",  "#FF00FF", "#FFD700","#ADFF2F", "#0000CD","#FF0000", "#FFFF00"};
	private static int[] damTypes = {0x4,0x5,0x0,0x6,0x7};
	/**
	 * 生成验证码
	 * 
	 * @return 4个随机大写字母或数字组成的字符串
	 */
	public static String getRandomNum() {
		// Each of the four characters is picked independently, so repeats are allowed, e.g.
		// "A7A0".
		StringBuilder sRand = new StringBuilder(RANDOMCODE_NUM);

		for (int i = 0; i < RANDOMCODE_NUM; i++) {
			String tmp = getRandomChar();
			sRand.append(tmp);
		}

		return sRand.toString();
	}

	private static String getRandomChar() {
		int index = random.nextInt(charSequence.length);
		return String.valueOf(charSequence[index]);
	}
	/**
	 * 生成消息字体的随机颜色
	 */
	public static String getGroupMessageTextColor(){
		int index = random.nextInt(groupMessageTextColor.length);
		return groupMessageTextColor[index];
	}
	
	
	public static int getDanmuType(){
		int d = random.nextInt(damTypes.length);
		return damTypes[d];
	}
}
