/*
 * Turns an XSPF playlist, already saved in the account's private file, into Channel objects.
 * walk() visits the DOM depth-first. handleNode() updates shared state as it goes: a current track
 * that later elements write into, a list of all tracks, a playlist-wide shift, and pairs that link
 * a vlc:item id to the last vlc:node title. parse() resets that state and walks the document. It
 * then gives groups by matching vlc:id, applies the default shift, and appends tracks that have a
 * URL, first in mapping order and then in document order.
 */
package com.valsano.perfectplayer.channel;

import android.util.Log;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XspfParser {

    private static final String TAG = "h";

    /**
     * Stays set after its track element ends, so a matching element that comes before the next
     * track still writes into it.
     */
    private Channel currentTrack = null;
    private ArrayList<Channel> tracks = null;
    /**
     * In minutes, and applied only after the walk, since a playlist-level shift may come after the
     * tracks.
     */
    private int defaultOffset = 0;
    // VLC extension: current node title and item id to node title mappings
    private String nodeTitle = null;
    private ArrayList<String[]> itemMappings = null;

    public XspfParser() {
        this.tracks = new ArrayList<>();
        this.itemMappings = new ArrayList<>();
    }

    /**
     * Pre-order, so a track's Channel exists before its child elements are handled. The recursion
     * depth follows the XML nesting depth.
     */
    private void walk(Node node) {
        handleNode(node);

        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();

            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                walk(child);
            }
        }
    }

    private void handleNode(Node node) {
        boolean isElement = node instanceof Element;

        if (isElement && "track".equalsIgnoreCase(node.getNodeName())) {
            currentTrack = new Channel();
            // Marks a track without its own shift
            currentTrack.timeShift = 100000;
            // Added at once, even before it has a URL. parse() later drops tracks whose url is
            // still null.
            tracks.add(currentTrack);
        } else if (isElement && "location".equalsIgnoreCase(node.getNodeName())) {
            if (this.currentTrack != null) {
                this.currentTrack.url = node.getTextContent();
            }
        } else if (isElement && "title".equalsIgnoreCase(node.getNodeName())) {
            if (this.currentTrack != null) {
                this.currentTrack.name = node.getTextContent();

                if (this.currentTrack.name != null) {
                    this.currentTrack.name = this.currentTrack.name.trim();

                    if (this.currentTrack.name.length() > 0) {
                        // For example, "Channel One" gives the key "CHANNEL_ONE". A title that is
                        // empty after trim leaves nameKey unset.
                        this.currentTrack.nameKey = this.currentTrack.name.replace(' ', '_').toUpperCase();
                    }
                } else {
                    // The track stays in tracks, but later elements no longer attach to it.
                    this.currentTrack = null;
                }
            }
        } else if (isElement && "image".equalsIgnoreCase(node.getNodeName())) {
            if (this.currentTrack != null) {
                this.currentTrack.logoUrl = node.getTextContent();
            }

            if (this.currentTrack != null && this.currentTrack.logoUrl.contains("/") && !this.currentTrack.logoUrl.endsWith("/")) {
                this.currentTrack.logoFileName = this.currentTrack.logoUrl.substring(this.currentTrack.logoUrl.lastIndexOf('/') + 1);
            }
        } else if (isElement && "psfile".equalsIgnoreCase(node.getNodeName())) {
            if (this.currentTrack != null) {
                this.currentTrack.epgId = node.getTextContent();
            }
        } else if (isElement && "shift".equalsIgnoreCase(node.getNodeName())) {
            try {
                // Time in the xspf file is in seconds, while in the internal format - in minutes
                if (node.getParentNode() instanceof Element && "track".equalsIgnoreCase(node.getParentNode().getNodeName())) {
                    // Shift is for channel
                    if (this.currentTrack != null) {
                        // Integer division, so 3600 gives 60, 90 gives 1 and 59 gives 0.
                        // Non-numeric text throws and is ignored below.
                        this.currentTrack.timeShift = Integer.parseInt(node.getTextContent()) / 60;
                    }
                } else {
                    // Shift is for the whole playlist
                    defaultOffset = Integer.parseInt(node.getTextContent()) / 60;
                }
            } catch (Exception e) {
                // Invalid shift values are ignored
            }
        } else if (isElement && "vlc:id".equalsIgnoreCase(node.getNodeName())) {
            if (this.currentTrack != null) {
                this.currentTrack.vlcId = node.getTextContent();
            }
        } else if (isElement && ("vlc:node".equalsIgnoreCase(node.getNodeName()))) {
            if (node.getAttributes().getNamedItem("title") != null) {
                // Not reset when the node ends, so each vlc:item takes the title last seen in
                // document order.
                nodeTitle = node.getAttributes().getNamedItem("title").getNodeValue();
            }
        } else if (isElement && ("vlc:item".equalsIgnoreCase(node.getNodeName()))) {
            if (node.getAttributes().getNamedItem("tid") != null) {
                // The group title may be null if no titled vlc:node came before this item.
                itemMappings.add(new String[] {node.getAttributes().getNamedItem("tid").getNodeValue(), nodeTitle});
            }
        }
    }

    /**
     * Returns 0 on success, -3 for a null account, -1 when the file does not exist and -2 for
     * other read or parse errors. Tracks are appended to list, which is not cleared first.
     * Appending happens only after the whole document has parsed, so error returns add nothing.
     */
    public int parse(Account account, ArrayList<Channel> list) {
        if (account == null) {
            return -3;
        }

        try {
            tracks.clear();
            itemMappings.clear();
            currentTrack = null;
            defaultOffset = 0;

            walk(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(MainActivity.appContext.openFileInput(account.getFileName(false))));

            // Each mapping claims the first track with the same vlcId. The track is removed so
            // that it is neither matched again nor re-added in the second loop. Breaking right
            // after the removal avoids the index shift. A matched track with no URL is dropped.
            for (int i = 0; i < itemMappings.size(); i++) {
                String id = itemMappings.get(i)[0];
                String group = itemMappings.get(i)[1];

                for (int j = 0; j < tracks.size(); j++) {
                    Channel track = tracks.get(j);

                    if (id.equals(track.vlcId)) {
                        track.groupName = group;

                        // The sentinel from handleNode becomes the playlist shift. For example, a
                        // playlist-level shift of 7200 seconds gives 120 minutes.
                        if (track.timeShift >= 100000) {
                            track.timeShift = defaultOffset;
                        }

                        if (track.url != null) {
                            track.account = account;
                            list.add(track);
                        }
                        tracks.remove(j);
                        break;
                    }
                }
            }

            // Tracks not claimed by any mapping are added here in document order, without a group.
            for (int i = 0; i < tracks.size(); i++) {
                Channel track = tracks.get(i);

                if (track.timeShift >= 100000) {
                    track.timeShift = defaultOffset;
                }

                if (track.url != null) {
                    track.account = account;
                    list.add(track);
                }
            }
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            Log.e(TAG, "IO exception: " + e.getMessage());
            return -2;
        } catch (FactoryConfigurationError e) {
            Log.e(TAG, "Factory configuration error: " + e.getMessage());
            return -2;
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Parser configuration exception: " + e.getMessage());
            return -2;
        } catch (SAXException e) {
            Log.e(TAG, "SAX exception: " + e.getMessage());
            return -2;
        }

        return 0;
    }
}
