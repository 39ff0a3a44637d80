/*
 * Drives a card-dispensing machine over a serial link using frames of the form STX, serial number,
 * control byte, fixed-length data, ETX. The port event callback pushes raw bytes into a shared
 * queue, a parse thread cuts frames out of it and dispatches them, a send thread writes queued
 * frames, and a verify thread resends a command with a fresh serial number if no positive
 * acknowledgement arrives within a second. A supervisor loop restarts any of these three threads
 * that has died. Card, key and cart state from the device is kept in fields that callers poll, and
 * event text goes into a bounded queue.
 */
package am;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import common.log.AcmLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import vo.AutoCart;

/**
 * Holds the port, the worker threads and all device state for one machine; init must succeed
 * before commands are sent, and close stops every loop by clearing running.
 */
public class Acm implements Runnable, SerialPortEventListener {
	/**
	 * Prefix put on every log and event message from this class.
	 */
	String headMsg = "自助发卡机信息:";

	private int logLevel;
	private boolean running;
	private InputStream input;
	private OutputStream output;
	private String portName;

	private SerialPort port;

	/**
	 * Raw received bytes in arrival order, filled by serialEvent and drained only by ParseThread.
	 */
	ConcurrentLinkedDeque<Byte> queue = new ConcurrentLinkedDeque<Byte>();
	/**
	 * Frames waiting to be written; VerifyThread pushes retries to the front so they go out before
	 * newer commands.
	 */
	ConcurrentLinkedDeque<byte[]> sendQueue = new ConcurrentLinkedDeque<byte[]>();
	/**
	 * Frames already written, waiting for VerifyThread to check their acknowledgement.
	 */
	ConcurrentLinkedDeque<byte[]> verifyQueue = new ConcurrentLinkedDeque<byte[]>();
	/**
	 * Human-readable device events, capped at 100 by addEventMsg and drained by getEventMsg.
	 */
	ConcurrentLinkedDeque<String> eventQueue = new ConcurrentLinkedDeque<String>();

	Thread sendThread;
	Thread parseThread;
	Thread verifyThread;

	/**
	 * Frame delimiters; a frame is STX, serial, control byte, data, ETX, so a frame with no data
	 * is four bytes.
	 */
	public static final byte STX = 0x3C;
	public static final byte ETX = 0x3E;

	/**
	 * Acknowledgement control bytes; each carries LEN_RIGHT or LEN_FALSE data bytes when received.
	 */
	public static final byte CTL_RIGHT = 0x30;
	public static final byte CTL_FALSE = 0x31;

	public static final byte CTL_ACM_POWER = 0x41;// ACM上电
	public static final byte CTL_ACM_STATUS = 0x42;// ACM状态信息
	public static final byte CTL_ACM_CARD_OUT = 0x43;// 发卡状态
	public static final byte CTL_ACM_KEY_PRESS = 0x44;// 按键取卡
	public static final byte CTL_ACM_CARD_TAKEN = 0x45;// 卡口被取走
	public static final byte CTL_ACM_CART_STATUS = 0x46;// 卡盒状态
	public static final byte CTL_ACM_CARD_RETURN = 0x47;// 发卡机回收坏卡结果
	public static final byte CTL_ACM_KEY_IGNORE = 0x48;// 按键忽略或延时
	public static final byte CTL_ACM_VERSION = 0x56;// 自助发卡机硬件版本
	public static final byte CTL_PC_INIT = 0x61;// 上电初始化
	public static final byte CTL_PC_CARD_OUT = 0x62;// 发卡命令
	public static final byte CTL_PC_BAD_CARD = 0x63;// 发卡机回收坏卡命令
	public static final byte CTL_PC_AUDIO = 0x64;// 播放音频
	public static final byte CTL_PC_CHECK_STATUS = 0x65;// 自助机与发卡机连通性检查命令
	public static final byte CTL_PC_CHECK_CART = 0x66;// 卡盒状态检查命令
	public static final byte CTL_PC_CANCEL_KEY = 0x67;// 忽略按键命令
	public static final byte CTL_PC_CHANGE_MF = 0x68;// 强制走卡
	public static final byte CTL_PC_CHANGE_CHANNEL = 0x69;// 强制切换天线
	public static final byte CTL_PC_SET_CART = 0x6A;// 设置当前卡机
	public static final byte CTL_PC_PRESS_KEY = 0x6C;// 按键
	public static final byte CTL_PC_FORCE_SEND_CARD = 0x6D;// 强制发卡
	public static final byte CTL_PC_FORCE_RETRIEVE_CARD = 0x6E;// 强制收卡
	public static final byte CTL_PC_PUSH_CARD = 0x6F;// 推卡
	public static final byte CTL_PC_POLL_CARD = 0x70;// 询卡
	public static final byte CTL_PC_TIME_SYNC = 0x74;// 对发卡机进行时钟同步
	public static final byte CTL_PC_LOG = 0x75;// 查询发卡机内部日志

