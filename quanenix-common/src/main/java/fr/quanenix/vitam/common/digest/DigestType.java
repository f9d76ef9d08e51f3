package fr.quanenix.vitam.common.digest;

/**
 * Digest algorithms, read by constant name.
 */
public enum DigestType {
    MD5,
    SHA1,
    SHA256,
    SHA384,
    SHA512
}
