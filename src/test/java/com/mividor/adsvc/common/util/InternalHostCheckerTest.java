/*
 * Tests InternalHostChecker's comma-separated wildcard host list and the publisher list that only
 * the two-argument check applies.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InternalHostCheckerTest {

	@Test
	public void wildcardMatchesWholeAddressOnly() {
		InternalHostChecker checker = new InternalHostChecker();
		// Before any list has been set, no host counts as internal.
		assertFalse(checker.isInternalHost("10.20.1.5"));
		checker.setInternalHosts("10.*.1.*,localhost");
		assertTrue(checker.isInternalHost("10.20.1.5"));
		assertTrue(checker.isInternalHost("localhost"));
		// A wildcard pattern must match the whole address: an extra octet or an extra leading
		// digit fails.
		assertFalse(checker.isInternalHost("10.20.1.5.6"));
		assertFalse(checker.isInternalHost("110.20.1.5"));
		// A blank list makes every host count as internal.
		checker.setInternalHosts("  ");
		assertTrue(checker.isInternalHost("10.20.1.5"));
	}

	@Test
	public void publisherHostsAreNotInternal() {
		InternalHostChecker checker = new InternalHostChecker();
		checker.setInternalHosts("10.*.*.*");
		checker.setPublisherHosts("10.9.*.*");
		// The two-argument check excludes hosts that match the publisher list, even though
		// "10.*.*.*" matches them.
		assertFalse(checker.isInternalHost("10.9.0.1", null));
		assertTrue(checker.isInternalHost("10.8.0.1", null));
		// The one-argument check ignores the publisher list.
		assertTrue(checker.isInternalHost("10.9.0.1"));
	}
}