	/**
	 * Data lengths per received control byte, excluding STX, serial, control byte and ETX.
	 */
	public static final byte LEN_RIGHT = 1;
	public static final byte LEN_FALSE = 1;
	public static final byte LEN_ACM_POWER = 0;
	public static final byte LEN_ACM_STATUS = 26;
	public static final byte LEN_ACM_CARD_OUT = 2;
	public static final byte LEN_ACM_KEY_PRESS = 2;
	public static final byte LEN_ACM_CARD_TAKEN = 2;
	public static final byte LEN_ACM_CART_STATUS_BASIC = 36;
	public static final byte LEN_ACM_CART_STATUS_EXTENDED = 15;
	public static final byte LEN_ACM_CARD_RETURN = 2;
	public static final byte LEN_ACM_KEY_IGNORE = 2;
	public static final byte LEN_ACM_VERSION = 11;

	/**
	 * Two ASCII digit bytes, copied into the data field of a playAudio frame.
	 */
	public static final byte[] Audio_Press_Key = new byte[] { 0x30, 0x38 };
	public static final byte[] Audio_Take_Card = new byte[] { 0x30, 0x39 };
	public static final byte[] Audio_Wait = new byte[] { 0x31, 0x30 };
	public static final byte[] Audio_Thanks = new byte[] { 0x30, 0x35 };

	AcmService svc = new AcmService();

	/**
	 * Maps a serial number to the last acknowledgement control byte (CTL_RIGHT or CTL_FALSE)
	 * received for it; SendThread clears the entry before each write so stale replies are not
	 * counted.
	 */
	ConcurrentHashMap<Byte, Byte> map = new ConcurrentHashMap<Byte, Byte>();

	/**
	 * Latest state of carts 1 to 4, replaced by parseStatus or parseCartCase.
	 */
	AutoCart ac1;
	AutoCart ac2;
	AutoCart ac3;
	AutoCart ac4;

	/**
	 * Per-transaction flags set by the device-event handlers and reset by initTransaction.
	 */
	private boolean keyPressed;
	private boolean cardTaken;
	private boolean cardOut;

	/**
	 * Last serial number used; changed under the Acm lock by the send methods and the verify
	 * thread, and overwritten without the lock-held increment by SendThread with each frame it
	 * writes.
	 */
	private byte ser;

	private String errorMsg;
	/**
	 * True while bytes keep arriving; ParseThread clears it after 5 s of silence, and VerifyThread
	 * skips checks while it is false.
	 */
	private boolean connected;

