/*
 * Checks that Adapter6 passes text through unchanged in both directions, and that a JAXB context
 * can be built from the object group ObjectFactory.
 */
package fr.quanenix.culture.archivesdefrance.seda.v2;

import fr.quanenix.vitam.common.model.objectgroup.ObjectFactory;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Adapter6Test {

    @Test
    void adapterMarshalsAndUnmarshalsText() {
        Adapter6 adapter = new Adapter6();
        assertEquals("texte", adapter.marshal("texte"));
        assertEquals("texte", adapter.unmarshal("texte"));
        assertNull(adapter.marshal(null));
        // The two directions differ on null: marshal returns null, while unmarshal is expected to
        // throw NullPointerException.
        assertThrows(NullPointerException.class, () -> adapter.unmarshal(null));
    }

    @Test
    void jaxbContextAcceptsObjectFactory() throws Exception {
        assertNotNull(JAXBContext.newInstance(ObjectFactory.class));
    }
}
