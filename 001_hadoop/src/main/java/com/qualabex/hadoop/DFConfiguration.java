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
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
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

/**
 * This class represents the organization of multiple Hadoop configurations.
 * 
 */
public class DFConfiguration 
{
  /**
   * The old properties used to store the HTTP address for the tracker and dfs namenode and they have been replaced by newer ones.
   */
  private static final String OLD_HTTP_JT_PROPERTY_KEY = "mapred.job.tracker.http.address";
  /**
   * The old keys below are read only when the matching new key is absent.
   */
  private static final String OLD_HTTP_DFS_KEY = "dfs.http.address";
  // Secondary name node
  private static String OLD_HTTP_DFS_SEC_KEY = "dfs.secondary.http.address";
  //JobTracker RPC address
  private static String OLD_JT_IPC_ADDRESS = "mapred.job.tracker";

  /**
   * The new properties used to store the HTTP address for the tracker and dfs namenode.
   */
  public static final String HTTP_JT_PROPERTY_KEY = "mapreduce.jobtracker.http.address";
  public static final String HTTP_DFS_KEY = "dfs.namenode.http-address";
  // Secondary name node
  public static final String HTTP_DFS_SEC_KEY = "dfs.namenode.secondary.http-address";
  //JobTracker RPC address
  private static final String JT_IPC_ADDRESS = "mapreduce.jobtracker.address";

  /**
   * The underlying Hadoop configuration.
   */
  private final Configuration _conf;
  
  /**
   * This is the directory to store the temporary configuration files.
   */
  private File  _tempDirectory;
  
  /**
   * Set by setupEnvironment to core-site.xml in the temp directory. It is null until then.
   */
  private File _configFile;
  
  /**
   * Flag to tell if the environment has already been setup and is ready to be used. This flag is reset to false whenever the configuration is updated.
   */
  private boolean _isSetup;

  /**
   * Flag to tell if the environment should output verbose messages.
   */
  private boolean _verbose;

  // Hold on all the fileSystems allocated during the
  // job life time.
  private HashMap<String, FileSystem> fsMap = new HashMap<String, FileSystem>();
  
  // Local file system
  private LocalFileSystem _localFS;
  
  private String _remoteUserName;
  
  /**
   * The password is kept sealed with its own AES key. Both fields are always replaced together.
   */
  private SealedObject sealedObject;
  private Key key;
  private String _jaasName;
  private String _userPrincipal;
  
  
  /**
   * Default constructor for an empty hadoop configuration.
   * 
   * @throws IOException
   */
  public DFConfiguration() throws IOException 
  {
    // A null stream makes addResource do nothing, so this starts as an empty configuration.
    this(null, 2048);
  }

  /**
   * Small constructor to initialize the configuration from a given xml configuration file
   * 
   * @param inputStream Stream representing an XML configuration file
   * @throws IOException
   */
  public DFConfiguration(InputStream inputStream, int buffer_size) throws IOException 
  {
    // Create an empty configuration
    _conf = new Configuration();
    _isSetup = false;

    // Add the resource given
    addResource(inputStream, buffer_size);
  }
  
  /**
   * Returns the HTTP Address for the DFS namenode, or null if none is configured.
   * 
   * @return
   */
  public String getDFSHTTPAddress() 
  {
    if (isPropertySet(HTTP_DFS_KEY)) 
    {
      return getValue(HTTP_DFS_KEY);
    }
    else if (isPropertySet(OLD_HTTP_DFS_KEY)) 
    {
      return getValue(OLD_HTTP_DFS_KEY);
    }
    return null;
  }


  /**
   * Returns the HTTP Address for the DFS secondary namenode, or null if none is configured.
   * 
   * @return
   */
  public String getDFSSecHTTPAddress() 
  {
    if (isPropertySet(HTTP_DFS_SEC_KEY)) 
    {
      return getValue(HTTP_DFS_SEC_KEY);
    }
    else if (isPropertySet(OLD_HTTP_DFS_SEC_KEY)) 
    {
      return getValue(OLD_HTTP_DFS_SEC_KEY);
    }
    return null;
  }

