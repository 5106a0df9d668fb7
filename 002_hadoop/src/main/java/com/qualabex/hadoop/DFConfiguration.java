package com.qualabex.hadoop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * A holder for the Hadoop configuration.  The configuration can be written to a
 * file, and the distributed and local file systems are accessed through it.
 */
public class DFConfiguration {

    private static final Logger logger = Logger.getLogger(DFConfiguration.class);

    private static final String OLD_HTTP_JT_PROPERTY_KEY = "mapred.job.tracker.http.address";
    private static final String OLD_HTTP_DFS_KEY = "dfs.http.address";
    private static String OLD_HTTP_DFS_SEC_KEY = "dfs.secondary.http.address";
    private static String OLD_JT_IPC_ADDRESS = "mapred.job.tracker";

   public static final String HTTP_JT_PROPERTY_KEY = "mapreduce.jobtracker.http.address";
    public static final String HTTP_DFS_KEY = "dfs.namenode.http-address";
    public static final String HTTP_DFS_SEC_KEY = "dfs.namenode.secondary.http-address";
    private static final String JT_IPC_ADDRESS = "mapreduce.jobtracker.address";

    private final Configuration _conf = new Configuration();
    private File _tempDirectory;
    private File _configFile;
    private boolean _isSetup = false;
    private boolean _verbose;

    private FileSystem _hdfs;
    private LocalFileSystem _localFS;
    private String _remoteUserName;
    private String _remotePassword;

    /**
     * Default constructor
     *
     * @throws IOException
     */
    public DFConfiguration() throws IOException {
        // A null stream makes addResource a no-op, so no temp directory is created here.
        this(null, 2048);
    }

    /**
     * Constructor that takes an input stream.
     *
     * @param inputStream  stream representing the XML configuration path.
     * @param buffer_size  buffer size.
     * @throws IOException
     */
    public DFConfiguration(InputStream inputStream, int buffer_size) throws IOException {
        addResource(inputStream, buffer_size);
    }

    /**
     * This is typically used to get from properties for "webinterface".
     * <p/>
     * property address.
     *
     * @return string containing the HTTP address.
     */
    public String getDFSHTTPAddress() {
        // The new key wins over the old one when both are set; null when neither is set.
        if (isPropertySet(HTTP_DFS_KEY)) {
            return getValue(HTTP_DFS_KEY);
        } else if (isPropertySet(OLD_HTTP_DFS_KEY)) {
            return getValue(OLD_HTTP_DFS_KEY);
        }

        return null;
    }

    /**
     * This is typically used to get from properties for "webinterface".
     * <p/>
     * property address.
     *
     * @return string containing the HTTP address.
     */
    public String getDFSSecHTTPAddress() {
        if (isPropertySet(HTTP_DFS_SEC_KEY)) {
            return getValue(HTTP_DFS_SEC_KEY);
        } else if (isPropertySet(OLD_HTTP_DFS_SEC_KEY)) {
            return getValue(OLD_HTTP_DFS_SEC_KEY);
        }

        return null;
    }

    /**
     * This is typically used to get from properties for "webinterface".
     * <p/>
     * property address.
     *
     * @return string containing the HTTP address.
     */
    public String getJobTrackerHTTPAddress() {
        if (isPropertySet(HTTP_JT_PROPERTY_KEY)) {
            return getValue(HTTP_JT_PROPERTY_KEY);
        } else if (isPropertySet(OLD_HTTP_JT_PROPERTY_KEY)) {
            return getValue(OLD_HTTP_JT_PROPERTY_KEY);
        } else {

            // An empty address here means neither IPC key is set, and the method returns null.
            String jobMachine = "";

            if (isPropertySet(JT_IPC_ADDRESS)) {
                jobMachine = getValue(JT_IPC_ADDRESS);
            } else if (isPropertySet(OLD_JT_IPC_ADDRESS)) {
                jobMachine = getValue(OLD_JT_IPC_ADDRESS);
            }

            if (jobMachine.length()>0) {
                //  strip the IPC port, if any, and use the job tracker's web port.
                int colon = jobMachine.indexOf(":");
                if (colon >= 0) {
                    jobMachine = jobMachine.substring(0,colon);
                }
                jobMachine += ":50030";
                return jobMachine;
            }
        }

        return null;
    }

