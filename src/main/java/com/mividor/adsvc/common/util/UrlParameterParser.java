/*
 * Splits a query string into name/value pairs on '&' and '=', URL-decoding values as UTF-8 but
 * leaving names as given. parseParametersOnly returns a sorted map and silently drops pairs whose
 * value fails to decode. parseParameters also separates the URL part from the query and records
 * decoding failures on the result.
 */
package com.mividor.adsvc.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UrlParameterParser {

  public static Map<String, String> parseParametersOnly(String parametersString) {
    Map<String, String> parmsMap = new TreeMap<String, String>();
    String[] params = parametersString.split("&");
    for (String param : params) {
      // Only the first two pieces count: "a=b=c" gives a -> "b". "a=" splits into one piece and so
      // maps to an empty string. A later duplicate name overwrites an earlier one.
      String[] temp = param.split("=");
      int len = temp.length;
      if (len > 0) {
        if (len == 1) {
          parmsMap.put(temp[0], "");
        } else {
          try {
            parmsMap.put(temp[0], URLDecoder.decode(temp[1], "UTF-8"));
          } catch (UnsupportedEncodingException | IllegalArgumentException e) {
          }
        }
      }
    }
    return parmsMap;
  }
  
  /**
   * A null input gives a result with a null URL and a null map. "?" splits into no pieces, so both
   * stay null there too. Text after a second '?' is ignored.
   */
  public static UrlWithParameters parseParameters(String urlString) {
    UrlWithParameters result = new UrlWithParameters();
    if (null != urlString) {
      String[] splitByQ = urlString.split("\\?");
      if(splitByQ.length>0){
        result.setUrlAndPath(splitByQ[0]);
        if (splitByQ.length>1){
          parseParameterMap(splitByQ[1], result);
        } else {
          result.setParameterMap(new HashMap<String, String>());
        }
      }
    }
    return result;
  }

  private static void parseParameterMap(String parametersString, UrlWithParameters result) {
    Map<String, String> parmsMap = new HashMap<String, String>();
    String[] params = parametersString.split("&");
    for (String param : params) {
      String[] temp = param.split("=");
      int len = temp.length;
      if (len > 0) {
        if (len == 1) {
          parmsMap.put(temp[0], "");
        } else {
          try {
            parmsMap.put(temp[0], URLDecoder.decode(temp[1], "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            result.setParserException(e);
          } catch (IllegalArgumentException e) {
            // a malformed escape, such as a stray '%', is recorded as a decoding failure too
            result.setParserException((UnsupportedEncodingException) new UnsupportedEncodingException(e.getMessage()).initCause(e));
          }
        }
      }
    }
    result.setParameterMap(parmsMap);
  }

}
