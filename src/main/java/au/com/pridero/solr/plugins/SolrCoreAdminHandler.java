/*
 * Extends Solr's core admin handler so that a CREATE request lays out the new core's folders on
 * disk before the standard create runs. handleCreateAction resolves instanceDir, with relative
 * paths placed under the solr home's cores folder. It makes the instance, conf and data
 * directories through makeDirIfDoesntExist, then copies the home's shared conf tree into the new
 * conf directory through copyDir and copyFile. A relative instanceDir is swapped for its absolute
 * path before the request is passed to the parent. A directory that cannot be made, is not a
 * directory or is not writable stops the request with a SolrException before the parent is
 * reached.
 */
package au.com.pridero.solr.plugins;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.handler.admin.CoreAdminHandler;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrQueryResponse;

public class SolrCoreAdminHandler extends CoreAdminHandler {

    public SolrCoreAdminHandler() {
        super();
    }

    public SolrCoreAdminHandler(CoreContainer coreContainer) {
        super(coreContainer);
    }

    /**
     * override default functionality to copy the conf dir to the correct location, then it will work as normal...
     */
    @Override
    protected boolean handleCreateAction(SolrQueryRequest req, SolrQueryResponse rsp) throws SolrException {
        String fileSeparator = File.separator;
        String solrHome = this.coreContainer.getSolrHome();
        String coresFolder = solrHome + fileSeparator + "cores";
        File confFolder = new File(solrHome + fileSeparator + "conf");

        SolrParams solrParams = req.getParams();

        // -----------------------------------------------------------------------
        // Do a pre check to ensure all the required parameters have been
        // specified.
        // -----------------------------------------------------------------------
        String name = solrParams.get("name");
        if (name == null) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Error executing Example implementation of CREATE - no name specified");
        }

        String instanceDir = solrParams.get("instanceDir");
        if (instanceDir == null) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Error executing Example implementation of CREATE - no instanceDir specified");
        }

        // -----------------------------------------------------------------------
        // Check to see if we have to create the instanceDir for the core....
        // -----------------------------------------------------------------------
        boolean instanceDirIsAbsolute = true;
        File instanceFolder = new File(instanceDir);
        // Example: with solr home /var/solr, an instanceDir of "shop" resolves to
        // /var/solr/cores/shop. An absolute instanceDir is used exactly as given.
        if (!instanceFolder.isAbsolute()) {
            instanceFolder = new File(coresFolder + fileSeparator + instanceDir);
            instanceDirIsAbsolute = false;
        }
        instanceFolder = this.makeDirIfDoesntExist(instanceFolder);
        // The conf folder always sits inside the resolved instance folder, whichever way
        // instanceDir was given.
        File confDir = this.makeDirIfDoesntExist(instanceFolder + fileSeparator + "conf");

        // -----------------------------------------------------------------------
        // Create the data dir
        // -----------------------------------------------------------------------
        String dataDir = solrParams.get("dataDir");
        // The default is data under the resolved instance folder, e.g. /var/solr/cores/shop/data.
        // A dataDir that is passed in is created as given, so a relative one resolves against the
        // process working directory.
        if (dataDir == null) {
            dataDir = instanceFolder + fileSeparator + "data";
        }
        this.makeDirIfDoesntExist(dataDir);

        // -----------------------------------------------------------------------
        // pick up the solrconfig.xml file if one has been set.
        // -----------------------------------------------------------------------
        String configFile = solrParams.get("config");
        String schemaFile = solrParams.get("schema");

        // -----------------------------------------------------------------------
        // Now copy the folder to the correct location.
        // -----------------------------------------------------------------------
        try {
            // Files already in the target conf folder with the same names are overwritten. Any
            // failure here, including a SolrException from makeDirIfDoesntExist inside copyDir, is
            // rewrapped as SERVER_ERROR.
            this.copyDir(confFolder, confDir);
        } catch (Exception e) {
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Error executing Example implementation of CREATE", e);
        }

        // -----------------------------------------------------------------------
        // check to see if we were passed a relative path for the instanceDir, if
        // so then change if for create to an absolute path
        // -----------------------------------------------------------------------
        if (!instanceDirIsAbsolute) {
            // The first instanceDir entry is replaced in a copy of the parameters, and the rebuilt
            // parameters are set on the request. This way the parent's create sees the same
            // absolute folder that was prepared above.
            NamedList namedList = solrParams.toNamedList();
            int index = namedList.indexOf("instanceDir", 0);
            namedList.setVal(index, instanceFolder.getAbsolutePath());

            req.setParams(SolrParams.toSolrParams(namedList));
        }

        // -----------------------------------------------------------------------
        // Now let core admin do the work
        // -----------------------------------------------------------------------
        return super.handleCreateAction(req, rsp);
    }

    /**
     * Do a recursive copy from a orig to a dest
     * 
     * @param orig
     *            the original folder
     * @param dest
     *            the destination folder
     * @throws IOException
     */
    protected void copyDir(File orig, File dest) throws IOException {
        // Directories recurse entry by entry and create each matching destination folder first. A
        // file copied onto an existing directory keeps its own name inside it. Otherwise dest is
        // taken as the target file path.
        if (orig.isDirectory()) {
            dest = this.makeDirIfDoesntExist(dest);

            String[] files = orig.list();
            for (int i = 0; i < files.length; i++) {
                File src = new File(orig, files[i]);
                File dst = new File(dest, files[i]);
                this.copyDir(src, dst);
            }
        } else if (dest.isDirectory()) {
            File dst = new File(dest, orig.getName());
            this.copyFile(orig, dst);
        } else {
            this.copyFile(orig, dest);
        }
    }

    protected void copyFile(File orig, File dest) throws IOException {
        // try-with-resources closes both streams even when a read or write fails. Opening the
        // output stream creates dest or truncates it.
        try (InputStream in = new FileInputStream(orig); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            BufferedInputStream bin = new BufferedInputStream(in);
            int count = 0;

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((count = bin.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Convenience overload that wraps the path in a File and applies the same checks.
     */
    protected File makeDirIfDoesntExist(String path) throws SolrException {
        File file = new File(path);

        return this.makeDirIfDoesntExist(file);
    }

    protected File makeDirIfDoesntExist(File file) throws SolrException {
        try {
            // The result of mkdirs is not checked here, because the isDirectory and canWrite tests
            // below decide whether the folder is usable.
            if (!file.exists()) {
                file.mkdirs();
            }

            if (!file.isDirectory()) {
                throw new SolrException(SolrException.ErrorCode.NOT_FOUND, "Invalid directory: " + file);
            } else if (!file.canWrite()) {
                throw new SolrException(SolrException.ErrorCode.FORBIDDEN, "Unable to write to directory: " + file);
            }
        } catch (SolrException e) {
            throw e;
        } catch (Exception e) {
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Error executing Example implementation of CREATE", e);
        }

        return file;
    }
}