	public boolean isRunning() {
		return running;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isKeyPressed() {
		return keyPressed;
	}

	public boolean isCardTaken() {
		return cardTaken;
	}

	public boolean isCardOut() {
		return cardOut;
	}

	public void setKeyPressed(boolean keyPressed) {
		this.keyPressed = keyPressed;
	}

	/**
	 * Returns 0 on success and 1 on any failure, setting errorMsg and leaving running false so the
	 * supervisor is not started.
	 */
	public int init(String portName, int baudRate, int dataBits, int stopBits, int parity, int logLevel) {
		try {
			AcmLog.log(headMsg + "启动,portName=" + portName + ",baudRaate=" + baudRate + ",sataBits=" + dataBits
					+ ",stopBits=" + stopBits + ",parity=" + parity + ",loglevel=" + logLevel);
			this.logLevel = logLevel;
			this.portName = portName;
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// Waits up to 2000 ms for another owner to release the port.
			port = (SerialPort) portIdentifier.open(portName, 2000);
			port.setDTR(true);
			port.setRTS(true);
			port.notifyOnDataAvailable(true);
			port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
			port.addEventListener(this);

			input = port.getInputStream();
			output = port.getOutputStream();

			port.setOutputBufferSize(1024);
			port.setInputBufferSize(1024);

			System.out.println("port.getOutputBufferSize():" + port.getOutputBufferSize());
			System.out.println("port.getInputBufferSize():" + port.getInputBufferSize());

			running = true;
			errorMsg = "";
			// Starts the supervisor run loop, which creates the three worker threads about one
			// second later.
			new Thread(this).start();
			return 0;
		} catch (Exception ex) {
			AcmLog.log(headMsg + "串口初始化异常", ex);
			// The port may already be open when a later setting fails, so it is released here.
			if (port != null) {
				port.close();// 打开后设置失败时释放串口
			}
			errorMsg = "自助卡机通信异常";
			running = false;
			return 1;
		}
	}

	/**
	 * Writes one queued frame per loop pass and hands it to VerifyThread; exceptions are logged
	 * and the loop continues.
	 */
	class SendThread extends Thread// 发送数据
	{
		public void run() {
			this.setName(Acm.class.getSimpleName() + SendThread.class.getSimpleName());
			while (running) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
				try {
					byte[] buffer = sendQueue.poll();
					if (buffer != null) {
						// Byte 1 of every frame is the serial number; recording it in ser makes
						// later increments follow the last frame actually sent.
						byte serial = buffer[1];
						synchronized (Acm.this) {
							ser = serial;
						}
						// Removing the entry first means checkResponse only sees acknowledgements
						// that arrive after this write.
						map.remove(serial);
						if (logLevel >= 1) {
							AcmLog.log(portName + "SEND:" + HexBin.encode(buffer));
						}
						output.write(buffer);
						output.flush();
						// Acknowledgement frames also go here but VerifyThread ignores them by
						// control byte.
						verifyQueue.add(buffer);
					}
				} catch (Exception ex) {
					AcmLog.log(headMsg + "发送信息异常", ex);
				}
			}
		}
	}

