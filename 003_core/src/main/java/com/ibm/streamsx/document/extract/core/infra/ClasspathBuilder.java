package com.ibm.streamsx.document.extract.core.infra;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects class path entries: folders and the jar and zip files in them.
 */
public class ClasspathBuilder
{
    private List<File> m_entries = new ArrayList<File>();

    public ClasspathBuilder()
    {
    }

    /**
     * Adds the folder itself (for loose classes) and every *.jar and *.zip file in it, in name
     * order; with recursive, the same for each sub folder. A missing folder adds nothing.
     */
    public void addEverythingInDir(String dir, boolean recursive) throws IOException
    {
        File folder = new File(dir);
        if (!folder.isDirectory())
            return;
        // The path is made canonical so one folder reached by two paths is added only once by add.
        folder = folder.getCanonicalFile();
        File[] files = folder.listFiles();
        // listFiles returns null on an I/O error, which is reported here instead of skipping the
        // folder.
        if (files == null)
            throw new IOException("Can not list the folder " + folder);
        // Sorting fixes the order, which decides which copy of a duplicated class is found first.
        Arrays.sort(files);
        add(folder);
        for (File f : files)
        {
            // The extension check ignores case.
            String name = f.getName().toLowerCase();
            if (f.isFile() && (name.endsWith(".jar") || name.endsWith(".zip")))
                add(f);
        }
        // Sub folders come after every file of this folder.
        if (recursive)
            for (File f : files)
                if (f.isDirectory())
                    addEverythingInDir(f.getPath(), true);
    }

    private void add(File f)
    {
        // A duplicate keeps its first position.
        if (!m_entries.contains(f))
            m_entries.add(f);
    }

    /**
     * @return a class loader over the entries, asking the loader of this class first
     */
    public ClassLoader apply()
    {
        URL[] urls = new URL[m_entries.size()];
        for (int i = 0; i < urls.length; i++)
        {
            try
            {
                urls[i] = m_entries.get(i).toURI().toURL();
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        // The parent is asked first, so classes already visible to it win over these entries.
        return new URLClassLoader(urls, ClasspathBuilder.class.getClassLoader());
    }

    /**
     * @return the entries separated by the platform's path separator
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (File f : m_entries)
        {
            if (sb.length() > 0)
                sb.append(File.pathSeparator);
            sb.append(f.getPath());
        }
        return sb.toString();
    }
}
