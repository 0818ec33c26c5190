/*
 * Sets up a fresh Solr home under target before each test, starts a CoreContainer on it, and shuts
 * the container down afterwards. Each test sends core admin parameters through the request helper
 * to the container's core admin handler. It then checks the registered core names and the folders
 * on disk. A failed request is read from the response's exception field, not caught as a thrown
 * exception.
 */
package au.com.pridero.solr.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs core admin requests through the handler that the shipped solr.xml names, in a copy of
 * the shipped Solr home (solr.xml and conf/) named by a relative path.
 */
public class SolrCoreAdminHandlerTest {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private final File home = new File("target/solr-home");
    private CoreContainer cores;

    @Before
    public void loadSolr() throws Exception {
        // Clearing the home first keeps cores folders from earlier runs out, which the tests that
        // assert no cores folder exists depend on.
        FileUtils.deleteDirectory(this.home);
        FileUtils.copyFileToDirectory(new File("solr/solr.xml"), this.home);
        FileUtils.copyDirectory(new File("solr/conf"), new File(this.home, "conf"));
        // The container is built from the copied solr.xml, so the handler under test is whichever
        // one that file names.
        this.cores = new CoreContainer(this.home.getPath(), new File(this.home, "solr.xml"));
    }

    @After
    public void shutdownSolr() {
        this.cores.shutdown();
    }

    private SolrQueryResponse request(String... namesAndValues) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        // Arguments are read as name, value pairs; an odd count makes the index i + 1 run past the
        // array. For example, ("action", "STATUS") adds one parameter.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        SolrQueryResponse rsp = new SolrQueryResponse();
        // The request has no core because core admin actions act on the container; errors are left
        // on the response for callers to inspect.
        this.cores.getMultiCoreHandler().handleRequest(new LocalSolrQueryRequest(null, params), rsp);
        return rsp;
    }

    private void assertTemplateCopied(File instanceFolder) {
        assertTrue(new File(instanceFolder, "conf/solrconfig.xml").isFile());
        assertTrue(new File(instanceFolder, "conf/schema.xml").isFile());
    }

    @Test
    public void createWithRelativeInstanceDirMakesCoreUnderCores() {
        assertTrue(this.cores.getMultiCoreHandler() instanceof SolrCoreAdminHandler);
        assertNull(this.request("action", "CREATE", "name", "books", "instanceDir", "books").getException());

        // A relative instanceDir of "books" is expected to resolve to home/cores/books.
        File instanceFolder = new File(this.home, "cores/books");
        assertTrue(this.cores.getCoreNames().contains("books"));
        this.assertTemplateCopied(instanceFolder);
        assertTrue(new File(instanceFolder, "data").isDirectory());

        NamedList status = (NamedList) this.request("action", "STATUS").getValues().get("status");
        NamedList books = (NamedList) status.get("books");
        // STATUS reports instanceDir as an absolute path ending in a separator.
        assertEquals(instanceFolder.getAbsolutePath() + File.separator, books.get("instanceDir"));
    }

    @Test
    public void createWithAbsoluteInstanceDirAndDataDirUsesBoth() throws Exception {
        File base = new File("target/absolute-core").getAbsoluteFile();
        FileUtils.deleteDirectory(base);
        File instanceFolder = new File(base, "instance");
        File dataFolder = new File(base, "data");
        assertNull(this.request("action", "CREATE", "name", "abs", "instanceDir", instanceFolder.getPath(),
                "dataDir", dataFolder.getPath()).getException());

        assertTrue(this.cores.getCoreNames().contains("abs"));
        this.assertTemplateCopied(instanceFolder);
        assertTrue(new File(dataFolder, "index").isDirectory());
        // With dataDir given, the data goes there and nothing is created under the instance folder
        // or home/cores.
        assertFalse(new File(instanceFolder, "data").exists());
        assertFalse(new File(this.home, "cores").exists());
    }

    @Test
    public void createWithoutNameOrInstanceDirIsBadRequest() {
        // Each row holds the one parameter sent, its value and the expected suffix of the error
        // message.
        String[][] requests = { { "instanceDir", "books", "no name specified" }, { "name", "books", "no instanceDir specified" } };
        for (String[] r : requests) {
            SolrException e = (SolrException) this.request("action", "CREATE", r[0], r[1]).getException();
            assertEquals(400, e.code());
            assertTrue(e.getMessage(), e.getMessage().endsWith(r[2]));
        }
        // Rejected creates must register no core and create no cores folder.
        assertTrue(this.cores.getCoreNames().isEmpty());
        assertFalse(new File(this.home, "cores").exists());
    }
}
