package fr.quanenix.vitam.common.security;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Checks that sub paths stay inside their root folder.
 */
public final class SafeFileChecker {

    private SafeFileChecker() {
    }

    /**
     * @return the file of the sub paths under the root
     * @throws IllegalPathException as checkSafeFileSubPaths
     */
    public static File checkSafeFilePath(String rootPath, String... subPaths) throws IllegalPathException {
        checkSafeFileSubPaths(rootPath, subPaths);
        return Paths.get(rootPath, subPaths).toFile();
    }

    /**
     * @throws IllegalPathException when a sub path is empty, absolute or holds "..", or when the whole resolves
     *     outside the root
     */
    public static void checkSafeFileSubPaths(String rootPath, String... subPaths) throws IllegalPathException {
        try {
            Path root = Paths.get(rootPath).toAbsolutePath().normalize();
            Path path = root;
            for (String subPath : subPaths) {
                if (subPath == null || subPath.isEmpty()) {
                    throw new IllegalPathException("Empty sub path under " + rootPath);
                }
                Path sub = Paths.get(subPath);
                if (sub.isAbsolute()) {
                    throw new IllegalPathException("Absolute sub path: " + subPath);
                }
                for (Path part : sub) {
                    if ("..".equals(part.toString())) {
                        throw new IllegalPathException("Parent reference in sub path: " + subPath);
                    }
                }
                path = path.resolve(sub);
            }
            if (!path.normalize().startsWith(root)) {
                throw new IllegalPathException("Path " + path + " is outside " + root);
            }
        } catch (InvalidPathException e) {
            throw new IllegalPathException("Invalid path: " + e.getMessage());
        }
    }
}
