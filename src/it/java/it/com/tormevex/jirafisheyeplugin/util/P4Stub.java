/*
 * Provides a stub p4 script for tests and reads the p4.jobs file it leaves behind.
 * extractScriptPath copies the perforce/p4 resource into a temporary directory on the first call,
 * marks it executable and caches its path. The job checks look for p4.jobs in that same directory,
 * so they find it only after the script has been extracted and run. Before copying, extraction
 * asserts that Python exists at a fixed path.
 */
package it.com.tormevex.jirafisheyeplugin.util;

import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import org.junit.Assert;

public class P4Stub
{
    private static final String JOBS_FILE = "p4.jobs";

    private static final String PYTHON_BINARY_PATH = "/usr/bin/python";

    /**
     * Created on the first extraction and then reused, so the script and its jobs file share one
     * directory for this object's life.
     */
    private File tempDir;
    /**
     * Null until the script is extracted; extractScriptPath tests this so the copy happens only
     * once.
     */
    private String absolutePath;

    public boolean p4JobsFileExists()
    {
        return new File(tempDir, JOBS_FILE).exists();
    }

    /**
     * Returns false if the file was absent or could not be deleted. The directory is kept, as the
     * cached script still writes its jobs file there.
     */
    public boolean deleteP4JobsFile()
    {
        return new File(tempDir, JOBS_FILE).delete();
    }

    public boolean jobExists(final String jobName) throws IOException
    {
        final File tmpFile = new File(tempDir, JOBS_FILE);
        // The existence check comes first, so a missing file gives false instead of the
        // FileNotFoundException that FileReader would throw.
        return p4JobsFileExists() && searchFile(jobName, tmpFile);
    }

    private boolean searchFile(final String jobName, final File tmpFile) throws IOException
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(tmpFile));
            String line;
            do
            {
                // Only whole lines match, exactly and case-sensitively: with lines "JOB1" and
                // "JOB12", "JOB1" is found but "JOB" is not. At end of file readLine returns null,
                // which equals no name, so the loop ends and false is returned.
                line = reader.readLine();
                if (jobName.equals(line))
                {
                    return true;
                }
            }
            while (line != null);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        return false;
    }

    public String extractScriptPath() throws Exception
    {
        if (absolutePath == null)
        {
            prepareP4Script();
        }
        return absolutePath;
    }

    private void prepareP4Script() throws IOException
    {
        if (tempDir == null)
        {
            tempDir = Files.createTempDir();
        }
        // A missing interpreter fails the test here with the expected path in the message, before
        // anything is copied.
        assertPythonExists();
        final URL resource = Resources.getResource("perforce/p4");
        final File p4path = new File(tempDir, "p4");
        FileOutputStream outputStream = null;
        try
        {
            outputStream = new FileOutputStream(p4path); // throws FileNotFoundException
            Resources.copy(resource, outputStream); // throws IOException
        }
        finally
        {
            if (outputStream != null)
            {
                outputStream.close();
            }

        }
        // The copied file must be executable to be run as a command.
        p4path.setExecutable(true);
        absolutePath = p4path.getAbsolutePath();
    }

    private void assertPythonExists()
    {
        final File pythonBinary = new File(PYTHON_BINARY_PATH);
        Assert.assertTrue(String.format("Python was not found in expected place: %s", PYTHON_BINARY_PATH), pythonBinary.exists());
    }
}