  /**
   * Returns the HTTP address of the JobTracker which should be in format: <HOST>:<PORT>
   * 
   * @return
   */
  public String getJobTrackerHTTPAddress() 
  {
    // Starts empty rather than null so the length check below needs no null test.
    String jobMachine = "";

    //If setup defines the WEB interface, use it
    if (isPropertySet(HTTP_JT_PROPERTY_KEY))
    {
      // HTTP keys win over the IPC address, and new keys win over old ones.
      return getValue(HTTP_JT_PROPERTY_KEY);
    }
    else if (isPropertySet(OLD_HTTP_JT_PROPERTY_KEY))
    {
      return getValue(OLD_HTTP_JT_PROPERTY_KEY);
    }
        
    //Check using the JobTracker (RPC) IPC address
    if(isPropertySet(JT_IPC_ADDRESS))  
    { 
      jobMachine = getValue(JT_IPC_ADDRESS);
    }
    else if(isPropertySet(OLD_JT_IPC_ADDRESS))
    { 
      jobMachine = getValue(OLD_JT_IPC_ADDRESS);
    }
    
    //If IPC address found, convert it
    if(jobMachine.length() > 0)
    {
      //convert it to the web interface
      int colon = jobMachine.indexOf(":");
      // Only the host is kept. "host:8021" becomes "host:50030", and "host" also becomes
      // "host:50030".
      if (colon >= 0)
        jobMachine = jobMachine.substring(0, colon);
      jobMachine += ":50030";
      return jobMachine;
    }

    return null;
  }

  public File getConfigFile()
  {
    return _configFile;
  }

  public String getConfigFilePath()
  {
    return (_configFile != null ? _configFile.getAbsolutePath() : null);
  }
  
  
  /**
   * Overrides a key inside the configuration with a new given value
   * 
   * @param key
   *          Configuration key
   * @param value
   *          Value
   */
  public void setKeyValue(String key, String value) 
  {
    _conf.set(key, value);
    // Any change invalidates the setup, so the next setupEnvironment writes the file again.
    _isSetup = false;
  }

  /**
   * Return the value corresponding to a given key.
   * 
   * @param key
   *          Configuration key
   * @return Value
   */
  public String getValue(String key) 
  {
    return _conf.get(key);
  }

  /**
   * Return the value corresponding to a given key. The given default value will be returned if no value is set for the specified key.
   * 
   * @param key
   *          Configuration key
   * @param defaultValue Default value
   * @return Original value or the default value
   */
  public String getValue(String key, String defaultValue) 
  {
    return _conf.get(key, defaultValue);
  }
 
  /**
   * Set the verbosity level of this configuration.
   * 
   * @param verbose Whether or not to be verbose.
   */
  public void setVerbose(boolean verbose)
  {
    _verbose = verbose;
  }

  /**
   * Is the verbose flag set?
   * 
   * @return True if verbose, False if not.
   */
  public boolean isVerbose()
  {
    return _verbose;
  }

  /**
   * Adds a resource file to the configuration.
   * 
   * @param filename
   *          Path of Hadoop configuration file
   * @throws FileNotFoundException
   * @throws IOException
   */
  public void addResourceFile(String filename) throws FileNotFoundException, IOException 
  {
    if (filename != null && filename.length() > 0) 
    {
      // Network (UNC) locations are copied in manually as a stream resource.
      if (filename.startsWith("\\\\")) 
      {
        // Paths starting with two backslashes are copied into a temp file. That file is then added
        // through the other branch as a local path.
        FileInputStream inputStream = new FileInputStream(filename);
        try
        {
          // This is the copy buffer size in bytes.
          addResource(inputStream, 2024);
        }
        finally
        {
          inputStream.close();
        }
      } 
      else 
      {
        try 
        {
          // A RuntimeException here triggers one retry run as getHadoopUser(). A second failure
          // propagates out of doAs.
          _conf.addResource(DFHadoopUtil.getPathFromString(filename));
        } 
        catch (final RuntimeException rte) 
        {
          // try again with the hadoop user impersonation
          getHadoopUser().doAs(
              new PrivilegedAction<Boolean>() 
              {
                @Override
                public Boolean run() 
                {
                  try 
                  {
                    _conf.addResource(DFHadoopUtil.getPathFromString(filename));
                  } 
                  catch (RuntimeException rte) 
                  {
                    throw rte;
                  }
                  return true;
                }
              });
        }
      }
      // Reached only when a non-empty filename was given.
      _isSetup = false;
    }
  }

