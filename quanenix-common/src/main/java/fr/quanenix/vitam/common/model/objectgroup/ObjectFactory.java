package fr.quanenix.vitam.common.model.objectgroup;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * ObjectFactory connu pour sérialiser le noeud de structure des objectGroup
 *
 */
@XmlRegistry
public class ObjectFactory {

}
