/*
 * Tests JaxbUtil's marshalling and unmarshalling with a one-field root element. Writing must give
 * exactly one XML declaration, with or without the explicit header. Reading must work with or
 * without a root namespace, and a null stream or context must give null.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class JaxbUtilTest {

	@XmlRootElement(name = "item")
	public static class Item {
		public String name;
	}

	/**
	 * The JAXB context is built once and shared by all the tests.
	 */
	private static final JAXBContext CONTEXT = newContext();

	/**
	 * JAXBContext.newInstance throws a checked exception, which a static field initializer cannot
	 * declare, so it is wrapped.
	 */
	private static JAXBContext newContext() {
		try {
			return JAXBContext.newInstance(Item.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so a match at the very end is still counted:
		// text "a<?xml" splits into two pieces, giving 1.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void marshalsWithOneDeclarationEitherWay() throws Exception {
		Item item = new Item();
		item.name = "pizza";
		StringWriter withHead = new StringWriter();
		// With the header flag set, the output starts with the exact declaration line shown and
		// then the root element, with no second declaration.
		JaxbUtil.sendToWriter(item, withHead, true, CONTEXT);
		assertTrue(withHead.toString().startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<item>"));
		assertEquals(1, count(withHead.toString(), "<?xml"));
		assertTrue(withHead.toString().contains("<name>pizza</name>"));

		StringWriter plain = new StringWriter();
		// Without the flag, the writer's own declaration still appears, and only once.
		JaxbUtil.sendToWriter(item, plain, false, CONTEXT);
		assertEquals(1, count(plain.toString(), "<?xml"));
		assertTrue(plain.toString().contains("<name>pizza</name>"));
	}

	@Test
	public void unmarshalsWithAndWithoutRootNamespace() throws Exception {
		String plain = "<?xml version=\"1.0\"?>\n<item><name>taco</name></item>";
		Item item = (Item) JaxbUtil.convertToObject(new ByteArrayInputStream(plain.getBytes()), CONTEXT);
		assertEquals("taco", item.name);

		String namespaced = "<?xml version=\"1.0\"?>\n<item xmlns=\"urn:menu\" version=\"2\"><name>soup</name></item>";
		// The root's xmlns and its other attributes must not stop the element from mapping onto
		// the unqualified Item.
		item = (Item) JaxbUtil.convertToObjectNoNamespace(new ByteArrayInputStream(namespaced.getBytes()), CONTEXT);
		assertEquals("soup", item.name);

		// A space before the root's closing ">" is also accepted.
		String spaced = "<?xml version=\"1.0\"?><item ><name>Pho 79</name></item>";
		item = (Item) JaxbUtil.convertToObjectNoNamespace(new ByteArrayInputStream(spaced.getBytes()), CONTEXT);
		assertEquals("Pho 79", item.name);
	}

	@Test
	public void nullStreamOrContextGivesNull() throws Exception {
		// A null stream, or a null context, gives null instead of an exception.
		assertNull(JaxbUtil.convertToObject(null, CONTEXT));
		assertNull(JaxbUtil.convertToObjectNoNamespace(new ByteArrayInputStream(new byte[0]), null));
	}
}
