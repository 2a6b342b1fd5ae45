package com.obviro.importers.wiki.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * A JavaHelp map file: each mapID maps a target to its HTML page.
 */
@XStreamAlias(value = "map")
public class TargetIndexes {

    /**
     * Implicit: the mapID elements sit directly under map with no wrapping element. The list is
     * null when the file has none.
     */
    @XStreamImplicit
    List<MapID> items;

    /**
     * Null when the target is not in the map.
     */
    public MapID getItem(String target) {
        if (items != null) {
            for (MapID item : items) {
                // Items without a target are skipped, a null argument matches nothing, and the
                // first match wins when a target repeats.
                if (item.target != null && item.target.equals(target)) {
                    return item;
                }
            }
        }
        return null;
    }

    @XStreamAlias(value = "mapID")
    public static class MapID {

        @XStreamAsAttribute
        public String target;
        @XStreamAsAttribute
        public String url;
    }
}
