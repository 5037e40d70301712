/*
 * Checks that each response parser turns an XML response into the list the rest of the plugin
 * reads: plain strings, reviews, changesets with their revision keys, single and multiple
 * revisions, changeset ids and revision statistics. Every test builds an XML string, wraps it
 * through getDocument into a document holder, calls parse once and asserts on the list's size,
 * order and field values. Dates are compared through dateFromString, which shares one formatter
 * pinned to GMT by the static block. The mocked repository is handed only to the two revision
 * parsers.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import com.atlassian.jirafisheyeplugin.domain.crucible.MetaStateResolver;
import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;
import com.atlassian.jirafisheyeplugin.domain.fisheye.RevisionStats;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import junit.framework.TestCase;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.mockito.Mockito;

/**
 * JUnit 3 style: each public no-argument method whose name starts with test is run as a separate
 * test, and assertions come from TestCase itself.
 */
public class TestResponseParsers extends TestCase
{
   /**
    * One reader is shared by every test and is used only inside getDocument to turn a string into
    * a dom4j document.
    */
   private static SAXReader sax = new SAXReader();
   /**
    * The fraction is read by SS as plain milliseconds, so ".30" in "2007-08-07T12:30:30.30Z" means
    * 30 ms, not 300. The trailing 'Z' is a quoted literal, so it sets no time zone; the static
    * block below supplies GMT.
    */
   private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
   private static final String EMPTY_STRING = "";

   /**
    * Never stubbed, so any call a parser makes on it gets Mockito's default answers (null, zero or
    * false). The tests therefore check only what the parsers read from the XML itself.
    */
   FishEyeRepository repo = Mockito.mock(FishEyeRepository.class);

