package com.atlassian.jirafisheyeplugin.domain.fisheye;

/**
 * Why a repository, or an instance, could not be asked for its changesets or reviews.
 */
public class SourceErrorReport
{
    private final FishEyeRepository repository;
    private final String message;

    /**
     * @param repository null when a whole instance could not be asked; the message names it
     */
    public SourceErrorReport(FishEyeRepository repository, String message)
    {
        this.repository = repository;
        this.message = message;
    }

    public FishEyeRepository getRepository()
    {
        return repository;
    }

    public String getMessage()
    {
        return message;
    }
}
