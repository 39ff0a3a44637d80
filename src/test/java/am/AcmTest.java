/*
 * Drives Acm end to end over a real serial line: start links two pseudo-terminals with socat,
 * gives one path to Acm.init and keeps the other as the machine side, where tests write frames
 * with send and read Acm's output with read. Frames look like <serial, control byte, data>, with
 * the serial an ASCII digit. Acm's worker threads handle input on their own, so results are polled
 * through waitFor and nextEvent from its event queue, error text, flags and the ac1–ac4 fields.
 * Each test gets its own temp dir and socat process, stopped afterwards.
 */
package am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test opens Acm on one end of a socat pty pair and plays the card machine on the other.
 */
class AcmTest {
	@TempDir
	Path dir;
	Process socat;
	FileInputStream in;// 卡机端
	FileOutputStream out;
	Acm acm = new Acm();

	@BeforeEach
	void start() throws Exception {
		Path pc = dir.resolve("pc");
		Path machine = dir.resolve("machine");
		// raw,echo=0 keeps the ptys from altering or echoing bytes, and link= creates the two
		// named paths that the next line waits for.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pc, "pty,raw,echo=0,link=" + machine).start();
		// socat creates the links after start returns, so opening them at once could fail.
		waitFor(() -> Files.exists(pc) && Files.exists(machine));
		in = new FileInputStream(machine.toFile());
		out = new FileOutputStream(machine.toFile());
		// init returns 0 when the port opens; initOnMissingPortFails shows 1 on failure.
		assertEquals(0, acm.init(pc.toString(), 19200, 8, 1, 1, 1));
		assertTrue(acm.isRunning());
	}

	@AfterEach
	void stop() throws Exception {
		acm.close();
		in.close();
		out.close();
		socat.destroy();
		socat.waitFor();
	}

