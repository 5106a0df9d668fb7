package com.qualabex.hadoop;

import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Manages configuration and other internal hadoop housekeeping. 
 * Not strictly needed for hadoop access.
 */
public class DFConfiguration {

  private static final Logger logger = Logger.getLogger(DFConfiguration.class);
  
  private static final String OLD_HTTP_JT_PROPERTY_KEY   = "mapred.job.tracker.http.address";
  private static final String OLD_HTTP_DFS_KEY           = "dfs.http.address";
  private static String OLD_HTTP_DFS_SEC_KEY      = "dfs.secondary.http.address";
  private static String OLD_JT_IPC_ADDRESS        = "mapred.job.tracker";
  
  public static final String HTTP_JT_PROPERTY_KEY = "mapreduce.jobtracker.http.address";
  public static final String HTTP_DFS_KEY = "dfs.namenode.http-address";
  public static final String HTTP_DFS_SEC_KEY = "dfs.namenode.secondary.http-address";
  private static final String JT_IPC_ADDRESS = "mapreduce.jobtracker.address";
  
  private final Configuration _conf;
  private File _tempDirectory;
  private File _configFile;
  private boolean _isSetup;
  private boolean _verbose;
  
  private HashMap<String, FileSystem> fsMap = new HashMap<>();
  private LocalFileSystem _localFS;
  
  private String _remoteUserName;
  private String _remotePassword;

  private String _jaasName;
  private String _userPrincipal;
  
  public String getDFSHTTPAddress() {
	  // The current key wins over the old key; null when neither is present.
	  if (isPropertySet(HTTP_DFS_KEY)) return getValue(HTTP_DFS_KEY);
	  else if (isPropertySet(OLD_HTTP_DFS_KEY)) return getValue(OLD_HTTP_DFS_KEY);
	  else return null;
  }
  
  public String getDFSSecHTTPAddress() {
	  if (isPropertySet(HTTP_DFS_SEC_KEY)) return getValue(HTTP_DFS_SEC_KEY);
	  else if (isPropertySet(OLD_HTTP_DFS_SEC_KEY)) return getValue(OLD_HTTP_DFS_SEC_KEY);
	  else return null;
  }
  
  public String getJobTrackerHTTPAddress() {
	  if (isPropertySet(HTTP_JT_PROPERTY_KEY)) return getValue(HTTP_JT_PROPERTY_KEY);
	  else if (isPropertySet(OLD_HTTP_JT_PROPERTY_KEY)) return getValue(OLD_HTTP_JT_PROPERTY_KEY);
	  else {
			String jobMachine = "";
			if (isPropertySet(JT_IPC_ADDRESS)) jobMachine = getValue(JT_IPC_ADDRESS);
			else if (isPropertySet(OLD_JT_IPC_ADDRESS)) jobMachine = getValue(OLD_JT_IPC_ADDRESS);
			
		    // take job tracker IPC address, replace trailing port
			// with http port (50030) and return this address
		
			if (jobMachine.length() > 0) {
			   // Keeps only the host and appends the fixed HTTP port, e.g. "jt.host:8021" gives
			   // "jt.host:50030" and "jt.host" gives "jt.host:50030".
			   int colon = jobMachine.indexOf(":");
			   if (colon >= 0) jobMachine = jobMachine.substring(0, colon);
			   jobMachine += ":50030";
			   return jobMachine;
			}
	  }
	  // Reached when no HTTP key is set and no IPC address is set or it is empty.
	  return null;
  }

  /*
   * returns the dynamically generated config file.
   */
  public File getConfigFile() {
    // Null until setupEnvironment has run.
    return _configFile;
  }
  
  public String getConfigFilePath() {
    return (_configFile != null) ? _configFile.getAbsolutePath() : null;
  }

  public void setKeyValue(String key, String value) {
    logger.trace("setting " + key + "= " + value);
    _conf.set(key, value);
    // Any change invalidates the generated file, so setupEnvironment writes it again.
    _isSetup = false;
  }
  
  public String getValue(String key) {
    String value = _conf.get(key);
    logger.trace("retrieving " + key + "= " + value);
    return value;
  }
  
  public String getValue(String key, String defaultValue) {
	  String value = _conf.get(key, defaultValue);
	  logger.trace("retrieving w default " + key + "= " + value);
	  return value;
  }
  
  public void setVerbose(boolean verbose) {
    _verbose = verbose;
  }
  
  public boolean isVerbose() {
    return _verbose;
  }
  
