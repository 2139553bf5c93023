/*
 * Stand-in for the ROM's android.util.LdUtils config lookup: the file of the given name in the
 * folder named by the system property ld.config.dir.
 */
package android.util;

import java.io.File;

public class LdUtils {
    public static String get_valid_config_path(String name) {
        return new File(System.getProperty("ld.config.dir"), name).getPath();
    }
}
