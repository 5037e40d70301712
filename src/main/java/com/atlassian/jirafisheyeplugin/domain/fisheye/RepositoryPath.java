package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

/**
 * A path in a FishEye repository, which a Jira project is associated with.
 */
public class RepositoryPath
{
    private final FishEyeRepository repository;
    private final String path;

    /**
     * @param path the path in the repository, without leading slash; empty or null for its root
     */
    public RepositoryPath(FishEyeRepository repository, String path)
    {
        this.repository = repository;
        this.path = path;
    }

    public FishEyeRepository getRepository()
    {
        return repository;
    }

    public String getPath()
    {
        return path;
    }

    /** @return the URL that browses the path on its FishEye instance, or null if it has none */
    public String toBrowseUrl()
    {
        if (repository == null || repository.getInstance() == null || repository.getInstance().getUrl() == null)
        {
            return null;
        }
        final String baseUrl = repository.getInstance().getUrl();
        final StringBuilder url = new StringBuilder(baseUrl);
        if (!baseUrl.endsWith("/"))
        {
            url.append('/');
        }
        url.append("browse/").append(encode(repository.getName()));
        if (path != null)
        {
            for (String segment : path.split("/"))
            {
                if (!segment.isEmpty())
                {
                    url.append('/').append(encode(segment));
                }
            }
        }
        return url.toString();
    }

    private static String encode(String segment)
    {
        try
        {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RepositoryPath && Objects.equals(repository, ((RepositoryPath) o).repository)
                && Objects.equals(path, ((RepositoryPath) o).path);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(repository, path);
    }

    @Override
    public String toString()
    {
        return "RepositoryPath[" + repository + ", " + path + "]";
    }
}