	void send(String frame) throws Exception {
		out.write(frame.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	// 读取 n 个字节，3 秒内读不到则失败
	String read(int n) throws Exception {
		byte[] buffer = new byte[n];
		int len = 0;
		long end = System.currentTimeMillis() + 3000;
		// Polling available() instead of a blocking read keeps the three-second limit enforceable;
		// a blocking read would hang the test if Acm sent too few bytes.
		while (len < n) {
			if (System.currentTimeMillis() > end) {
				fail("read " + new String(buffer, 0, len, StandardCharsets.US_ASCII) + ", waited for " + n + " bytes");
			}
			if (in.available() > 0) {
				// A read may return fewer bytes than asked, so len advances by what arrived and
				// the next pass fills the rest.
				len += in.read(buffer, len, n - len);
			} else {
				Thread.sleep(5);
			}
		}
		return new String(buffer, StandardCharsets.US_ASCII);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(3000, condition);
	}

	static void waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in " + ms + " ms");
			}
			Thread.sleep(5);
		}
	}

	String nextEvent() throws InterruptedException {
		// getEventMsg removes the message it returns, so the one-element array keeps the value the
		// lambda polled instead of calling it again.
		String[] event = new String[1];
		waitFor(() -> (event[0] = acm.getEventMsg()) != null);
		return event[0];
	}

	@Test
	void initOnMissingPortFails() {
		Acm other = new Acm();
		assertEquals(1, other.init(dir.resolve("none").toString(), 19200, 8, 1, 1, 1));
		assertEquals("自助卡机通信异常", other.getErrorMsg());
		assertFalse(other.isRunning());
	}

	@Test
	void powerOnIsAnsweredWithInitAndLocalTime() throws Exception {
		send("<5A>");
		String frame = read(21);
		long now = System.currentTimeMillis();
		// The reply starts '<5a901', followed by a yyyyMMddHHmmss local time in characters 6–19
		// and '>', 21 bytes in all.
		assertTrue(frame.startsWith("<5a901") && frame.endsWith(">"), frame);
		long stamp = new SimpleDateFormat("yyyyMMddHHmmss").parse(frame.substring(6, 20)).getTime();
		assertTrue(Math.abs(now - stamp) < 5000, frame);
	}

	@Test
	void sendCardIsAcknowledgedAndReported() throws Exception {
		acm.sendCard();
		String command = read(5);
		// The serial is not fixed here, so any character is accepted and echoed in the
		// acknowledgement <s00>.
		assertTrue(command.matches("<.b0>"), command);
		send("<" + command.charAt(1) + "00>");
		send("<3C11>");
		// Acm acknowledges the card-out report with its serial and '0', here <30>.
		assertEquals("<30>", read(4));
		waitFor(acm::isCardOut);
		// With data 11 the event names the upper station and machine 1.
		assertEquals(acm.headMsg + "出卡,上工位,1#机", nextEvent());
	}

	@Test
	void linkGoesUpOnBytesAndDownAfterFiveSecondsOfSilence() throws Exception {
		send("x");
		waitFor(acm::isConnected);
		// Five seconds of silence drop the link; 7000 ms leaves two seconds of slack.
		waitFor(7000, () -> !acm.isConnected());
		assertEquals("自助卡机通信异常", acm.getErrorMsg());
	}

	@Test
	void badCardIsReturnedAndItsFailureReported() throws Exception {
		acm.sendBadCard();
		String command = read(5);
		assertTrue(command.matches("<.c0>"), command);
		// Acknowledgement and report arrive in one write, so Acm must split frames itself.
		send("<" + command.charAt(1) + "00><4G11>");
		assertEquals(acm.headMsg + "卡回收完成,上工位,1#机", nextEvent());
		assertEquals("", acm.getErrorMsg());
		// Status 3 instead of 1 turns the same report into a failure and also sets the error text.
		send("<5G31>");
		assertEquals(acm.headMsg + "卡回收完成,卡回收失败,1#机", nextEvent());
		assertEquals(acm.headMsg + "1#机卡回收失败", acm.getErrorMsg());
	}

	@Test
	void audioCommandCarriesTheCode() throws Exception {
		acm.playAudio(Acm.Audio_Press_Key);
		// Audio_Press_Key goes out as '8' after 'd0', making a six-byte frame.
		assertTrue(read(6).matches("<.d08>"));
	}

	@Test
	void keyPressAndCardTakenSetFlagsUntilInitTransaction() throws Exception {
		send("<0D11>");
		assertEquals(acm.headMsg + "按键取卡,上工位,1#机", nextEvent());
		assertTrue(acm.isKeyPressed());
		// Taken and card-out reports arrive together; the taken event comes first, and the
		// card-out flag is awaited separately.
		send("<1E11><2C11>");
		assertEquals(acm.headMsg + "卡被取走,上工位,1#机", nextEvent());
		assertTrue(acm.isCardTaken());
		waitFor(acm::isCardOut);
		// initTransaction clears the key, taken and card-out flags together.
		acm.initTransaction();
		assertFalse(acm.isKeyPressed() || acm.isCardTaken() || acm.isCardOut());
	}

	@Test
	void keyIgnoredReasonsSetOrClearTheErrorText() throws Exception {
		// Each of the reasons 1, 2, 3, 6 and 7 sets the error to the event text without 按键忽略或延时,
		// and a report with reason 0 clears it.
		for (char reason : "12367".toCharArray()) {
			send("<0H1" + reason + ">");
			String event = nextEvent();
			assertTrue(event.startsWith(acm.headMsg + "按键忽略或延时,上工位,"), event);
			assertEquals(event.replace("按键忽略或延时,", ""), acm.getErrorMsg());
			send("<1H10>");
			nextEvent();
			assertEquals("", acm.getErrorMsg());
		}
	}

	@Test
	void statusReportUpdatesTheCurrentMachines() throws Exception {
		// After 'B' come the upper machine 1 and lower machine 3, then four capacity/count blocks:
		// 500123, 400200, 300050 and 250ABC. Only the two named machines are stored, so ac2 and
		// ac4 stay null.
		send("<0B13500123400200300050250ABC>");
		waitFor(() -> acm.ac3 != null);
		assertEquals(1, acm.ac1.getCartNum());
		assertEquals(500, acm.ac1.getCartCaseCapacity());
		assertEquals(123, acm.ac1.getCardCount());
		assertEquals(3, acm.ac3.getCartNum());
		assertEquals(50, acm.ac3.getCardCount());
		assertNull(acm.ac2);
		assertNull(acm.ac4);
		// 非数字的字段保持 500
		send("<1B24500123120060300050090X1Y>");
		waitFor(() -> acm.ac4 != null);
		assertEquals(60, acm.ac2.getCardCount());
		assertEquals(90, acm.ac4.getCartCaseCapacity());
		assertEquals(500, acm.ac4.getCardCount());
	}

	@Test
	void cartStatusIsStoredByMachineNumber() throws Exception {
		// Cart status data is the machine number, an eight-character box id, then capacity and
		// count as three characters each; A00 is not all digits, so machine 4's capacity stays
		// 500.
		send("<0F1BOX00001300025><1F4BOX00004A00012>");
		waitFor(() -> acm.ac4 != null);
		assertEquals("BOX00001", acm.ac1.getCartCaseId());
		assertEquals(300, acm.ac1.getCartCaseCapacity());
		assertEquals(25, acm.ac1.getCardCount());
		assertEquals(4, acm.ac4.getCartNum());
		assertEquals(500, acm.ac4.getCartCaseCapacity());
		assertEquals(12, acm.ac4.getCardCount());
	}

	@Test
	void versionIsReportedAsAnEvent() throws Exception {
		send("<0VV2.3-260801>");
		assertEquals(acm.headMsg + "自助卡机硬件版本:V2.3-260801", nextEvent());
	}

	@Test
	void unacknowledgedCommandIsResentWithTheNextSerial() throws Exception {
		send("x");
		waitFor(acm::isConnected);
		acm.sendCard();
		// Once the link is up, the first command carries serial 0.
		assertEquals("<0b0>", read(5));
		send("<010>");// 负应答
		// A negative reply makes Acm resend with the next serial.
		assertEquals("<1b0>", read(5));
		// 无应答
		assertEquals("<2b0>", read(5));
		send("<200>");
		Thread.sleep(1500);
		// After the positive <200>, nothing more is sent within 1.5 s.
		assertEquals(0, in.available());
	}

	@Test
	void noiseIsSkippedAndAFrameWithAWrongEtxDropped() throws Exception {
		// xy is noise; <0D11 has 'X' where '>' belongs, so that frame is dropped and no key flag
		// is set, while the <1E11> right after it is still parsed.
		send("xy<0D11X<1E11>");
		assertEquals(acm.headMsg + "卡被取走,上工位,1#机", nextEvent());
		assertFalse(acm.isKeyPressed());
		// 信息头先到，其余字节随后
		send("<");
		// The pause splits a frame over two reads, so Acm must keep the partial frame between
		// them.
		Thread.sleep(50);
		send("2D11>");
		assertEquals(acm.headMsg + "按键取卡,上工位,1#机", nextEvent());
	}

	@Test
	void eventsComeOldestFirstAndAtMostHundredAreKept() throws Exception {
		StringBuilder frames = new StringBuilder();
		for (int i = 0; i < 105; i++) {
			// Each frame is a version report whose 11-digit data is the index i, with serials 0–9
			// repeating.
			frames.append(String.format("<%dV%011d>", i % 10, i));
		}
		send(frames + "<0E11>");
		// The taken frame comes last, so its flag shows that all 106 frames were parsed.
		waitFor(acm::isCardTaken);
		// 106 events with at most 100 kept drop versions 0–5, so the oldest left is version 6;
		// versions 7–104 and the taken event follow, then null.
		assertEquals(acm.headMsg + "自助卡机硬件版本:00000000006", acm.getEventMsg());
		for (int i = 7; i < 105; i++) {
			acm.getEventMsg();
		}
		assertEquals(acm.headMsg + "卡被取走,上工位,1#机", acm.getEventMsg());
		assertNull(acm.getEventMsg());
	}

	@Test
	void closeStopsTheWorkersAndThePort() throws Exception {
		acm.sendCard();
		read(5);
		acm.close();
		assertFalse(acm.isRunning());
		// Closing while a command is outstanding must still end all three worker threads.
		waitFor(() -> !acm.sendThread.isAlive() && !acm.parseThread.isAlive() && !acm.verifyThread.isAlive());
		// 端口已关闭，可再次打开
		Acm other = new Acm();
		// Reopening the same path shows that close released the port.
		assertEquals(0, other.init(dir.resolve("pc").toString(), 19200, 8, 1, 1, 1));
		other.close();
	}

	@Test
	void framesAreLoggedInHex() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Log lines go to standard output, so it is captured; autoflush lets the polling see each
		// line as it is written.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			send("<0E11>");
			assertEquals("<00>", read(4));
			String pc = dir.resolve("pc").toString();
			// Frames are logged as the port path, RECV or SEND, then upper-case hex: 3C304531313E
			// is <0E11> and 3C30303E is <00>.
			waitFor(() -> log.toString().contains(pc + "RECV:3C304531313E") && log.toString().contains(pc + "SEND:3C30303E"));
		} finally {
			System.setOut(stdout);
		}
	}
}
