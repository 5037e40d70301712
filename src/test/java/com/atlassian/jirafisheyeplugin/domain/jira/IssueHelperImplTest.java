/*
 * Verifies that IssueHelperImpl.getOldIssueKeys returns what IssueManager.getAllIssueKeys gives
 * for the same issue id. MockitoExtension creates the mock and @InjectMocks builds the helper
 * around it, so no wiring is written by hand.
 */
package com.atlassian.jirafisheyeplugin.domain.jira;

import com.atlassian.jira.issue.IssueManager;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class IssueHelperImplTest {

    @Mock
    private IssueManager mockIssueManager;

    @InjectMocks
    private IssueHelperImpl issueHelper;

    @Test
    public void shouldGetOldIssueKeysReturnIssueManager() {

        Long issueId = 1234L;
        Set<String> previousIssueKeys = SetUtils.hashSet("a", "b");

        // The stub answers only for id 1234, and isEqualTo compares with equals, so the helper
        // passes by returning any collection equal to the set {a, b}.
        Mockito.when(mockIssueManager.getAllIssueKeys(issueId)).thenReturn(previousIssueKeys);

        Collection<String> oldIssueKeys = issueHelper.getOldIssueKeys(issueId);

        Assertions.assertThat(oldIssueKeys).isEqualTo(previousIssueKeys);
    }
}
