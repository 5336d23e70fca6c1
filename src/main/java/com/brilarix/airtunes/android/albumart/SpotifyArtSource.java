/*
 * Finds an image URL by sending artist and album as one free-text query to the Spotify Web API
 * search endpoint and parsing the JSON reply. Album results are checked before track results, and
 * each section yields only the first image of its first item.
 */
package com.brilarix.airtunes.android.albumart;

import flexjson.JSONDeserializer;

import com.brilarix.airtunes.Loggers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class SpotifyArtSource extends OnlineArtSource {

    private final Logger log = Loggers.getLogger(getClass());

    SpotifyArtSource() {
        super("Spotify");
    }

    /**
     * Walks response[section].items[0].images[0].url, returning null when items or images is
     * absent or empty, or when the url is null.
     */
    private static String extractImageUrl(String section, Map<?,?> response) {
        Map<?, ?> results = (Map<?, ?>) response.get(section);
        List<?> items = (List<?>) results.get("items");
        String thisUrl = null;
        if (items != null && !items.isEmpty()) {
            Map<?, ?> firstItem = (Map<?, ?>) items.get(0);
            List<?> images = (List<?>) firstItem.get("images");
            if (images != null && !images.isEmpty()) {
                Map<?, ?> firstImage = (Map<?, ?>) images.get(0);
                String newUrl = (String) firstImage.get("url");
                if (newUrl != null) {
                    thisUrl = newUrl;
                }
            }
        }
        return thisUrl;
    }

    @Override
    String findImageUrl(String artist, String album) throws IOException {
        HttpURLConnection c = null;
        String ret = null;
        try {
            // Strip a trailing parenthesised suffix off the album name when present
            Matcher m = Pattern.compile("(.+?)\\(.*\\)$").matcher(album);
            if (m.matches()) {
                album = m.group(1);
            }
            String artistAlbum = artist.trim() + " " + album.trim();
            // The combined text is URL-encoded as UTF-8 so spaces and symbols survive in the query
            // string.
            String query = URLEncoder.encode(artistAlbum, "UTF-8");
            c = HttpHelper.openConnection("https://api.spotify.com/v1/search?type=album,track&q=" + query);
            String responseStr = IOUtils.toString(c.getInputStream(), "UTF-8");
            // parse the json
            JSONDeserializer<Object> json = new JSONDeserializer<Object>();
            // The deserializer yields nested Maps and Lists, which extractImageUrl casts into.
            Map<?, ?> response = (Map<?, ?>) json.deserialize(responseStr);
            // look for an image in the albums results first, then in the tracks results
            ret = extractImageUrl("albums", response);
            if (ret == null) {
                ret = extractImageUrl("tracks", response);
            }
        } finally {
            // Disconnects whether the request succeeds or throws; IOExceptions still propagate to
            // loadArt.
            HttpHelper.closeConnection(c);
        }
        return ret;
    }

}
