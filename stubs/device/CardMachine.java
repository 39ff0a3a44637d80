// Stand-in for the automatic card machine (自助发卡机), a device that can't be had here: it plays
// the machine on its end of a serial line (a socat pty) so that am.Acm's demo runs. Not firmware.
package device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Usage: CardMachine port-path. Reports power-on, acknowledges every command, answers card out and
 * bad card, sends a status report every second and sends each line typed on standard input as a
 * frame, e.g. <0D11> (key press) or <0E11> (card taken).
 */
public class CardMachine {
	private final OutputStream output;
	private char ser = '9';
	private final int[] capacity = { 500, 500, 500, 500 };// 卡机1-4的卡盒容量
	private final int[] count = { 500, 500, 500, 500 };// 卡机1-4的卡数

	CardMachine(OutputStream output) {
		this.output = output;
	}

	synchronized void write(String frame) throws Exception {
		System.out.println("SEND " + frame);
		output.write(frame.getBytes(StandardCharsets.US_ASCII));
		output.flush();
	}

	// 设备上报信息，序号 '0'..'9' 循环
	synchronized void report(char ctl, String data) throws Exception {
		ser = ser == '9' ? '0' : (char) (ser + 1);
		write("<" + ser + ctl + data + ">");
	}

	// 上工位当前卡机 1#，下工位 3#，卡机1-4各6字节: 容量、卡数
	synchronized void reportStatus() throws Exception {
		StringBuilder data = new StringBuilder("13");
		for (int i = 0; i < 4; i++) {
			data.append(String.format("%03d%03d", capacity[i], count[i]));
		}
		report('B', data.toString());
	}

	void handle(String frame) throws Exception {
		System.out.println("RECV " + frame);
		if (frame.length() < 4) {
			return;
		}
		char serial = frame.charAt(1);
		char ctl = frame.charAt(2);
		if (ctl < 'a' || ctl > 'u') {// PC 的应答不再应答
			return;
		}
		write("<" + serial + "00>");
		switch (ctl) {
		case 'a':
			System.out.println("init: " + frame.substring(3, 6) + ", time " + frame.substring(6, frame.length() - 1));
			break;
		case 'b':
			synchronized (this) {
				if (count[0] > 0) {
					count[0]--;
					report('C', "11");
				} else {
					report('C', "31");// 出卡失败
				}
			}
			break;
		case 'c':
			report('G', "11");
			break;
		default:
			break;
		}
	}

	public static void main(String[] args) throws Exception {
		final CardMachine machine = new CardMachine(new FileOutputStream(args[0]));
		InputStream input = new FileInputStream(args[0]);
		machine.report('A', "");// 上电
		Thread status = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(1000);
					machine.reportStatus();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		status.setDaemon(true);
		status.start();
		Thread keyboard = new Thread(() -> {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
				String line;
				while ((line = reader.readLine()) != null) {
					machine.write(line);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		keyboard.setDaemon(true);
		keyboard.start();
		StringBuilder frame = new StringBuilder();
		int b;
		while ((b = input.read()) != -1) {
			if (b == '<') {
				frame.setLength(0);
			}
			frame.append((char) b);
			if (b == '>') {
				machine.handle(frame.toString());
				frame.setLength(0);
			}
		}
	}
}