    /**
     * Runs once when the class loads, before any test calls dateFromString. Without it, expected
     * dates would be read in the JVM's default zone and would differ from parsed dates whenever
     * that zone is not GMT.
     */
    static
    {
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Each string child is expected in document order. A response with no children must give an
     * empty list rather than null, so that isEmpty can be called on it.
     */
    public void testMultipleStringParser() throws IOException
    {
        ResponseParser parser = new MultipleStringParser();
        // Whitespace between the XML declaration and the root element is legal and must not upset
        // the parser.
        FishEyeDocumentHolder doc = getDocument(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "  <response><string>rep01</string><string>rep02</string><string>rep03</string></response>");
        List reps = parser.parse(doc);

        assertEquals(3, reps.size());
        assertEquals("rep01", reps.get(0));
        assertEquals("rep02", reps.get(1));
        assertEquals("rep03", reps.get(2));

        // Second case: a self-closing root element, the smallest response the parser can get.
        doc = getDocument(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "  <response/>");
        Collection noReps = parser.parse(doc);
        assertTrue(noReps.isEmpty());
    }

    /**
     * One string element whose text, including its colons, must come back unchanged as the only
     * list entry.
     */
    public void testSingleStringParser() throws IOException
    {
        ResponseParser parser = new SingleStringParser();

        FishEyeDocumentHolder doc = getDocument("<response>\n" +
                "<string>someuser:502:642ba76a6506fdc99acd14f0c5e12cd8</string>\n" +
                "</response>");
        List stringList = parser.parse(doc);

        assertEquals(1, stringList.size());
        assertEquals("someuser:502:642ba76a6506fdc99acd14f0c5e12cd8", stringList.get(0));
    }

    /**
     * Five rows carry eight review elements in total but only four distinct ids. The expected
     * result keeps the first copy of each id in first-seen order (CR-1, CR-3, CR-2, CR-4) and
     * drops the later duplicates.
     */
    public void testUniqueReviewParser() throws IOException
    {
        UniqueReviewParser parser = new UniqueReviewParser();

        FishEyeDocumentHolder doc = getDocument("<response>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "<linesAdded>23</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-05T23:34:11.00Z</date>\n" +
                "\n" +
                "\t<reviews>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-1</id>\n" +
                "<title>Test Review #1</title>\n" +
                "\n" +
                "\t<description>\n" +
                "SOO.1 Fix some code. (JFEP-1)\n" +
                "SOO.2 Fix some more code. (JFEP-2)\n" +
                "SOO.3 Throw a party. (JFEP-3)\n" +
                "</description>\n" +
                "<state>Review</state>\n" +
                "<isDraft>false</isDraft>\n" +
                "<isOpen>true</isOpen>\n" +
                "<isClosed>false</isClosed>\n" +
                "</review>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-3</id>\n" +
                "<title>A CLOSED review</title>\n" +
                "\n" +
                "\t<description>\n" +
                "Generated from changeset comments:\n" +
                "MAIN:Tim:20071024234627: jfep-1: Initial commit for JFEP tests\n" +
                "</description>\n" +
                "<state>Closed</state>\n" +
                "<isDraft>false</isDraft>\n" +
                "<isOpen>false</isOpen>\n" +
                "<isClosed>true</isClosed>\n" +
                "</review>\n" +
                "</reviews>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-05T23:34:11.00Z</date>\n" +
                "\n" +
                "\t<reviews>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-3</id>\n" +
                "<title>A CLOSED review</title>\n" +
                "\n" +
                "\t<description>\n" +
                "Generated from changeset comments:\n" +
                "MAIN:Tim:20071024234627: jfep-1: Initial commit for JFEP tests\n" +
                "</description>\n" +
                "<state>Closed</state>\n" +
                "<isDraft>false</isDraft>\n" +
                "<isOpen>false</isOpen>\n" +
                "<isClosed>true</isClosed>\n" +
                "</review>\n" +
                "</reviews>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Mel:20071106013411</csid>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-06T01:34:11.00Z</date>\n" +
                "\n" +
                "\t<reviews>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-1</id>\n" +
                "<title>Test Review #1</title>\n" +
                "\n" +
                "\t<description>\n" +
                "SOO.1 Fix some code. (JFEP-1)\n" +
                "SOO.2 Fix some more code. (JFEP-2)\n" +
                "SOO.3 Throw a party. (JFEP-3)\n" +
                "</description>\n" +
                "<state>Review</state>\n" +
                "<isDraft>false</isDraft>\n" +
                "<isOpen>true</isOpen>\n" +
                "<isClosed>false</isClosed>\n" +
                "</review>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-2</id>\n" +
                "<title>JFEP-1, JFEP-3: A year in review</title>\n" +
                "<description>Lets make references to CR-1, CR-2 and CR-3.</description>\n" +
                "<state>Draft</state>\n" +
                "<isDraft>true</isDraft>\n" +
                "<isOpen>false</isOpen>\n" +
                "<isClosed>false</isClosed>\n" +
                "</review>\n" +
                "</reviews>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Dave:20071106003411</csid>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-06T00:34:11.00Z</date>\n" +
                "\n" +
                "\t<reviews>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-1</id>\n" +
                "<title>Test Review #1</title>\n" +
                "\n" +
                "\t<description>\n" +
                "SOO.1 Fix some code. (JFEP-1)\n" +
                "SOO.2 Fix some more code. (JFEP-2)\n" +
                "SOO.3 Throw a party. (JFEP-3)\n" +
                "</description>\n" +
                "<state>Review</state>\n" +
                "<isDraft>false</isDraft>\n" +
                "<isOpen>true</isOpen>\n" +
                "<isClosed>false</isClosed>\n" +
                "</review>\n" +
                "</reviews>\n" +
                "</row>\n" +
                "\t<row>\n" +
                "<csid>MAIN:Dave:20071106003411</csid>\n" +
                "<linesAdded>30</linesAdded>\n" +
                "<linesRemoved>30</linesRemoved>\n" +
                "<date>2007-11-06T00:34:11.00Z</date>\n" +
                "\n" +
                "\t<reviews>\n" +
                "\n" +
                "\t<review>\n" +
                "<id>CR-4</id>\n" +
                "<state>Texas</state>\n" +
                "<isDraft>false</isDraft>\n" +
                "<isOpen>false</isOpen>\n" +
                "<isClosed>false</isClosed>\n" +
                "</review>\n" +
                "</reviews>\n" +
                "</row>\n" +
                "</response>");

        List reviews = parser.parse(doc);

        // Example: row one gives CR-1 and CR-3, row two repeats CR-3, row three repeats CR-1 and
        // adds CR-2, row four repeats CR-1, and row five adds CR-4. That leaves four reviews.
        assertEquals(4, reviews.size());

        Review r1 = (Review) reviews.get(0);
        assertEquals("CR-1", r1.getId());
        assertEquals("Test Review #1", r1.getTitle());
        // In the XML the description starts and ends with a newline, but the expected text has
        // neither. Outer whitespace must be trimmed while the inner line breaks are kept.
        assertEquals("SOO.1 Fix some code. (JFEP-1)\nSOO.2 Fix some more code. (JFEP-2)\nSOO.3 Throw a party. (JFEP-3)", r1.getDescription());
        // Meta state follows the boolean flags, not the state text. Open gives OPEN, closed CLOSED,
        // draft DRAFT; CR-4, with all three false, gives OTHER.
        assertEquals(MetaStateResolver.OPEN, r1.getMetaState());
        assertEquals("Review", r1.getState());

        Review r2 = (Review) reviews.get(1);
        assertEquals("CR-3", r2.getId());
        assertEquals("A CLOSED review", r2.getTitle());
        assertEquals("Generated from changeset comments:\nMAIN:Tim:20071024234627: jfep-1: Initial commit for JFEP tests", r2.getDescription());
        assertEquals(MetaStateResolver.CLOSED, r2.getMetaState());
        assertEquals("Closed", r2.getState());

        Review r3 = (Review) reviews.get(2);
        assertEquals("CR-2", r3.getId());
        assertEquals("JFEP-1, JFEP-3: A year in review", r3.getTitle());
        assertEquals("Lets make references to CR-1, CR-2 and CR-3.", r3.getDescription());
        assertEquals(MetaStateResolver.DRAFT, r3.getMetaState());
        assertEquals("Draft", r3.getState());

        // CR-4 has no title or description element and a state outside the usual values. It checks
        // the defaults for missing data.
        Review r4 = (Review) reviews.get(3);
        assertEquals("CR-4", r4.getId());
        // A missing element must give an empty string, not null.
        assertEquals("", r4.getTitle());
        assertEquals("", r4.getDescription());
        // Unknown state text is passed through as is; only the meta state falls back to OTHER.
        assertEquals("Texas", r4.getState());
        assertEquals(MetaStateResolver.OTHER, r4.getMetaState());
    }

    /**
     * The second constructor argument is what the changeset reports from getRep; the XML response
     * carries no repository value.
     */
    public void testChangesetParser() throws IOException
    {
        ResponseParser parser = new ChangesetParser("1200", "test");

        FishEyeDocumentHolder doc = getDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<response>" +
                "<changeset csid=\"1200\" date=\"2007-08-07T12:30:30.30Z\" author=\"jdoe\" branch=\"root:\">" +
                "<log>Test log message</log>" +
                "<revisions><revisionkey path=\"test/path/to/a file.txt\" rev=\"1200\"/></revisions>" +
                "</changeset></response>");

        List changesets = parser.parse(doc);

        assertEquals(1, changesets.size());
        // Each list entry wraps one changeset together with the revision keys listed under it.
        ChangesetParser.ChangesetHolder csHolder = (ChangesetParser.ChangesetHolder) changesets.get(0);
        Changeset cs = csHolder.getChangeset();
        assertEquals("1200", cs.getCsid());
        assertEquals(dateFromString("2007-08-07T12:30:30.30Z"), cs.getDate());
        assertEquals("jdoe", cs.getAuthor());
        assertEquals("Test log message", cs.getMsg());
        assertEquals("test", cs.getRep());

        List rKeys = csHolder.getRevisionKeys();
        assertEquals(1, rKeys.size());
        ChangesetParser.RevisionKey rk = (ChangesetParser.RevisionKey) rKeys.get(0);
        // A path containing spaces must survive unchanged.
        assertEquals("test/path/to/a file.txt", rk.getPath());
        assertEquals("1200", rk.getRev());
    }

