/*
 * Backs the settings form with one map of string values keyed by property key. On the default
 * command the map is filled from the settings in force; on a submit it is filled from the request
 * through the setters. For a submit, doValidation, which the action framework runs before
 * doExecute, builds a list of field objects from the map and validates them. Execute then builds
 * the list again and stores each field whose value was sent and differs from the stored one. The
 * fields report errors through the action's error adapter, so execute sees them through
 * hasAnyErrors and returns error before storing anything.
 */
package com.atlassian.jirafisheyeplugin.web.admin;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jirafisheyeplugin.config.RefreshManager;
import com.atlassian.jirafisheyeplugin.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyePropertyKeys;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.config.fisheye.RepositoryPathStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.licensing.SoftwareLicenseVerifier;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalFullMigrator;
import com.atlassian.jirafisheyeplugin.upgrade.ual.UalUpgrader;
import com.atlassian.jirafisheyeplugin.web.admin.fields.BooleanConfigField;
import com.atlassian.jirafisheyeplugin.web.admin.fields.ConfigField;
import com.atlassian.jirafisheyeplugin.web.admin.fields.ConfigFieldStore;
import com.atlassian.jirafisheyeplugin.web.admin.fields.PositiveIntConfigField;
import com.atlassian.jirafisheyeplugin.web.renderer.UnlicensedSoftwareRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The settings form: the global display and search settings, and the API timeout of the default
 * FishEye instance, kept on its application link. A submitted value that differs from the stored
 * one is stored, and the caches are refreshed; a field left out is left as it is.
 */
public class EditFishEyeConfiguration extends BaseAdminAction
{
    /**
     * The four numeric settings; each becomes a positive-integer field.
     */
    static final List<String> NUMBER_SETTINGS = Arrays.asList(FishEyePropertyKeys.DISPLAY_ISSUE_MAX_CHANGESETS,
            FishEyePropertyKeys.DISPLAY_PROJECT_MAX_CHANGESETS, FishEyePropertyKeys.DISPLAY_PROJECT_MAX_DAYS,
            FishEyePropertyKeys.CRUCIBLE_SEARCH_MAX_DAYS);
    /**
     * The four yes/no settings; each becomes a boolean field.
     */
    static final List<String> FLAG_SETTINGS = Arrays.asList(FishEyePropertyKeys.WIKI_RENDERING_ENABLED,
            FishEyePropertyKeys.CRUCIBLE_TEXT_SEARCH, FishEyePropertyKeys.CRUCIBLE_CHANGESET_SEARCH, FishEyePropertyKeys.SEARCH_MOVED_ISSUES);
    /**
     * Copies NUMBER_SETTINGS so that adding the flags below leaves that list unchanged. The result
     * has numbers first, then flags, eight keys in all, and the base settings action's
     * loadProperties reads it.
     */
    static final List<String> GLOBAL_SETTINGS = new ArrayList<String>(NUMBER_SETTINGS);
    /**
     * Static initialisers run in textual order, so this block must follow the declaration above,
     * which it fills.
     */
    static
    {
        GLOBAL_SETTINGS.addAll(FLAG_SETTINGS);
    }
    /**
     * storeChanged redirects here on every save that passes validation, whether or not anything
     * changed.
     */
    static final String VIEW_PAGE = "ViewFishEyeConfig.jspa";

    private final FishEyeProperties fishEyeProperties;
    private final ConfigFieldStore configFieldStore;
    private final FishEyeInstanceStore fishEyeInstanceStore;
    private final RefreshManager refreshManager;
    private final ApplicationLinkService applicationLinkService;
    private final FishEyeConfig fishEyeConfig;
    /** The form's values, by setting key; null for a field left out. */
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Set from the request. Without it, execute shows the form again instead of storing.
     */
    private boolean submitted;

