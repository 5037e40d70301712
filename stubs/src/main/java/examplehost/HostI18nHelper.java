/*
 * Part of the example host that plays Jira: the texts of the plug-in's i18n resource (named in its
 * descriptor), in the default language.
 */
package examplehost;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.atlassian.jira.util.I18nHelper;

import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

class HostI18nHelper implements I18nHelper
{
    private ResourceBundle bundle;

    /** @return the text of the key; the key itself if the plug-in has none */
    public String getText(String key)
    {
        try
        {
            return bundle().getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    public String getText(String key, String value1)
    {
        return MessageFormat.format(getText(key), value1);
    }

    public String getText(String key, String value1, String value2)
    {
        return MessageFormat.format(getText(key), value1, value2);
    }

    public String getText(String key, String value1, String value2, String value3)
    {
        return MessageFormat.format(getText(key), value1, value2, value3);
    }

    public String getText(String key, String value1, String value2, String value3, String value4)
    {
        return MessageFormat.format(getText(key), value1, value2, value3, value4);
    }

    private synchronized ResourceBundle bundle()
    {
        if (bundle == null)
        {
            try
            {
                final Node location = new SAXReader().read(HostI18nHelper.class.getClassLoader().getResource(ExampleHost.DESCRIPTOR))
                        .selectSingleNode("/atlassian-plugin/resource[@type='i18n']/@location");
                bundle = ResourceBundle.getBundle(location.getText());
            }
            catch (DocumentException e)
            {
                throw new IllegalStateException("Cannot read the plug-in descriptor", e);
            }
        }
        return bundle;
    }
}