  /**
   * Add a resource using an input stream and a buffer size. The input stream will be used to construct an XML file which will be the read using Hadoop XML parser.
   * 
   * @param inputStream Input stream
   * @param buffer_size Buffer size for the copy
   * @throws IOException 
   */
  public void addResource(InputStream inputStream, int buffer_size) throws IOException
  {
    if (inputStream != null)
    {
      // The temp directory is created on first use and reused afterwards.
      if (_tempDirectory == null)
        _tempDirectory = DFHadoopUtil.createTempDirectory();

      //Get a temp file name for writting the properties and open a file output stream on it
      File configFile = File.createTempFile("dfh_", ".xml", _tempDirectory);
      FileOutputStream out = new FileOutputStream(configFile);
      try
      {
        //Now copy all the data into the file
        byte[] buffer = new byte[buffer_size];
        int n = 0;
        
        while ( (n = inputStream.read(buffer, 0, buffer_size)) != -1) {
          out.write(buffer, 0, n);
        }

        // The file is flushed and closed before its path is added, so the whole copy is on disk.
        out.flush();
      }
      finally
      {
        // Closed even if the copy fails.
        out.close();
      }
      //Add the resource as a file now 
      addResourceFile(configFile.getAbsolutePath());
      _isSetup = false;
    }
  }

  /**
   * Return the configuration represented by this object.
   * 
   * @return
   * @throws IOException
   */
  public Configuration getHadoopConfiguration() throws IOException
  {
    return _conf;
  }

  /**
   * Get the properties list out of this configuration.
   * 
   * @return Hadoop configured properties.
   */
  public Properties getProperties()
  {
     // A fresh copy is built on every call, and later changes are not reflected in it.
     Properties properties = new Properties();
     Iterator<Map.Entry<String, String>> iter = _conf.iterator();
     while (iter.hasNext())
     {
       Map.Entry<String, String> entry = iter.next();
       properties.put(entry.getKey(), entry.getValue());
     }
     return properties;
  }
  
  public boolean isPropertySet(String name)
  {
    // Rebuilds the full Properties each time. True only if the key has a value.
    return getProperties().containsKey(name);
  }

  public File getTempDirectory()
  {
    return _tempDirectory;
  }
  
  /**
   * Create the hadoop configuration file under the temporary space.
   * 
   * @throws IOException
   */
  public void setupEnvironment() throws IOException 
  {
    // Nothing has changed since the last write, so the file is left as is.
    if (_isSetup)
      return;

  	// Create the hadoop temp folder.
    if (_tempDirectory == null)
      _tempDirectory = DFHadoopUtil.createTempDirectory();  	

    // Create a temp file for this configuration file
    _configFile = new File(_tempDirectory.getAbsolutePath(), "core-site.xml");
    FileOutputStream fstream = new FileOutputStream(_configFile);
    
    try {
    	  //
    	  // Make the temp folder visible to the thread's context class loader
    	  //
      ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
	    // The temp folder is searched after the previous context loader and only for this thread.
	    // Each setup wraps another loader around the existing one.
	    URLClassLoader urlClassLoader = new URLClassLoader(new URL[] { _tempDirectory.toURI().toURL() },currentThreadClassLoader);
	    Thread.currentThread().setContextClassLoader(urlClassLoader);	
	    
	    // Store the configuration file in the temp folder.
	    _conf.writeXml(fstream);
    } 
    finally 
    {
        // Closed even if writeXml throws. In that case _isSetup stays false, so the next call
        // tries again.
        fstream.close();
    }
    
    // Environment is setup correctly
    _isSetup = true;
  }

  /**
   * @param path
   * @return
   * @throws IOException
   */
  
