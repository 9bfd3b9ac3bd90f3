/*
 * Reads the implementation version from the manifest of the server jar and caches that manifest in
 * a static field. readMANIFEST scans every META-INF/MANIFEST.MF the class loader can see and takes
 * the first one that has a named section called SERVER_JAR_MANIFEST_NAME. If none matches, it
 * loads a manifest file from a build folder beside the system class path root. The version is then
 * the value of the first IMPLEMENTATION_VERSION attribute found in any named section, or an empty
 * string.
 */
package com.ibm.streamsx.document.extract.core.infra;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class VersionUtils {

    private static Manifest serverManifest = null;
    
    private static Manifest readMANIFEST(Class clazz) throws MalformedURLException, IOException
    {
        Enumeration<URL> resources=clazz.getClassLoader().getResources("META-INF/MANIFEST.MF");
        Manifest sManifest = null;
        while(resources.hasMoreElements())
        {
            Manifest manifest;
            try (InputStream is = resources.nextElement().openStream())
            {
                manifest = new Manifest(is);
            }
            if(manifest == null)
                continue;
            
            Map<String, Attributes> entries = manifest.getEntries();
            Iterator<String> it = entries.keySet().iterator();
            while(it.hasNext()) 
            {
                String entryName = it.next();
                boolean clientSupportedListFound = true;
                // The first manifest that has this named section is returned at once; later
                // resources are not read.
                if(entryName.equals(ExtractionConstants.SERVER_JAR_MANIFEST_NAME))
                {
                    sManifest = manifest;
                    Attributes attrs = entries.get(entryName);
                    Iterator it2 = attrs.keySet().iterator();
                    while(it2.hasNext())
                    {
                        Attributes.Name name = (Attributes.Name)it2.next();
                    }

                    if(clientSupportedListFound)
                        return manifest;
                }
            }
        }
        
        if(sManifest!=null)
            return sManifest; 
        
        // Now check the local build folder as a last resort.
        String pathToManifest = "";
        URL url;
        // If the system class loader gives no root URL, there is no fallback and null is returned.
        URL systemRoot = ClassLoader.getSystemResource("");
        if(systemRoot == null)
            return null;
        pathToManifest = systemRoot.toString();
        // The relative path is added to the root URL's text. A missing file makes openStream throw
        // an IOException, which reaches the caller.
        pathToManifest += "../build/manifests/MANIFEST_core.MF";
        url = new URL(pathToManifest); 
        try (InputStream is = url.openStream())
        {
            return new Manifest(is);
        }

    }
    
    public static String getManifestImplementationVersion() throws MalformedURLException, IOException 
    {
        // A null result is not cached, so every later call scans the class path again.
        if(serverManifest == null)
            serverManifest = readMANIFEST(VersionUtils.class);
        
        if(serverManifest == null)
            return "";
        
        Map<String, Attributes> entries = serverManifest.getEntries();
        Iterator<String> it = entries.keySet().iterator();
        // getEntries holds only the named sections, so main-section attributes are never searched
        // here.
        while(it.hasNext()) {
            String entryName = it.next();
            Attributes attrs = entries.get(entryName);
            Iterator it2 = attrs.keySet().iterator();
            while(it2.hasNext())
            {
                Attributes.Name name = (Attributes.Name)it2.next();
                if(name.toString().equals(ExtractionConstants.IMPLEMENTATION_VERSION))
                    return attrs.getValue(name);
            }  
        }        

        return "";
    }
    
}
