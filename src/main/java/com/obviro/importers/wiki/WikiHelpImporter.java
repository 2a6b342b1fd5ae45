/*
 * Reads a help map file and a help table-of-contents XML from one base directory, taken from the
 * first argument or a built-in default path, and prints how each entry resolves. Both files are
 * parsed by one XStream instance, which is set up with the model annotations and type permissions
 * before either stream is read. The parsed map then resolves the target of each root entry and
 * each direct child to a document URL. Deeper entries are not visited.
 */
package com.obviro.importers.wiki;

import com.obviro.importers.wiki.model.HelpTOC;
import com.obviro.importers.wiki.model.HelpTOC.TOCItem;
import com.obviro.importers.wiki.model.TargetIndexes;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WikiHelpImporter {

    public static void main(String[] args) {

        String basePath = args.length > 0 ? args[0] : "/WebDevelopment/workspace/netview-resources/adapters/temp/RCSynergyDocs";

        File jhmFile = new File(basePath, "RCSynergy-Help.jhm");
        File tocFile = new File(basePath, "RCSynergy-HelpTOC.xml");

        XStream xstream = new XStream();
        // Registering the annotations lets the toc and tocitem element names and the text and
        // target attributes map onto the model classes.
        xstream.processAnnotations(new Class[] { TargetIndexes.class, HelpTOC.class, TOCItem.class });
        // XStream refuses to build types it has not been allowed, so every class under the model
        // package is permitted.
        xstream.allowTypesByWildcard(new String[] { "com.obviro.importers.wiki.model.**" });

        try (FileInputStream jhmIn = new FileInputStream(jhmFile); FileInputStream tocIn = new FileInputStream(tocFile)) {
            TargetIndexes indexes = (TargetIndexes) xstream.fromXML(jhmIn);
            HelpTOC toc = (HelpTOC) xstream.fromXML(tocIn);
            for (TOCItem rootItem : toc.getRootItems()) {
                System.out.println(rootItem.text + " - " + rootItem.target + " maps to htmldoc "
                        + indexes.getItem(rootItem.target).url);
                // A leaf entry has no child list, so it is checked before the inner loop.
                if (rootItem.getItems() != null) {
                    for (TOCItem item : rootItem.getItems()) {
                        System.out.println("==> " + item.text + " - " + item.target + " maps to htmldoc "
                                + indexes.getItem(item.target).url);
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