  public synchronized FileSystem getFileSystem(Path path) throws IOException {

	  URI uri;
	  // A path with no scheme is resolved against the default file system URI.
	  if(path.toUri().getScheme()!=null)
		  uri = path.toUri();
	  else
		  uri = FileSystem.getDefaultUri(getHadoopConfiguration());

	  String scheme = uri.getScheme();
	  assert scheme != null;
	  // The cache is keyed by scheme and authority, so each cluster gets its own instance.
	  String fsKey = scheme + "://" + uri.getAuthority();
	  FileSystem fs = fsMap.get(fsKey);
	  if (fs == null) {
		  // newInstance keeps this instance out of Hadoop's shared cache. closeAllFileSystems
		  // closes it.
		  fs = FileSystem.newInstance(uri, getHadoopConfiguration());
		  fsMap.put(fsKey,fs);
	  }
	  return fs;
  }
  
  /**
   * Re-entering getFileSystem is fine because synchronized locks are reentrant.
   */
  public synchronized FileSystem getDefaultFileSystem() throws IOException {
	  URI uri = FileSystem.getDefaultUri(getHadoopConfiguration());
	  Path path = new Path(uri);
	  return getFileSystem(path);
  }

  /**
   * @return the localFS
   */
  public LocalFileSystem getLocalFileSystem() throws IOException
  {
    if (_localFS == null) 
    {
      // This is a reference, the user does not need to close it.
      _localFS = FileSystem.getLocal(getHadoopConfiguration());
    }
    return _localFS;
  }
  
  public synchronized void cleanUp() throws IOException
  {
  	// File systems are closed before the temp directory is removed, and forgotten so that the
  	// next getFileSystem opens a new one.
  	closeAllFileSystems();
  	fsMap.clear();
  	if (_localFS != null)
  	{
  		_localFS.close();
  		_localFS = null;
  	}
    if (_tempDirectory != null)
    {
      DFHadoopUtil.deleteDir(_tempDirectory);
      _tempDirectory = null;
    }
    // Cleared so the next setupEnvironment recreates the directory and the file.
    _isSetup = false;
  }
  
  public void setRemoteUserName(String remoteUserName) {
	  _remoteUserName = remoteUserName;
  }

  public String getRemoteUserName() {
	  return _remoteUserName;
  }

  public void setRemotePassword(String remotePassword) {

	  // A new 128-bit AES key is made per call. The fields change only after sealing succeeds.
	  SealedObject obj = null;
	  Key k = null;
	  try {
		  Cipher cipher = Cipher.getInstance("AES");
		  k = generateKey();
		  cipher.init(Cipher.ENCRYPT_MODE, k);
		  obj = new SealedObject(remotePassword, cipher);
	  } catch (Exception e) {
		  // Any crypto failure is rethrown unchecked, and the stored password is left unchanged.
		  throw new RuntimeException(e);
	  }
	  key = k;
	  sealedObject = obj;	  
  }

  public String getRemotePassword() {
	  try {
		  // Before setRemotePassword, sealedObject is null. The NullPointerException then surfaces
		  // wrapped in a RuntimeException.
		  return (String) sealedObject.getObject(key);
	  } catch (Exception e) {
		  throw new RuntimeException(e);
	  }
  }
  
  /**
   * A non-empty value in either one switches getHadoopUser to Kerberos login.
   */
  public void setUserPrincipal(String userPrincipal, String jaasName) {
	  _userPrincipal = userPrincipal;
	  _jaasName = jaasName;
  }
  

  private static Key generateKey() throws NoSuchAlgorithmException {
	  KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
	  keyGenerator.init(128);
	  return keyGenerator.generateKey();
  }
  
  /**
   * Supplies the principal to a NameCallback and the unsealed password to a PasswordCallback. Any
   * other callback throws UnsupportedCallbackException.
   */
  public static class LoginCallbackHandler implements CallbackHandler
  {
    final String _principal;
    final SealedObject sealedObject;
    private final Key key;

