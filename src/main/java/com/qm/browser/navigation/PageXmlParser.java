/*
 * Builds a PageData from a navigation XML document with a namespace-aware SAX parser and a
 * stateful handler. The handler keeps a "current" object for each element kind and a list for each
 * level. Start tags create objects and new lists, and end tags attach them upward: imagelink and
 * textlink into a row, row into a table, table into a group or the card, group into the card, card
 * into the page. Ad blocks before or between cards are folded into the page's top and bottom ad
 * fields when the page element closes. parse returns null when the handler recorded a parse error.
 */
package com.qm.browser.navigation;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PageXmlParser {
    public static PageData parse(Context context, InputStream is) throws IOException, ParserConfigurationException, SAXException {
        // Factory
        SAXParserFactory factory = SAXParserFactory.newInstance();

        // Parser, document handler and document object
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        // Filled in place by the handler; the page element's end tag calls setCards and the ad
        // setters.
        PageData doc = new PageData(context);
        PageHandler docHandler = new PageHandler(doc);

        // Parsing
        parser.parse(is, docHandler);
        // The caller's stream is closed here, after parsing, whether or not the handler saw an
        // error.
        is.close();

        // Null when the parser reported an error
        return docHandler.getErrorMessage() == null ? doc : null;
    }

    /**
     * Returns null for a null context or path; asset URLs have everything up to "android_asset/"
     * stripped before opening, and other paths are opened as files.
     */
    public static PageData parseFromPath(Context context, String filePath) throws IOException, ParserConfigurationException, SAXException {
        if (context == null || filePath == null) {
            return null;
        }

        InputStream is;
        if (filePath.startsWith("file:///android_asset/")) {
            is = context.getResources().getAssets().open(
                    filePath.substring(filePath.indexOf("android_asset")
                            + "android_asset/".length()));
        } else {
            is = new FileInputStream(filePath);
        }

        PageData data = parse(context, is);
        is.close();

        return data;
    }



    private static final class PageHandler extends DefaultHandler {
        /** ===== ===== ===== Properties ===== ===== ===== */
        private PageData page = null;
        /**
         * Holds the message of the most recent error or fatal error; non-null makes parse return
         * null.
         */
        private String errorMessage = null;

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Holds the most recent card, group or groupx tag, and decides whether a closing table
         * belongs to the card itself.
         */
        private String lastTag = null;
        private List<NavigationEventHandler> cardContents = null;
        private List<Table> tables = null;
        private List<TableRow> rows = null;
        private List<TextLink> textLinks = null;
        private List<NavigationShortcut> imageLinks = null;
        private List<NavCategory> cards = null;

        private NavCategory currentCard = null;
        private NavigationEventHandler currentGroup = null;
        private Table currentTable = null;
        private TableRow currentRow = null;
        private TextLink currentTextLink = null;
        private NavigationShortcut currentImageLink = null;

        /**
         * The first-seen ad block pair ends up as the page's top ad, and the latest pair as the
         * bottom ad.
         */
        private String firstAdvId = null;
        private String advId = null;

        private String firstAdvType = null;
        private String advType = null;

        /** ===== ===== ===== Constructor ===== ===== ===== */
        public PageHandler(PageData doc) {
            super();

            this.page = doc;
        }

        /** ===== ===== ===== Overwrites ===== ===== ===== */
        @Override
        public void startDocument() {}

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void error(SAXParseException exception) {
            // Records the problem instead of throwing, so parsing goes on and the result is
            // discarded at the end.
            PageHandler.this.errorMessage = exception.getMessage();
        }

        @Override
        public void fatalError(SAXParseException exception) {
            PageHandler.this.errorMessage = exception.getMessage();
        }

        @Override
        public void startElement(String namespaceUri, String tag, String qName,
                Attributes attributes) {
            // Attributes are read by position: the first is the id and the second the version. A
            // version that is missing or not a number makes Integer.valueOf throw
            // NumberFormatException out of parse.
            if ("page".equals(qName)) {
                this.cards = new ArrayList<NavCategory>();
                this.page.setId(attributes.getValue(0));
                this.page.setVersion(Integer.valueOf(attributes.getValue(1)));
            } else if ("advblock".equals(qName)) {
                // Tracks up to two ad blocks: the first becomes (firstAdvId, firstAdvType) and the
                // latest (advId, advType). A block that only fills advId returns early, so the advert
                // percentage is not updated for it.
                if (cards.size() == 0) {
                    if (firstAdvId != null) {
                        advId = attributes.getValue("id");
                        advType = attributes.getValue("type");
                        page.setHeightHint(attributes.getValue(2));
                        return;
                    } else {
                        firstAdvId = attributes.getValue("id");
                        firstAdvType = attributes.getValue("type");
                    }
                } else if (advId == null) {
                    advId = attributes.getValue("id");
                    advType = attributes.getValue("type");
                    page.setHeightHint(attributes.getValue(2));
                    return;
                } else {
                    if (firstAdvId == null) {
                        firstAdvId = advId;
                        firstAdvType = advType;
                    }
                    advId = attributes.getValue("id");
                    advType = attributes.getValue("type");
                }
                page.setAdvPercent(attributes.getValue(2));
            } else if ("card".equals(qName)) {
                // Each card starts fresh content and table lists, so entries never carry over
                // between cards.
                this.cardContents = new ArrayList<NavigationEventHandler>();
                this.tables = new ArrayList<Table>();

                this.currentCard = new NavCategory();
                this.currentCard.setName(attributes.getValue(0));

                this.lastTag = qName;
            } else if ("group".equals(qName)) {
                this.currentGroup = new NavigationEventHandler();
                this.currentGroup.setName(attributes.getValue(0));

                // The optional second attribute goes to validateInteger only when present.
                if (attributes.getValue(1) != null) {
                    this.currentGroup.validateInteger(attributes.getValue(1));
                }

                this.lastTag = qName;
            } else if ("groupx".equals(qName)) {
                this.currentGroup = new NavigationEventHandler();
                this.currentGroup.setName(attributes.getValue(0));

                if (attributes.getValue(1) != null) {
                    this.currentGroup.validateInteger(attributes.getValue(1));
                }

                this.lastTag = qName;
            } else if ("table".equals(qName)) {
                // Starts the row list for this table; rows that close are added to it until the
                // next table opens.
                this.rows = new ArrayList<TableRow>();
                this.currentTable = new Table();
                this.currentTable.setName(attributes.getValue(0));
            } else if ("tablerow".equals(qName)) {
                this.textLinks = new ArrayList<TextLink>();
                this.imageLinks = new ArrayList<NavigationShortcut>();

                this.currentRow = new TableRow();
            } else if ("textlink".equals(qName)) {
                this.currentTextLink = new TextLink();
                // Text links and image links are read by attribute name, so their attribute order
                // does not matter.
                this.currentTextLink.setText(attributes.getValue("text"));
                this.currentTextLink.setHref(attributes.getValue("href"));
            } else if ("imagelink".equals(qName)) {
                this.currentImageLink = new NavigationShortcut();
                this.currentImageLink.setIconUrl(attributes.getValue("image"));
                this.currentImageLink.setTitle(attributes.getValue("text"));
                this.currentImageLink.setUrl(attributes.getValue("href"));
            }
        }

        @Override
        public void characters(char[] arg0, int arg1, int arg2) {}

        @Override
        public void endElement(String namespaceUrl, String tag, String qName) {
            // The ad fields go into numeric setters: first id is the top advert block, first type
            // its type, the latest id the bottom advert block. A value that is not a number falls
            // back to that setter's default.
            if ("page".equals(qName)) {
                this.page.setCards(this.cards);
                this.page.setTopAdvId(firstAdvId);
                this.page.setTopAdvType(firstAdvType);
                this.page.setBottomAdvId(advId);
                // The latest ad block's type is passed to setWidthHint.
                this.page.setWidthHint(advType);

            } else if ("advblock".equals(qName)) {

            } else if ("card".equals(qName)) {
                // Only groups become the card's entries; tables are attached separately through
                // setItems when they close.
                this.currentCard.setEntries(this.cardContents);
                this.cards.add(this.currentCard);

            } else if ("group".equals(qName) || "groupx".equals(qName)) {
                // Attaches whichever table closed most recently, which is usually the one nested
                // in this group.
                this.currentGroup.setTable(this.currentTable);
                this.cardContents.add(this.currentGroup);

            } else if ("table".equals(qName)) {
                this.currentTable.setRows(this.rows);
                // A table counts as a card-level table only when no group or groupx opened since
                // the card started; tables inside groups reach the card only through their group.
                if (lastTag.equals("card")) {
                    this.tables.add(this.currentTable);
                }
                // Called on each table close with the same list, so the card sees every card-level
                // table added so far.
                this.currentCard.setItems(this.tables);

            } else if ("tablerow".equals(qName)) {
                this.currentRow.setImageLinks(this.imageLinks);
                this.currentRow.setTextLinks(this.textLinks);
                // The row gets this row's link lists, which the next tablerow start replaces with
                // new ones.
                this.rows.add(this.currentRow);

            } else if ("textlink".equals(qName)) {
                this.textLinks.add(this.currentTextLink);

            } else if ("imagelink".equals(qName)) {
                this.imageLinks.add(this.currentImageLink);

            }
        }
    }



}