    /**
     * Returns the core-site.xml representing the configuration file.
     *
     * @return file.
     */
    public File getConfigFile() {
        return _configFile;
    }

    /**
     * Returns the path of the core-site.xml representing the configuration file.
     *
     * @return file (or null if the file has not been created yet).
     */
    public String getConfigFilePath() {
        return _configFile != null ? _configFile.getAbsolutePath() : null;
    }

    /**
     * Sets a key value in the stored configuration properties.
     *
     * @param key   key name.
     * @param value value for the key.
     */
    public void setKeyValue(String key, String value) {
        logger.trace("setting " + key + "= " + value);
        _conf.set(key, value);
        // Clearing the flag makes the next setupEnvironment() write core-site.xml again with this
        // value.
        _isSetup = false;
    }

    /**
     * Attempts to retrieve the value for a key.
     *
     * @param key name.
     * @return property value.
     */
    public String getValue(String key) {
        String value = _conf.get(key);
        logger.trace("retrieving " + key + "= " + value);
        return value;
    }

    /**
     * Attempts to retrieve the value for a key.
     *
     * @param key          name.
     * @param defaultValue default value to use if not present.
     * @return property value.
     */
    public String getValue(String key, String defaultValue) {
        String value = _conf.get(key, defaultValue);
        logger.trace("retrieving w default " + key + "= " + value);
        return value;
    }

    /**
     * Indicates whether this configuration object should generate verbose output.
     *
     * @param verbose boolean indicating whether verbose output is to be used.
     */
    public void setVerbose(boolean verbose) {
        _verbose = verbose;
    }

    /**
     * returns whether this configuration object should generate verbose output.
     *
     * @return boolean indicating whether verbose output is to be used.
     */
    public boolean isVerbose() {
        return _verbose;
    }

    /**
     * Read the contents of the specified resource.  Can be supplied as either a path, or a reference
     * to a resource.
     *
     * @param filename string representing a file name or resource.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void addResourceFile(String filename) throws FileNotFoundException, IOException {
        if (filename != null && filename.length() > 0) {

            //  UNC paths are copied through a stream; other paths are added directly.
            if (filename.startsWith("\\\\")) {
                // The UNC file is copied into the temp directory through addResource, and that
                // copy is what gets registered.
                FileInputStream inputStream = new FileInputStream(filename);
                try {
                    addResource(inputStream, 2024);
                } finally {
                    inputStream.close();
                }
            } else {
                _conf.addResource(DFHadoopUtil.getPathFromString(filename));
            }

            _isSetup = false;  //  need to verify it is good.

        }

    }

    /**
     * Adds the resource (XML file) to the list of configuration resources.  These are loaded in order
     * according to the ordering of the XML element (properties) in the files.  Items in later contexts
     * will overwrite those whose keys were in earlier locations.
     *
     * @param inputStream input stream representing the configuration file input.
     * @throws IOException
     */
    public void addResource(InputStream inputStream, int buffer_size) throws IOException {

        // A null stream is ignored and creates no temp directory.
        if (inputStream != null) {

            //  create a temporary file containing the input resource and add it to the configuration.
            if (_tempDirectory == null) {
                // The temp directory is created lazily and shared with setupEnvironment().
                // cleanUp() deletes it together with every copied resource.
                _tempDirectory = DFHadoopUtil.createTempDirectory();
            }

            //  create the file we will write the xml resource to.
            File configFile = File.createTempFile("dfh_", ".xml", _tempDirectory);

            //  now write the resource to the local file system.
            FileOutputStream f = new FileOutputStream(configFile);
            try {
                // buffer_size must be positive, because it sizes the buffer and limits each read.
                byte[] buffer = new byte[buffer_size];

                int n = 0;
                while ((n = inputStream.read(buffer, 0, buffer_size)) != -1)
                    f.write(buffer, 0, n);
                f.flush();
            } finally {
                //  closed even when the copy fails.
                f.close();
            }

            logger.debug("resource file " + configFile.getAbsolutePath() + " created and added to config properties.");

            //  now load the resource
            addResourceFile(configFile.getAbsolutePath());
            _isSetup = false;  //  mark the configuration object as not set up.

        }

    }

