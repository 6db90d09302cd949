package com.mividor.adsvc.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remove the attributes (such as the Namespace declaration) from the root XML element, which is expected to be the
 * second tag of the stream, after the XML declaration.<br/>
 * Input:
 * <pre>
 * &lt;?xml version="1.0"?&gt;
 * &lt;ns2:someElement xmlns:ns2="..."&gt;
 * 	&lt;ns2:someOtherElement&gt;Foo&lt;/ns2:someOtherElement&gt;
 * &lt;/ns2:someElement&gt;
 * </pre>
 * 
 * Output:
 * <pre>
 * &lt;?xml version="1.0"?&gt;
 * &lt;ns2:someElement &gt;
 * 	&lt;ns2:someOtherElement&gt;Foo&lt;/ns2:someOtherElement&gt;
 * &lt;/ns2:someElement&gt;
 * </pre>
 * 
 * Only the attributes, including xmlns, on the Root element are removed. Other namespace references, xmlns, and namespace
 * prefixes are not changed.
 * 
 * This is called a "Stream Filter", because it <b>streams</b> and <b>filters</b> (ie. transforms) a stream.
 */
class RemoveXmlNameSpaceInputStream extends InputStream {
	private InputStream in;
	private POSITION_STATE myState = POSITION_STATE.NO_TAG_YET; // by default find start of 1st tag
	
	private enum POSITION_STATE {
		NO_TAG_YET, FOUND_1ST_TAG_START, FOUND_2ND_TAG_START, ROOT_ELEMENT_NAME_STARTED, ROOT_ELEMENT_NAME_FINISHED, FOUND_2ND_TAG_END
	}
	
	/**
	 * Construct a NameSpace filtering InputStream. Wrap the specified source stream, <code>in</code>, with this instance to
	 * remove the name space from the root element of the supplied InputStream, <code>in</code>.
	 * <br/>
	 * 
	 * @param in InputStream to remove Namespace from
	 */
	RemoveXmlNameSpaceInputStream(InputStream in) {
		super();
		this.in = in;
	}
	
	/**
	 * Only the single-byte read is overridden. InputStream's default bulk read calls this method
	 * for each byte, so bulk reads are filtered too.
	 */
	@Override
	public int read() throws IOException {
		int byt = in.read();
		// Once the root tag has closed, or at end of stream, bytes pass through untouched.
		if (myState == POSITION_STATE.FOUND_2ND_TAG_END || byt == -1) {
			return byt;
		}
		
		// Each byte is examined on its own. Only ASCII markers like '<', '>' and spaces drive the
		// state.
		char ch = (char)byt; //only for checking state
		if (myState == POSITION_STATE.NO_TAG_YET && ch == '<') { //very first time
			myState = POSITION_STATE.FOUND_1ST_TAG_START;
		} else if (myState == POSITION_STATE.FOUND_1ST_TAG_START && ch == '<') { //still in declaration section. if any
			myState = POSITION_STATE.FOUND_2ND_TAG_START;
		} else if (myState == POSITION_STATE.FOUND_2ND_TAG_START && !Character.isSpaceChar(ch)) { // may be 1st char of root tag name
			myState = POSITION_STATE.ROOT_ELEMENT_NAME_STARTED;
		} else if (myState == POSITION_STATE.ROOT_ELEMENT_NAME_STARTED && Character.isSpaceChar(ch)) { // root element name finished
			myState = POSITION_STATE.ROOT_ELEMENT_NAME_FINISHED;
		} else if ((myState == POSITION_STATE.ROOT_ELEMENT_NAME_STARTED || myState == POSITION_STATE.ROOT_ELEMENT_NAME_FINISHED) && ch == '>') { // root element name finished
			//no attributes
			myState = POSITION_STATE.FOUND_2ND_TAG_END;
		} else if (myState == POSITION_STATE.ROOT_ELEMENT_NAME_FINISHED && ch != '>') {
			//we have some attributes need to skip till we see '>'
			do {
				// Drops every attribute byte up to the closing '>' and returns that '>' so the tag
				// stays closed. Returns -1 if the stream ends first.
				byt = in.read();
			} while (byt != '>' &&
							byt != -1);
			myState = POSITION_STATE.FOUND_2ND_TAG_END;
			return byt;
		}
		
		return byt;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
