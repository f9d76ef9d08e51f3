/*
 * JAXB adapter that passes String values through unchanged in both directions, returning a
 * separate String instance when reading and keeping null as null when writing.
 */
package fr.quanenix.culture.archivesdefrance.seda.v2;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Convertit un String en un String.
 */
public class Adapter6 extends XmlAdapter<String, String> { 
 
    /** 
     * Constructeur par défaut.
     */
    public Adapter6() {
    }
 
    /**
     * {@inheritDoc}
     */
	@Override
	public String unmarshal( String value ) {
	    // Copies the characters into a new String object.
	    return (new String(value));
	}
 
    /**
     * {@inheritDoc}
     */
	@Override
	public String marshal( String value ) {
	    // Null is handled first because calling toString on null would throw.
	    if( value == null ) {
	        return null;
	    } else {
	        return (value.toString());
	    }
	}
}
