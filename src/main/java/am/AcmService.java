package am;

import vo.AutoCart;

/**
 * Frame rules of the card machine: data lengths, serial numbers and the machine blocks of the
 * status report.
 */
public class AcmService {

	// 设备发来的帧中控制字节与信息尾之间的数据长度
	public int getDataLenByCtl(byte ctl) {
		switch (ctl) {
		case Acm.CTL_RIGHT:
			return Acm.LEN_RIGHT;
		case Acm.CTL_FALSE:
			return Acm.LEN_FALSE;
		case Acm.CTL_ACM_POWER:
			return Acm.LEN_ACM_POWER;
		case Acm.CTL_ACM_STATUS:
			return Acm.LEN_ACM_STATUS;
		case Acm.CTL_ACM_CARD_OUT:
			return Acm.LEN_ACM_CARD_OUT;
		case Acm.CTL_ACM_KEY_PRESS:
			return Acm.LEN_ACM_KEY_PRESS;
		case Acm.CTL_ACM_CARD_TAKEN:
			return Acm.LEN_ACM_CARD_TAKEN;
		case Acm.CTL_ACM_CART_STATUS:
			return Acm.LEN_ACM_CART_STATUS_EXTENDED;
		case Acm.CTL_ACM_CARD_RETURN:
			return Acm.LEN_ACM_CARD_RETURN;
		case Acm.CTL_ACM_KEY_IGNORE:
			return Acm.LEN_ACM_KEY_IGNORE;
		case Acm.CTL_ACM_VERSION:
			return Acm.LEN_ACM_VERSION;
		default:
			return 0;
		}
	}

	// 帧序号为 ASCII '0'..'9' 循环，其他值从 '0' 开始
	public byte increaseSerial(byte ser) {
		if (ser >= '0' && ser < '9') {
			return (byte) (ser + 1);
		}
		return '0';
	}

	/**
	 * buffer[0] is the machine number 1–4, then its 6-byte block: capacity and card count as three
	 * ASCII digits each. A field that is not all digits keeps 500.
	 */
	public AutoCart getAutoCartInfo(byte[] buffer) {
		AutoCart ac = new AutoCart();
		ac.setCartNum(buffer[0]);
		ac.setCartCaseCapacity(parseCount(new String(buffer, 1, 3)));
		ac.setCardCount(parseCount(new String(buffer, 4, 3)));
		return ac;
	}

	private int parseCount(String str) {
		int count = 500;
		if (str.matches("[0-9]*")) {
			count = Integer.valueOf(str);
		}
		return count;
	}
}
