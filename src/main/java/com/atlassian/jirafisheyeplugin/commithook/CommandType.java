package com.atlassian.jirafisheyeplugin.commithook;

/**
 * The commands that a commit may give the issues it names.
 */
public enum CommandType
{
    /** Takes a workflow action, named by its first argument. */
    TRANSITION("transition"),
    /** Logs the time of its first argument (e.g. "1h 30m"), with the rest as the comment. */
    LOG_WORK("log-work");

    private final String name;

    CommandType(String name)
    {
        this.name = name;
    }

    /** @return the command's name, as a commit gives it */
    public String getName()
    {
        return name;
    }

    /** @return the command of this name, case ignored, or null if there is none */
    public static CommandType fromName(String name)
    {
        for (CommandType type : values())
        {
            if (type.name.equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return null;
    }
}