    /**
     * @param fishEyeManager not used
     * @param projectManager not used
     * @param fishEyeRepositoryStore not used
     * @param crucibleProjectStore not used
     * @param repositoryPathStore not used
     * @param velocityRequestContextFactory not used
     * @param ualUpgrader not used
     * @param eventPublisher not used
     * @param ualFullMigrator not used
     */
    public EditFishEyeConfiguration(FishEyeManager fishEyeManager, FishEyeProperties fishEyeProperties, PermissionManager permissionManager,
            ProjectManager projectManager, ConfigFieldStore configFieldStore, FishEyeInstanceStore fishEyeInstanceStore,
            FishEyeRepositoryStore fishEyeRepositoryStore, CrucibleProjectStore crucibleProjectStore, RepositoryPathStore repositoryPathStore,
            JiraAuthenticationContext authenticationContext, VelocityRequestContextFactory velocityRequestContextFactory,
            UalUpgrader ualUpgrader, EventPublisher eventPublisher, RefreshManager refreshManager,
            ApplicationLinkService applicationLinkService, FishEyeConfig fishEyeConfig, UalFullMigrator ualFullMigrator,
            SoftwareLicenseVerifier softwareLicenseVerifier, UnlicensedSoftwareRenderer unlicensedSoftwareRenderer)
    {
        super(authenticationContext, permissionManager, softwareLicenseVerifier, unlicensedSoftwareRenderer);
        this.fishEyeProperties = fishEyeProperties;
        this.configFieldStore = configFieldStore;
        this.fishEyeInstanceStore = fishEyeInstanceStore;
        this.refreshManager = refreshManager;
        this.applicationLinkService = applicationLinkService;
        this.fishEyeConfig = fishEyeConfig;
    }

    /** Shows the form with the settings in force. */
    @Override
    public String doDefault() throws Exception
    {
        final Optional<String> refused = isActionAllowed(Optional.empty());
        if (refused.isPresent())
        {
            return refused.get();
        }
        // Values are read through FishEyeConfig and turned into strings, so flags appear as "true"
        // or "false", which isOn reads.
        values.put(FishEyePropertyKeys.DISPLAY_ISSUE_MAX_CHANGESETS, String.valueOf(fishEyeConfig.getMaxIssueChangeSets()));
        values.put(FishEyePropertyKeys.DISPLAY_PROJECT_MAX_CHANGESETS, String.valueOf(fishEyeConfig.getMaxProjectChangesets()));
        values.put(FishEyePropertyKeys.DISPLAY_PROJECT_MAX_DAYS, String.valueOf(fishEyeConfig.getMaxDaysPrevious()));
        values.put(FishEyePropertyKeys.CRUCIBLE_SEARCH_MAX_DAYS, String.valueOf(fishEyeConfig.getMaxCruDaysSearch()));
        values.put(FishEyePropertyKeys.WIKI_RENDERING_ENABLED, String.valueOf(fishEyeConfig.isWikiRenderingEnabled()));
        values.put(FishEyePropertyKeys.CRUCIBLE_TEXT_SEARCH, String.valueOf(fishEyeConfig.isTextCruSearch()));
        values.put(FishEyePropertyKeys.CRUCIBLE_CHANGESET_SEARCH, String.valueOf(fishEyeConfig.isChangesetCruSearch()));
        values.put(FishEyePropertyKeys.SEARCH_MOVED_ISSUES, String.valueOf(fishEyeConfig.isSearchForMovedIssues()));
        final FishEyeInstance instance = fishEyeInstanceStore.getDefaultFishEyeInstance();
        // The timeout lives on the default instance, so with no default instance its key stays
        // unset and the view gets null for it.
        if (instance != null)
        {
            values.put(FishEyePropertyKeys.API_SOCKET_TIMEOUT, String.valueOf(instance.getSocketTimeout()));
        }
        return INPUT;
    }

    /** Checks the submitted fields, once the action is allowed. */
    @Override
    protected void doValidation()
    {
        // A refused action is not validated; doExecute then returns the refusal result.
        if (!isActionAllowed(Optional.empty()).isPresent())
        {
            validateFields();
        }
    }

    /** Checks every submitted field. */
    protected void validateFields()
    {
        for (ConfigField field : getFields())
        {
            field.validate();
        }
    }

    /**
     * The refusal is checked here as well as in doValidation, and storing runs only when the
     * action is allowed.
     */
    @Override
    protected String doExecute() throws Exception
    {
        final Optional<String> refused = isActionAllowed(Optional.empty());
        return refused.isPresent() ? refused.get() : storeChanged();
    }

