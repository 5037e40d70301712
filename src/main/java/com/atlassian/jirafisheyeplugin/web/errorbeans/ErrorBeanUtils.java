package com.atlassian.jirafisheyeplugin.web.errorbeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.SourceErrorReport;

/**
 * Turns the errors of the repositories that could not be asked into what the views show of them.
 */
public class ErrorBeanUtils
{
    /** @return a bean for each error, in order */
    public List<ErrorBean> createErrorBeans(Collection<SourceErrorReport> errors)
    {
        final List<ErrorBean> beans = new ArrayList<ErrorBean>();
        for (SourceErrorReport error : errors)
        {
            // a review search of a whole instance reports no repository
            final FishEyeRepository repository = error.getRepository();
            final FishEyeInstance instance = repository == null ? null : repository.getInstance();
            beans.add(new ErrorBean(repository == null ? null : repository.getName(), instance == null ? null : instance.getName(),
                    instance == null ? null : instance.getUrl(), error.getMessage()));
        }
        return beans;
    }

    /** A repository that could not be asked: its name, its instance's name and URL, and why. */
    public static class ErrorBean
    {
        private final String repositoryName;
        private final String instanceName;
        private final String instanceUrl;
        private final String message;

        public ErrorBean(String repositoryName, String instanceName, String instanceUrl, String message)
        {
            this.repositoryName = repositoryName;
            this.instanceName = instanceName;
            this.instanceUrl = instanceUrl;
            this.message = message;
        }

        public String getRepositoryName()
        {
            return repositoryName;
        }

        public String getInstanceName()
        {
            return instanceName;
        }

        public String getInstanceUrl()
        {
            return instanceUrl;
        }

        public String getMessage()
        {
            return message;
        }
    }
}
