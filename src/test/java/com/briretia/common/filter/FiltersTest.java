package com.briretia.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briretia.common.filter.utils.Filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FiltersTest {

    static final PrintStream LOG = new PrintStream(new ByteArrayOutputStream());
    static final File HOME = new File(System.getenv("SEARCH_HOME"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String filterStream(IFilterProvider p, byte[] in, String type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue("filtered " + type, p.filterStream(new ByteArrayInputStream(in), out, type));
        return out.toString("UTF-8");
    }

    static String filterFile(IFilterProvider p, File in, String type) throws Exception {
        File out = new File(in.getPath() + ".out");
        assertTrue("filtered " + in, p.filterFile(in, out, type));
        return FileUtils.readFileToString(out, "UTF-8");
    }

    static void writeCollectionConfig(String collection, String... lines) throws Exception {
        FileUtils.writeStringToFile(new File(HOME, "conf/" + collection + "/collection.cfg"),
            String.join("\n", lines) + "\n", "UTF-8");
    }

    @Test
    public void factoryBuildsChainsChoicesJavaAndGroovyProviders() throws Exception {
        IFilterProvider chain = FilterProviderFactory.createFilterProvider(
            "TikaFilterProvider,ExternalFilterProvider:DocumentFixerFilterProvider", LOG, "news");
        assertTrue(chain instanceof ChainFilterProvider);
        assertTrue(((ChainFilterProvider) chain).getFilterProvider(0) instanceof ChoiceFilterProvider);
        assertEquals(".html", chain.getOutputDocumentTypeForInputDocumentType(".pdf"));
        assertTrue(FilterProviderFactory.createFilterProvider("", LOG, "news") instanceof EmptyFilterProvider);
        assertTrue(FilterProviderFactory.createFilterProvider("com.briretia.common.filter.TikaFilterProvider", LOG, "news")
            instanceof TikaFilterProvider);
        try {
            FilterProviderFactory.createFilterProvider("NoSuchFilterProvider", LOG, "news");
            fail("unknown provider");
        } catch (FilterException expected) {
        }
    }

    @Test
    public void groovyScriptFilterIsChainedBeforeTheTitleFixer() throws Exception {
        File script = new File(HOME, "lib/java/common/com/briretia/common/filter/HeadingScriptFilter.groovy");
        FileUtils.writeStringToFile(script, "package com.briretia.common.filter\n"
            + "class HeadingScriptFilter extends ScriptFilterProvider {\n"
            + "  HeadingScriptFilter(PrintStream log, String collection) { super(log, collection) }\n"
            + "  String filter(String input, String type) {\n"
            + "    '<html><head><title>Untitled</title></head><body><h1>' + input.readLines()[0] + '</h1><p>' + input + '</p></body></html>'\n"
            + "  }\n"
            + "  Boolean isDocumentFilterable(String type) { type == '.txt' }\n"
            + "}\n", "UTF-8");
        IFilterProvider chain = FilterProviderFactory.createFilterProvider("HeadingScriptFilter:DocumentFixerFilterProvider", LOG, "news");
        String html = filterStream(chain, "Minutes of the board\nAll present.".getBytes(), ".txt");
        assertTrue(html, html.contains("<title>Minutes of the board</title>"));
        assertTrue(html, html.contains("<!--Replaced by briretia<title>Untitled</title>"));
    }

    @Test
    public void filterToHtmlConvertsPdfAndHtml() throws Exception {
        String html = Filter.filterToHtml("report.pdf", new ByteArrayInputStream(Documents.pdf("Quarterly revenue figures")));
        assertTrue(html, html.contains("Quarterly revenue figures"));
        assertTrue(html, html.contains("<title>Quarterly revenue figures</title>"));
        String page = Filter.filterToHtml("page.html", new ByteArrayInputStream(
            "<html><head><title>untitled</title></head><body><h1>Welcome page</h1></body></html>".getBytes()));
        assertTrue(page, page.contains("<title>Welcome page</title>"));
        assertTrue(Filter.canFilterDocument("a.pdf"));
        assertTrue(Filter.canFilterDocument("a.docx"));
        assertFalse(Filter.canFilterDocument("a.exe"));
    }

    @Test
    public void tikaExtractsTextAndMetadata() throws Exception {
        TikaFilterProvider tika = new TikaFilterProvider(LOG, "news");
        String html = filterStream(tika, Documents.docx("Tender for road works"), ".docx");
        assertTrue(html, html.contains("Tender for road works"));
        assertTrue(html, html.contains("<meta name=\"DC.Format\" content=\"docx\"/>"));
        String pdf = filterStream(tika, Documents.pdf("Budget"), ".pdf");
        assertTrue(pdf, pdf.contains("<meta name=\"DC.Date.Modified\" content=\"2026-03-05"));
        assertFalse(tika.filterStream(new ByteArrayInputStream("%PDF-1.4 broken".getBytes()), new ByteArrayOutputStream(), ".pdf"));
    }

    @Test
    public void brokenPdfStopsTheChain() throws Exception {
        IFilterProvider chain = FilterProviderFactory.createFilterProvider("TikaFilterProvider:DocumentFixerFilterProvider", LOG, "news");
        File in = Documents.write(tmp.newFile("broken.pdf"), "%PDF-1.4 broken\n".getBytes());
        assertFalse(chain.filterFile(in, tmp.newFile("broken.html"), ".pdf"));
        File good = Documents.write(tmp.newFile("good.pdf"), Documents.pdf("Road closures"));
        assertTrue(filterFile(chain, good, ".pdf").contains("Road closures"));
    }

    /** A chain step mapping the given types, which appends its output type, or fails. */
    static class Step extends AbstractFilterProvider {
        final java.util.Map<String, String> types = new java.util.HashMap<>();
        final boolean works;

        Step(boolean works, String... fromTo) {
            super(LOG, "news");
            this.works = works;
            for (int i = 0; i < fromTo.length; i += 2) types.put(fromTo[i], fromTo[i + 1]);
        }

        public String getOutputDocumentTypeForInputDocumentType(String type) { return types.get(type); }

        public boolean filterStream(java.io.InputStream in, java.io.OutputStream out, String type, String url) throws Exception {
            if (works) {
                copyContentBetweenStreams(in, out);
                out.write(types.get(type).getBytes());
            }
            return works;
        }

        public boolean filterStream(java.io.InputStream in, java.io.OutputStream out, String type) throws Exception {
            return filterStream(in, out, type, null);
        }

        public boolean filterFile(File in, File out, String type, String url) throws Exception {
            try (java.io.InputStream i = new java.io.FileInputStream(in); java.io.OutputStream o = new java.io.FileOutputStream(out)) {
                return filterStream(i, o, type, url);
            }
        }

        public boolean filterFile(File in, File out, String type) throws Exception {
            return filterFile(in, out, type, null);
        }
    }

    @Test
    public void aFailedChainStepIsSkippedAndTheLastGoodResultKept() throws Exception {
        java.util.ArrayList<IFilterProvider> steps = new java.util.ArrayList<>(java.util.Arrays.asList(
            new Step(true, ".a", ".b"), new Step(false, ".b", ".c"), new Step(true, ".b", ".x", ".c", ".d"), new Step(true, ".d", ".e")));
        ChainFilterProvider chain = new ChainFilterProvider(steps, LOG, "news");
        assertEquals("in.b.x", filterFile(chain, Documents.write(tmp.newFile("in.a"), "in".getBytes()), ".a"));
        assertEquals("in.b.x", filterStream(chain, "in".getBytes(), ".a"));

        IFilterProvider lastFails = FilterProviderFactory.createFilterProvider("TikaFilterProvider:RemoveFunTxtFilterProvider", LOG, "news");
        File pdf = Documents.write(tmp.newFile("last.pdf"), Documents.pdf("Kept by the chain"));
        assertTrue(filterFile(lastFails, pdf, ".pdf").contains("Kept by the chain"));
    }

    @Test
    public void externalFilterRunsPdftotextFromTheShippedConfig() throws Exception {
        ExternalFilterProvider external = new ExternalFilterProvider(LOG, "news");
        assertEquals(".html", external.getOutputDocumentTypeForInputDocumentType(".pdf"));
        File pdf = Documents.write(tmp.newFile("notice.pdf"), Documents.pdf("Public notice of works"));
        String html = filterFile(external, pdf, ".pdf");
        assertTrue(html, html.contains("Public notice of works"));
        assertTrue(html, html.contains("<html"));
        assertFalse(external.filterStream(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), ".xyz"));
    }

    @Test
    public void everyExecutableOfATextifyLineIsExpanded() throws Exception {
        File conf = tmp.newFile("textify.cfg");
        FileUtils.writeStringToFile(conf, "# two programs\n.two=executable{java} executable{jhead} TEXTIFY_INPUT\n", "UTF-8");
        java.util.ArrayList<String> confs = new java.util.ArrayList<>();
        confs.add(conf.getPath());
        ExternalFilterProvider external = new ExternalFilterProvider(confs, LOG);
        assertEquals("\"/usr/bin/java\" \"/usr/bin/jhead\" TEXTIFY_INPUT", external.externalCalls.get(".two"));
    }

    @Test
    public void documentFixerReplacesABadTitleWithTheFirstSentence() throws Exception {
        DocumentFixerFilterProvider fixer = new DocumentFixerFilterProvider(LOG, "news");
        String html = filterStream(fixer, ("<html><head><title>Untitled document</title></head><body>"
            + "<p>Quarterly sales report.</p>\n<p>Figures for the year are up by a tenth.</p></body></html>").getBytes(), ".html");
        assertTrue(html, html.contains("<title>Quarterly sales report</title>"));
        String good = "<html><head><title>Sales in the north</title></head><body><p>x</p></body></html>";
        assertEquals(good, filterStream(fixer, good.getBytes(), ".html"));
    }

    @Test
    public void sideFilesAreMergedOrRemoved() throws Exception {
        File in = Documents.write(tmp.newFile("page.html"), "<html><head><title>T</title></head><body>text</body></html>".getBytes());
        File txt = Documents.write(new File(in.getPath() + ".fun.txt"), "<DOCHDR>header</DOCHDR>\n".getBytes());
        File xmd = Documents.write(new File(in.getPath() + ".fun.xmd"), "<meta name=\"a\" content=\"b\"/>".getBytes());
        String out = filterFile(new CombinerFilterProvider(LOG, "news"), in, ".html");
        assertTrue(out, out.startsWith("<DOCHDR>header</DOCHDR>\n<html><head><meta name=\"a\" content=\"b\"/><title>T</title>"));
        assertFalse(txt.exists() || xmd.exists());
        assertFalse(new CombinerFilterProvider(LOG, "news").filterFile(in, tmp.newFile("again.html"), ".html"));

        Documents.write(txt, "x".getBytes());
        Documents.write(xmd, "y".getBytes());
        assertFalse(new RemoveFunTxtFilterProvider(LOG, "news").filterFile(in, tmp.newFile("r.html"), ".html"));
        assertFalse(txt.exists() || xmd.exists());
    }

    @Test
    public void publishorConvertsOfficeDocuments() throws Exception {
        PublishorFilterProvider p = new PublishorFilterProvider(LOG, "news");
        p.setCurrentDateToInsert(new java.util.GregorianCalendar(2026, 2, 5).getTimeInMillis());
        String xls = filterStream(p, Documents.xls("Northern region"), ".xls");
        assertTrue(xls, xls.contains("Northern region"));
        assertTrue(xls, xls.contains("<meta name=\"DC.Format\" content=\"xls\"/>"));
        assertTrue(xls, xls.contains("<meta name=\"DC.Date.Modified\" content=\"2026-03-05\"/>"));
        assertTrue(filterStream(p, Documents.rtf("Rich text minutes"), ".rtf").contains("Rich text minutes"));
        assertTrue(filterStream(p, Documents.rtf("if a<b & c"), ".rtf").contains("if a&lt;b &amp; c"));
        assertEquals("<meta name='dc:title' content='O&apos;Brien &amp; Sons'/>",
            new XMSWTransformingPublishorJavaFilter(LOG, null, null, null, "docx").convertAllProperties(
                "<property propertyType='dc:title'><value>O'Brien &amp; Sons</value></property>"));
        assertEquals(".xmsw", p.getOutputDocumentTypeForInputDocumentType(".docx"));
        String docx = filterStream(p, Documents.docx("Word body text"), ".docx");
        assertTrue(docx, docx.contains("Word body text"));
        assertTrue(docx, docx.contains("<meta name='dc:title' content='Docx title'/>"));
        assertFalse(p.filterStream(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), ".pdf"));

        String xml = filterStream(new XMLPublishorFilterProvider(LOG, "news"), Documents.rtf("Exported as XML"), ".rtf");
        assertTrue(xml, xml.contains("<property propertyType="));
        assertTrue(xml, xml.contains("Exported as XML"));
    }

    @Test
    public void imageProviderExtractsJpegMetadataAndThumbnail() throws Exception {
        ImagePublishorFilterProvider images = new ImagePublishorFilterProvider(LOG, "news");
        assertEquals(".html", images.getOutputDocumentTypeForInputDocumentType(".jpg"));
        File jpg = Documents.write(tmp.newFile("photo.jpg"), Documents.jpeg(400, 300));
        String out = filterFile(images, jpg, ".jpg");
        assertTrue(out, out.contains("<meta name=\"Resolution\" content=\"400 x 300\"/>"));
        assertTrue(out, out.contains("<meta name=\"Briretia.ImageSize\" content=\"Large\"/>"));
        java.awt.image.BufferedImage thumb = javax.imageio.ImageIO.read(new File(jpg.getPath() + ".out.thumbnail.png"));
        assertEquals(100, thumb.getWidth());
        assertEquals(75, thumb.getHeight());
        assertTrue(filterStream(images, Documents.xls("Image collection sheet"), ".xls").contains("Image collection sheet"));
    }

    @Test
    public void fileTypeMappingComesFromTheCollectionConfig() throws Exception {
        writeCollectionConfig("mapped", "filter.file_type_mapped.TikaFilterProvider=pdf,docx",
            "filter.file_type_mapped.DocumentFixerFilterProvider=html");
        FileTypeMappedFilterProvider mapped = new FileTypeMappedFilterProvider(LOG, "mapped");
        assertEquals(".html", mapped.getOutputDocumentTypeForInputDocumentType(".pdf"));
        assertEquals(null, mapped.getOutputDocumentTypeForInputDocumentType(".rtf"));
        assertTrue(filterStream(mapped, Documents.docx("Mapped through Tika"), ".docx").contains("Mapped through Tika"));
        assertTrue(filterStream(mapped, "<html><head><title>untitled</title></head><body><h1>Mapped heading</h1></body></html>".getBytes(), ".html")
            .contains("<title>Mapped heading</title>"));
    }

    @Test
    public void lotusRecordAttachmentsAreFiltered() throws Exception {
        String attachment = Base64.getMimeEncoder().encodeToString(Documents.pdf("Attached minutes text"));
        String record = "<db_record><URL>http://notes/1</URL><briretia_url>http://notes/1</briretia_url><document>"
            + "<item name=\"Subject\"><text>Board minutes</text></item>"
            + "<item name=\"$FILE\"><object><file name=\"minutes.pdf\"><filedata>\n" + attachment + "\n</filedata></file></object></item>"
            + "<item name=\"Body\"><richtext>Body text</richtext></item></document></db_record>";
        LotusFilterProvider lotus = new LotusFilterProvider(LOG, "news");
        assertEquals(".xml", lotus.getOutputDocumentTypeForInputDocumentType(".xml"));
        String out = filterStream(lotus, record.getBytes(), ".xml");
        assertTrue(out, out.contains("Attached minutes text"));
        assertTrue(out, out.contains("<Subject>"));
        assertTrue(out, out.contains("<_FILE>"));
        assertFalse(out, out.contains(attachment.substring(0, 20)));
    }
}