    /**
     * Stores the submitted values that differ from the stored ones, and refreshes the caches if
     * one did.
     *
     * @return "error" if a value is not valid, "input" if the form was not submitted, else the
     *         redirect to the settings page
     */
    protected String storeChanged()
    {
        // These errors come from validateFields, since the fields write into the action through
        // its error adapter.
        if (hasAnyErrors())
        {
            // Nothing is stored when any field failed, even the fields that were valid.
            return ERROR;
        }
        if (!submitted)
        {
            // A request without the submitted flag gets the form back, even if other parameters
            // were set.
            return INPUT;
        }
        // Looked up once for all fields. It is null when there is no default instance or its link
        // type is not installed.
        final ApplicationLink link = getApplicationLink();
        boolean changed = false;
        for (ConfigField field : getFields())
        {
            // A field is stored only when its value was sent, it is global or a link exists to
            // hold it, and it differs from what is stored, with empty and null counted as equal. A
            // sent "" against nothing stored is skipped, while "25" against a stored "20" is
            // stored.
            if (field.getValue() != null && (field.isGlobal() || link != null)
                    && !Objects.equals(emptyToNull(field.getValue()), emptyToNull(field.retrieve(fishEyeProperties, link))))
            {
                // The store also receives the link, which a field that is not global needs.
                configFieldStore.store(field, link);
                changed = true;
            }
        }
        if (changed)
        {
            // One refresh after all stores, and only if something changed.
            refreshManager.refreshAll();
        }
        return getRedirect(VIEW_PAGE);
    }

    /** @return the application link of the default FishEye instance, or null if there is none */
    protected ApplicationLink getApplicationLink()
    {
        final FishEyeInstance instance = fishEyeInstanceStore.getDefaultFishEyeInstance();
        try
        {
            return instance == null ? null : applicationLinkService.getApplicationLink(instance.getApplicationId());
        }
        catch (TypeNotInstalledException e)
        {
            // With the link type missing, the link-held field is skipped rather than the save
            // failing.
            return null;
        }
    }

    /**
     * Builds new field objects from the current map on each call, so validation and storing see
     * the same values. It makes four number fields, four flag fields, then the API timeout, which
     * alone gets false as its third argument.
     */
    private List<ConfigField> getFields()
    {
        final I18nHelper i18n = getActionI18nHelper();
        final ErrorCollection errors = getActionErrorCollection();
        final List<ConfigField> fields = new ArrayList<ConfigField>();
        for (String key : NUMBER_SETTINGS)
        {
            fields.add(new PositiveIntConfigField(key, values.get(key), true, i18n, errors));
        }
        for (String key : FLAG_SETTINGS)
        {
            fields.add(new BooleanConfigField(key, values.get(key), true, i18n, errors));
        }
        fields.add(new PositiveIntConfigField(FishEyePropertyKeys.API_SOCKET_TIMEOUT, values.get(FishEyePropertyKeys.API_SOCKET_TIMEOUT),
                false, i18n, errors));
        return fields;
    }

    private static String emptyToNull(String value)
    {
        // Lets an empty submitted value match a setting that has no stored value.
        return value == null || value.isEmpty() ? null : value;
    }

    /** @return the form's value of the setting */
    public String getValue(String key)
    {
        return values.get(key);
    }

    /** @return whether the form's value of the yes/no setting is yes */
    public boolean isOn(String key)
    {
        // Accepts "1" or "true" in any case, so "TRUE" is on, while "yes" or null is off.
        return "1".equals(values.get(key)) || Boolean.parseBoolean(values.get(key));
    }

    public void setSubmitted(boolean submitted)
    {
        this.submitted = submitted;
    }

    /**
     * Each setter files its request parameter under the setting key. A parameter not sent leaves
     * its key unset, and that field is skipped when storing.
     */
    public void setMaxChangesetsIssue(String value)
    {
        values.put(FishEyePropertyKeys.DISPLAY_ISSUE_MAX_CHANGESETS, value);
    }

    public void setMaxChangesetsProject(String value)
    {
        values.put(FishEyePropertyKeys.DISPLAY_PROJECT_MAX_CHANGESETS, value);
    }

    public void setMaxDays(String value)
    {
        values.put(FishEyePropertyKeys.DISPLAY_PROJECT_MAX_DAYS, value);
    }

    public void setMaxCruDays(String value)
    {
        values.put(FishEyePropertyKeys.CRUCIBLE_SEARCH_MAX_DAYS, value);
    }

    public void setWikiRendering(String value)
    {
        values.put(FishEyePropertyKeys.WIKI_RENDERING_ENABLED, value);
    }

    public void setTextCruSearch(String value)
    {
        values.put(FishEyePropertyKeys.CRUCIBLE_TEXT_SEARCH, value);
    }

    public void setChangesetCruSearch(String value)
    {
        values.put(FishEyePropertyKeys.CRUCIBLE_CHANGESET_SEARCH, value);
    }

    public void setSearchMovedIssues(String value)
    {
        values.put(FishEyePropertyKeys.SEARCH_MOVED_ISSUES, value);
    }

    public void setApiTimeout(String value)
    {
        values.put(FishEyePropertyKeys.API_SOCKET_TIMEOUT, value);
    }
}