  /**
   * add a resource file (hadoop xml configuration file), 
   * if the path is local, it becomes absolute via
   * {@link DFHadoopUtil#getPathFromString(String)}.
   * 
   * if the path is a network share (i.e., starts with double backslash), it is treated
   * as an InputStream, os a stream is opened and {@link #addResource(InputStream, int)} is
   * called.
   * @param filename
   * @throws FileNotFoundException
   * @throws IOException
   */
  public void addResourceFile(String filename) throws FileNotFoundException, IOException {
    // Null or empty names are ignored.
    if (filename == null || filename.length() == 0) return;
      
    if (filename.startsWith("\\\\")) {
      // A network share path is copied into a local temporary file through a stream with a
      // 2024-byte buffer, so Hadoop parses only local files.
      FileInputStream inputStream = new FileInputStream(filename);
      try {
        this.addResource(inputStream, 2024);
      }
      finally {
        inputStream.close();
      }
    }
    else {
      _conf.addResource(DFHadoopUtil.getPathFromString(filename));
    }
    _isSetup = false;
  }
  
  /**
   * add a resource file (hadoop xml configuration file) via inputStream, 
   * which has to point to an arbitrary location. All xml configuration information 
   * is written to one or more local temporary file, so it can be parsed by the hadoop libraries.
   * @param inputstream (null should generate an exception but doesn't)
   * @param bufferSize
   * @throws IOException
   */
  public void addResource(final InputStream inputStream, final int bufferSize) throws IOException {
    
    // arguments should be valid
    if (inputStream == null) return;
    
    // lazy init
    if (_tempDirectory == null) _tempDirectory = DFHadoopUtil.createTempDirectory();
    
    // Each call creates a new uniquely named file, so earlier resource copies stay registered.
    File configFile = File.createTempFile("dfh_", ".xml", _tempDirectory);
    FileOutputStream f = new FileOutputStream(configFile);
    try {
      // bufferSize must be positive; a negative value fails when the array is created.
      byte[] b = new byte[bufferSize];
      int n = 0;
      // Only the n bytes actually read are written, so short reads are copied correctly.
      while ((n = inputStream.read(b, 0, bufferSize)) != -1) {
        f.write(b, 0, n);
      }
      f.flush();
    }
    finally {
      // Closed even when the copy fails.
      f.close();
    }
    
    logger.debug("resource file " + configFile.getAbsolutePath() + " created and added to config properties.");
    
    // The copy is registered by its absolute path and stays in the temporary directory until
    // cleanUp.
    this.addResourceFile(configFile.getAbsolutePath());
    
    _isSetup = false;  // requires re-generation of temp config file
  } 
  