    /**
     * This is the live object. Changes made through it do not clear _isSetup, so a written
     * core-site.xml is not refreshed.
     */
    public Configuration getHadoopConfiguration() throws IOException {
        return _conf;
    }

    /**
     * Gets the configuration as properties.
     *
     * @return properties object.
     */
    public Properties getProperties() {
        // This builds a new snapshot of every property on each call.
        Properties properties = new Properties();
        Iterator<Map.Entry<String, String>> iter = _conf.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            properties.put(entry.getKey(), entry.getValue());
        }
        return properties;
    }


    /**
     * Returns true if the cluster configuration contains the specified property.
     *
     * @param name property name.
     * @return value
     */
    public boolean isPropertySet(String name) {

        // This copies the whole configuration on every check. A key counts as set whatever its
        // value.
        return getProperties().containsKey(name);

    }

    /**
     * Returns the temporary directory holding the generated configuration files.
     *
     * @return directory.
     */
    public File getTempDirectory() {
        return _tempDirectory;
    }

    /**
     * Sets up the environment for processing:
     * <p/>
     * 1) A temp. directory is made, if not already present.
     * 2) The configuration is written to core-site.xml in that directory.
     * 3) The directory is added to the context class loader of the current thread.
     *
     * @throws IOException
     */
    public void setupEnvironment() throws IOException {

        // The file is written once until setKeyValue, addResource, addResourceFile or cleanUp
        // clears the flag.
        if (_isSetup)
            return;

        if (_tempDirectory == null) {
            _tempDirectory = DFHadoopUtil.createTempDirectory();
        }

        // The name core-site.xml matters. Hadoop's Configuration loads core-site.xml from the
        // class path, and this directory is put on the context class loader below.
        _configFile = new File(_tempDirectory.getAbsolutePath(), "core-site.xml");
        FileOutputStream fstream = new FileOutputStream(_configFile);

        //  write the configuration to the file.
        try {
            ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
            // Each effective call wraps the current context loader in a new one, so repeated
            // setups nest loaders.
            URLClassLoader urlClassLoader = new URLClassLoader(new URL[]{_tempDirectory.toURI().toURL()}, currentThreadClassLoader);
            Thread.currentThread().setContextClassLoader(urlClassLoader);

            _conf.writeXml(fstream);

            if (logger.isTraceEnabled()) {
                dumpClassPath(urlClassLoader);
                forceDumpConfig(_conf);
            }
        } finally {
            // If writing fails the stream is still closed and _isSetup stays false, so the next
            // call tries again.
            fstream.close();
        }

        _isSetup = true;

        logger.info("Configuration file written to: " + _configFile.getAbsolutePath());

    }

    /**
     * Returns the hadoop distributed filesystem based on the currently set parameters in the configuration.
     *
     * @return hadoop files system.
     * @throws IOException
     */
    public synchronized FileSystem getFileSystem() throws IOException {
        if (_hdfs == null) {
            // newInstance bypasses Hadoop's FileSystem cache, so closing this instance in
            // cleanUp() does not close one shared with other code.
            _hdfs = FileSystem.newInstance(getHadoopConfiguration());
            logger.debug("getting hdfs, " + _hdfs.toString());
        }

        return _hdfs;

    }

    /**
     * Sets up the local file system with the current configuration if
     * not already done.
     *
     * @return local file system.
     */
    public LocalFileSystem getLocalFileSystem() throws IOException {
        if (_localFS == null) {
            // Unlike getFileSystem(), this takes the instance from Hadoop's FileSystem cache.
            _localFS = FileSystem.getLocal(getHadoopConfiguration());
        }

        return _localFS;
    }

    /**
     * Cleans up the local hadoop environment, removing generated files and temporary directories/files,
     * then finalizes.  Will also attempt to close the file system if it is open.
     */
    public void cleanUp() throws IOException {

        //  close the filesystem object if it is open.
        if (_hdfs != null) {
            _hdfs.close();
            logger.debug("hdfs closed, " + _hdfs.toString());
            // Clearing the field lets a later getFileSystem() open a fresh instance.
            _hdfs = null;
        }

        //  also close the local FS if open.
        if (_localFS != null) {
            _localFS.close();
            _localFS = null;
        }

        if (_tempDirectory != null) {
            //  now delete the temp directory and all its contents.
            boolean success = DFHadoopUtil.deleteDir(_tempDirectory);
            if (success) {
                logger.debug("configuration temporary directory, " + _tempDirectory.getAbsolutePath() + ", deleted.");
            } else {
                logger.error("could not delete configuration temporary directory, " + _tempDirectory.getAbsolutePath() + ".");
            }

            // Clearing the field makes the next addResource or setupEnvironment create a new
            // directory. That holds even if the delete failed.
            _tempDirectory = null;
        }

        logger.debug("configuration cleaned up ");

        // This forces the next setupEnvironment() to rewrite core-site.xml in the new directory.
        _isSetup = false;

    }

    /**
     * Sets the user name used to connect to the remote Hadoop cluster.
     *
     * @param remoteUserName name for Hadoop user
     */
    public void setRemoteUserName(String remoteUserName) {
        _remoteUserName = remoteUserName;
    }

    /**
     * Returns the user name used to access the Hadoop cluster.
     *
     * @return user name (empty for local).
     */
    public String getRemoteUserName() {
        return _remoteUserName;
    }

    /**
     * Sets the password reference used to access the remote Hadoop cluster.
     *
     * @param remotePassword reference for the Hadoop password used to connect.
     */
    public void setRemotePassword(String remotePassword) {
        _remotePassword = remotePassword;
    }

    /**
     * returns the password reference used to access the remote Hadoop cluster.
     *
     * @return reference to the password
     */
    public String getRemotePassword() {
        return _remotePassword;
    }

    /**
     * returns the user object that represents the access/permissions of the user connecting to the Hadoop
     * resource.  A remote user is created when a remote user name is set; otherwise the current user is used.
     *
     * @return user information.
     */
    public synchronized UserGroupInformation getHadoopUser() throws IOException {

        // A non-empty name returns a remote user built from the name alone. The stored password is
        // not used here, and the configuration is not applied to UserGroupInformation.
        if ((_remoteUserName!=null) && (_remoteUserName.length()>0)) {
            return UserGroupInformation.createRemoteUser(_remoteUserName);
        }

        //  in all other situations, just confirm and set the hadoop configuration as intended for the user (it may be local).
        if (null != _conf) {
            // UserGroupInformation.setConfiguration is process-wide. It must run before
            // getCurrentUser so the login uses this configuration's security settings.
            UserGroupInformation.setConfiguration(_conf);
        }

        return UserGroupInformation.getCurrentUser();

    }

    /**
     * Dumps the class path for the classloader, including all parents and their parents.
     *
     * @param loader classloader instance.
     */
    public static void dumpClassPath(ClassLoader loader) {
        // Loaders that are not URLClassLoaders only log a notice, and the walk still continues to
        // their parent.
        if (loader instanceof URLClassLoader) {
            URLClassLoader ucl = (URLClassLoader) loader;
            URL[] urls = ucl.getURLs();
            for (int i = 0; i < urls.length; i++) {
                logger.trace(urls[i].getFile());
            }
        } else {
            logger.trace("Unable to dump class path.");
        }

        if (loader.getParent() != null) {
            dumpClassPath(loader.getParent());
        }

    }

    /**
     * Force dump all system properties and the environmental variables.
     *
     * @param config configuration object.
     */
    public static void forceDumpConfig(Configuration config) {

        //  get all environmental variables.
        Map<String, String> env = System.getenv();
        for (String envName : env.keySet()) {
            logger.trace("(ENV) " + envName + "= " + env.get(envName));
        }

        //  now get all system properties.
        Properties props = System.getProperties();
        Set<Object> keys = props.keySet();
        Iterator<Object> it = keys.iterator();
        while (it.hasNext()) {
            // The keys and values are cast to String, so a non-String system property entry throws
            // ClassCastException.
            String key = (String) it.next();
            String value = (String) props.get(key);
            logger.trace("(PROP) " + key + "= " + value);
        }

        //  now get all the properties from the current configuration object
        Iterator<Map.Entry<String, String>> itc = config.iterator();
        while (itc.hasNext()) {
            Map.Entry<String, String> entry = itc.next();
            logger.trace("(CFG) " + entry.getKey() + "= " + entry.getValue());
        }
    }

}
