/*
 * Lists the coupon sources and gives each one a bit, so that OR-ing them makes an int set.
 */
package com.mividor.adsvc.common.model.partner;

/**
 * Coupon source. Each type but NONE has its own bit, so several types fit in one int field.
 */
public enum CouponType {
	/**
	 * NONE is 0, so OR-ing it into a bit set changes nothing and a set with no types stays 0.
	 */
	NONE(0), IYP(1), DEALS(2), THIRD_PARTY(4);

	private int bitValue;

	CouponType(int bitValue) {
		this.bitValue = bitValue;
	}

	public int getBitValue() {
		return bitValue;
	}
}