	/**
	 * Reassembles frames from queue and dispatches them, while also acting as a link watchdog.
	 */
	class ParseThread extends Thread// 解析数据
	{
		public void run() {
			this.setName(Acm.class.getSimpleName() + ParseThread.class.getSimpleName());
			long start = System.currentTimeMillis();
			while (running) {
				try {
					long now = System.currentTimeMillis();
					// Any received byte resets start, so the link is marked down only after 5 s
					// with an empty queue; start is then reset so the warning repeats every 5 s.
					if (now - start > 5000) {
						connected = false;
						AcmLog.log(headMsg + "超过5秒钟未收到设备状态信息，连接异常");
						errorMsg = "自助卡机通信异常";
						start = System.currentTimeMillis();
					}
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
				try {
					if (!queue.isEmpty()) {
						connected = true;
						errorMsg = "";
						start = System.currentTimeMillis();
						byte stx = queue.poll();
						// Bytes other than STX are dropped one by one, which resynchronises on the
						// next STX after garbage.
						if (stx == STX) {
							long s1 = System.currentTimeMillis();
							// Serial and control byte are waited for up to 2 s from s1; the same
							// s1 also bounds the data wait below.
							while (queue.size() < 2 && System.currentTimeMillis() - s1 <= 2000) {// 等待序号和控制字节
								Thread.sleep(1);
							}
							byte serial = queue.poll();
							byte ctl = queue.poll();
							// The data length comes from the control byte alone, so a frame's size
							// must be known before its data can be read.
							int len = svc.getDataLenByCtl(ctl);
							while (true) {
								long s2 = System.currentTimeMillis();
								if (s2 - s1 > 2000) {
									break;
								}
								// Strictly greater than len so that the ETX after the data is also
								// present; for a status frame with len 26 this needs 27 queued
								// bytes.
								if (queue.size() > len) {// 判断数据量是否够用
									byte data[] = new byte[len];
									for (int i = 0; i < len; i++) {
										data[i] = queue.poll();
									}
									byte etx = queue.poll();
									if (etx == ETX) {
										// Negative and positive acknowledgements are only recorded
										// in map for checkResponse; every other control byte goes
										// to responseACM.
										if (ctl == CTL_FALSE) {
											AcmLog.log(headMsg + "收到负应答信息" + stx + serial + ctl + Arrays.toString(data) + etx);
											map.put(serial, ctl);
										} else if (ctl == CTL_RIGHT) {
											map.put(serial, ctl);
										} else {
											responseACM(stx, serial, ctl, data, etx);
										}
									} else {
										AcmLog.log(headMsg + "信息尾验证失败，收到信息尾为：" + etx);
									}
									break;
								} else {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ex) {
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					AcmLog.log(headMsg + ex, ex);
				}
			}
		}
	}

	/**
	 * Checks each written command for a positive acknowledgement and queues a resend with a new
	 * serial number otherwise.
	 */
	class VerifyThread extends Thread// 验证数据是否正确接收并执行
	{
		public void run() {
			this.setName(Acm.class.getSimpleName() + VerifyThread.class.getSimpleName());
			while (running) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
				byte[] buffer = verifyQueue.poll();
				// A frame polled while the link is down is discarded without a check or resend.
				if (buffer != null && connected) {
					byte serial = buffer[1];
					byte ctl = buffer[2];
					switch (ctl) {
					case CTL_RIGHT:
					case CTL_FALSE:
						// 应答信息本身不需要验证
						break;
					default: {
						// Blocks this thread for about one second per command, so checks for
						// several commands run one after another.
						if (!checkResponse(serial)) {
							synchronized (Acm.this) {// 序号的增加与使用不可被其他线程打断
								// The same buffer object is rewritten with the new serial and
								// resent, and SendThread will clear the map entry for that new
								// serial.
								ser = svc.increaseSerial(ser);
								buffer[1] = ser;
							}
							sendQueue.addFirst(buffer);
						}
					}
						break;
					}
				}
			}
		}
	}

	/**
	 * Supervisor loop: once a second it starts any worker thread that is missing or has ended,
	 * until close clears running.
	 */
	public void run() {
		while (running) {
			try {
				Thread.sleep(1000);
				if (sendThread == null || sendThread.isAlive() == false) {
					sendThread = new SendThread();
					sendThread.start();
				}
				if (parseThread == null || parseThread.isAlive() == false) {
					parseThread = new ParseThread();
					parseThread.start();
				}
				if (verifyThread == null || verifyThread.isAlive() == false) {
					verifyThread = new VerifyThread();
					verifyThread.start();
				}
			} catch (Exception ex) {
				AcmLog.log(headMsg + "异常" + ex);
			}
		}
	}

	/**
	 * Runs on the serial driver's thread; it only moves bytes into queue so framing stays on
	 * ParseThread.
	 */
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				// At most 50 bytes per read; the rest of a longer burst is read on later events.
				byte buffer[] = new byte[50];
				int len = input.read(buffer);
				if (logLevel >= 1) {
					byte[] temp = new byte[len];
					System.arraycopy(buffer, 0, temp, 0, len);
					AcmLog.log(portName + "RECV:" + HexBin.encode(temp));
				}
				for (int i = 0; i < len; i++) {
					queue.add(buffer[i]);
				}
			} catch (Exception ex) {
				AcmLog.log(headMsg + "读取信息异常", ex);
			}
			break;
		}
	}

	/**
	 * Clears the three transaction flags; call before each new card transaction so earlier events
	 * are not seen as current.
	 */
	public void initTransaction() {
		keyPressed = false;
		cardOut = false;// 单次交易是否出卡
		cardTaken = false;// 单次交易是否已取走卡
	}

