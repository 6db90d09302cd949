/*
 * Decides whether a remote address is internal by matching it against comma-separated host lists,
 * which the setters compile into regular expressions. In the two-argument check, a publisher match
 * overrides an internal match. Until a non-blank list is set, the internal pattern stays null and
 * both checks return false.
 */
package com.mividor.adsvc.common.util;

import java.util.regex.Pattern;

public class InternalHostChecker {
	private Pattern internalHosts = null;
    private Pattern publisherHosts = null;
	
    
    /**
     * The list must not be null. A blank list leaves any previously compiled pattern in place.
     */
    public void setInternalHosts(String hostList) {
    	if (!hostList.trim().isEmpty()) {
    		internalHosts = Pattern.compile(transformToRegex(hostList));
    	}
    }
    
    public void setPublisherHosts(String hostList) {
    	if (!hostList.trim().isEmpty()) {
    		publisherHosts = Pattern.compile(transformToRegex(hostList));
    	}
    }
    
    private String transformToRegex(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
            case '*':
                result.append("(\\d+)");
                break;
            case '.':
                result.append("\\.");
                break;
            case ',':
                result.append("|");
                break;
            default:
                result.append(s.charAt(i));
            }
        }
        return result.toString();
    }
    
    /**
     * Uses matches(), so the whole address must fit one alternative. The publisher test runs
     * first, so an address in both lists counts as not internal.
     */
    public boolean isInternalHost(String remoteAddress, String urlParamIpAddress) {
    	if (internalHosts == null) {
    		return false;
    	}
    	
    	// if request is from publisher, consider it to be public traffic (not internal) and return false
    	// by checking for publisherHosts and check whether remoteAddress matches any of the publisherHosts
    	if (publisherHosts != null && publisherHosts.matcher(remoteAddress).matches()) {
    		return false;
    	}
    	
    	return internalHosts.matcher(remoteAddress).matches();

    }
    public boolean isInternalHost(String remoteAddress) {
    	if (internalHosts == null) {
    		return false;
    	}
        
    	return internalHosts.matcher(remoteAddress).matches();
    }
}
