package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;

/**
 * Image of a message link built from its JSON representation: a name and url, read as a file's.
 */
public class RemoteImage extends RemoteFile {

    /**
     * Images are read from the same "name" and "url" keys as files.
     */
    public RemoteImage(final JSONObject json) {
        super(json);
    }
}
