package common.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 自助发卡机日志: one line a call on standard output, date and time first.
 */
public class AcmLog {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	public static synchronized void log(String msg) {
		System.out.println(LocalDateTime.now().format(FORMAT) + " " + msg);
	}

	// 异常的堆栈跟在日志行后面
	public static synchronized void log(String msg, Throwable ex) {
		log(msg);
		ex.printStackTrace(System.out);
	}
}
