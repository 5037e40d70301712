package com.atlassian.jirafisheyeplugin.rest.response;

import java.util.Date;
import java.util.List;

import com.atlassian.jirafisheyeplugin.domain.crucible.Review;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.Revision;

/**
 * Reads revisions of one repository, which give them its instance's URL and Crucible flag.
 */
abstract class RevisionResponseParser implements ResponseParser<Revision>
{
    private final FishEyeRepository repository;

    RevisionResponseParser(FishEyeRepository repository)
    {
        this.repository = repository;
    }

    Revision revision(String path, String rev, String author, Date date, String state, int totalLines, int linesAdded, int linesRemoved,
            String csid, String ancestor, String msg, List<Review> reviews)
    {
        // A repository not yet bound to an instance gives no URL and no Crucible
        final FishEyeInstance instance = repository.getInstance();
        return new Revision(path, rev, author, date, state, totalLines, linesAdded, linesRemoved, csid, ancestor, msg, reviews,
                instance == null ? null : instance.getUrl(), instance != null && instance.isCru());
    }
}