    public LoginCallbackHandler(String principal, String password)
    {
      this._principal = principal;
      Key k = null;
      SealedObject obj = null;
      try {
        Cipher cipher = Cipher.getInstance("AES");
        k = generateKey();
        cipher.init(Cipher.ENCRYPT_MODE, k);
        obj = new SealedObject(password, cipher);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      key = k;
      sealedObject = obj;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
      for (int i = 0; i < callbacks.length; i++)
      {
        if (callbacks[i] instanceof NameCallback)
        {
          NameCallback nc = (NameCallback)callbacks[i];
          nc.setName(_principal);
        }
        else
        {
          if (callbacks[i] instanceof PasswordCallback)
          {
            PasswordCallback pc = (PasswordCallback)callbacks[i];
            try {
              // The password is unsealed afresh for each PasswordCallback.
              pc.setPassword(((String) sealedObject.getObject(key)).toCharArray());
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }
          else
          {
            throw new UnsupportedCallbackException(callbacks[i], "Unrecognised callback");
          }
        }
      }
    }
  }
  

  static Subject getSubject(String jaasName, String userPrincipal, String password) throws LoginException
  {
    LoginContext lc = null;
    // A non-empty name selects that entry from the JAAS configuration in effect.
    if (jaasName != null && jaasName.length() > 0)
    {
      lc = new LoginContext(jaasName, new LoginCallbackHandler(userPrincipal,password));
    }
    else
    {
      jaasName = "defaultname";
      // The inline configuration returns one required Krb5LoginModule with no options, whatever
      // name is asked for.
      lc = new LoginContext(jaasName, null, 
                            new LoginCallbackHandler(userPrincipal,password), 
                            new javax.security.auth.login.Configuration()
      {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {
          Map<String,String> options = new HashMap<String, String>();
          AppConfigurationEntry entry = new AppConfigurationEntry(
              Krb5LoginModule.class.getName(), 
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
              options);
          return new AppConfigurationEntry[]{entry};
        }
      });
    }
    // Throws LoginException on failure. On success the subject carries the Kerberos credentials.
    lc.login();
    return lc.getSubject();
  }
  

  public synchronized UserGroupInformation getHadoopUser() throws IOException 
  {

  	UserGroupInformation hadoopUser = null;

  	// Precedence is Kerberos (principal or JAAS name), then remote user name, then current user.
  	if((_userPrincipal != null && _userPrincipal.length() > 0) || (_jaasName != null && _jaasName.length() > 0))
  	{
  		try {
		  	// Impersonate the user using Kerberos.
        if( null != _conf) {
          // This is a static setting, so it affects every UserGroupInformation user in the JVM.
          UserGroupInformation.setConfiguration(_conf);
        }
        // setRemotePassword must have been called first. Otherwise sealedObject is null, and the
        // NullPointerException is not caught below.
        Subject userSubject = getSubject(_jaasName, _userPrincipal, (String) sealedObject.getObject(key));
        
        // Log in from the Kerberos subject through reflection
        Method m = UserGroupInformation.class.getMethod("loginUserFromSubject", Subject.class);
        m.invoke(UserGroupInformation.class, userSubject);
        hadoopUser = UserGroupInformation.getLoginUser();
  		} catch (ClassNotFoundException e) {
  			throw new IOException(e);
  		} catch (InvalidKeyException e) {
  			throw new IOException(e);
  		} catch (LoginException e) {
  			throw new IOException(e);
  		} catch (NoSuchAlgorithmException e) {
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
  	else if(_remoteUserName != null && _remoteUserName.length() > 0)
  	{
    	// We need to impersonate a remote user.
    	hadoopUser = UserGroupInformation.createRemoteUser(_remoteUserName);
  		// This replaces the process-wide login user.
  		UserGroupInformation.setLoginUser(hadoopUser);
  	}
  	else
  	{
      if( null != _conf) {
        UserGroupInformation.setConfiguration(_conf);
      }
      // Same user by default.
  		hadoopUser = UserGroupInformation.getCurrentUser();
  	}
    
  	return hadoopUser;
  }
  
  
	  /**
	   * 
	   * @throws IOException
	   */
	  public synchronized void closeAllFileSystems() throws IOException {
		  // Closes each instance opened through getFileSystem. The local file system is closed
		  // separately in cleanUp.
		  for (FileSystem fs:fsMap.values())
			  fs.close();
	  }
}
