/*
 * Static helpers that marshal an object to a Writer and unmarshal objects from an InputStream,
 * using a JAXBContext the caller supplies. One unmarshal variant passes the stream through
 * RemoveXmlNameSpaceInputStream first.
 */
package com.mividor.adsvc.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JaxbUtil {

    private static final String JASTROMAN_XML_HEADLINE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";

    /**
     * A null object or writer writes nothing. The context has to be non-null, because it is used
     * without a check.
     */
    public static void sendToWriter(Object obj, Writer writer,
            boolean jastromanHeadLine, JAXBContext context)
            throws JAXBException, IOException {

        if (obj == null || writer == null) {
            return;
        }

        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        // Fragment mode stops JAXB from writing its own declaration, so the fixed header is not
        // emitted twice, and the header is written before the body.
        if (jastromanHeadLine) {
            // marshal as a fragment and write the xml declaration ourselves
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            writer.write(JASTROMAN_XML_HEADLINE);
        }

        marshaller.marshal(obj, writer);
    }

    /**
     * Returns null when the stream or context is null. Otherwise the caller casts the unmarshalled
     * root object.
     */
    public static Object convertToObject(InputStream inStream,
            JAXBContext context) throws JAXBException {

        if (inStream == null || context == null) {
            return null;
        }

        Unmarshaller unMarshaller = context.createUnmarshaller();
        return unMarshaller.unmarshal(inStream);
    }

    /**
     * Differs from convertToObject only in wrapping the stream in RemoveXmlNameSpaceInputStream
     * before unmarshalling.
     */
    public static Object convertToObjectNoNamespace(InputStream inStream,
            JAXBContext context) throws JAXBException {

        if (inStream == null || context == null) {
            return null;
        }

        Unmarshaller unMarshaller = context.createUnmarshaller();
        return unMarshaller.unmarshal(new RemoveXmlNameSpaceInputStream(
                inStream));
    }

}
