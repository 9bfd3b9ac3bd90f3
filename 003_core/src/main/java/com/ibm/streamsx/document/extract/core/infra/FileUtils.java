package com.ibm.streamsx.document.extract.core.infra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Static helpers for file names and paths.
 */
public class FileUtils
{
    /**
     * True for a path absolute on this platform, or in the "/", "\" or "C:\" forms of either
     * platform.
     */
    public static boolean isAbsolutePath(String path)
    {
        // A null or empty path is never absolute.
        if (path == null || path.length() == 0)
            return false;
        // File.isAbsolute follows only the running platform, so the rooted "/" and "\" forms are
        // also checked to accept paths written for the other platform.
        if (new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\"))
            return true;
        // A drive letter needs a separator after the colon: "d:/tmp" is absolute, but "d:" and
        // "d:tmp" are not.
        return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
                && (path.charAt(2) == '\\' || path.charAt(2) == '/');
    }

    /**
     * @return the text after the last '.' of the last path segment, lower case, or null if none
     */
    public static String getExtensionFromFileName(String fileName)
    {
        if (fileName == null)
            return null;
        // This is 0 when there is no separator, since lastIndexOf gives -1.
        int start = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1;
        int dot = fileName.lastIndexOf('.');
        // A dot before start lies in a folder name, so "a.b/c" gives null; a trailing dot, as in
        // "file.", also gives null, while ".rc" gives "rc".
        if (dot < start || dot == fileName.length() - 1)
            return null;
        return fileName.substring(dot + 1).toLowerCase();
    }

    /**
     * Creates a new, uniquely named folder whose name starts with prefix under parentDir.
     */
    public static File createTempDirectory(String parentDir, String prefix) throws IOException
    {
        return Files.createTempDirectory(new File(parentDir).toPath(), prefix).toFile();
    }
}
