package am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;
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
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pc, "pty,raw,echo=0,link=" + machine).start();
		waitFor(() -> Files.exists(pc) && Files.exists(machine));
		in = new FileInputStream(machine.toFile());
		out = new FileOutputStream(machine.toFile());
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
		while (len < n) {
			if (System.currentTimeMillis() > end) {
				fail("read " + new String(buffer, 0, len, StandardCharsets.US_ASCII) + ", waited for " + n + " bytes");
			}
			if (in.available() > 0) {
				len += in.read(buffer, len, n - len);
			} else {
				Thread.sleep(5);
			}
		}
		return new String(buffer, StandardCharsets.US_ASCII);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 3 s");
			}
			Thread.sleep(5);
		}
	}

	String nextEvent() throws InterruptedException {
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
		assertTrue(frame.startsWith("<5a901") && frame.endsWith(">"), frame);
		long stamp = new SimpleDateFormat("yyyyMMddHHmmss").parse(frame.substring(6, 20)).getTime();
		assertTrue(Math.abs(now - stamp) < 5000, frame);
	}

	@Test
	void sendCardIsAcknowledgedAndReported() throws Exception {
		acm.sendCard();
		String command = read(5);
		assertTrue(command.matches("<.b0>"), command);
		send("<" + command.charAt(1) + "00>");
		send("<3C11>");
		assertEquals("<30>", read(4));
		waitFor(acm::isCardOut);
		assertEquals(acm.headMsg + "出卡,上工位,1#机", nextEvent());
	}
}
