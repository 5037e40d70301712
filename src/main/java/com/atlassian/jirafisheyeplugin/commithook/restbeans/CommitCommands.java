package com.atlassian.jirafisheyeplugin.commithook.restbeans;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The commands of a commit for one issue: who committed, the issue's key, and each command's name
 * and arguments, e.g. {@code {"user": "alice", "issueKey": "JFEP-1", "commands": [{"name":
 * "log-work", "arguments": ["1h", "tests"]}]}}.
 */
public class CommitCommands
{
    private final String user;
    private final String issueKey;
    private final List<Command> commands;

    @JsonCreator
    public CommitCommands(@JsonProperty("user") String user, @JsonProperty("issueKey") String issueKey,
            @JsonProperty("commands") List<Command> commands)
    {
        this.user = user;
        this.issueKey = issueKey;
        this.commands = commands == null ? Collections.<Command>emptyList() : commands;
    }

    public String getUser()
    {
        return user;
    }

    public String getIssueKey()
    {
        return issueKey;
    }

    public List<Command> getCommands()
    {
        return commands;
    }

    /** One command: its name (a {@link com.atlassian.jirafisheyeplugin.commithook.CommandType}'s) and its arguments. */
    public static class Command
    {
        private final String name;
        private final List<String> arguments;

        @JsonCreator
        public Command(@JsonProperty("name") String name, @JsonProperty("arguments") List<String> arguments)
        {
            this.name = name;
            this.arguments = arguments == null ? Collections.<String>emptyList() : arguments;
        }

        public String getName()
        {
            return name;
        }

        public List<String> getArguments()
        {
            return arguments;
        }
    }
}
