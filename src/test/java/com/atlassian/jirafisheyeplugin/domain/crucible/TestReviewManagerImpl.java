/*
 * Drives ReviewManagerImpl.getReviewsForIssue through Mockito mocks of its configuration,
 * instance, repository and REST collaborators, and separately checks reviewsAreValid. The stubbed
 * flags choose the search: with text search on and no standalone Crucible instances, the instance
 * version picks the REST path, while changeset search goes through repositories mapped to the
 * project. Each test stubs the mocks before calling the manager. The tests also check that
 * duplicate reviews collapse to one and that disabled or non-Crucible paths yield an empty list.
 */
package com.atlassian.jirafisheyeplugin.domain.crucible;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeConfig;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeInstanceManagerImpl;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeRepositoryStore;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstance;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeInstanceImpl;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeManager;
import com.atlassian.jirafisheyeplugin.domain.fisheye.FishEyeRepository;
import com.atlassian.jirafisheyeplugin.rest.FishEyeRestApiManager;
import com.atlassian.jirafisheyeplugin.rest.command.RestCommand;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.assertj.core.util.Lists;
import org.junit.Before;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class TestReviewManagerImpl
{
    @Mock
    private FishEyeConfig fisheyeConfig;
    @Mock
    private FishEyeManager fishEyeManager;
    @Mock
    private FishEyeRestApiManager apiManager;
    @Mock
    private FishEyeRepository fishEyeRepository;
    @Mock
    private FishEyeRepositoryStore repositoryStore;
    @Mock
    private FishEyeInstance fishEyeInstance;
    @Mock
    private FishEyeInstanceManagerImpl instanceManager;
    /**
     * Mockito builds this manager from the mocks declared above, matching them to its constructor
     * or fields by type; without the initMocks call in setUp it would stay null.
     */
    @InjectMocks
    private ReviewManagerImpl reviewManager;

    @Before
    public void setUp()
    {
        // Creates the @Mock fields and injects them into reviewManager; JUnit 4 runs this before
        // each test, so stubs from one test never carry into another.
        MockitoAnnotations.initMocks(this);
    }

    @Test
    public void testReviewsAreValid()
    {
        // reviewsAreValid works here without any collaborator, so all six constructor arguments
        // can be null.
        ReviewManagerImpl impl = new ReviewManagerImpl(null, null, null, null, null, null);
        // This review, with null fields and a negative number, is expected to fail validation,
        // while the fully populated one below is expected to pass.
        Review invalidReview = new ReviewImpl(null, null, null, null, -1, null);
        Review validReview = new ReviewImpl("test", "test", "test", "test", 1, "http://test/");

        // An empty list counts as valid, and a single invalid review anywhere in the list, first
        // or last, makes the whole list invalid.
        Assertions.assertTrue(impl.reviewsAreValid(EasyList.build()));
        Assertions.assertTrue(impl.reviewsAreValid(EasyList.build(validReview)));
        Assertions.assertTrue(impl.reviewsAreValid(EasyList.build(validReview, validReview)));
        Assertions.assertFalse(impl.reviewsAreValid(EasyList.build(validReview, validReview, invalidReview)));
        Assertions.assertFalse(impl.reviewsAreValid(EasyList.build(invalidReview, validReview, validReview)));
        Assertions.assertFalse(impl.reviewsAreValid(EasyList.build(invalidReview)));
        Assertions.assertFalse(impl.reviewsAreValid(EasyList.build(invalidReview, invalidReview)));
    }

    @Test
    public void testGetReviewsForIssueCruVersion490AndAbove() throws IOException
    {
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        ReviewImpl review = new ReviewImpl("1", "Test Review", "Test Review Description", "Open", 1, "http://fisheye.example.com");
        // This local real instance shadows the mocked fishEyeInstance field; it is what
        // getInstancesForProject hands to the manager.
        FishEyeInstanceImpl fishEyeInstance =
                new FishEyeInstanceImpl("fisheye-instance", true, false, "https://foo.bar", "https://foo.bar/api",
                                        Charset.defaultCharset(), 0, 0, applicationId, true);
        when(fisheyeConfig.isTextCruSearch()).thenReturn(true);
        when(fishEyeManager.existsCrucibleStandaloneInstances()).thenReturn(false);
        when(fishEyeManager.getInstancesForProject("test")).thenReturn(Lists.list(fishEyeInstance));
        // The version stub decides the endpoint: 4009000 here selects reviewsByNameOrLinkedIssue,
        // while 4008000 in the next test selects reviews, so the cutoff lies between those two
        // values.
        when(instanceManager.getVersionNumber(any())).thenReturn(4009000);
        when(apiManager.callFisheye(any(FishEyeInstance.class), any(), any())).thenReturn(Lists.list(review));
        ArgumentCaptor<RestCommand> restCommand = ArgumentCaptor.forClass(RestCommand.class);

        ReviewList reviews = reviewManager.getReviewsForIssue("test-1", "test");
        Assertions.assertEquals(review, reviews.getReviews().get(0));
        // verify without a count also checks that callFisheye ran exactly once, and the captor
        // records the RestCommand passed on that call.
        verify(apiManager).callFisheye(any(FishEyeInstance.class), restCommand.capture(), any());
        Assertions
                .assertEquals("rest-service/search-v1/reviewsByNameOrLinkedIssue", restCommand.getValue().getPath());
    }

    @Test
    public void testGetReviewsForIssueCruVersionBelow490() throws IOException
    {
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        ReviewImpl review = new ReviewImpl("1", "Test Review", "Test Review Description", "Open", 1, "http://fisheye.example.com");
        FishEyeInstanceImpl fishEyeInstance =
                new FishEyeInstanceImpl("fisheye-instance", true, false, "https://foo.bar", "https://foo.bar/api",
                                        Charset.defaultCharset(), 0, 0, applicationId, true);
        when(fisheyeConfig.isTextCruSearch()).thenReturn(true);
        when(fishEyeManager.existsCrucibleStandaloneInstances()).thenReturn(false);
        when(fishEyeManager.getInstancesForProject("test")).thenReturn(Lists.list(fishEyeInstance));
        // 4008000 falls below the cutoff, so the older reviews search path is expected.
        when(instanceManager.getVersionNumber(any())).thenReturn(4008000);
        when(apiManager.callFisheye(any(FishEyeInstance.class), any(), any())).thenReturn(Lists.list(review));
        ArgumentCaptor<RestCommand> restCommand = ArgumentCaptor.forClass(RestCommand.class);

        ReviewList reviews = reviewManager.getReviewsForIssue("test-1", "test");
        Assertions.assertEquals(review, reviews.getReviews().get(0));
        verify(apiManager).callFisheye(any(FishEyeInstance.class), restCommand.capture(), any());
        Assertions.assertEquals("rest-service/search-v1/reviews", restCommand.getValue().getPath());
    }

    @Test
    public void testGetReviewsForIssueUnique() throws IOException
    {
        ApplicationId applicationId = new ApplicationId(UUID.randomUUID().toString());
        ReviewImpl review = new ReviewImpl("1", "Test Review", "Test Review Description", "Open", 1, "http://fisheye.example.com");
        // review2 has the same id and URL as review but a different title and description; the
        // manager keeps only the first of the two.
        ReviewImpl review2 = new ReviewImpl("1", "Test", "Test Description", "Open", 1, "http://fisheye.example.com");
        FishEyeInstanceImpl fishEyeInstance =
                new FishEyeInstanceImpl("fisheye-instance", true, false, "https://foo.bar", "https://foo.bar/api",
                                        Charset.defaultCharset(), 0, 0, applicationId, true);
        when(fisheyeConfig.isTextCruSearch()).thenReturn(true);
        // Standalone Crucible instances exist here and no version is stubbed, so this test checks
        // only the de-duplicated result, not which path was called.
        when(fishEyeManager.existsCrucibleStandaloneInstances()).thenReturn(true);
        when(fishEyeManager.getInstancesForProject("test")).thenReturn(Lists.list(fishEyeInstance));
        when(apiManager.callFisheye(any(FishEyeInstance.class), any(), any())).thenReturn(Lists.list(review, review2));

        ReviewList reviews = reviewManager.getReviewsForIssue("test-1", "test");
        Assertions.assertEquals(1, reviews.getReviews().size());
        Assertions.assertEquals(review, reviews.getReviews().get(0));
    }

    @Test
    public void testGetReviewsForIssueDisabledTextCruSearch()
    {
        // isChangesetCruSearch is not stubbed, so the mock returns false and both kinds of search
        // are off, giving an empty but non-null list.
        when(fisheyeConfig.isTextCruSearch()).thenReturn(false);
        when(fishEyeManager.existsCrucibleStandaloneInstances()).thenReturn(false);

        ReviewList reviews = reviewManager.getReviewsForIssue("test-1", "test");
        Assertions.assertEquals(0, reviews.getReviews().size());
    }

    @Test
    public void testGetReviewsForIssueEnabledChangesetCruSearch() throws IOException
    {
        // Only changeset search is on here; isTextCruSearch stays at the mock's false, so the
        // review can only come from the repository overload of callFisheye, the one stubbed below.
        when(fisheyeConfig.isChangesetCruSearch()).thenReturn(true);
        when(fishEyeManager.getRepositoriesForProject(any())).thenReturn(Lists.list(fishEyeRepository));
        // The repository is reported as mapped and its instance as Crucible-enabled; the next test
        // flips isCru to false and expects no reviews.
        when(repositoryStore.isMapped(any())).thenReturn(true);
        when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);
        when(fishEyeInstance.isCru()).thenReturn(true);
        ReviewImpl review = new ReviewImpl(
                "1",
                "Test Review",
                "Test Review Description",
                "Open",
                1,
                "https://fisheye.example.com");
        when(apiManager.callFisheye(any(FishEyeRepository.class), any(), any())).thenReturn(Lists.list(review));

        ReviewList reviews = reviewManager.getReviewsForIssue("test-1", "test");
        Assertions.assertEquals(1, reviews.getReviews().size());
        Assertions.assertEquals(review, reviews.getReviews().get(0));
    }

    @Test
    public void testGetReviewsForIssueEnabledChangesetCruSearchForNoCru()
    {
        when(fisheyeConfig.isChangesetCruSearch()).thenReturn(true);
        when(fishEyeManager.getRepositoriesForProject(any())).thenReturn(Lists.list(fishEyeRepository));
        when(repositoryStore.isMapped(any())).thenReturn(true);
        when(fishEyeRepository.getInstance()).thenReturn(fishEyeInstance);
        // With the instance not Crucible-enabled, the same mapped repository yields no reviews.
        when(fishEyeInstance.isCru()).thenReturn(false);

        ReviewList reviews = reviewManager.getReviewsForIssue("test-1", "test");
        Assertions.assertEquals(0, reviews.getReviews().size());
    }

}