	/**
	 * Synchronized so the serial increment and the enqueue happen together against VerifyThread's
	 * increment under the same lock.
	 */
	public synchronized void sendCard() {
		ser = svc.increaseSerial(ser);
		sendQueue.add(new byte[] { STX, ser, CTL_PC_CARD_OUT, getCurrCart(), ETX });
	}

	/**
	 * Always returns the ASCII digit '0' as the cart byte.
	 */
	private byte getCurrCart() {
		byte b = '0';
		// TODO:增加判断逻辑，根据发卡量、盒号选当前盒
		return b;
	}

	/**
	 * Replies echo the device's serial so the device can match them to its frame.
	 */
	private void sendFalseResponse(byte serial) {
		sendQueue.add(new byte[] { STX, serial, CTL_FALSE, ETX });
	}

	private void sendRightResponse(byte serial) {
		sendQueue.add(new byte[] { STX, serial, CTL_RIGHT, ETX });
	}

	/**
	 * Routes device-initiated frames by control byte; control bytes not listed are silently
	 * ignored.
	 */
	private void responseACM(final byte stx, final byte serial, final byte ctl, final byte[] data, final byte etx) {
		switch (ctl) {
		case CTL_ACM_POWER:
		{
			AcmLog.log(headMsg + "自助卡机上电");
			sendInitInfo(serial);
		}
			break;
		case CTL_ACM_STATUS:
			parseStatus(data);
			break;
		case CTL_ACM_CARD_OUT:
			responseAcmCardOut(stx, serial, ctl, data, etx);
			break;
		case CTL_ACM_KEY_PRESS:
			responseAcmKeyPress(stx, serial, ctl, data, etx);
			break;
		case CTL_ACM_CARD_TAKEN:
			responseAcmCardTaken(stx, serial, ctl, data, etx);
			break;
		case CTL_ACM_CART_STATUS:
			responseAcmCartStatus(stx, serial, ctl, data, etx);
			break;
		case CTL_ACM_CARD_RETURN:
			responseAcmCardReturn(stx, serial, ctl, data, etx);
			break;
		case CTL_ACM_KEY_IGNORE:
			responseAcmKeyIgnore(stx, serial, ctl, data, etx);
			break;
		case CTL_ACM_VERSION:
			responseAcmVersion(stx, serial, ctl, data, etx);
			break;
		default:
			break;
		}
	}

