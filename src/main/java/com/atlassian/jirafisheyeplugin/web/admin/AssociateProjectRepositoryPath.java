/*
 * Serves an admin form for one project. The default command fills the form from the project's
 * stored repository path. The execute command looks up the named repository among those stored for
 * the project and saves the path against the project key. Both commands first run checkProject,
 * which loads the project from the submitted id into a field that storePath, getProject and
 * getRepositories then read.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.domain.fisheye.RepositoryPath;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Associates a project with a path in one of its repositories: the project's source tab then
 * shows that path. The project is looked up before the checks, so that its licence is checked, and
 * a missing project is told only to an administrator.
 */
public class AssociateProjectRepositoryPath extends BaseAdminAction
{
    private final ProjectManager projectManager;
    private final FishEyeManager fishEyeManager;
    private final FishEyeRepositoryStore fishEyeRepositoryStore;
    private final RepositoryPathStore repositoryPathStore;
    private Long projectId;
    private String repository;
    private String path;
    /**
     * Set by checkProject on each command, and null until then.
     */
    private Project project;

    public AssociateProjectRepositoryPath(PermissionManager permissionManager, ProjectManager projectManager, FishEyeManager fishEyeManager,
            FishEyeRepositoryStore fishEyeRepositoryStore, RepositoryPathStore repositoryPathStore, JiraAuthenticationContext authenticationContext,
            SoftwareLicenseVerifier softwareLicenseVerifier, UnlicensedSoftwareRenderer unlicensedSoftwareRenderer)
    {
        super(authenticationContext, permissionManager, softwareLicenseVerifier, unlicensedSoftwareRenderer);
        this.projectManager = projectManager;
        this.fishEyeManager = fishEyeManager;
        this.fishEyeRepositoryStore = fishEyeRepositoryStore;
        this.repositoryPathStore = repositoryPathStore;
    }

    /** Shows the form with the project's path. */
    @Override
    public String doDefault() throws Exception
    {
        final Optional<String> refused = checkProject();
        if (refused.isPresent())
        {
            return refused.get();
        }
        // With no stored path, repository and path keep whatever the request set.
        final RepositoryPath stored = repositoryPathStore.getRepositoryPath(project.getKey());
        if (stored != null)
        {
            repository = stored.getRepository().getName();
            path = stored.getPath();
        }
        return INPUT;
    }

    /** Stores the path in the named repository. */
    @Override
    protected String doExecute() throws Exception
    {
        final Optional<String> refused = checkProject();
        return refused.isPresent() ? refused.get() : storePath(project);
    }

    /** @return "success" once the project's path is stored; "error" if the project has no such repository */
    protected String storePath(Project project)
    {
        // A missing repository parameter skips the lookup and ends in the same error as an unknown
        // name. When several repositories match, the first one in the list is used.
        final List<FishEyeRepository> repositories = repository == null ? null
                : fishEyeRepositoryStore.getRepositoriesForJiraProjectKey(repository, project.getKey());
        if (repositories == null || repositories.isEmpty())
        {
            addError("repository", getText("fisheye.associate.error.repository"));
            return ERROR;
        }
        // The path is passed as submitted, so a request without a path parameter passes null.
        repositoryPathStore.setRepositoryPath(project.getKey(), new RepositoryPath(repositories.get(0), path));
        return SUCCESS;
    }

    private Optional<String> checkProject()
    {
        // A null id gives no project without any lookup. A missing project reaches isActionAllowed
        // as empty, so only the global licence and administrator checks run for it.
        project = projectId == null ? null : projectManager.getProjectObj(projectId);
        final Optional<String> refused = isActionAllowed(Optional.ofNullable(project));
        // Reached only when every check passed, so only an administrator gets the exception for a
        // missing project. For example, a non-administrator asking for an unknown id gets
        // "securitybreach" instead.
        if (!refused.isPresent() && project == null)
        {
            throw new IllegalStateException("No project with id " + projectId);
        }
        return refused;
    }

    public void setProjectId(Long projectId)
    {
        this.projectId = projectId;
    }

    public Long getProjectId()
    {
        return projectId;
    }

    public Project getProject()
    {
        return project;
    }

    /** @return the repositories the project's path may be in */
    public Collection<FishEyeRepository> getRepositories()
    {
        // Reads the project loaded by checkProject, so the view can use it only after one of the
        // commands has run.
        return fishEyeManager.getRepositoriesForProject(project.getKey());
    }

    public String getRepository()
    {
        return repository;
    }

    public void setRepository(String repository)
    {
        this.repository = repository;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }
}