    /**
     * Every revision field except the log comes from attributes of a single revision element.
     * Numeric attributes must arrive as ints, and the log text is expected with its leading and
     * trailing newlines trimmed.
     */
    public void testSingleRevisionParser() throws IOException
    {
        ResponseParser parser = new SingleRevisionParser(repo);

        FishEyeDocumentHolder doc = getDocument("\n" +
                "\t<response>\n" +
                "\n" +
                "\t<revision path=\"contrib/jira/jira-fisheye-plugin/trunk/src/main/java/com/atlassian/jira/ext/fisheye/rest/FishEyeRestApiManagerImpl.java\" rev=\"11938\" author=\"jdoe\" date=\"2007-11-06T00:02:43.90Z\" state=\"changed\" totalLines=\"247\" linesAdded=\"3\" linesRemoved=\"2\" csid=\"11938\" ancestor=\"11919\">\n" +
                "\n" +
                "\t<log>\n" +
                "Fixes to FishEyeRestApiManagerImpl -- authentication exceptions are now thrown (again)\n" +
                "</log>\n" +
                "</revision>\n" +
                "</response>");
        List revisionList = parser.parse(doc);

        // Exactly one revision element gives exactly one entry.
        assertEquals(1, revisionList.size());
        Revision r = (Revision) revisionList.get(0);
        assertEquals("11938", r.getCsid());
        assertEquals("jdoe", r.getAuthor());
        assertEquals(dateFromString("2007-11-06T00:02:43.90Z"), r.getDate());
        assertEquals("changed", r.getState());
        assertEquals(247, r.getTotalLines());
        assertEquals(3, r.getLinesAdded());
        assertEquals(2, r.getLinesRemoved());
        assertEquals("11919", r.getAncestor());
        assertEquals("Fixes to FishEyeRestApiManagerImpl -- authentication exceptions are now thrown (again)", r.getMsg());
    }

