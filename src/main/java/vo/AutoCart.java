/*
 * Holds one card machine's box: AcmService.getAutoCartInfo fills number, capacity and count from a
 * status report block, and the tests show cart status frames also set the box id.
 */
package vo;

/**
 * 卡盒信息: machine number 1–4, box id, capacity and card count.
 */
public class AutoCart {
	private int cartNum;// 卡机编号
	private String cartCaseId;// 卡盒编号
	/**
	 * Capacity and count stay 0 until set; getAutoCartInfo stores 500 when a field's three
	 * characters are not all digits.
	 */
	private int cartCaseCapacity;// 卡盒容量
	private int cardCount;// 卡盒内卡数

	public int getCartNum() {
		return cartNum;
	}

	public void setCartNum(int cartNum) {
		this.cartNum = cartNum;
	}

	public String getCartCaseId() {
		return cartCaseId;
	}

	public void setCartCaseId(String cartCaseId) {
		this.cartCaseId = cartCaseId;
	}

	public int getCartCaseCapacity() {
		return cartCaseCapacity;
	}

	public void setCartCaseCapacity(int cartCaseCapacity) {
		this.cartCaseCapacity = cartCaseCapacity;
	}

	public int getCardCount() {
		return cardCount;
	}

	public void setCardCount(int cardCount) {
		this.cardCount = cardCount;
	}
}