	// 等待1秒后返回最后收到的应答是否为正应答
	private boolean checkResponse(byte serial) {
		// Always waits the full second, and the result reflects the last acknowledgement seen for
		// this serial, so a negative one followed by a positive one counts as success; none at all
		// gives false.
		boolean flag = false;
		long start = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ex) {
			}
			long now = System.currentTimeMillis();
			if (now - start > 1000) {
				break;
			}
			Byte b = map.get(serial);
			if (b != null) {
				flag = (b == CTL_RIGHT);
			}
		}
		return flag;
	}

	/**
	 * Answers the device's power-on frame with a 21-byte init frame that reuses the device's
	 * serial: bytes 3 to 5 get a fixed three-byte code, bytes 6 to 19 the local time as
	 * yyyyMMddHHmmss, and byte 20 is ETX.
	 */
	private void sendInitInfo(byte serial) {
		final byte b0 = 0x00;
		byte[] buffer = new byte[] { STX, serial, CTL_PC_INIT, b0, b0, b0, b0, b0, b0, b0, b0, b0, b0, b0, b0, b0, b0,
				b0, b0, b0, ETX };
		System.arraycopy("901".getBytes(), 0, buffer, 3, 3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		System.arraycopy(sdf.format(new Date()).getBytes(), 0, buffer, 6, 14);
		sendQueue.add(buffer);
	}

	/**
	 * Status data is 26 bytes: byte 0 names the upper-station cart ('1' or '2'), byte 1 the
	 * lower-station cart ('3' or '4'), followed by four 6-byte blocks for carts 1 to 4 at offsets
	 * 2, 8, 14 and 20.
	 */
	private void parseStatus(byte[] data) {
		switch (data[0]) {
		case 0x30:
			AcmLog.log("上工位当前卡机,无");
			break;
		case 0x31: {
			AcmLog.log("上工位当前卡机,1#机");
			// getAutoCartInfo receives the cart number followed by that cart's 6-byte block; only
			// the carts named as current are updated.
			byte[] buffer = new byte[7];
			buffer[0] = 1;
			System.arraycopy(data, 2, buffer, 1, 6);
			ac1 = svc.getAutoCartInfo(buffer);
		}
			break;
		case 0x32: {
			AcmLog.log("上工位当前卡机,2#机");
			byte[] buffer = new byte[7];
			buffer[0] = 2;
			System.arraycopy(data, 8, buffer, 1, 6);
			ac2 = svc.getAutoCartInfo(buffer);
		}
			break;
		default:
			break;
		}
		switch (data[1]) {
		case 0x30:
			AcmLog.log("下工位当前卡机:无");
			break;
		case 0x33: {
			AcmLog.log("下工位当前卡机:3#机");
			byte[] buffer = new byte[7];
			buffer[0] = 3;
			System.arraycopy(data, 14, buffer, 1, 6);
			ac3 = svc.getAutoCartInfo(buffer);
		}
			break;
		case 0x34: {
			AcmLog.log("下工位当前卡机:4#机");
			byte[] buffer = new byte[7];
			buffer[0] = 4;
			System.arraycopy(data, 20, buffer, 1, 6);
			ac4 = svc.getAutoCartInfo(buffer);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads a 15-byte cart record: byte 0 cart number as an ASCII digit, bytes 1 to 8 cart id,
	 * bytes 9 to 11 capacity and bytes 12 to 14 current count, both as ASCII decimal.
	 */
	private void parseCartCase(byte[] data)// 数据分析，保存卡盒状态
	{
		byte[] capacityBuff = new byte[3];
		// data[0] 卡机编号, data[1..8] 卡盒号, data[9..11] 容量, data[12..14] 当前卡数
		System.arraycopy(data, 9, capacityBuff, 0, 3);
		String str = new String(capacityBuff);
		// A field that is not all digits falls back to 500; for example bytes "012" give 12, while
		// "1 2" gives 500.
		int capacity = 500;
		if (str.matches("[0-9]*")) {
			capacity = Integer.valueOf(str);
		}
		byte[] currentCntBuff = new byte[3];
		System.arraycopy(data, 12, currentCntBuff, 0, 3);
		str = new String(currentCntBuff);
		int currentCnt = 500;
		if (str.matches("[0-9]*")) {
			currentCnt = Integer.valueOf(str);
		}
		byte[] idBuff = new byte[8];
		System.arraycopy(data, 1, idBuff, 0, 8);
		str = new String(idBuff);
		AutoCart ac = new AutoCart();
		ac.setCartCaseCapacity(capacity);
		ac.setCardCount(currentCnt);
		ac.setCartCaseId(str);
		// A cart number other than '1' to '4' leaves all four cart fields unchanged.
		switch (data[0]) {
		case 0x31:
			ac.setCartNum(1);
			this.ac1 = ac;
			break;
		case 0x32:
			ac.setCartNum(2);
			this.ac2 = ac;
			break;
		case 0x33:
			ac.setCartNum(3);
			this.ac3 = ac;
			break;
		case 0x34:
			ac.setCartNum(4);
			this.ac4 = ac;
			break;
		default:
			break;
		}
	}

	/**
	 * Acknowledges the frame, then treats station '1' or '2' as a card issued and '3' or '4' as a
	 * failure whose text becomes errorMsg.
	 */
	private void responseAcmCardOut(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		String str1;
		boolean flag = false;
		switch (data[0]) {
		case 0x31:
			str1 = "上工位";
			flag = true;
			break;
		case 0x32:
			str1 = "下工位";
			flag = true;
			break;
		case 0x33:
			str1 = "出卡失败";
			flag = false;
			break;
		case 0x34:
			str1 = "响应按键讯息超时";
			flag = false;
			break;
		default:
			str1 = "未知工位" + data[0];
			flag = false;
			break;
		}
		if (flag) {
			errorMsg = "";
		} else {
			errorMsg = str1;
		}
		String str2;
		switch (data[1]) {
		case 0x31:
			str2 = "1#机";
			break;
		case 0x32:
			str2 = "2#机";
			break;
		case 0x33:
			str2 = "3#机";
			break;
		case 0x34:
			str2 = "4#机";
			break;
		default:
			str2 = "未知卡机编号" + data[1];
			break;
		}

		addEventMsg(headMsg + "出卡," + str1 + "," + str2);
		// cardOut becomes false on a failed issue even if an earlier frame in the same transaction
		// set it.
		cardOut = flag;
	}

	/**
	 * Acknowledges the frame, logs which station and key were pressed, and sets keyPressed
	 * whatever the codes are.
	 */
	private void responseAcmKeyPress(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		String str1;
		switch (data[0]) {
		case 0x31:
			str1 = "上工位";
			break;
		case 0x32:
			str1 = "下工位";
			break;
		default:
			str1 = "未知工位" + data[0];
			break;
		}
		String str2;
		switch (data[1]) {
		case 0x31:
			str2 = "1#机";
			break;
		case 0x32:
			str2 = "2#机";
			break;
		case 0x33:
			str2 = "3#机";
			break;
		case 0x34:
			str2 = "4#机";
			break;
		case 0x35:
			str2 = "上工位军警按键";
			break;
		case 0x36:
			str2 = "下工位军警按键";
			break;
		case 0x37:
			str2 = "上工位增加的一个按键";
			break;
		default:
			str2 = "未知卡机编号" + data[1];
			break;
		}
		addEventMsg(headMsg + "按键取卡," + str1 + "," + str2);
		keyPressed = true;
	}

	/**
	 * The parse thread only dispatches frames whose ETX matched and whose first byte was STX, so a
	 * negative reply is sent only when this is called with other delimiter values.
	 */
	private void responseRightOrWrong(final byte stx, final byte etx, final byte serial) {
		if (stx == STX && etx == ETX) {
			sendRightResponse(serial);
		} else {
			AcmLog.log(headMsg + "接收信息校验失败，stx=" + stx + ",serial=" + serial + ",etx=" + etx + ",发送负应答信息");
			sendFalseResponse(serial);
		}
	}

	private void responseAcmCardTaken(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		String str1;
		switch (data[0]) {
		case 0x31:
			str1 = "上工位";
			break;
		case 0x32:
			str1 = "下工位";
			break;
		default:
			str1 = "未知工位:" + data[0];
			break;
		}
		String str2;
		switch (data[1]) {
		case 0x31:
			str2 = "1#机";
			break;
		case 0x32:
			str2 = "2#机";
			break;
		case 0x33:
			str2 = "3#机";
			break;
		case 0x34:
			str2 = "4#机";
			break;
		default:
			str2 = "未知卡机编号" + data[1];
		}
		addEventMsg(headMsg + "卡被取走," + str1 + "," + str2);
		cardTaken = true;
	}

	/**
	 * Acknowledges the frame and replaces one cart's state from its record.
	 */
	private void responseAcmCartStatus(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		parseCartCase(data);
	}

	/**
	 * Only reason '3' sets errorMsg; every other code, including unknown ones, clears it.
	 */
	private void responseAcmCardReturn(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		String str1;
		boolean flag = true;
		switch (data[0]) {
		case 0x31:
			str1 = "上工位";
			break;
		case 0x32:
			str1 = "下工位";
			break;
		case 0x33:
			str1 = "卡回收失败";
			flag = false;
			break;
		default:
			str1 = "未知工位" + data[0];
			break;
		}
		String str2;
		switch (data[1]) {
		case 0x31:
			str2 = "1#机";
			break;
		case 0x32:
			str2 = "2#机";
			break;
		case 0x33:
			str2 = "3#机";
			break;
		case 0x34:
			str2 = "4#机";
			break;
		default:
			str2 = "回收坏卡的卡机编号:未知编号" + data[1];
			break;
		}
		if (flag) {
			errorMsg = "";
		} else {
			errorMsg = headMsg + str2 + str1;
		}
		addEventMsg(headMsg + "卡回收完成," + str1 + "," + str2);
	}

	/**
	 * Reasons '1', '2', '3', '6' and '7' set errorMsg; '0', '4', '5' and unknown codes clear it.
	 */
	private void responseAcmKeyIgnore(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		String str1;
		switch (data[0]) {
		case 0x31:
			str1 = "上工位";
			break;
		case 0x32:
			str1 = "下工位";
			break;
		default:
			str1 = "未知工位:" + data[0];
			break;
		}
		String str2;
		boolean flag = true;
		switch (data[1]) {
		case 0x30:
			str2 = "2个通道天线位置都没有卡但是具备准备卡(将卡盒的卡发到天线位置)的条件时，司机按键";
			break;
		case 0x31:
			str2 = "2个通道都没有卡时，司机按键";
			flag = false;
			break;
		case 0x32:
			str2 = "2个通道都故障时，司机按键";
			flag = false;
			break;
		case 0x33:
			str2 = "一边故障，一边无卡";
			flag = false;
			break;
		case 0x34:
			str2 = "降级模式, 不处理按键";
			break;
		case 0x35:
			str2 = "车道软件下发切换天线的命令后的2秒内，司机按键";
			break;
		case 0x36:
			str2 = "连续2张卡都是坏卡";
			flag = false;
			break;
		case 0x37:
			str2 = "司机按键后切换天线失败";
			flag = false;
			break;
		default:
			str2 = "未知原因:" + data[1];
			break;
		}
		if (flag) {
			errorMsg = "";
		} else {
			errorMsg = headMsg + str1 + "," + str2;
		}
		addEventMsg(headMsg + "按键忽略或延时," + str1 + "," + str2);
	}

	/**
	 * The version data bytes are decoded with the platform default charset.
	 */
	private void responseAcmVersion(final byte stx, final byte serial, final byte ctl, final byte[] data,
			final byte etx) {
		responseRightOrWrong(stx, etx, serial);
		addEventMsg(headMsg + "自助卡机硬件版本:" + new String(data));
	}

	/**
	 * Sends the bad-card recovery command with data byte '0', using the same locked serial
	 * increment as sendCard.
	 */
	public synchronized void sendBadCard() {
		ser = svc.increaseSerial(ser);
		sendQueue.add(new byte[] { STX, ser, CTL_PC_BAD_CARD, '0', ETX });
	}

	/**
	 * Only the first two bytes of buffer are used, and a shorter array makes arraycopy throw.
	 */
	public synchronized void playAudio(byte[] buffer) {
		ser = svc.increaseSerial(ser);
		byte[] temp = new byte[] { STX, ser, CTL_PC_AUDIO, '0', '0', ETX };
		System.arraycopy(buffer, 0, temp, 3, 2);
		sendQueue.add(temp);
	}

	/**
	 * Never returns null, so callers can test for an empty string to mean no error.
	 */
	public String getErrorMsg() {
		if (errorMsg == null) {
			return "";
		} else {
			return errorMsg;
		}
	}

	/**
	 * Drops the oldest entries first so at most 100 events are kept when nobody reads them.
	 */
	private void addEventMsg(String eventMsg) {
		AcmLog.log(eventMsg);
		while (eventQueue.size() >= 100) {
			eventQueue.poll();
		}
		eventQueue.add(eventMsg);
	}

	/**
	 * Returns null when no event is waiting.
	 */
	public String getEventMsg() {
		return eventQueue.poll();
	}

	/**
	 * Clearing running ends the supervisor and worker loops on their next pass; the streams and
	 * port are closed in that order.
	 */
	public void close() {
		try {
			running = false;
			connected = false;
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			if (port != null) {
				port.close();
			}
		} catch (Exception ex) {
			AcmLog.log(headMsg + "关闭异常" + ex);
		}
	}

	/**
	 * Opens COM1 at 19200 8-1 with parity value 1 and queues a card-issue command every 2 ms
	 * without end; init's return value is not checked.
	 */
	public static void main(String[] args) throws InterruptedException {
		Acm acm = new Acm();
		acm.init("COM1", 19200, 8, 1, 1, 1);
		while (true) {
			acm.sendCard();
			Thread.sleep(2);
		}
	}
}
