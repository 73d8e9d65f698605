/*
 * Filters a directory listing: hidden entries are rejected, directories pass unless ignore_dirs is
 * set, and other entries pass only when their name ends with one of the extensions.
 */
package brabenix.globalRoutines;

import java.io.File;
import java.io.FileFilter;

class CustomFileFilter implements FileFilter {

    private final String[] extensions;
    private final boolean ignore_dirs;

    public CustomFileFilter(String[] ext, boolean ignoredirs){
        extensions                  = ext;
        ignore_dirs                 = ignoredirs; // tells the filefilter to ignore directories not selectable
    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden()) return false;

        // With ignore_dirs true a directory falls through to the extension check, and with a null
        // extensions array nothing but unignored directories passes.
        if(pathname.isDirectory() && !ignore_dirs) {
            return true;
        }
        // extension check is case-insensitive
        if(extensions != null){
            for ( String ext : extensions ) {
                if (pathname.getName().toUpperCase().endsWith(ext.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }
}
