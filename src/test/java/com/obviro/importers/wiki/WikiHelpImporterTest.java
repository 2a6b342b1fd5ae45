/*
 * Runs the help importer's main on the samples/help folder with System.out captured, and checks
 * the printed mapping of each root and child item to its page.
 */
package com.obviro.importers.wiki;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class WikiHelpImporterTest {

	@Test
	public void printsRootAndChildItemsWithTheirPages() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush and UTF-8 make sure all output is in the buffer when it is read; the finally
		// block restores the real stream.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			WikiHelpImporter.main(new String[] { "samples/help" });
		} finally {
			System.setOut(out);
		}
		assertEquals("Introduction - intro maps to htmldoc html/intro.html\n"
				+ "Domains - domains maps to htmldoc html/domains.html\n"
				+ "==> Adding a domain - domains.add maps to htmldoc html/domains-add.html\n"
				+ "==> Removing a domain - domains.remove maps to htmldoc html/domains-remove.html\n",
				buffer.toString("UTF-8").replace("\r\n", "\n"));
	}
}
