/*
 * Tests for UalUpgradeHelperImpl, which creates an application link for a FishEye/Crucible
 * instance and builds entity links from the repository and Crucible project data kept in the
 * plugin's own stores. It also merges entity links that already exist back into those stores.
 * setUp creates fresh Mockito mocks and passes them to the helper's constructor. Each test stubs
 * the stores, link services, type accessor, manifest retriever and i18n helper, calls
 * addApplicationLink or mergeApplinksInstance, and then checks the calls that result. The builder
 * mocks return themselves from every setter and build one shared EntityLink, so tests count links
 * through the arguments given to the builder.
 */
package com.atlassian.jirafisheyeplugin.upgrade.ual;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.auth.types.BasicAuthenticationProvider;
import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.EntityLinkBuilderFactory;
import com.atlassian.applinks.spi.link.MutableApplicationLink;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.crucible.CrucibleProjectStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye.FishEyeRepositoryImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

import static com.google.common.collect.ImmutableMap.of;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class UalUpgradeHelperImplTest {

    /**
     * Keys of the credentials map the tests expect the helper to pass when it registers basic
     * authentication; the expected map is built from these keys and the instance's stubbed
     * username and password.
     */
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";

    @Mock
    private CrucibleProjectStore crucibleProjectStore;
    @Mock
    private FishEyeRepositoryStore fishEyeRepositoryStore;
    @Mock
    private MutatingApplicationLinkService mutatingApplicationLinkService;
    @Mock
    private MutatingEntityLinkService mutatingEntityLinkService;
    @Mock
    private EntityLinkBuilderFactory entityLinkBuilderFactory;
    @Mock
    private TypeAccessor typeAccessor;
    @Mock
    private AuthenticationConfigurationManager authConfigurationManager;
    @Mock
    private FishEyeInstance fishEyeInstance;
    @Mock
    private MutableApplicationLink applicationLink;
    @Mock
    private EntityLink entityLink;

    /**
     * Repository mocks from the store. The creation test maps each of them to two Jira project
     * keys, and the repository merge test reuses those mappings under different repository names.
     */
    @Mock
    private FishEyeRepository fisheyeRepository1;
    @Mock
    private FishEyeRepository fisheyeRepository2;

    /**
     * Jira project mocks whose only stubbed behaviour is getKey, plus lookups through the project
     * manager and entity link service where a test needs them.
     */
    @Mock
    private Project project1;
    @Mock
    private Project project2;
    @Mock
    private Project project3;
    @Mock
    private Project project4;

    /**
     * Existing repository entity links returned for the Jira projects in the repository merge
     * test; each reports a repository key and the application link under test.
     */
    @Mock
    private EntityLink entityLink1;
    @Mock
    private EntityLink entityLink2;
    @Mock
    private EntityLink entityLink3;
    @Mock
    private EntityLink entityLink4;

    /**
     * Existing Crucible project entity links for the Crucible merge test. Only the second and
     * third are stubbed and returned by the link service.
     */
    @Mock
    private EntityLink cruEntityLink1;
    @Mock
    private EntityLink cruEntityLink2;
    @Mock
    private EntityLink cruEntityLink3;
    @Mock
    private EntityLink cruEntityLink4;

    /**
     * Builder used only by testMergeRepositoryEntity. The other tests use entityLinkBuilder, so a
     * verify on one builder never counts calls made on the other.
     */
    @Mock
    private EntityLinkBuilderFactory.EntityLinkBuilder builder;

    /**
     * Manifest returned for the instance URL. Its id is the only source the helper has for the new
     * application link's id before that link exists.
     */
    @Mock
    private Manifest manifest;
    @Mock
    private FishEyeCrucibleApplicationType fishEyeCrucibleApplicationType;
    @Mock
    private FishEyeCrucibleProjectEntityType fisheyeCruciblProjectEntityType;
    @Mock
    private FishEyeRepositoryEntityType fishEyeRepositoryEntityType;
    @Mock
    private ManifestRetriever manifestRetriever;
    @Mock
    private ProjectManager projectManager;

    @Mock
    private EntityLinkBuilderFactory.EntityLinkBuilder entityLinkBuilder;

    // I18n-related mocks
    @Mock
    private JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Stubbed per test to translate link-name keys. The helper is not given this mock directly and
     * reaches it only through jiraAuthenticationContext.getI18nHelper.
     */
    @Mock
    private I18nHelper i18nHelper;


    /**
     * Declared as the interface and rebuilt before every test, so stubs and recorded calls never
     * carry over between tests.
     */
    private UalUpgradeHelper upgradeHelper;

    @Before
    public void setUp() throws Exception {
        // Must run before the constructor below; until initMocks runs, every @Mock field is still
        // null, and the helper would receive nulls.
        MockitoAnnotations.initMocks(this);
        
        // Collaborators are passed by position in the order the constructor declares them. The
        // instance, links and projects are not passed here; they reach the helper as method
        // arguments or from the stubbed services.
        upgradeHelper =
                new UalUpgradeHelperImpl(crucibleProjectStore, fishEyeRepositoryStore,
                        mutatingApplicationLinkService, mutatingEntityLinkService, entityLinkBuilderFactory, typeAccessor,
                        authConfigurationManager, manifestRetriever, projectManager, jiraAuthenticationContext);

    }


    /**
     * Checks that adding an instance creates a FishEye/Crucible application link with the
     * manifest's id and registers basic authentication with the instance's credentials.
     */
    @Test
    public void testAddApplicationLink() throws Exception {
        // A random id can match in the verifies only if it passes through the stubs unchanged, so
        // the test cannot pass by chance on a fixed value.
        final String uuid = UUID.randomUUID().toString();
        final ApplicationId applicationId = new ApplicationId(uuid);
        final String url = "http://fisheye1.com:8080/fisheye";
        final URI uri = new URI(url);
        // ImmutableMap equality compares entries, so the helper's map matches if it holds exactly
        // these two username and password pairs, whatever Map type it uses.
        final ImmutableMap<String, String> config = of(USERNAME_KEY, "username1", PASSWORD_KEY, "password1");

        // Instance id 0 is the key the stores are queried with; the later tests verify store calls
        // with eq(0).
        when(fishEyeInstance.getId()).thenReturn(0);
        // All three URL getters return the same string, so this test does not pin which of them
        // the helper uses to build the manifest URI.
        when(fishEyeInstance.getUrl()).thenReturn(url);
        when(fishEyeInstance.getApiUrl()).thenReturn(url);
        when(fishEyeInstance.getEffectiveApiUrl()).thenReturn(url);
        when(fishEyeInstance.getName()).thenReturn("fisheye1");
        when(fishEyeInstance.getUsername()).thenReturn("username1");
        when(fishEyeInstance.getPassword()).thenReturn("password1");

        when(applicationLink.getId()).thenReturn(applicationId);

        when(typeAccessor.getApplicationType(eq(FishEyeCrucibleApplicationType.class))).thenReturn(fishEyeCrucibleApplicationType);
        // Matches only a URI equal to the one parsed from url. Any other URI gets the mock default
        // of null instead of the manifest.
        when(manifestRetriever.getManifest(uri, fishEyeCrucibleApplicationType)).thenReturn(manifest);
        when(manifest.getId()).thenReturn(applicationId);

        // any() for the id and details makes this stub return the link whatever the helper passes;
        // the exact id is checked afterwards by verify.
        when(mutatingApplicationLinkService.addApplicationLink((ApplicationId) any(), eq(fishEyeCrucibleApplicationType), (ApplicationLinkDetails) any()))
                .thenReturn(applicationLink);

        // The translated name goes into the link details, which are matched with any(), so the
        // text itself is not checked.
        when(jiraAuthenticationContext.getI18nHelper()).thenReturn(i18nHelper);
        when(i18nHelper.getText("fisheye.ual.fisheye.instance.applink.name", "fisheye1", "http://fisheye1.com:8080/fisheye"))
                .thenReturn("I18n'd FishEye Name");

        upgradeHelper.addApplicationLink(fishEyeInstance);

        // The id must equal manifest.getId(), because the instance's own application id is not
        // stubbed here.
        verify(mutatingApplicationLinkService).addApplicationLink(eq(applicationId), eq(fishEyeCrucibleApplicationType), (ApplicationLinkDetails) any());
        verify(authConfigurationManager).registerProvider(applicationId, BasicAuthenticationProvider.class, config);
    }



    /**
     * Same call as testAddApplicationLink, but the stores now hold data. Four Jira projects each
     * have a default Crucible project (CR1 to CR4). repo1 is mapped to JRA1 and JRA2, and repo2 to
     * JRA3 and JRA4. The helper should therefore build eight entity links.
     */
    @Test
    public void testCreateCrucibleEntityLink() throws Exception {
        final String uuid = UUID.randomUUID().toString();
        final ApplicationId applicationId = new ApplicationId(uuid);
        final String url = "http://fisheye1.com:8080/fisheye";
        final URI uri = new URI(url);
        final ImmutableMap<String, String> config = of(USERNAME_KEY, "username1", PASSWORD_KEY, "password1");

        when(fishEyeInstance.getId()).thenReturn(0);
        when(fishEyeInstance.getUrl()).thenReturn(url);
        when(fishEyeInstance.getApiUrl()).thenReturn(url);
        when(fishEyeInstance.getEffectiveApiUrl()).thenReturn(url);
        when(fishEyeInstance.getName()).thenReturn("fisheye1");
        when(fishEyeInstance.getUsername()).thenReturn("username1");
        when(fishEyeInstance.getPassword()).thenReturn("password1");

        when(applicationLink.getId()).thenReturn(applicationId);

        when(typeAccessor.getApplicationType(eq(FishEyeCrucibleApplicationType.class))).thenReturn(fishEyeCrucibleApplicationType);
        // Entity types the helper asks the type accessor for; the verifies on type() below compare
        // against these exact mock instances.
        when(typeAccessor.getEntityType(eq(FishEyeCrucibleProjectEntityType.class))).thenReturn(fisheyeCruciblProjectEntityType);
        when(typeAccessor.getEntityType(eq(FishEyeRepositoryEntityType.class))).thenReturn(fishEyeRepositoryEntityType);

        when(manifestRetriever.getManifest(uri, fishEyeCrucibleApplicationType)).thenReturn(manifest);
        when(manifest.getId()).thenReturn(applicationId);

        when(mutatingApplicationLinkService.addApplicationLink((ApplicationId) any(), eq(fishEyeCrucibleApplicationType), (ApplicationLinkDetails) any()))
                .thenReturn(applicationLink);

        // The four Jira projects the helper walks to look up each one's default Crucible project.
        when(projectManager.getProjectObjects()).thenReturn(Lists.newArrayList(project1, project2, project3, project4));


        when(project1.getKey()).thenReturn("JRA1");
        when(project2.getKey()).thenReturn("JRA2");
        when(project3.getKey()).thenReturn("JRA3");
        when(project4.getKey()).thenReturn("JRA4");


        // The getKey() and getId() calls inside the argument run before when(), so the stubs above
        // must already be in place. This stubs getDefaultCrucibleProjectKey("JRA1", 0); with the
        // key unstubbed it would stub a null key instead.
        when(crucibleProjectStore.getDefaultCrucibleProjectKey(project1.getKey(), fishEyeInstance.getId())).thenReturn("CR1");
        when(crucibleProjectStore.getDefaultCrucibleProjectKey(project2.getKey(), fishEyeInstance.getId())).thenReturn("CR2");
        when(crucibleProjectStore.getDefaultCrucibleProjectKey(project3.getKey(), fishEyeInstance.getId())).thenReturn("CR3");
        when(crucibleProjectStore.getDefaultCrucibleProjectKey(project4.getKey(), fishEyeInstance.getId())).thenReturn("CR4");

        // Repository list for instance 0. Each repository's mapped project keys decide which Jira
        // projects get a repository link.
        when(fishEyeRepositoryStore.getRepositoriesForInstance(fishEyeInstance.getId()))
                .thenReturn(Lists.newArrayList(fisheyeRepository1, fisheyeRepository2));

        when(fisheyeRepository1.getMappedProjectKeys()).thenReturn(Lists.newArrayList("JRA1", "JRA2"));
        when(fisheyeRepository2.getMappedProjectKeys()).thenReturn(Lists.newArrayList("JRA3", "JRA4"));

        when(fisheyeRepository1.getName()).thenReturn("repo1");
        when(fisheyeRepository2.getName()).thenReturn("repo2");

        // Maps project keys back to project mocks, for any lookup the helper makes by key from the
        // repository mappings.
        when(projectManager.getProjectObjByKey("JRA1")).thenReturn(project1);
        when(projectManager.getProjectObjByKey("JRA2")).thenReturn(project2);
        when(projectManager.getProjectObjByKey("JRA3")).thenReturn(project3);
        when(projectManager.getProjectObjByKey("JRA4")).thenReturn(project4);


        // Each setter returns the same builder, so the helper's chain works in any order. build()
        // always yields the one entityLink, so every addEntityLink call passes the same object.
        when(entityLinkBuilderFactory.builder()).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.build()).thenReturn(entityLink);
        when(entityLinkBuilder.applicationLink(Matchers.<ApplicationLink>any())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.type(Matchers.<EntityType>any())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.key(Matchers.anyString())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.name(Matchers.anyString())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.primary(Matchers.anyBoolean())).thenReturn(entityLinkBuilder);

        // Names for the application link, Crucible projects and repositories. name() is matched
        // with anyString, so none of these translations is verified.
        when(jiraAuthenticationContext.getI18nHelper()).thenReturn(i18nHelper);
        when(i18nHelper.getText("fisheye.ual.fisheye.instance.applink.name", "fisheye1", "http://fisheye1.com:8080/fisheye"))
                .thenReturn("I18n'd FishEye Name");
        when(i18nHelper.getText("fisheye.ual.project.applink.name", "CR1"))
                .thenReturn("I18n'd Cru Project CR1");
        when(i18nHelper.getText("fisheye.ual.project.applink.name", "CR2"))
                .thenReturn("I18n'd Cru Project CR2");
        when(i18nHelper.getText("fisheye.ual.project.applink.name", "CR3"))
                .thenReturn("I18n'd Cru Project CR3");
        when(i18nHelper.getText("fisheye.ual.project.applink.name", "CR4"))
                .thenReturn("I18n'd Cru Project CR4");
        when(i18nHelper.getText("fisheye.ual.repository.applink.name", "repo1"))
                .thenReturn("I18n'd Repo repo1");
        when(i18nHelper.getText("fisheye.ual.repository.applink.name", "repo2"))
                .thenReturn("I18n'd Repo repo1");

        upgradeHelper.addApplicationLink(fishEyeInstance);

        verify(mutatingApplicationLinkService).addApplicationLink(eq(applicationId), eq(fishEyeCrucibleApplicationType), (ApplicationLinkDetails) any());
        verify(authConfigurationManager).registerProvider(applicationId, BasicAuthenticationProvider.class, config);
        // times(2): each Jira project gets one repository link and one Crucible project link. Both
        // pass the same built entityLink, so the two calls are identical. For example, JRA1 gets
        // repo1 and CR1.
        verify(mutatingEntityLinkService, times(2)).addEntityLink("JRA1", JiraProjectEntityType.class, entityLink);
        verify(mutatingEntityLinkService, times(2)).addEntityLink("JRA2", JiraProjectEntityType.class, entityLink);
        verify(mutatingEntityLinkService, times(2)).addEntityLink("JRA3", JiraProjectEntityType.class, entityLink);
        verify(mutatingEntityLinkService, times(2)).addEntityLink("JRA4", JiraProjectEntityType.class, entityLink);

        // Eight links: four repository links (repo1 to JRA1 and JRA2, repo2 to JRA3 and JRA4) and
        // four Crucible project links (CR1 to CR4, one per project), all on the newly created
        // application link.
        verify(entityLinkBuilder, times(8)).applicationLink(applicationLink);
        verify(entityLinkBuilder, times(2)).key("repo1");
        verify(entityLinkBuilder, times(2)).key("repo2");
        verify(entityLinkBuilder, times(1)).key("CR1");
        verify(entityLinkBuilder, times(1)).key("CR2");
        verify(entityLinkBuilder, times(1)).key("CR3");
        verify(entityLinkBuilder, times(1)).key("CR4");


        // None of the eight links is created as primary, and the type counts split them four and
        // four between repositories and Crucible projects.
        verify(entityLinkBuilder, times(8)).primary(false);
        verify(entityLinkBuilder, times(4)).type(fishEyeRepositoryEntityType);
        verify(entityLinkBuilder, times(4)).type(fisheyeCruciblProjectEntityType);
    }


    /**
     * Merges into an existing application link. Repository links already on JRA1 (repo1, repo2)
     * and JRA2 (repo3, repo4) are written into the repository store. The store's own mappings of
     * repo1a and repo2a to project keys are also turned into entity links.
     */
    @Test
    public void testMergeRepositoryEntity() throws Exception {
        final String uuid = UUID.randomUUID().toString();
        final ApplicationId applicationId = new ApplicationId(uuid);
        when(applicationLink.getId()).thenReturn(applicationId);

        final String url = "http://fisheye1.com:8080/fisheye";

        when(fishEyeInstance.getId()).thenReturn(0);
        when(fishEyeInstance.getUrl()).thenReturn(url);
        when(fishEyeInstance.getApiUrl()).thenReturn(url);
        when(fishEyeInstance.getName()).thenReturn("fisheye1");
        when(fishEyeInstance.getUsername()).thenReturn("username1");
        when(fishEyeInstance.getPassword()).thenReturn("password1");

        // All four existing links point at the same applicationLink passed to the merge, so none
        // of them belongs to another instance.
        when(entityLink1.getKey()).thenReturn("repo1");
        when(entityLink1.getApplicationLink()).thenReturn(applicationLink);

        when(entityLink2.getKey()).thenReturn("repo2");
        when(entityLink2.getApplicationLink()).thenReturn(applicationLink);
        when(entityLink3.getKey()).thenReturn("repo3");
        when(entityLink3.getApplicationLink()).thenReturn(applicationLink);

        when(entityLink4.getKey()).thenReturn("repo4");
        when(entityLink4.getApplicationLink()).thenReturn(applicationLink);
        when(project1.getKey()).thenReturn("JRA1");
        when(project2.getKey()).thenReturn("JRA2");

        // These mappings use the names repo1a and repo2a, which differ from every key on the
        // existing links. The builder's name() calls receive the translations stubbed below.
        when(fisheyeRepository1.getMappedProjectKeys()).thenReturn(Lists.newArrayList("JRA1", "JRA2"));
        when(fisheyeRepository2.getMappedProjectKeys()).thenReturn(Lists.newArrayList("JRA3", "JRA4"));

        when(fisheyeRepository1.getName()).thenReturn("repo1a");
        when(fisheyeRepository2.getName()).thenReturn("repo2a");

        when(fishEyeRepositoryStore.getRepositoriesForInstance(fishEyeInstance.getId())).thenReturn(Lists.newArrayList(fisheyeRepository1, fisheyeRepository2));

        // No existing Crucible project links, so the Crucible part of the merge has nothing from
        // the links to write back.
        when(mutatingEntityLinkService.getEntityLinks(project1, FishEyeCrucibleProjectEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());
        when(mutatingEntityLinkService.getEntityLinks(project2, FishEyeCrucibleProjectEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());

        // Only JRA1 and JRA2 are returned as projects; JRA3 and JRA4 appear only as keys in the
        // repository mappings.
        when(projectManager.getProjectObjects()).thenReturn(Lists.newArrayList(project1, project2));

        when(mutatingEntityLinkService.getEntityLinks(project1, FishEyeRepositoryEntityType.class)).thenReturn(Lists.newArrayList(entityLink1, entityLink2));
        when(mutatingEntityLinkService.getEntityLinks(project2, FishEyeRepositoryEntityType.class)).thenReturn(Lists.newArrayList(entityLink3, entityLink4));

        // build() returns entityLink with key "repo" for every link created during this merge.
        when(entityLinkBuilderFactory.builder()).thenReturn(builder);
        when(builder.applicationLink(Matchers.<ApplicationLink>any())).thenReturn(builder);
        when(builder.type(Matchers.<EntityType>any())).thenReturn(builder);
        when(builder.key(Matchers.anyString())).thenReturn(builder);
        when(builder.name(Matchers.anyString())).thenReturn(builder);
        when(builder.primary(Matchers.anyBoolean())).thenReturn(builder);
        when(entityLink.getKey()).thenReturn("repo");
        when(builder.build()).thenReturn(entityLink);

        when(i18nHelper.getText("fisheye.ual.repository.applink.name", "repo1a")).thenReturn("fisheye repo name 1a");
        when(i18nHelper.getText("fisheye.ual.repository.applink.name", "repo2a")).thenReturn("fisheye repo name 2a");
        when(jiraAuthenticationContext.getI18nHelper()).thenReturn(i18nHelper);

        upgradeHelper.mergeApplinksInstance(fishEyeInstance, applicationLink);

        // Each existing repository link is recorded against its project and instance id 0. repo3
        // and repo4 are also checked for addRepository; repo1 and repo2 are not checked either
        // way.
        verify(fishEyeRepositoryStore).associateProjectWithRepository(eq("JRA1"), eq("repo1"), eq(0));
        verify(fishEyeRepositoryStore).associateProjectWithRepository(eq("JRA1"), eq("repo2"), eq(0));
        verify(fishEyeRepositoryStore).addRepository(eq("repo3"), eq(0));
        verify(fishEyeRepositoryStore).addRepository(eq("repo4"), eq(0));
        verify(fishEyeRepositoryStore).associateProjectWithRepository(eq("JRA2"), eq("repo3"), eq(0));
        verify(fishEyeRepositoryStore).associateProjectWithRepository(eq("JRA2"), eq("repo4"), eq(0));
        // JRA3 and JRA4 come only from repo2a's mapping, so these calls show the store mappings
        // being turned into entity links during the merge.
        verify(mutatingEntityLinkService).addEntityLink("JRA3", JiraProjectEntityType.class, entityLink);
        verify(mutatingEntityLinkService).addEntityLink("JRA4", JiraProjectEntityType.class, entityLink);
    }


    /**
     * Merge with no repository data on either side. JRA2 and JRA3 already have Crucible project
     * links (CR2, CR3). The store lists CR1 and CR4 for the instance, mapped to JRA1 and JRA4.
     * Links should be written back as defaults, and the store keys should become new links.
     */
    @Test
    public void testMergeCrucibleEntityLink() throws Exception {
        final String uuid = UUID.randomUUID().toString();
        final ApplicationId applicationId = new ApplicationId(uuid);
        final String url = "http://fisheye1.com:8080/fisheye";
        final URI uri = new URI(url);

        when(fishEyeInstance.getId()).thenReturn(0);
        when(fishEyeInstance.getUrl()).thenReturn(url);
        when(fishEyeInstance.getApiUrl()).thenReturn(url);
        when(fishEyeInstance.getName()).thenReturn("fisheye1");
        when(fishEyeInstance.getUsername()).thenReturn("username1");
        when(fishEyeInstance.getPassword()).thenReturn("password1");

        when(applicationLink.getId()).thenReturn(applicationId);

        when(typeAccessor.getApplicationType(eq(FishEyeCrucibleApplicationType.class))).thenReturn(fishEyeCrucibleApplicationType);

        when(typeAccessor.getEntityType(eq(FishEyeCrucibleProjectEntityType.class))).thenReturn(fisheyeCruciblProjectEntityType);
        when(typeAccessor.getEntityType(eq(FishEyeRepositoryEntityType.class))).thenReturn(fishEyeRepositoryEntityType);

        when(manifestRetriever.getManifest(uri, fishEyeCrucibleApplicationType)).thenReturn(manifest);
        when(manifest.getId()).thenReturn(applicationId);

        // Empty repository data in both the store and the existing links keeps the repository part
        // of the merge from calling the store, as the never() checks below require.
        when(fishEyeRepositoryStore.getRepositoriesForInstance(fishEyeInstance.getId())).thenReturn(Lists.<FishEyeRepository>newArrayList());
        when(fishEyeRepositoryStore.getRepositories("JRA1")).thenReturn(Lists.<FishEyeRepository>newArrayList());
        when(fishEyeRepositoryStore.getRepositories("JRA2")).thenReturn(Lists.<FishEyeRepository>newArrayList());

        when(mutatingEntityLinkService.getEntityLinks(project1, FishEyeRepositoryEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());
        when(mutatingEntityLinkService.getEntityLinks(project2, FishEyeRepositoryEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());
        when(mutatingEntityLinkService.getEntityLinks(project3, FishEyeRepositoryEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());
        when(mutatingEntityLinkService.getEntityLinks(project4, FishEyeRepositoryEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());


        when(mutatingEntityLinkService.getEntityLinks(project1, FishEyeCrucibleProjectEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());
        when(mutatingEntityLinkService.getEntityLinks(project2, FishEyeCrucibleProjectEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList(cruEntityLink2));
        when(mutatingEntityLinkService.getEntityLinks(project3, FishEyeCrucibleProjectEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList(cruEntityLink3));
        when(mutatingEntityLinkService.getEntityLinks(project4, FishEyeCrucibleProjectEntityType.class)).thenReturn(Lists.<EntityLink>newArrayList());

        when(mutatingApplicationLinkService.addApplicationLink((ApplicationId) any(), eq(fishEyeCrucibleApplicationType), (ApplicationLinkDetails) any()))
                .thenReturn(applicationLink);

        // Both existing Crucible links use the applicationLink being merged, so they count as
        // links of this instance.
        when(cruEntityLink2.getKey()).thenReturn("CR2");
        when(cruEntityLink2.getApplicationLink()).thenReturn(applicationLink);
        when(cruEntityLink3.getKey()).thenReturn("CR3");
        when(cruEntityLink3.getApplicationLink()).thenReturn(applicationLink);

        when(projectManager.getProjectObjects()).thenReturn(Lists.newArrayList(project1, project2, project3, project4));

        when(project1.getKey()).thenReturn("JRA1");
        when(project2.getKey()).thenReturn("JRA2");
        when(project3.getKey()).thenReturn("JRA3");
        when(project4.getKey()).thenReturn("JRA4");

        // CR1 and CR4 are the Crucible project keys the store holds for instance 0. CR2 and CR3
        // exist only as entity links, and their stubbed mappings below are empty.
        when(crucibleProjectStore.getCrucibleProjectKeys(fishEyeInstance.getId())).thenReturn(Lists.newArrayList("CR1", "CR4"));
        when(crucibleProjectStore.getDefaultCrucibleProjectKey(project1.getKey(), fishEyeInstance.getId())).thenReturn("CR1");
        when(crucibleProjectStore.getDefaultCrucibleProjectKey(project4.getKey(), fishEyeInstance.getId())).thenReturn("CR4");

        when(crucibleProjectStore.getMappedCrucibleProjectKeys("CR1", fishEyeInstance.getId())).thenReturn(Lists.newArrayList("JRA1"));
        when(crucibleProjectStore.getMappedCrucibleProjectKeys("CR2", fishEyeInstance.getId())).thenReturn(Lists.<String>newArrayList());
        when(crucibleProjectStore.getMappedCrucibleProjectKeys("CR3", fishEyeInstance.getId())).thenReturn(Lists.<String>newArrayList());
        when(crucibleProjectStore.getMappedCrucibleProjectKeys("CR4", fishEyeInstance.getId())).thenReturn(Lists.newArrayList("JRA4"));

        when(entityLinkBuilderFactory.builder()).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.build()).thenReturn(entityLink);
        when(entityLinkBuilder.applicationLink(Matchers.<ApplicationLink>any())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.type(Matchers.<EntityType>any())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.key(Matchers.anyString())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.name(Matchers.anyString())).thenReturn(entityLinkBuilder);
        when(entityLinkBuilder.primary(Matchers.anyBoolean())).thenReturn(entityLinkBuilder);

        when(jiraAuthenticationContext.getI18nHelper()).thenReturn(i18nHelper);
        when(i18nHelper.getText("fisheye.ual.project.applink.name", "CR1"))
                .thenReturn("I18n'd FishEye Name 1");
        when(i18nHelper.getText("fisheye.ual.project.applink.name", "CR4"))
                .thenReturn("I18n'd FishEye Name 4");
                

        upgradeHelper.mergeApplinksInstance(fishEyeInstance, applicationLink);

        // The merge reuses the application link passed in and must not create another one.
        verify(mutatingApplicationLinkService, never()).addApplicationLink(eq(applicationId), eq(fishEyeCrucibleApplicationType), (ApplicationLinkDetails) any());

        // With no repositories on either side, the repository store is never written.
        verify(fishEyeRepositoryStore, never()).addRepository(anyString(), eq(0));
        verify(fishEyeRepositoryStore, never()).addRepository(anyString(), eq(0));
        verify(fishEyeRepositoryStore, never()).associateProjectWithRepository(anyString(), anyString(), eq(0));
        verify(fishEyeRepositoryStore, never()).associateProjectWithRepository(anyString(), anyString(), eq(0));

        // Each existing Crucible link becomes the default project for its Jira project under
        // instance 0. For example, cruEntityLink2 on JRA2 with key CR2 gives
        // setDefaultCrucibleProject([JRA2], CR2, 0).
        verify(crucibleProjectStore).setDefaultCrucibleProject(Lists.newArrayList("JRA2"), "CR2", 0);
        verify(crucibleProjectStore).setDefaultCrucibleProject(Lists.newArrayList("JRA3"), "CR3", 0);

        // Only two links are built, one for each stored key: CR1 for JRA1 and CR4 for JRA4, the
        // projects returned by getMappedCrucibleProjectKeys.
        verify(entityLinkBuilder, times(2)).applicationLink(applicationLink);
        verify(entityLinkBuilder, times(2)).primary(false);
        verify(entityLinkBuilder, times(2)).type(fisheyeCruciblProjectEntityType);
        verify(entityLinkBuilder).key("CR1");
        verify(entityLinkBuilder).key("CR4");

        verify(mutatingEntityLinkService).addEntityLink("JRA1", JiraProjectEntityType.class, entityLink);
        verify(mutatingEntityLinkService).addEntityLink("JRA4", JiraProjectEntityType.class, entityLink);
    }

    /**
     * Two instances link the same Jira project. The merge for instance 1 must write only instance
     * 1's repository and Crucible project, even though the entity link service returns links from
     * both.
     */
    @Test
    public void mergeApplinksInstanceShouldNotMergeLinksToToEntitiesOnOtherInstances() throws Exception {

        // data for instance 1
        final int instance1_Id = 42;
        // Distinct names make any write of instance 2's entities show up as an unexpected argument
        // in the interaction checks.
        final String instance1_repoName = "fe_repo_from_instance_1";
        final String instance1_projectName = "cru_project_from_instance_1";
        // Random ids give the two application links different identities, which is the only thing
        // separating the links of the two instances.
        final ApplicationId instance1_applicationId = new ApplicationId(UUID.randomUUID().toString());
        final ApplicationLink instance1_applicationLink = createApplicationLink(instance1_applicationId);
        // Only the id and application id are stubbed, so the merge must work without the
        // instance's URL or credentials.
        final FishEyeInstance instance1 = createFishEyeInstance(instance1_Id, instance1_applicationId);

        // A real repository object bound to instance1, created with no mapped project keys.
        final FishEyeRepository instance1_repo = createRepo(instance1, instance1_repoName);


        // data for instance 2
        final String instance2_repoName = "fe_repo_from_instance_2";
        final String instance2_projectName = "cru_project_from_instance_2";
        final ApplicationId instance2_applicationId = new ApplicationId(UUID.randomUUID().toString());
        // Instance 2 has no FishEyeInstance here; it is present only through the application link
        // its entity links report.
        final ApplicationLink instance2_applicationLink = createApplicationLink(instance2_applicationId);


        // the existing Jira project. Both instances link to it.
        final String jra = "JRA";
        final Project projectJRA = createProject(jra);
        // JRA is the only project, and it carries links to both instances.
        Mockito.when(projectManager.getProjectObjects()).thenReturn(Collections.<Project>singletonList(projectJRA));

        // upgrade starts from instance already added to the CRUD
        Mockito.when(fishEyeRepositoryStore.getRepositoriesForInstance(instance1_Id)).thenReturn(Arrays.asList(instance1_repo));

        // create 2 links of REPOSITORY entity type.
        // one to repo associated with instance1_Id
        EntityLink linkToRepoFromInstance1 = createEntityLink(instance1_repoName, instance1_applicationLink);
        // another to repo associated with instance2_Id
        EntityLink linkToRepoFromInstance2 = createEntityLink(instance2_repoName, instance2_applicationLink);
        // How these links are stored is irrelevant, because store is mocked.
        Mockito.when(mutatingEntityLinkService.getEntityLinks(projectJRA, FishEyeRepositoryEntityType.class))
                .thenReturn(Arrays.asList(linkToRepoFromInstance1, linkToRepoFromInstance2));


        // create 2 links of CRU PROJECT entity type.
        // one to cru project associated with instance1_Id
        EntityLink linkToProjectFromInstance1 = createEntityLink(instance1_projectName, instance1_applicationLink);
        // another to cru project associated with instance2_Id
        EntityLink linkToProjectFromInstance2 = createEntityLink(instance2_projectName, instance2_applicationLink);

        // How these links are stored is irrelevant, because store is mocked.
        Mockito.when(mutatingEntityLinkService.getEntityLinks(projectJRA, FishEyeCrucibleProjectEntityType.class))
                .thenReturn(Arrays.asList(linkToProjectFromInstance1, linkToProjectFromInstance2));

        // The store's Crucible key list for instance 42 holds one entry, which the merge then
        // passes to getMappedCrucibleProjectKeys.
        Mockito.when(crucibleProjectStore.getCrucibleProjectKeys(instance1_Id))
                .thenReturn(Arrays.asList(instance1_repoName));


        // upgrade (or merge)
        // The merge uses only the data for instance 1 and its application link.
        upgradeHelper.mergeApplinksInstance(instance1, instance1_applicationLink);

        // all operations should use only Id filtering, because a filtering based on linked entity Id is prone to link Ambiguity -
        // the same linked entity is present in both link collections above.
        Mockito.verify(fishEyeRepositoryStore).getRepositoriesForInstance(instance1_Id);
        // Only instance 1's repository link is recorded, with instance id 42. The link to instance
        // 2's repository has a different application link, so it must be skipped.
        Mockito.verify(fishEyeRepositoryStore).associateProjectWithRepository(jra, instance1_repoName, instance1_Id);
        // Fails if the merge made any other repository store call, such as associating instance
        // 2's repository.
        Mockito.verifyNoMoreInteractions(fishEyeRepositoryStore);

        Mockito.verify(crucibleProjectStore).getCrucibleProjectKeys(instance1_Id);
        // Only the Crucible project linked through instance 1's application link becomes JRA's
        // default, under id 42.
        Mockito.verify(crucibleProjectStore).setDefaultCrucibleProject(Lists.newArrayList(jra), instance1_projectName, instance1_Id);
        Mockito.verify(crucibleProjectStore).getMappedCrucibleProjectKeys(instance1_repoName, instance1_Id);
        // These three calls are the only ones allowed; any call for instance 2's Crucible project
        // would fail here.
        Mockito.verifyNoMoreInteractions(crucibleProjectStore);
    }

    /**
     * Builds an entity link mock that reports only its key and the application link it belongs to,
     * which is all the merge reads from a link in the last test.
     */
    private EntityLink createEntityLink(final String key, final ApplicationLink applicationLink) {
        EntityLink link = mock(EntityLink.class);
        Mockito.when(link.getKey()).thenReturn(key);
        Mockito.when(link.getApplicationLink()).thenReturn(applicationLink);
        return link;
    }

    /**
     * Creates a real repository object for the instance, with an empty collection as its mapped
     * project keys.
     */
    protected FishEyeRepository createRepo(final FishEyeInstance instance, String repoName) {
        return new FishEyeRepositoryImpl(instance, repoName, Collections.<String>emptyList());
    }

    /**
     * Builds a project mock that answers only getKey.
     */
    protected Project createProject(final String projectKey) {
        Project project = mock(Project.class);
        Mockito.when(project.getKey()).thenReturn(projectKey);
        return project;
    }

    /**
     * Builds an instance mock with only its numeric id and application id stubbed.
     */
    protected FishEyeInstance createFishEyeInstance(int instanceId, ApplicationId applicationId) {
        FishEyeInstance instance = mock(FishEyeInstance.class);
        Mockito.when(instance.getId()).thenReturn(instanceId);
        Mockito.when(instance.getApplicationId()).thenReturn(applicationId);
        return instance;
    }

    /**
     * Builds an application link mock whose only stubbed behaviour is returning the given id.
     */
    protected ApplicationLink createApplicationLink(ApplicationId applicationId) {
        ApplicationLink applicationLink = mock(ApplicationLink.class);
        Mockito.when(applicationLink.getId()).thenReturn(applicationId);
        return applicationLink;
    }

}
