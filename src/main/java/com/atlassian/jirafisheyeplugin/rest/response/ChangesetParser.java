/*
 * Turns an answer into one ChangesetHolder for each changeset child of the root. Each Changeset
 * takes its csid and repository name from the constructor, not from the answer. Its author, date,
 * log and branch come from the element, its URL and Crucible flag come from the answering server,
 * and its revision list is empty. Each changeset's revision keys are kept beside it in the same
 * holder.
 */
package com.atlassian.jirafisheyeplugin.rest.response;

import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.children;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.date;
import static com.atlassian.jirafisheyeplugin.rest.response.ResponseElements.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

import com.atlassian.jirafisheyeplugin.domain.fisheye.Changeset;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;

/**
 * Reads a changeset of a repository and the keys of its revisions, from
 * {@code <changeset date author branch><log/><revisions><revisionkey path rev/></revisions></changeset>}.
 * The changeset comes without its revisions, which are fetched by their keys.
 */
public class ChangesetParser implements ResponseParser<ChangesetParser.ChangesetHolder>
{
    /**
     * Copied into every changeset parsed, even when the answer holds more than one.
     */
    private final String csid;
    private final String repName;

    public ChangesetParser(String csid, String repName)
    {
        this.csid = csid;
        this.repName = repName;
    }

    public List<ChangesetHolder> parse(FishEyeDocumentHolder document) throws IOException
    {
        final List<ChangesetHolder> changesets = new ArrayList<ChangesetHolder>();
        for (Element changeset : children(document.getResponse(), "changeset"))
        {
            final List<RevisionKey> revisionKeys = new ArrayList<RevisionKey>();
            // A changeset with no revisions element gives an empty key list, because children
            // returns an empty list for a missing parent.
            for (Element key : children(changeset.element("revisions"), "revisionkey"))
            {
                // A missing path or rev attribute is stored as null in the key.
                revisionKeys.add(new RevisionKey(key.attributeValue("path"), key.attributeValue("rev")));
            }
            // A date that does not fit the server's format throws IOException and fails the whole
            // parse; a missing log becomes "".
            changesets.add(new ChangesetHolder(new Changeset(repName, csid, changeset.attributeValue("author"),
                    date(changeset.attributeValue("date")), text(changeset, "log"), Collections.<Revision>emptyList(), document.getUrl(),
                    document.isCrucible(), changeset.attributeValue("branch")), revisionKeys));
        }
        // Empty when the root has no changeset children.
        return changesets;
    }

    /**
     * A changeset and the keys of its revisions.
     */
    public static class ChangesetHolder
    {
        /**
         * Built with an empty revision list; the revisions are named only by the keys kept beside
         * it.
         */
        private final Changeset changeset;
        private final List<RevisionKey> revisionKeys;

        ChangesetHolder(Changeset changeset, List<RevisionKey> revisionKeys)
        {
            this.changeset = changeset;
            this.revisionKeys = revisionKeys;
        }

        public Changeset getChangeset()
        {
            return changeset;
        }

        public List<RevisionKey> getRevisionKeys()
        {
            return revisionKeys;
        }
    }

    /**
     * What names a file's revision: its path and revision number.
     */
    public static class RevisionKey
    {
        private final String path;
        private final String rev;

        RevisionKey(String path, String rev)
        {
            this.path = path;
            this.rev = rev;
        }

        public String getPath()
        {
            return path;
        }

        public String getRev()
        {
            return rev;
        }
    }
}