    /**
     * Four rows hold only three distinct ids because the first two repeat the same csid. Three
     * results are expected, in document order.
     */
    public void testCsIdParser() throws IOException
    {
        ResponseParser parser = new CsIdParser();

        FishEyeDocumentHolder doc = getDocument("\n" +
                "\t<response>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Mel:20071106013411</csid>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Dave:20071106003411</csid>\n" +
                "</row>\n" +
                "</response>");
        List csidList = parser.parse(doc);

        assertEquals(3, csidList.size());

        Iterator iterator = csidList.iterator();
        assertEquals("MAIN:Tim:20071105233411", (String) iterator.next());
        assertEquals("MAIN:Mel:20071106013411", (String) iterator.next());
        // Order is Mel before Dave, as in the document. A sorted result would have put MAIN:Dave
        // first, so this also checks that the parser does not sort.
        assertEquals("MAIN:Dave:20071106003411", (String) iterator.next());
    }

    /**
     * Unlike the single-revision case, every field here is a child element of a row. The first row
     * also carries a nested reviews block.
     */
    public void testRevisionParser() throws IOException
    {
        ResponseParser parser = new RevisionParser(repo);

        FishEyeDocumentHolder doc = getDocument("<response>\n" +
                "\t<row>\n" +
                "<author>Tim</author>\n" +
                "<revision>1.1</revision>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "<path>TestInterface.java</path>\n" +
                "<comment>jfep-1: Initial commit for JFEP tests\n" +
                "</comment>\n" +
                "<totalLines>23</totalLines>\n" +
                "<linesAdded>23</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-05T23:34:11.00Z</date>\n" +
                "<reviews>\t<review>\n" +
                "<id>CR-2</id>\n" +
                "<title>JFEP-1, JFEP-3: A year in review</title>\n" +
                "<description>Lets make references to CR-1, CR-2 and CR-3.</description>\n" +
                "<state>Draft</state>\n" +
                "<isDraft>true</isDraft>\n" +
                "<isOpen>false</isOpen>\n" +
                "<isClosed>false</isClosed>\n" +
                "</review>\n" +
                "</reviews>\n" +
                "</row>\n" +
                "\t<row>\n" +
                "<author>Tim</author>\n" +
                "<revision>1.1</revision>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "<path>properties.properties</path>\n" +
                "<comment>jfep-1: Initial commit for JFEP tests\n" +
                "</comment>\n" +
                "<totalLines>3</totalLines>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-05T23:34:11.00Z</date>\n" +
                "</row>\n" +
                "\t<row>\n" +
                "<author>Mel</author>\n" +
                "<revision>1.2</revision>\n" +
                "<csid>MAIN:Mel:20071106013411</csid>\n" +
                "<path>properties.properties</path>\n" +
                "\t<comment>\n" +
                "JFEP-1, JFEP-3: I need more properties...\n" +
                "like\n" +
                " I\n" +
                "  need\n" +
                "   a\n" +
                "     multiline comment!\n" +
                "Lets include a reference to CR-1, CR-2 and CR-3 as well!\n" +
                "</comment>\n" +
                "<totalLines>6</totalLines>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-06T01:34:11.00Z</date>\n" +
                "</row>\n" +
                "\t<row>\n" +
                "<author>Dave</author>\n" +
                "<revision>1.1</revision>\n" +
                "<csid>MAIN:Dave:20071106003411</csid>\n" +
                "<path>test.xml</path>\n" +
                "<comment>JFEP-1, JFEP-2: Everyone loves xml!\n" +
                "</comment>\n" +
                "<totalLines>3</totalLines>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-06T00:34:11.00Z</date>\n" +
                "</row>\n" +
                "</response>");
        List revisions = parser.parse(doc);

        // The first two rows share a csid but count as two revisions, so this parser does not
        // remove duplicates by csid the way the csid parser does.
        assertEquals(4, revisions.size());
        Iterator it = revisions.iterator();

        Revision r1 = (Revision) it.next();
        assertEquals("Tim", r1.getAuthor());
        assertEquals("1.1", r1.getRev());
        assertEquals("MAIN:Tim:20071105233411", r1.getCsid());
        assertEquals("TestInterface.java", r1.getPath());
        // The comment element's text becomes the message, without its trailing newline.
        assertEquals("jfep-1: Initial commit for JFEP tests", r1.getMsg());
        assertEquals(23, r1.getTotalLines());
        assertEquals(23, r1.getLinesAdded());
        assertEquals(0, r1.getLinesRemoved());
        assertEquals(dateFromString("2007-11-05T23:34:11.00Z"), r1.getDate());
        // The nested review is parsed with the same rules as in the unique-review test, with the
        // draft flag giving the DRAFT meta state.
        List reviews = r1.getReviews();
        assertEquals(1, reviews.size());
        Review review = (Review) reviews.get(0);
        assertEquals("CR-2", review.getId());
        assertEquals("JFEP-1, JFEP-3: A year in review", review.getTitle());
        assertEquals("Lets make references to CR-1, CR-2 and CR-3.", review.getDescription());
        assertEquals(MetaStateResolver.DRAFT, review.getMetaState());
        assertEquals("Draft", review.getState());
    }

