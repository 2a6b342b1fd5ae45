/*
 * Holds a help table of contents as XStream reads it. A root toc element holds tocitem elements,
 * and each of those carries text and target attributes plus its own nested tocitem children, so
 * the tree can be of any depth.
 */
package com.obviro.importers.wiki.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias(value = "toc")
public class HelpTOC {

    /**
     * Implicit means the tocitem elements sit directly under toc, with no wrapping list element.
     */
    @XStreamImplicit
    List<TOCItem> items;

    public List<TOCItem> getRootItems() {
        return items;
    }

    @XStreamAlias(value = "tocitem")
    public static class TOCItem {

        /**
         * Nested entries work the same way, directly inside their parent tocitem.
         */
        @XStreamImplicit
        List<TOCItem> items;
        @XStreamAsAttribute
        public String text;
        @XStreamAsAttribute
        public String target;

        public List<TOCItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return "TOCItem [text=" + text + ", target=" + target + ", items=" + items + "]";
        }

    }
}
