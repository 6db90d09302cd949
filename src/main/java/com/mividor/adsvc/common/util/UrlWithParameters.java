/*
 * Holds the outcome of UrlParameterParser.parseParameters: the part before '?', the decoded
 * parameters, and the last decoding failure, if any.
 */
package com.mividor.adsvc.common.util;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class UrlWithParameters {
  private String urlAndPath;
  private Map<String, String> parameterMap;
  private UnsupportedEncodingException parserException;

  public String getUrlAndPath() {
    return urlAndPath;
  }

  public Map<String, String> getParameterMap() {
    return parameterMap;
  }

  public UnsupportedEncodingException getParserException() {
    return parserException;
  }

  /**
   * The setters are package-private, so only code in this package fills the object.
   */
  void setParserException(UnsupportedEncodingException parserException) {
    this.parserException = parserException;
  }

  void setUrlAndPath(String urlAndPath) {
    this.urlAndPath = urlAndPath;
  }
  
  void setParameterMap(Map<String, String> parameterMap) {
    this.parameterMap = parameterMap;
  }

}
