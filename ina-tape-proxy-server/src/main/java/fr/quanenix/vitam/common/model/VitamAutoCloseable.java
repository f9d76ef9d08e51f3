package fr.quanenix.vitam.common.model;

/**
 * An AutoCloseable whose close throws nothing.
 */
public interface VitamAutoCloseable extends AutoCloseable {

    @Override
    void close();
}
