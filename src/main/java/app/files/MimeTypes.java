/*
 * Maps audio file extensions to MIME types through a fixed table that is filled once when the
 * class loads; each lookup lower-cases the extension first.
 */
package app.files;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The MIME types of the audio files the app lists and shares. */
public class MimeTypes {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("amr", "audio/amr");
        TYPES.put("3gpp", "audio/3gpp");
        TYPES.put("3gp", "audio/3gpp");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("aac", "audio/aac");
        TYPES.put("wav", "audio/x-wav");
        TYPES.put("ogg", "audio/ogg");
    }

    /** The type of a file extension without its dot, or null when unknown. */
    public static String fromExtension(String extension) {
        // Lower-cased with Locale.ROOT so "MP3" finds "mp3" in any device locale; a null extension
        // throws.
        return TYPES.get(extension.toLowerCase(Locale.ROOT));
    }
}