    /**
     * Four rows, two with the same csid, must give four stats objects, so no rows are merged. Only
     * the first row's values are checked.
     */
    public void testRevisionStatsParser() throws IOException
    {
        ResponseParser parser = new RevisionStatsParser();

        FishEyeDocumentHolder doc = getDocument("\t<response>\n" +
                "\n" +
                "\t<row>\n" + 
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "<linesAdded>23</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-05T23:34:11.00Z</date>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Tim:20071105233411</csid>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-05T23:34:11.00Z</date>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" + 
                "<csid>MAIN:Mel:20071106013411</csid>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-06T01:34:11.00Z</date>\n" +
                "</row>\n" +
                "\n" +
                "\t<row>\n" +
                "<csid>MAIN:Dave:20071106003411</csid>\n" +
                "<linesAdded>3</linesAdded>\n" +
                "<linesRemoved>0</linesRemoved>\n" +
                "<date>2007-11-06T00:34:11.00Z</date>\n" +
                "</row>\n" +
                "</response>");
        List stats = parser.parse(doc);

        assertEquals(4, stats.size());

        Iterator iterator = stats.iterator();

        RevisionStats rs1 = (RevisionStats) iterator.next();
        assertEquals("MAIN:Tim:20071105233411", rs1.getCsid());
        assertEquals(23, rs1.getLinesAdded());
        assertEquals(0, rs1.getLinesRemoved());
        // The date is checked through the shared GMT formatter, so the parser must read the same
        // instant.
        assertEquals(dateFromString("2007-11-05T23:34:11.00Z"), rs1.getDate());
    }

    /**
     * Turns the checked ParseException into an unchecked one so test methods need not declare it.
     * Badly formed expected text then fails the test with an error instead of a false result.
     */
    private Date dateFromString(String text)
    {
        try
        {
            return sdf.parse(text);
        }
        catch (ParseException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the holder every parser takes from a literal XML string. Malformed XML is rethrown
     * unchecked, so the tests only need to declare IOException for parse.
     */
    private FishEyeDocumentHolder getDocument(String xml)
    {
        try
        {
            // Reading from a StringReader gives the parser characters directly, so no byte
            // decoding is involved. The holder's other two constructor arguments are fixed at null
            // and false in every test.
            return new FishEyeDocumentHolder(sax.read(new StringReader(xml)), null, false);
        }
        catch (DocumentException e)
        {
            throw new RuntimeException("Problem parsing XML", e);
        }
    }
}