  /**
   * returns the hadoop configuration object, which can be used directly.
   * @throws IOException
   */
  public Configuration getHadoopConfiguration() throws IOException {
    return _conf;
  }
  
  
  public Properties getProperties() {
    Properties props = new Properties();
    Iterator<Map.Entry<String, String>> iter = _conf.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, String> entry = iter.next();
      props.put(entry.getKey(),entry.getValue());
    }
    return props;
  }
  
  public boolean isPropertySet(String name) {
    // Copies every configuration entry on each call, so the cost grows with the configuration
    // size.
    return getProperties().containsKey(name);
  }
  
  public File getTempDirectory() {
    return _tempDirectory;
  }

  /**
   * configuration files (xml resources) 
   * are read in and written to a local temporary file
   * "core-site.xml" in the temporary directory.
   * <p>
   * temporary files and directories 
   * are removed by calling {@link #cleanUp()} before
   * the application terminates.
   * @throws IOException
   */
  public void setupEnvironment() throws IOException {   
    
    // exit if already done
    if (_isSetup) return;
    
    // lazy init
    if (_tempDirectory == null) _tempDirectory = DFHadoopUtil.createTempDirectory();
    
    // Overwrites any earlier core-site.xml in the same temporary directory.
    _configFile = new File(_tempDirectory.getAbsolutePath(), "core-site.xml");
    FileOutputStream fstream = new FileOutputStream(_configFile);
    
    try {
        // make the temporary directory visible to resource lookups through the context class loader
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
        // Each call wraps the current context loader in a new URLClassLoader whose parent is the
        // previous one, so repeated setups nest loaders. The temporary directory goes first so
        // lookups of core-site.xml by name through this loader can find the generated file.
        URLClassLoader urlClassLoader = new URLClassLoader( new URL[] { _tempDirectory.toURI().toURL() }, currentThreadClassLoader );
        Thread.currentThread().setContextClassLoader( urlClassLoader );    
        
        // Writes every current property, including those loaded from added resources.
        _conf.writeXml(fstream);
        if (logger.isTraceEnabled()) {
          dumpClassPath(urlClassLoader);
          forceDumpConfig(_conf);
        }

    } 
    finally { 
      // Closed even when writing fails, in which case _isSetup stays false.
      fstream.close();
    }
    // Set only after the file was written and closed without error. setKeyValue, addResourceFile
    // and addResource reset it, so the next call rewrites the file.
    _isSetup = true;
    logger.info("Configuration file written to: " + _configFile.getAbsolutePath());
  }
  
  /**
   * returns hadoop file system object.
   * @param path
   * @return
   * @throws IOException
   */
  public synchronized FileSystem getFileSystem(Path path) throws IOException {
	URI uri;
    // A path without a scheme resolves against the configuration's default file system URI.
    if (path.toUri().getScheme() != null) uri = path.toUri();
    else                                  uri = FileSystem.getDefaultUri(this.getHadoopConfiguration());
    logger.debug("getting FileSystem instance: URI is" + uri.toString());
    String scheme = uri.getScheme();
    assert(scheme != null);
    // Instances are cached by scheme and authority, so each cluster gets its own instance.
    String fsKey = scheme + "://" + uri.getAuthority();
    FileSystem fs = fsMap.get(fsKey);
    if (fs == null) {
      // newInstance gives an instance outside Hadoop's shared FileSystem cache, so closing it in
      // closeAllFileSystems touches only this object's instances.
      fs = FileSystem.newInstance(uri, this.getHadoopConfiguration());
      fsMap.put(fsKey, fs);
    }
    return fs;
  }
 
  public synchronized FileSystem getDefaultFileSystem() throws IOException {
    URI uri = FileSystem.getDefaultUri(this.getHadoopConfiguration());
    Path path = new Path(uri);
    return this.getFileSystem(path);
  }
  
  public LocalFileSystem getLocalFileSystem() throws IOException {
	  // Created once on first use and reused until cleanUp.
	  if (_localFS == null) _localFS = FileSystem.getLocal(getHadoopConfiguration());
	  return _localFS;
  }
  
  /**
   * removes temporary file system setup and deletes dynamically created local file system content
   * @throws IOException
   */
  public synchronized void cleanUp() throws IOException {
    
    // File systems are closed before the temporary directory is deleted, and forgotten so that
    // the next getFileSystem opens a new one.
    closeAllFileSystems();
    fsMap.clear();
    
    if (_localFS != null) {
    	_localFS.close();
    	_localFS = null;
    }
    
    if (_tempDirectory != null) {
      boolean success = DFHadoopUtil.deleteDir(_tempDirectory);
      if (success) logger.debug("configuration temporary directory, " + _tempDirectory.getAbsolutePath() + ", deleted.");
      else logger.error("could not delete configuration temporary directory, " +  _tempDirectory.getAbsolutePath() + ".");
      // Cleared even when deletion failed, so the next setup or resource creates a fresh
      // directory.
      _tempDirectory = null;
    }

    logger.debug("configuration cleaned up");
    _isSetup = false;
  }
  
  /**
   * sets remote user name. If not set, 
   * the current user is used.
   * @param userName
   */
  public void setRemoteUserName(String userName) {
	_remoteUserName = userName;
  }
  
  /** 
   * returns remote user name
   * @return
   */
  public String getRemoteUserName() {
	 return _remoteUserName;
  }
  
  /** 
   * sets remote password (optional). Authentication is typically via
   * Keberos with principal set via {@link #setUserPrincipal(String, String)}.
   * This option allows specification of the actual login password separately.
   * @param password
   */
  public void setRemotePassword(String password) {
	 _remotePassword = password;
  }
  
  
  /**
   * returns remote password, if set.
   * @return
   */
  public String getRemotePassword() {
	  return _remotePassword;
  }

  public void setUserPrincipal(final String userPrincipal, String jaasName) {
	  _userPrincipal = userPrincipal;
	  _jaasName = jaasName;
  }
  
  
  public static class LoginCallbackHandler implements CallbackHandler {
	  final String _principal;
	  final String _password;
	  public LoginCallbackHandler(String userPrincipal, String password) {
		  _principal = userPrincipal;
		  _password = password;
	  }
	  @Override
	  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		  // Only name and password callbacks are answered; any other type aborts the login.
		  for (int i=0; i<callbacks.length; i++) {
			  if (callbacks[i] instanceof NameCallback) {
				  NameCallback nc = (NameCallback)callbacks[i];
				  nc.setName(_principal);
			  }
			  else if (callbacks[i] instanceof PasswordCallback) {
				  PasswordCallback pc = (PasswordCallback)callbacks[i];
				  pc.setPassword(_password.toCharArray());
			  }
			  else {
				  throw new UnsupportedCallbackException(callbacks[i], "Unrecognised callback");
			  }
		  }
	  }
  }
  
  static Subject getSubject(String jaasName, String userPrincipal, String password) throws LoginException {
	  LoginContext lc;
	  
	  // A non-empty name is resolved through the JAAS configuration in effect. Otherwise a
	  // built-in entry with a single required Kerberos module and no options is used, whatever
	  // name is asked for.
	  if (jaasName != null && jaasName.length() > 0) 
	    lc = new LoginContext(jaasName, new LoginCallbackHandler(userPrincipal, password));
	  else {
		jaasName = "defaultname";
	    lc = new LoginContext(jaasName,
                null, 
                new LoginCallbackHandler(userPrincipal, password),
                new javax.security.auth.login.Configuration() {
                    @Override
                    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                        Map<String, String> options = new HashMap<String, String>();
                        AppConfigurationEntry entry;
                        entry =
                                new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                                                          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                          options);
                        return new AppConfigurationEntry[] { entry };
                    }
        });	  
	  }
	  // Throws LoginException on failure, so a subject is returned only after a successful login.
	  lc.login();
	  return lc.getSubject();
  }
  
  /**
   * creates hadoop user information object. This method requires either
   * the kerberos user principal set with {@link #setUserPrincipal(String, String)}
   * or the remote user set with {@link #setRemoteUserName(String)}. Otherwise,
   * the current hadoop user is returned.
   * @return
   * @throws IOException
   */
  public synchronized UserGroupInformation getHadoopUser() throws IOException {
	
	// java security principal (kerberos) take precedence
	if ((_userPrincipal != null && _userPrincipal.length() > 0) ||
			(_jaasName != null && _jaasName.length() > 0)) {
	    try {
	    	// Passed on before login so the security settings of this configuration apply to the
	    	// login.
	    	if (null != _conf) UserGroupInformation.setConfiguration(_conf);
	    	
	    	Subject userSubject = getSubject(_jaasName, _userPrincipal, _remotePassword);
	        // don't change _remoteUserName. Otherwise we won't be able to switch over to remote.user.name instead.
	        Method m = UserGroupInformation.class.getMethod("loginUserFromSubject", Subject.class);
	        // The static method is looked up by reflection, so its receiver argument is ignored. A
	        // missing method surfaces as NoSuchMethodException and is wrapped below.
	        m.invoke(UserGroupInformation.class, userSubject);
	        // Returns the process-wide login user that was just set from the subject.
	        return UserGroupInformation.getLoginUser();
	      
	    } catch (LoginException e) {
			// Every failure is rethrown as IOException with the original as cause.
			throw new IOException(e);
		} catch (SecurityException e) {
			throw new IOException(e);
		} catch (NoSuchMethodException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		} catch (InvocationTargetException e) {
			throw new IOException(e);
		}
	}
	else if (_remoteUserName != null && _remoteUserName.length() > 0) {
		// Chosen only when no principal or JAAS name is set; no password or credentials are
		// attached here.
		return UserGroupInformation.createRemoteUser(_remoteUserName);
	}
	else {   
		if (null != _conf) UserGroupInformation.setConfiguration(_conf);
		// Last fallback when neither a principal, a JAAS name nor a remote user name is set.
		return UserGroupInformation.getCurrentUser();
	}
  }
  
  
  public DFConfiguration() throws IOException {
    // No initial resource; 2048 is only the buffer size default.
    this(null, 2048);
  }
  
  public DFConfiguration(InputStream is, int bufferSize) throws IOException {
   
    _conf = new Configuration();
    _isSetup = false;
    
    if (is != null) this.addResource(is, bufferSize);
  }
  
  /*
   * Used for debugging.
   */
  public static void dumpClassPath( ClassLoader loader )
  {
      if (loader instanceof URLClassLoader) {
          URLClassLoader ucl = (URLClassLoader) loader;
          URL[] urls = ucl.getURLs();
          for (int i=0; i<urls.length; i++) logger.trace(urls[i].getFile());
      }
      else logger.trace("Unable to dump class path.");

      // Recurses up to the root loader, logging one block per level.
      if (loader.getParent() != null) dumpClassPath( loader.getParent() );
  }
  
  /*
   * Used for debugging.
   */
  public static void forceDumpConfig( Configuration config )
  {
      Map<String, String> env = System.getenv();
      for (String envName : env.keySet()) {
          logger.trace("(ENV) " + envName + "= " + env.get(envName));
      }
      
      Properties props = System.getProperties();
      Set<Object> keys = props.keySet();
      for (Iterator<Object> it = keys.iterator(); it.hasNext();) {
        // The casts require every system property key and value to be a String.
        String key = (String)it.next();
        String value = (String)props.get(key);
        logger.trace("(PROP) " + key + "= " + value);
      }
      
      Iterator<Map.Entry<String, String>> itc = config.iterator();
      while ( itc.hasNext() ) {
    	  Map.Entry<String, String> entry = itc.next();
          logger.trace("(CFG) " + entry.getKey() + "= " + entry.getValue());
      }
  }
  
  /**
   * closes all file systems used in this setup.
   * @throws IOException
   */
  public synchronized void closeAllFileSystems() throws IOException {
	  // An exception from one close stops the remaining closes.
	  for (FileSystem fs: fsMap.values()) {
	      logger.debug("closing hdfs (explicit), " + fs.toString());
		  fs.close();
	  }
  }
}
