/*
 * Turns a coupon string into CouponType values or a list of IDs. Multi-valued input is split on
 * the single delimiter character in INDEXER_DELIMITER. extractCouponField ORs one bit per part
 * into an int, and extractCouponIds returns the parts. extractCouponFieldType matches the whole
 * string without splitting.
 */
package com.mividor.adsvc.common.util;

import com.mividor.adsvc.common.model.partner.CouponType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CouponUtil {

  private static String INDEXER_DELIMITER = "[\u203B]";
  private static String YPC_COUPON = "ypc";
  private static String DOD_COUPON = "dod";

  public static int extractCouponField(String str) {
    int cf = 0;
    try {
      String[] strs = null;

      if (StringUtils.isNotEmpty(str)) {
        strs = str.split(INDEXER_DELIMITER);
      }

      // Empty or null input leaves strs null, and ArrayUtils.isEmpty treats null as empty, so the
      // result is 0.
      if (!ArrayUtils.isEmpty(strs)) {
        for (String s : strs) {
          if (YPC_COUPON.equalsIgnoreCase(s)) {
            cf |= CouponType.IYP.getBitValue();
          }
          else if (DOD_COUPON.equalsIgnoreCase(s)) {
            cf |= CouponType.DEALS.getBitValue();
          }
          else {
            // Any part that is neither ypc nor dod, including an empty part between two
            // delimiters, sets the third-party bit; ypc and dod joined by the delimiter set both
            // the IYP and DEALS bits.
            cf |= CouponType.THIRD_PARTY.getBitValue();
          }
        }
      }
    }
    catch (Exception e) {
      // ignore and continue
    }

    return cf;
  }

  public static CouponType extractCouponFieldType(String str) {
    CouponType couponType = CouponType.NONE;

    if (StringUtils.isEmpty(str)) {
      // empty input keeps NONE
    }
    else if (YPC_COUPON.equalsIgnoreCase(str)) {
      couponType = CouponType.IYP;
    }
    else if (DOD_COUPON.equalsIgnoreCase(str)) {
      couponType = CouponType.DEALS;
    }
    else
      couponType = CouponType.THIRD_PARTY;

    return couponType;
  }

  public static List<String> extractCouponIds(String str) {
    List<String> couponIds = new ArrayList<String>();
    try {
      String[] strs = null;

      if (StringUtils.isNotEmpty(str)) {
        strs = str.split(INDEXER_DELIMITER);
      }

      if (!ArrayUtils.isEmpty(strs)) {
        for (String s : strs) {
          couponIds.add(s);
        }
      }
    }
    catch (Exception e) {
      couponIds.clear();
    }

    return couponIds;
  }

}
