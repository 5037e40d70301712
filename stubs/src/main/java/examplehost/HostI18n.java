/*
 * Part of the example host that plays Jira: the texts of the plug-in's i18n resource (the one its
 * descriptor names), with their {0}-style arguments filled in.
 */
package examplehost;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import com.atlassian.jira.util.I18nHelper;

class HostI18n implements I18nHelper
{
    private static final String RESOURCE = "com/atlassian/jirafisheyeplugin/i18n.properties";

    private final Properties texts = new Properties();

    HostI18n()
    {
        try (InputStream in = HostI18n.class.getClassLoader().getResourceAsStream(RESOURCE))
        {
            texts.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
    }

    /** @return the text, or the key itself if the resource has no such text */
    public String getText(String key, Object... arguments)
    {
        final String text = texts.getProperty(key);
        return text == null ? key : MessageFormat.format(text, arguments);
    }

    public String getText(String key)
    {
        return getText(key, new Object[0]);
    }

    public String getText(String key, String value1)
    {
        return getText(key, new Object[] {value1});
    }

    public String getText(String key, String value1, String value2)
    {
        return getText(key, new Object[] {value1, value2});
    }

    public String getText(String key, String value1, String value2, String value3)
    {
        return getText(key, new Object[] {value1, value2, value3});
    }

    public String getText(String key, String value1, String value2, String value3, String value4)
    {
        return getText(key, new Object[] {value1, value2, value3, value4});
    }
}
