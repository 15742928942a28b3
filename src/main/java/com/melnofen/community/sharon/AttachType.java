/*
 * Classifies attachments by MIME type, picks a drawable for each kind, and turns a stored ordinal
 * back into a kind.
 */
package com.melnofen.community.sharon;

import java.util.HashMap;
import java.util.Map;

public class AttachType {
    public enum AttachmentType
    {
        NONE,
        TEXT,
        HTML,
        PRESENTATION,
        ZIP,
        PDF,
        LINK,
        AUDIO,
        VIDEO,
        SURVEY,
        IMAGE;

        /**
         * Filled once when the enum loads, keyed by ordinal, so reordering the constants changes
         * what stored numbers mean.
         */
        private static Map<Integer, AttachmentType> map = new HashMap<>();

        static {
            for (AttachmentType type : AttachmentType.values()) {
                map.put(type.ordinal(), type);
            }
        }

        /**
         * Returns null for any value outside 0 to 10, since the map has no such key.
         */
        static AttachmentType IntToAttachType(int value) {
            return map.get(value);
        }
    }

    /**
     * Throws if mimeType is null or has no slash. Parameters such as "; charset" are left out of spec.
     */
    public static AttachmentType DetectAttachType(String mimeType, String filename)
    {
        String[] parts = mimeType.split("/");
        String fType = parts[0];
        // For example, "text/html; charset=utf-8" gives the major type "text" and the spec "html",
        // so the result is HTML.
        String spec = parts[1].split(";")[0].trim();

        if (fType.equals("image")) {
            return AttachmentType.IMAGE;
        }
        else if (fType.equals("video")) {
            return AttachmentType.VIDEO;
        }
        else if (fType.equals("audio"))
        {
            return AttachmentType.AUDIO;
        }
        else if (fType.equals("text")) {
            if (spec.equals("html")) {
                return AttachmentType.HTML;
            }

            return AttachmentType.TEXT;
        }
        else if (fType.equals("application")) {
            // Any subtype containing "tar", such as "x-tar" or "x-gtar", counts as an archive.
            if(spec.equals("zip") || spec.contains("tar"))
            {
                return AttachmentType.ZIP;
            }
            else if(spec.equals("pdf"))
            {
                return AttachmentType.PDF;
            }
            else if (spec.contains("presentation") || spec.contains("powerpoint"))
            {
                return AttachmentType.PRESENTATION;
            }
            else if(spec.contains("octet-stream"))
            {

                // Generic binary data counts as an archive only when the filename ends in ".rar",
                // and the check is case-sensitive.
                if(filename != null && filename.endsWith(".rar"))
                    return AttachmentType.ZIP;
                else
                    return AttachmentType.NONE;
            }
        }

        // Reached for any other major type and for any application subtype not matched above.
        return  AttachmentType.NONE;
    }

    public static int ResourceForAttachType(AttachmentType type)
    {
        int result = 0;
        switch(type)
        {
            case PRESENTATION: result = R.drawable.presentation; break;
            case ZIP: result = R.drawable.zip; break;
            case PDF: result = R.drawable.p_d_f; break;
            case HTML:
            case TEXT:
                result = R.drawable.document_text; break;
            case VIDEO: result = R.drawable.video; break;
            case AUDIO: result = R.drawable.audio; break;
            case LINK: result = R.drawable.link; break;
            // NONE, SURVEY and IMAGE fall here and share the text document icon.
            default:
                result = R.drawable.document_text;
        }

        return result;
    }
}
